// Stand-in for androidx.databinding.adapters.TextViewBindingAdapter: the android:text adapter of the generated
// bindings, which sets the text only when it differs from the shown one.
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {

    public static void setText(TextView view, CharSequence text) {
        // A null text still replaces an empty one here; the library leaves the view as it is.
        if (!TextUtils.equals(text, view.getText())) {
            view.setText(text);
        }
    }
}
