/*
 * Drives MainActivity under Robolectric with a launching intent and checks what startup leaves
 * behind: the intent and key-setup rows in the reader singleton's log, the stored requests, and
 * the three pager tabs. Each test gets its activity from start, which idles the main looper so
 * work posted during setup has run before any assertion. rows then filters the shared log by
 * caption into "message=status" strings that compare easily.
 */
package cz.calsatix.mbwblueqiconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import cz.calsatix.mbwblueqiconnector.manager.MBWBLUEReader;
import cz.calsatix.mbwblueqiconnector.model.LogItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two requests in id;key form joined by '|'; both ids are expected as key-setup rows and as
     * two stored requests.
     */
    private static final String TEXT = "76348799;28F64A24988064A079AA2C807D6102AE|76348800;000102030405060708090A0B0C0D0E0F";

    private static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs whatever the activity posted to the main thread during setup before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static List<String> rows(String caption) {
        List<String> rows = new ArrayList<>();
        for (LogItem item : MBWBLUEReader.getInstance().logItems) {
            // Only items whose caption equals the given title are kept, each as message=status,
            // e.g. "76348799=SUCCESS".
            if (caption.equals(item.caption.get())) {
                rows.add(item.message.get() + "=" + item.status.get());
            }
        }
        return rows;
    }

    @Test
    public void callingAppIntentIsParsedAndItsKeysStored() {
        MainActivity activity = start(new Intent(MBWBLUEReader.INTENT_ACTION).putExtra(Intent.EXTRA_TEXT, TEXT)).get();

        List<String> intentRows = rows(activity.getString(R.string.task_intent_title));
        assertTrue(intentRows.contains(TEXT + "=SUCCESS"));
        assertTrue(intentRows.contains(activity.getString(R.string.task_intent_parse_message) + "=SUCCESS"));
        List<String> keyRows = rows(activity.getString(R.string.task_keyssetup_title));
        assertTrue(keyRows.contains("76348799=SUCCESS"));
        assertTrue(keyRows.contains("76348800=SUCCESS"));
        // The count is read from the singleton reader, not from the activity.
        assertEquals(2, MBWBLUEReader.getInstance().requests.size());
    }

    @Test
    public void intentsWithoutRequestsAreLoggedAsErrors() {
        // Three ways a launch yields no requests: a foreign action, the right action with no
        // EXTRA_TEXT, and an entry with an id but no key.
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(List.of(Intent.ACTION_MAIN + "=ERROR"), rows(activity.getString(R.string.task_intent_title)));

        // List equality on this second start shows that launching again leaves only the new
        // launch's intent row, not the ACTION_MAIN row from before.
        activity = start(new Intent(MBWBLUEReader.INTENT_ACTION)).get();
        assertEquals(List.of(Intent.EXTRA_TEXT + "=ERROR"), rows(activity.getString(R.string.task_intent_title)));

        activity = start(new Intent(MBWBLUEReader.INTENT_ACTION).putExtra(Intent.EXTRA_TEXT, "76348799")).get();
        assertTrue(rows(activity.getString(R.string.task_intent_title)).contains(activity.getString(R.string.task_intent_parse_message) + "=ERROR"));
        // The failed parse logs no key-setup rows at all.
        assertTrue(rows(activity.getString(R.string.task_keyssetup_title)).isEmpty());
    }

    @Test
    public void eachTabOpensWithItsTitleOnTheStrip() {
        MainActivity activity = start(new Intent(MBWBLUEReader.INTENT_ACTION).putExtra(Intent.EXTRA_TEXT, TEXT)).get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        PagerTabStrip strip = activity.findViewById(R.id.tabs);
        // Titles in pager order, pages 0 to 2.
        int[] titles = {R.string.tab_map, R.string.tab_log, R.string.tab_settings};
        for (int page = 0; page < titles.length; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Child 1 of the strip is taken as the current page's title, the middle of its three
            // title views.
            assertEquals(activity.getString(titles[page]), ((TextView) strip.getChildAt(1)).getText().toString());
            // The tag follows the naming FragmentPagerAdapter gives its fragments; a non-null view
            // proves the page was built, not only titled.
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView());
        }
    }
}
