/*
 * Checks that the UI follows the reader singleton's observable fields: log rows on the Log tab,
 * the end-reading title and progress bar on the Map tab, and the result intent of the end-reading
 * button. @Before starts MainActivity with two requests; tab finds a shown fragment's view by
 * class, and rowOf and text read list rows by caption and by child index. The tests therefore rely
 * on the order of children in the row and map layouts.
 */
package cz.calsatix.mbwblueqiconnector.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cz.calsatix.mbwblueqiconnector.MainActivity;
import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.manager.MBWBLUEReader;
import cz.calsatix.mbwblueqiconnector.model.LogItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    private static final String TEXT = "76348799;28F64A24988064A079AA2C807D6102AE|76348800;000102030405060708090A0B0C0D0E0F";

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(MBWBLUEReader.INTENT_ACTION).putExtra(Intent.EXTRA_TEXT, TEXT)).setup().get();
        // Lets the pager create its first fragments before tab looks for them.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches only the fragments the manager holds now, so a tab must be attached before its view
     * can be found.
     */
    private View tab(Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The position of the shown row with the caption, or -1. */
    private static int rowOf(ListView list, String caption) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (caption.equals(text(list.getChildAt(i), 0))) {
                // Adding getFirstVisiblePosition turns a child index into an adapter position;
                // callers subtract it again to fetch the child.
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static String text(View row, int index) {
        // Rows are expected to be ViewGroups whose children 0 to 3 are the caption, time, message
        // and status text views.
        return ((TextView) ((ViewGroup) row).getChildAt(index)).getText().toString();
    }

    @Test
    public void postedRowsAppearOnTheLogTabNewestFirst() {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        // The Log tab is page 1, selected first so the pager attaches its fragment.
        ListView list = (ListView) tab(LogFragment.class);
        MBWBLUEReader reader = MBWBLUEReader.getInstance();
        LogItem older = reader.postTask("Older task", "first message", LogItem.TaskResult.ERROR);
        LogItem newer = reader.postTask("Newer task", "second message", LogItem.TaskResult.SUCCESS);
        // Posted rows reach the list only after the main looper runs.
        idle();

        int newerRow = rowOf(list, "Newer task");
        int olderRow = rowOf(list, "Older task");
        // Newest first: the later post sits at a lower position.
        assertTrue(newerRow >= 0 && olderRow > newerRow);
        // The list shows every log item, including rows logged at startup.
        assertEquals(reader.logItems.size(), list.getCount());
        View row = list.getChildAt(olderRow - list.getFirstVisiblePosition());
        assertEquals(older.time.get(), text(row, 1));
        assertEquals("first message", text(row, 2));
        assertEquals(activity.getString(R.string.task_status_error), text(row, 3));
        // ERROR status shows in red; the SUCCESS row below shows in green.
        assertEquals(activity.getColor(android.R.color.holo_red_light),
                ((TextView) ((ViewGroup) row).getChildAt(3)).getCurrentTextColor());
        row = list.getChildAt(newerRow - list.getFirstVisiblePosition());
        assertEquals(activity.getString(R.string.task_status_success), text(row, 3));
        assertEquals(activity.getColor(android.R.color.holo_green_light),
                ((TextView) ((ViewGroup) row).getChildAt(3)).getCurrentTextColor());

        // a shown row follows its item's fields
        newer.message.set("changed message");
        idle();
        // Changing a field of a shown item updates its row once the looper runs, without posting
        // again.
        assertEquals("changed message", text(list.getChildAt(rowOf(list, "Newer task") - list.getFirstVisiblePosition()), 2));
    }

    @Test
    public void mapTabButtonAndProgressFollowTheFilledRequests() {
        ViewGroup map = (ViewGroup) tab(MapFragment.class);
        // Map children by index: 1 is the progress bar, 2 the end-reading button.
        Button button = (Button) map.getChildAt(2);
        ProgressBar progress = (ProgressBar) map.getChildAt(1);
        String endReading = activity.getString(R.string.end_reading);
        assertEquals(endReading + " (0/2)", button.getText().toString());
        assertEquals(0, progress.getProgress());

        // Filling one of two requests: the title counts 1/2 and progress reads 50, i.e. 1 of 2 on
        // a scale of 100.
        MBWBLUEReader.getInstance().requests.get(1).value.set(12.5);
        idle();
        assertEquals(endReading + " (1/2)", button.getText().toString());
        assertEquals(50, progress.getProgress());
    }

    @Test
    public void endReadingButtonReturnsThePartialResultAndFinishes() {
        // 1234.56789 comes back rounded to four decimals, 1234.5679.
        MBWBLUEReader.getInstance().requests.get(0).value.set(1234.56789);
        idle();
        ((ViewGroup) tab(MapFragment.class)).getChildAt(2).performClick();

        // Pressing ends the reading even with a request unfilled.
        assertTrue(activity.isFinishing());
        assertEquals(100, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the same action the app was launched with.
        assertEquals(MBWBLUEReader.INTENT_ACTION, result.getAction());
        assertEquals("76348799;28F64A24988064A079AA2C807D6102AE;1234.5679|76348800;000102030405060708090A0B0C0D0E0F",
                result.getStringExtra(Intent.EXTRA_TEXT));
    }
}
