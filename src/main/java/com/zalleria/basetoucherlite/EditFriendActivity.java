/*
 * Shows one friend, passed in as a parcelable intent extra, and lets the user change how often to
 * keep in touch, record the date they last spoke, delete the friend or phone them. Each button
 * goes through onClick to showDialog, and onCreateDialog builds the matching dialog, whose
 * listener writes the change to the application's FriendRepository. After a write the listener
 * also updates the local Friend copy and calls updateScreen, so the labels show the stored values.
 * The frequency dialog keeps a spinner of preset day counts and a digits-only text box in step
 * through updateFrequency.
 */
package com.zalleria.basetoucherlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

public class EditFriendActivity extends Activity implements View.OnClickListener {

    /**
     * Dialog whose spinner of preset frequencies and digits-only text box mirror each other; the
     * OK listener reads the text box, and the spinner only names that value, falling back to the
     * custom entry for day counts not in the list.
     */
    class SetFrequencyDialog extends AlertDialog {
        private Spinner spinner;
        private EditText editText;
        
        public SetFrequencyDialog(Context context) {
            super(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View setFrequencyView = inflater.inflate(R.layout.set_freq_dialog, null);

            spinner = (Spinner) setFrequencyView.findViewById(R.id.editFriend_SetContactFrequency_Spinner);
            editText = (EditText) setFrequencyView.findViewById(R.id.editFriend_SetContactFrequency_SetFreqText);
            
            // The adapter shows each entry through NamedFrequency.toString, and spinner positions
            // equal indices into namedFrequencies, which both the listener and updateFrequency
            // rely on.
            ArrayAdapter<NamedFrequency> spinnerAdapter = new ArrayAdapter<NamedFrequency>(context, android.R.layout.simple_spinner_item, namedFrequencies);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Special case - don't try to set the frequency as a result
                    // of the spinner initially loading the first value.
                    // Leave that for the text box.
                    if (position > 0) {
                        // Index 0 is the custom entry with -1 days, so choosing it leaves the
                        // typed number in place rather than writing -1 into the box.
                        updateFrequency(namedFrequencies[position].getFreq());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing!
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // An empty box, such as after deleting every digit, or a number past the
                        // int range such as 9999999999 throws here and is ignored until the text
                        // parses.
                        Integer newFrequency = Integer.valueOf(s.toString());
                        updateFrequency(newFrequency);
                    } catch (NumberFormatException e) {
                        // Deliberately swallow this. It's easiest to just wait for
                        // the user to enter some text that's a valid number.
                    }
                }
            });
            
            // Lets only digits be typed, so neither a minus sign nor letters reach the parser.
            editText.setKeyListener(new DigitsKeyListener());
            
            // Seeds both controls from the stored frequency; showDialog creates a dialog once per
            // id, so this runs only the first time the dialog is opened.
            updateFrequency(friend.getContactFrequency());

