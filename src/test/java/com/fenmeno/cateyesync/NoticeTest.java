/*
 * Robolectric tests of push notices. push() starts MyFirebaseMessagingService with an intent
 * carrying a title and a body, and the tests then check the posted notification and the
 * infoList.json file, which stored() parses with Gson. They also check the InfoActivity list,
 * where an unread notice is drawn bold, and the notifications badge on several screens. Some tests
 * write the file directly to set the starting notices before opening screens.
 */
package com.fenmeno.cateyesync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The notices file in the app's files directory. Tests read it back, or overwrite, empty or
     * delete it to set the state.
     */
    private final File file = new File(app.getFilesDir(), "infoList.json");

    @Before
    public void phone() {
        Start.presentPhone();
    }

    /** A push message arriving, as the push host starts the service. */
    static void push(String title, String body) {
        Intent message = new Intent().putExtra("title", title).putExtra("body", body);
        // Delivering the intent as start id 1 is the only call needed. A new service is built for
        // every push.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private List<Information> stored() throws IOException {
        try (FileReader reader = new FileReader(file)) {
            // This fails with an IOException if the file is missing; it reads the stored list
            // through the InfoList wrapper.
            return new Gson().fromJson(reader, InfoList.class).getInformations();
        }
    }

    /** Each row of the notice list: its title, with "*" when shown bold. */
    static List<String> rows(InfoActivity info) {
        ListView list = info.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.textInfo);
            Typeface face = title.getTypeface();
            // A null typeface counts as not bold. Only the BOLD bit of the style adds the "*".
            rows.add(title.getText() + (face != null && (face.getStyle() & Typeface.BOLD) != 0 ? "*" : ""));
        }
        return rows;
    }

    static String badge(Activity activity, int id) {
        TextView badge = activity.findViewById(id);
        // Both INVISIBLE and GONE count as "hidden"; only a visible badge returns its text.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "hidden";
    }

    static InfoDetailActivity open(InfoActivity info, int position) {
        ListView list = info.findViewById(R.id.listView);
        // The click passes the position as the id as well. The detail screen is then built from
        // the intent InfoActivity started.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return Robolectric.buildActivity(InfoDetailActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pushMessagesNotifyAndBecomeNoticesReadWhenOpened() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("Update", "New firmware is out");
        push("Sale", "Lights on sale");
        // Two pushes leave one notification, and it carries the later push's title and body.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Lights on sale", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Sale", shadowOf(shown).getContentTitle());
        assertEquals("Lights on sale", shadowOf(shown).getContentText());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // The newest notice comes first, and both are unread, so both are bold and the badge shows
        // 2.
        assertEquals(List.of("Sale*", "Update*"), rows(info));
        assertEquals("2", badge(info, R.id.notifications_badge));

        // Row 1 is "Update", the older push. Opening it lowers the badge on the detail screen to
        // 1.
        InfoDetailActivity detail = open(info, 1);
        assertEquals("Update", ((TextView) detail.findViewById(R.id.textInfo)).getText().toString());
        assertEquals("New firmware is out", ((TextView) detail.findViewById(R.id.textInfoDetail)).getText().toString());
        assertEquals("1", badge(detail, R.id.notifications_badge));
        // A freshly built list shows "Update" no longer bold and keeps the count at 1.
        info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(List.of("Sale*", "Update"), rows(info));
        assertEquals("1", badge(info, R.id.notifications_badge));
    }

    @Test
    public void badgeCountsUnreadDeviceLanguageNoticesOnEveryScreen() throws Exception {
        // Of the six entries, only A and F are both "notRead" and "en". B is read, C is "ja", D
        // has no status and E has no language, so the expected badge is "2". The "laugage" key is
        // the field name the code reads.
        Files.writeString(file.toPath(), "{\"informations\":[{\"title\":\"A\",\"status\":\"notRead\",\"laugage\":\"en\"},"
                + "{\"title\":\"B\",\"status\":\"read\",\"laugage\":\"en\"},{\"title\":\"C\",\"status\":\"notRead\",\"laugage\":\"ja\"},"
                + "{\"title\":\"D\",\"laugage\":\"en\"},{\"title\":\"E\",\"status\":\"notRead\"},"
                + "{\"title\":\"F\",\"status\":\"notRead\",\"laugage\":\"en\"}]}");
        Lights.pair(1, "Front", Lights.frame("01020304", "010100", Lights.SL, Lights.NORMAL, 1, 1, 60, 0, 0, 0, 1, 0));
        // the file as the feed left it, then emptied (no notices), then gone
        for (String expected : new String[]{"2", "hidden", "hidden"}) {
            AppSettingActivity settings = SettingsTest.openSettings();
            // The settings screen shows its count on the notifications_badge2 view.
            assertEquals(expected, badge(settings, R.id.notifications_badge2));
            Activity[] screens = {Robolectric.buildActivity(MainActivity.class).setup().get(), settings,
                    Robolectric.buildActivity(DeviceActivity.class).setup().get(),
                    Robolectric.buildActivity(InfoActivity.class).setup().get(),
                    Robolectric.buildActivity(InfoDetailActivity.class, new Intent().putExtra("status", "read")).setup().get(),
                    Robolectric.buildActivity(FaqActivity.class).setup().get(),
                    Robolectric.buildActivity(FaqAnserActivity.class).setup().get(),
                    Robolectric.buildActivity(ManualActivity.class).setup().get()};
            for (Activity screen : screens) {
                // The screen's class name is the assertion message, so a failure names the screen
                // whose badge is wrong.
                assertEquals(screen.getClass().getSimpleName(), expected, badge(screen, R.id.notifications_badge));
            }
            // On the first pass the file has content and is emptied. On the second it is empty and
            // gets deleted, so the third pass runs with no file, matching "2", "hidden", "hidden".
            if (file.length() > 0) Files.writeString(file.toPath(), ""); else file.delete();
        }
    }

    @Test
    public void openingANoticeMarksOnlyThatOneRead() throws Exception {
        Files.writeString(file.toPath(), "{\"informations\":[{\"title\":\"A\",\"status\":\"notRead\",\"laugage\":\"en\"},"
                + "{\"title\":\"B\",\"status\":\"notRead\",\"laugage\":\"ja\"},{\"title\":\"C\",\"status\":\"notRead\",\"laugage\":\"en\"}]}");
        // Row 1 is "C", not "B", because the "ja" notice is left out of the list. Only C's stored
        // status changes to read.
        open(Robolectric.buildActivity(InfoActivity.class).setup().get(), 1);
        List<Information> notices = stored();
        assertEquals("C", notices.get(2).getTitle());
        assertEquals(List.of("notRead", "notRead", "read"),
                List.of(notices.get(0).getStatus(), notices.get(1).getStatus(), notices.get(2).getStatus()));
    }

    @Test
    public void tenNoticesAreKeptNewestFirst() throws Exception {
        // Starting from an empty file, eleven pushes follow.
        Files.writeString(file.toPath(), "");
        for (int i = 1; i <= 11; i++) {
            push("Notice " + i, "Body " + i);
        }
        List<Information> notices = stored();
        // The list holds ten notices, newest first. "Notice 1", the oldest, is dropped and "Notice
        // 2" is last.
        assertEquals(10, notices.size());
        assertEquals("Notice 11", notices.get(0).getTitle());
        assertEquals("Body 11", notices.get(0).getText());
        assertEquals("Notice 2", notices.get(9).getTitle());
    }
}
