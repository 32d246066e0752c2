// Stand-in for androidx.databinding's ListChangeRegistry: the callbacks of an ObservableList, told of each change.
package androidx.databinding;

/**
 * This stub has no notifyMoved or whole-list notifyChanged, both of which the library's registry
 * offers.
 */
public class ListChangeRegistry extends CallbackRegistry<ObservableList.OnListChangedCallback> {

    public void notifyChanged(ObservableList list, int start, int count) {
        for (ObservableList.OnListChangedCallback callback : mCallbacks) {
            callback.onItemRangeChanged(list, start, count);
        }
    }

    public void notifyInserted(ObservableList list, int start, int count) {
        for (ObservableList.OnListChangedCallback callback : mCallbacks) {
            callback.onItemRangeInserted(list, start, count);
        }
    }

    public void notifyRemoved(ObservableList list, int start, int count) {
        for (ObservableList.OnListChangedCallback callback : mCallbacks) {
            callback.onItemRangeRemoved(list, start, count);
        }
    }
}
