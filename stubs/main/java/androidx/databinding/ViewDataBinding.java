// Stand-in for androidx.databinding's ViewDataBinding: the base of the generated bindings. It finds the tagged views
// of an inflated layout, follows the observables its expressions read (updateRegistration -> onFieldChange ->
// rebind), rebinds on the main thread after requestRebind, and keeps its root (tagged with the binding) and its
// lifecycle owner.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

public abstract class ViewDataBinding extends BaseObservable {

    private static final String BINDING_TAG_PREFIX = "binding_";

    private final View mRoot;
    private final Object[] mLocalFieldTargets;
    private final Runnable[] mLocalFieldUnregisters;
    private final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;
    private LifecycleOwner mLifecycleOwner;

    /**
     * This stub rebinds even when the root is detached; the library then waits until the root is
     * attached again.
     */
    private final Runnable mRebindRunnable = () -> {
        synchronized (this) {
            mPendingRebind = false;
        }
        executePendingBindings();
    };

    /**
     * This stub drops bindingComponent, whereas the library keeps it for the bindings' adapters.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLocalFieldTargets = new Object[localFieldCount];
        mLocalFieldUnregisters = new Runnable[localFieldCount];
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public View getRoot() {
        return mRoot;
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    /**
     * This stub only stores the owner; the library also observes the owner's lifecycle so that
     * pending bindings run when it starts.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /**
     * Unlike the library, this neither skips the request while the lifecycle owner is below
     * STARTED nor uses a Choreographer frame callback; it always posts to the main Handler.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mUIThreadHandler.post(mRebindRunnable);
    }

    public void executePendingBindings() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mIsExecutingPendingBindings = true;
        executeBindings();
        mIsExecutingPendingBindings = false;
    }

    protected boolean updateRegistration(int localFieldId, Observable observable) {
        if (!replaceRegistration(localFieldId, observable)) {
            return false;
        }
        if (observable != null) {
            Observable.OnPropertyChangedCallback callback = new WeakPropertyListener(this, localFieldId);
            observable.addOnPropertyChangedCallback(callback);
            mLocalFieldUnregisters[localFieldId] = () -> observable.removeOnPropertyChangedCallback(callback);
        }
        return true;
    }

    protected boolean updateRegistration(int localFieldId, ObservableList observable) {
        if (!replaceRegistration(localFieldId, observable)) {
            return false;
        }
        if (observable != null) {
            ObservableList.OnListChangedCallback callback = new WeakListListener(this, localFieldId);
            observable.addOnListChangedCallback(callback);
            mLocalFieldUnregisters[localFieldId] = () -> observable.removeOnListChangedCallback(callback);
        }
        return true;
    }

    // Drops the registration of a local field unless it already follows the given observable.
    private boolean replaceRegistration(int localFieldId, Object observable) {
        if (mLocalFieldTargets[localFieldId] == observable) {
            return false;
        }
        if (mLocalFieldUnregisters[localFieldId] != null) {
            mLocalFieldUnregisters[localFieldId].run();
        }
        mLocalFieldTargets[localFieldId] = observable;
        mLocalFieldUnregisters[localFieldId] = null;
        return true;
    }

    private void handleFieldChange(int localFieldId, Object object, int fieldId) {
        if (onFieldChange(localFieldId, object, fieldId)) {
            requestRebind();
        }
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    // Finds the views of the layout: the root by its "layout/<name>_0" tag, the bound views by their "binding_N"
    // tags, the other views with an id through viewsWithIds.
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        // This stub ignores includes, unlike the library, which makes the bindings of included
        // layouts.
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        // The library stops at a view that already carries a binding; this stub maps that view and
        // walks its children.
        Object tag = view.getTag();
        int index = -1;
        if (isRoot && tag instanceof String && ((String) tag).startsWith("layout")) {
            index = Integer.parseInt(((String) tag).substring(((String) tag).lastIndexOf('_') + 1));
        } else if (tag instanceof String && ((String) tag).startsWith(BINDING_TAG_PREFIX)) {
            index = Integer.parseInt(((String) tag).substring(BINDING_TAG_PREFIX.length()));
        } else if (viewsWithIds != null) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    protected static class IncludedLayouts {
    }

    // The callbacks hold their binding weakly, so that an observable outliving the binding's views lets them go.
    private static class WeakPropertyListener extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> mBinding;
        private final int mLocalFieldId;

        WeakPropertyListener(ViewDataBinding binding, int localFieldId) {
            mBinding = new WeakReference<>(binding);
            mLocalFieldId = localFieldId;
        }

        /**
         * The library also ignores a sender that is not the field's current target; this stub
         * passes it on.
         */
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding binding = mBinding.get();
            if (binding == null) {
                sender.removeOnPropertyChangedCallback(this);
            } else {
                binding.handleFieldChange(mLocalFieldId, sender, propertyId);
            }
        }
    }

    private static class WeakListListener extends ObservableList.OnListChangedCallback<ObservableList> {
        private final WeakReference<ViewDataBinding> mBinding;
        private final int mLocalFieldId;

        WeakListListener(ViewDataBinding binding, int localFieldId) {
            mBinding = new WeakReference<>(binding);
            mLocalFieldId = localFieldId;
        }

        @Override
        public void onChanged(ObservableList sender) {
            ViewDataBinding binding = mBinding.get();
            if (binding == null) {
                sender.removeOnListChangedCallback(this);
            } else {
                binding.handleFieldChange(mLocalFieldId, sender, 0);
            }
        }

        @Override
        public void onItemRangeChanged(ObservableList sender, int positionStart, int itemCount) {
            onChanged(sender);
        }

        @Override
        public void onItemRangeInserted(ObservableList sender, int positionStart, int itemCount) {
            onChanged(sender);
        }

        @Override
        public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition, int itemCount) {
            onChanged(sender);
        }

        @Override
        public void onItemRangeRemoved(ObservableList sender, int positionStart, int itemCount) {
            onChanged(sender);
        }
    }
}
