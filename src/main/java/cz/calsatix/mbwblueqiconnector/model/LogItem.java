/*
 * Holds one timestamped log entry in observable fields for data binding. It maps its status to a
 * localized label and a color, both taken from the Context it was built with.
 */
package cz.calsatix.mbwblueqiconnector.model;

import android.content.Context;

import androidx.databinding.ObservableField;

import cz.calsatix.mbwblueqiconnector.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogItem {
    public final ObservableField<String> time = new ObservableField<>();
    public final ObservableField<String> caption = new ObservableField<>();
    public final ObservableField<String> message = new ObservableField<>();
    public final ObservableField<TaskResult> status = new ObservableField<>();

    private Context context;

    public LogItem(Context context, String caption, String message, TaskResult status) {
        this.context = context;
        // Stamps the creation time once, as hours to milliseconds, e.g. 14:05:09.042. Later
        // changes to the other fields do not refresh it.
        this.time.set(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
        this.caption.set(caption);
        this.message.set(message);
        this.status.set(status);
    }

    public String getStatusText() {
        switch (this.status.get()) {
            case SUCCESS:
                return context.getString(R.string.task_status_success);
            case ERROR:
                return context.getString(R.string.task_status_error);
            case PENDING:
                return context.getString(R.string.task_status_pending);
        }
        return null;
    }

    public int getStatusColor() {
        switch (this.status.get()) {
            case SUCCESS:
                return context.getColor(android.R.color.holo_green_light);
            case ERROR:
                return context.getColor(android.R.color.holo_red_light);
            case PENDING:
                return context.getColor(R.color.blue);
        }
        // Reached only when no case matches. Unlike getStatusText, which returns null there, this
        // falls back to the same blue used for PENDING.
        return context.getColor(R.color.blue);
    }

    public enum TaskResult {
        SUCCESS,
        ERROR,
        PENDING
    }
}
