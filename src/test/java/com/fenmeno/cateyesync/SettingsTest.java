/*
 * Robolectric tests of the settings screens. Each test starts from a phone with Bluetooth and
 * location set up. The settings screen is reached the way a user reaches it: clicking the home
 * screen's settings tab, then building AppSettingActivity from the intent that tab started. Rows
 * are tapped by their visible text, and the test checks the intent each row starts: a view link,
 * or the next activity. The FAQ and manual lists are compared row by row with their string-array
 * resources.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * MainActivity and the screens started from it need these phone features and permissions in
     * place.
     */
    @Before
    public void phone() {
        Start.presentPhone();
    }

    /** The settings screen as the home screen's settings tab opens it. */
    static AppSettingActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.app_setting).performClick();
        // The intent the tab started is passed on, so the settings screen gets the extras a real
        // launch would.
        return Robolectric.buildActivity(AppSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the row showing text and returns what it started. */
    static Intent tapRow(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Fills found with every view under the window whose text matches.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The match must be unique, so the tapped row is not ambiguous; the text doubles as the
        // failure message.
        assertEquals(text, 1, found.size());
        // performClick returns true only when a click listener is attached, so a label row with no
        // handler fails here.
        assertTrue(found.get(0).performClick());
        // Takes the started intent off the queue; it is null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsSaveLightsBatteryOpenLinksAndShowVersion() {
        // A paired SL light lets the battery switch be enabled; the second test has no light and
        // expects it disabled.
        Lights.pair(1, "Front", Lights.frame("01020304", "010100", Lights.SL, Lights.NORMAL, 1, 1, 60, 0, 0, 0, 1, 0));
        AppSettingActivity settings = openSettings();
        Switch battery = settings.findViewById(R.id.switch_Lights_Battery);
        assertTrue(battery.isEnabled());
        battery.performClick();
        // Each default passed to getBoolean is the opposite of the expected value, so a value that
        // was never saved fails the check.
        assertTrue(settings.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getBoolean("isLightsBattery", false));
        battery.performClick();
        assertFalse(settings.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getBoolean("isLightsBattery", true));

        // Pairs each row label with the URL string its tap must open with ACTION_VIEW.
        String[][] links = {{"Website", settings.getString(R.string.websiteLink)}, {"FAQ", settings.getString(R.string.faqSiteLink)},
                {"Manual", settings.getString(R.string.manualLink)}, {"Privacy policy", settings.getString(R.string.privacyLink)}};
        for (String[] link : links) {
            Intent opened = tapRow(settings, link[0]);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
        // The Information row starts InfoActivity rather than a browser link.
        assertEquals(InfoActivity.class.getName(), tapRow(settings, "Information").getComponent().getClassName());
        assertEquals("1.0.13", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void batterySwitchKeepsItsStateButIsDisabledWithNoLight() {
        // Saves the setting before the screen opens, with no light paired.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit().putBoolean("isLightsBattery", true).commit();
        Switch battery = openSettings().findViewById(R.id.switch_Lights_Battery);
        assertTrue(battery.isChecked());
        assertFalse(battery.isEnabled());
    }

    @Test
    public void faqQuestionOpensItsAnswer() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView list = faq.findViewById(R.id.listView);
        String[] questions = faq.getResources().getStringArray(R.array.faq);
        assertEquals(questions.length, list.getAdapter().getCount());
        // A null convertView makes the adapter build row 2 from scratch.
        assertEquals(questions[2], ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.textFaq)).getText().toString());
        // Clicks row 2, passing its view, with position 2 and id 2.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        FaqAnserActivity answer = Robolectric.buildActivity(FaqAnserActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        assertEquals(questions[2], ((TextView) answer.findViewById(R.id.textFaq)).getText().toString());
        // The questions in faq and the answers in faq_a are matched by index.
        assertEquals(faq.getResources().getStringArray(R.array.faq_a)[2], ((TextView) answer.findViewById(R.id.textAnser)).getText().toString());
    }

    @Test
    public void manualListShowsEachTitleWithItsLink() {
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        ListView list = manual.findViewById(R.id.listView);
        String[] titles = manual.getResources().getStringArray(R.array.manual);
        // Titles and links are parallel arrays: row i shows titles[i] and links[i].
        String[] links = manual.getResources().getStringArray(R.array.manualLink);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.textManual)).getText().toString());
            assertEquals(links[i], ((TextView) row.findViewById(R.id.textManualLink)).getText().toString());
        }
    }
}
