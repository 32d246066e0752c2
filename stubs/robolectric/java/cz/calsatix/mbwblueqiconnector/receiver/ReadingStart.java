// Start command of the app on this host (no phone): starts MainActivity under Robolectric as the calling app does
// (action cz.ljezny.mbwblueqiconnector.GET, EXTRA_TEXT from -Dtext), with the stand-in MBWBLUE receiver paired and fed
// the telegrams of the file -Dtelegrams (one hex telegram a line, '#' comments). It runs the main looper while the
// reading goes on and prints each Log row as it appears; when the telegrams are used up (or nothing has happened
// for 5 s) and the activity has not finished, it clicks End reading as the user would; then it prints the result
// code and EXTRA_TEXT. Bounded to 60 s. Robolectric needs its runner, so main runs this class through JUnit.
package cz.calsatix.mbwblueqiconnector.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.calsatix.mbwblueqiconnector.MainActivity;
import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.manager.MBWBLUEReader;
import cz.calsatix.mbwblueqiconnector.model.LogItem;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadingStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ReadingStart.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void read() throws Exception {
        MBWBLUEReceiver receiver = MBWBLUEReceiver.pair("MBWBLUE 868", "00:1A:7D:DA:71:13");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("telegrams")))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) receiver.add(line);
        }
        Intent intent = new Intent(MBWBLUEReader.INTENT_ACTION);
        if (System.getProperty("text") != null) intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        long start = System.currentTimeMillis(), last = start;
        int printed = 0;
        boolean clicked = false;
        while (true) {
            boolean finished = activity.isFinishing(), drained = receiver.drained();
            shadowOf(Looper.getMainLooper()).idle();
            int rows = MBWBLUEReader.getInstance().logItems.size();
            for (; printed < rows; printed++) {
                LogItem item = MBWBLUEReader.getInstance().logItems.get(rows - 1 - printed);
                System.out.println(item.time.get() + " | " + item.caption.get() + " | " + item.message.get() + " | " + item.getStatusText());
                last = System.currentTimeMillis();
            }
            if (finished || System.currentTimeMillis() - start > 60000) break;
            if (!clicked && !activity.isFinishing() && ((drained && !MBWBLUEReader.getInstance().requests.isFulfilled())
                    || System.currentTimeMillis() - last > 5000)) {
                System.out.println("-- " + activity.getString(R.string.end_reading));
                click(activity.getWindow().getDecorView(), activity.getString(R.string.end_reading));
                clicked = true;
            }
            Thread.sleep(10);
        }
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println("Result code: " + shadowOf(activity).getResultCode());
        System.out.println("EXTRA_TEXT: " + (data == null ? null : data.getStringExtra(Intent.EXTRA_TEXT)));
    }

    public static boolean click(View view, String title) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(title)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), title)) return true;
            }
        }
        return false;
    }
}