            setView(setFrequencyView);
        }

        /**
         * Each write below is guarded by an equality check, because setting the text fires
         * afterTextChanged and a new selection fires onItemSelected, both of which call back here;
         * the guards end that cycle once both controls match. For example 10 days has no preset,
         * so the spinner moves to the custom entry at index 0 and the box shows 10.
         */
        private void updateFrequency(int newFrequency) {
            NamedFrequency newNamedFrequency = findNamedFrequency(newFrequency);

            // Only update the spinner if the new frequency doesn't
            // match the current selected spinner.
            if (namedFrequencies[spinner.getSelectedItemPosition()] != newNamedFrequency) {
                int index = findIndexByNamedFrequency(newNamedFrequency);
                spinner.setSelection(index);
            }
            
            if (!editText.getText().toString().equals(String.valueOf(newFrequency))) {
                editText.setText(String.valueOf(newFrequency));
            }
        }

        /**
         * Matches by identity, which works because findNamedFrequency returns the very objects
         * held in namedFrequencies.
         */
        private int findIndexByNamedFrequency(NamedFrequency findme) {
            int result = 0;
            for (NamedFrequency nf : namedFrequencies) {
                if (nf == findme) {
                    return result;
                }

                result++;
            }

            // Something went wrong. Return 0 as a safe value.
            return 0;
        }
    }

    /**
     * Handles both buttons of the frequency dialog; only OK, registered through setButton as
     * BUTTON1, saves, while cancel matches no case.
     */
    class SetFrequencyDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case AlertDialog.BUTTON1:
                Dialog theDialog = (Dialog) dialog;
                // The value comes from the text box, not the spinner, so a custom count typed
                // there is what gets saved.
                EditText setFreqTextEdit = (EditText) theDialog.findViewById(R.id.editFriend_SetContactFrequency_SetFreqText);
                String freqString = setFreqTextEdit.getText().toString();
                
                try {
                    // An empty box throws NumberFormatException here and is reported with the
                    // toast below instead of being saved.
                    int freq = Integer.valueOf(freqString);

                    // Pressing OK on an unchanged value skips the write and the redraw; otherwise
                    // the repository and the in-memory friend are both updated so the screen
                    // matches what was stored.
                    if (freq != friend.getContactFrequency()) {
                        ((BaseToucher) getApplication()).getFriendRepository().setDesiredContactFreq(friend.getId(), freq);
                        friend.setContactFrequency(freq);
                        updateScreen();
                    }
                } catch (NumberFormatException e) {
                    // Show a facetious little error message
                    Toast.makeText(getApplication(), MessageFormat.format("''{0}'' is not a valid number of days. Try again!", freqString), Toast.LENGTH_LONG).show();
                }
                
                break;
            }
        }
    }

    /**
     * Deletes only on the positive button; the negative button just lets the dialog close.
     */
    class DeleteFriendDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case AlertDialog.BUTTON1:
                BaseToucher bt = ((BaseToucher) getApplication());
                FriendRepository fr = bt.getFriendRepository();
                fr.delete(friend.getId());
                // Exit the editing screen - the friend
                // has been deleted, so we don't want to show
                // the screen anymore. 
                finish();
                break;
            }
        }
    }

    class SetMetDialogListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Starts from now and replaces only year, month and day, so the stored moment keeps
            // the current time of day; DatePicker months are zero-based like Calendar.MONTH, so
            // monthOfYear passes straight through.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            
            // cal was created a moment earlier, maybe within the same millisecond, so choosing
            // today passes this check and any later day fails.
            if (!cal.after(Calendar.getInstance())) {                
                BaseToucher bt = ((BaseToucher) getApplication());
                FriendRepository fr = bt.getFriendRepository();
                Date updatedLastContacted = fr.updateLastContacted(friend.getId(), cal.getTime());
                
                if (updatedLastContacted == null) {
                    // The contact is gone, so the repository has deleted the friend.
                    Toast.makeText(getApplicationContext(), R.string.editFriend_NoFriendFound, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (updatedLastContacted.after(cal.getTime())) {
                    // A later contact date is already stored; tell the user which one is kept.
                    Toast.makeText(getApplicationContext(), MessageFormat.format(getString(R.string.editFriend_SetContactFrequency_ChoseSupersededDate), updatedLastContacted), Toast.LENGTH_LONG).show();
                }
                // Keeps the date the repository returned, which may be later than the chosen one,
                // so the screen shows what is actually stored.
                friend.setLastContacted(updatedLastContacted);
                updateScreen();
            } else {
                // A day after today is refused and nothing is written.
                Toast.makeText(getApplicationContext(), R.string.editFriend_SetContactFrequency_ChoseFutureDate, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Pairs a day count with its display label; toString returns the label so the spinner adapter
     * can display it directly.
     */
    static class NamedFrequency {
        private String name;
        private int freq;

        public NamedFrequency(int freq, String name) {
            this.name = name;
            this.freq = freq;
        }

        public String toString() {
            return name;
        }
        
        public String getName() {
            return name;
        }
        
        public int getFreq() {
            return freq;
        }
    }
    /**
     * The intent extra for the ID of the friend whose data to edit.
     */
    public static final String INTENT_DATA_ID = "com.zalleria.basetoucherlite.EditFriendActivity.ID";

    /**
     * The identifier of the Set Frequency dialog.
     */
    private static final int DIALOG_SET_FREQ_ID = 1;
    /**
     * Dialog ids passed to showDialog by onClick and matched in onCreateDialog, so each must be
     * distinct.
     */
    private static final int DIALOG_DELETE_FRIEND_ID = 2;
    private static final int DIALOG_SET_MET_ID = 3;

    /**
     * In-memory copy of the friend from the intent extra; listeners update it after each
     * repository write and updateScreen reads it.
     */
    private Friend friend;

    /**
     * Sentinels compared by identity in updateScreen: 0 days means no frequency chosen, and -1 is
     * the custom entry that findNamedFrequency also returns for any count without a preset.
     */
    private NamedFrequency notSetFrequency;
    private NamedFrequency customFrequency;
    
    /**
     * Order matters: position 0 must be the custom entry, because findNamedFrequency falls back to
     * index 0 and the spinner listener ignores position 0.
     */
    private NamedFrequency[] namedFrequencies;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_friend_activity);

        Button btn = (Button) findViewById(R.id.editFriend_SetContactFrequency_Btn);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.editFriend_DeleteFriend_Btn);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.editFriend_SetDateContacted_Btn);
        btn.setOnClickListener(this);

        // Built before the friend is read so that updateScreen, which looks labels up in
        // namedFrequencies, finds them ready.
        notSetFrequency = new NamedFrequency(0, getString(R.string.namedFrequency_NotSet));
        customFrequency = new NamedFrequency(-1, getString(R.string.namedFrequency_Custom));
        
        namedFrequencies = new NamedFrequency[] { 
                                customFrequency, 
                                notSetFrequency, 
                                new NamedFrequency(7, getString(R.string.namedFrequency_7)), 
                                new NamedFrequency(14, getString(R.string.namedFrequency_14)), 
                                new NamedFrequency(21, getString(R.string.namedFrequency_21)),
                                new NamedFrequency(30, getString(R.string.namedFrequency_30)),
                                new NamedFrequency(61, getString(R.string.namedFrequency_61)),
                                new NamedFrequency(121, getString(R.string.namedFrequency_121)),
                                new NamedFrequency(182, getString(R.string.namedFrequency_182)),
                                new NamedFrequency(274, getString(R.string.namedFrequency_274)),
                                new NamedFrequency(365, getString(R.string.namedFrequency_365))
        };
        
        // A missing extra ends the activity with RESULT_CANCELED and a toast instead of drawing an
        // empty screen.
        friend = getIntent().getParcelableExtra(INTENT_DATA_ID);
        if (friend == null) {
            Toast.makeText(getApplicationContext(), R.string.editFriend_NoFriendFound, Toast.LENGTH_LONG).show();

            setResult(RESULT_CANCELED);
            finish();
        } else {
            updateScreen();
        }

        btn = (Button) findViewById(R.id.editFriend_CallFriend_Btn);
        btn.setOnClickListener(this);
    }

    /**
     * Redraws name, last-contact and frequency labels from the friend field; the last-contact text
     * picks today, yesterday or an n-days template from the day count, so 5 fills the template
     * with 5.
     */
    private void updateScreen() {
        TextView textView = (TextView) findViewById(R.id.editFriend_Name_Text);
        textView.setText(friend.getName());

        textView = (TextView) findViewById(R.id.editFriend_LastSpoke_Text);

        if (!friend.isContacted()) {
            textView.setText(R.string.editFriend_LastSpoke_NeverSpoken);
        } else {
            long daysAgo = friend.getDaysSinceLastContacted();

            if (daysAgo == 0) {
                textView.setText(R.string.editFriend_LastSpoke_Today);
            } else if (daysAgo == 1) {
                textView.setText(R.string.editFriend_LastSpoke_Yesterday);
            } else {
                String template = getResources().getText(R.string.editFriend_LastSpoke_Default).toString();
                String text  = MessageFormat.format(template, daysAgo);
                textView.setText(text);
            }
        }

        textView = (TextView) findViewById(R.id.editFriend_ShouldSpeak_Text);

        int freq = friend.getContactFrequency();
        NamedFrequency namedFrequency = findNamedFrequency(freq);
        // A frequency of 0 shows the not-set message, 14 uses the standard template with its
        // lowercased label, and a count without a preset such as 10 uses the custom-days template
        // with the number itself.
        if (namedFrequency == notSetFrequency) {
            textView.setText(R.string.editFriend_ShouldSpeak_NotSet);
        } else if (namedFrequency == customFrequency) {
            String template = getResources().getText(R.string.editFriend_ShouldSpeak_CustomDays).toString();
            String text  = MessageFormat.format(template, freq);
            textView.setText(text);
        } else {
            String template = getResources().getText(R.string.editFriend_ShouldSpeak_StandardFrequency).toString();
            String text = MessageFormat.format(template, namedFrequency.getName().toLowerCase());
            textView.setText(text);
        }
    }

    /**
     * Linear search by day count that returns the shared NamedFrequency instance, so callers can
     * compare results with ==; an unmatched count gets the custom entry.
     */
    private NamedFrequency findNamedFrequency(int freq) {
        for (NamedFrequency nf : namedFrequencies) {
            if (nf.getFreq() == freq) {
                return nf;
            }
        }
       
        // Safety net    
        return namedFrequencies[0];
    }

    @Override
    public void onClick(View v) {
        // Each dialog button only asks showDialog for its id; building the dialog and handling its
        // result happen in onCreateDialog and the listeners.
        if (v.getId() == R.id.editFriend_SetContactFrequency_Btn) {
            showDialog(DIALOG_SET_FREQ_ID);
        } else if (v.getId() == R.id.editFriend_DeleteFriend_Btn){
            showDialog(DIALOG_DELETE_FRIEND_ID);
        } else if (v.getId() == R.id.editFriend_SetDateContacted_Btn) {
            showDialog(DIALOG_SET_MET_ID);
        } else if (v.getId() == R.id.editFriend_CallFriend_Btn) {
        	Intent callFriendIntent = new Intent();
        	callFriendIntent.setAction(Intent.ACTION_CALL);
        	// The friend's id is appended as a row id to the Contacts.People URI, so friend ids
        	// are used as contact ids; the activity finishes once the call is started.
        	callFriendIntent.setData(ContentUris.withAppendedId(Contacts.People.CONTENT_URI, friend.getId()));
        	startActivity(callFriendIntent);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base implementation supplies the result for ids not handled below, which the default
        // case keeps.
        Dialog result = super.onCreateDialog(id);

        switch (id) {
        case DIALOG_SET_FREQ_ID:
            SetFrequencyDialogListener setFreqListener = new SetFrequencyDialogListener();

            SetFrequencyDialog freqDialog = new SetFrequencyDialog(this);
            freqDialog.setTitle(R.string.editFriend_SetContactFrequency_DialogTitle);
            // OK and cancel share one listener, which tells them apart by the button constant it
            // receives.
            freqDialog.setButton(getText(android.R.string.ok), setFreqListener);
            freqDialog.setButton2(getText(android.R.string.cancel), setFreqListener);
            freqDialog.setCancelable(true);
            
            result = freqDialog;
            
            break;
        case DIALOG_DELETE_FRIEND_ID:
            // TODO This dialog could maybe be a Tool/contextual menu item rather than
            // an actual button?
            DeleteFriendDialogListener delFriendListener = new DeleteFriendDialogListener();

            result = new AlertDialog.Builder(this).setTitle(R.string.editFriend_DeleteFriend_DialogTitle)
                    .setPositiveButton(android.R.string.ok, delFriendListener)
                    .setNegativeButton(android.R.string.cancel, delFriendListener).create();
            break;
        case DIALOG_SET_MET_ID:
            Calendar cal = Calendar.getInstance();
            DatePickerDialog.OnDateSetListener onDateListener = new SetMetDialogListener();
            DatePickerDialog dialog = new DatePickerDialog(this, onDateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            
            result = dialog;
            break;
        default:
            break;
        }

        return result;
    }

}
