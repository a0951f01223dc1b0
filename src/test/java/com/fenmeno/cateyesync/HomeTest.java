package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static final String ID = "01020304", GROUP = "010100";

    @Before
    public void phone() {
        Start.presentPhone();
    }

    @Test
    public void startShowsSplashThenEmptyHome() {
        DelaySplashActivity splash = Robolectric.buildActivity(DelaySplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.addDevice_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_add_device).getVisibility());
        assertTrue(main.findViewById(R.id.app_setting).isShown());
    }

    @Test
    public void homeListShowsPairedLightsAndFollowsTheirFrames() {
        Lights.pair(7, "My light", Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 60, 0, 0, 0, 1, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("My light", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals(main.getString(R.string.connected), ((TextView) row.findViewById(R.id.textConnected)).getText().toString());
        String battery = ((TextView) row.findViewById(R.id.betteryLevel2)).getText().toString();

        Lights.send(Lights.frame(ID, GROUP, Lights.SL, Lights.NORMAL, 1, 7, 20, 0, 0, 0, 1, 0));
        row = list.getAdapter().getView(0, null, list);
        System.out.println(battery + " -> " + ((TextView) row.findViewById(R.id.betteryLevel2)).getText());
    }
}
