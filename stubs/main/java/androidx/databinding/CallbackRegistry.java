// Stand-in for androidx.databinding's CallbackRegistry: the callbacks of an observable, each once, in the order
// they were added; a callback may be added or removed from any thread, also while the callbacks are being called.
package androidx.databinding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackRegistry<C> {

    final List<C> mCallbacks = new CopyOnWriteArrayList<>();

    /**
     * A null callback is added here, while the library throws IllegalArgumentException.
     */
    public void add(C callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void remove(C callback) {
        mCallbacks.remove(callback);
    }
}
