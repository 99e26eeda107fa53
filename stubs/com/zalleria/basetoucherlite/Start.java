/*
 * The start: boots the app under Robolectric, which stands for the phone, from the launcher intent
 * that the manifest declares, with the phone's stand-in (PhoneStub) registered, and prints what the
 * first screen shows: its title and each row's two lines. Not part of the test run; README.md
 * gives the command.
 */
package com.zalleria.basetoucherlite;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws ClassNotFoundException {
        PhoneStub.register();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ListActivity list = (ListActivity) Robolectric.buildActivity(screen, launch).setup().get();

        System.out.println("== " + list.getTitle() + " ==");
        ListAdapter rows = list.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list.getListView());
            System.out.println(((TextView) row.findViewById(android.R.id.text1)).getText());
            System.out.println("    " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        System.out.println(rows.getCount() + " friends");
    }
}
