// Stand-in for androidx.databinding's BaseObservable: keeps the property callbacks and calls them on a change
// (property id 0, BR._all, for "everything changed").
package androidx.databinding;

public class BaseObservable implements Observable {

    private final transient CallbackRegistry<OnPropertyChangedCallback> mCallbacks = new CallbackRegistry<>();

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.remove(callback);
    }

    public void notifyChange() {
        notifyPropertyChanged(0);
    }

    public void notifyPropertyChanged(int fieldId) {
        for (OnPropertyChangedCallback callback : mCallbacks.mCallbacks) {
            callback.onPropertyChanged(this, fieldId);
        }
    }
}
