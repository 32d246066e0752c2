package cz.calsatix.mbwblueqiconnector.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableList;
import androidx.databinding.ViewDataBinding;

import cz.calsatix.mbwblueqiconnector.BR;
import cz.calsatix.mbwblueqiconnector.ui.LogViewModel;

/**
 * Keeps the ListView adapter in step with the view model's items. The dirty bits follow the flag
 * mapping at the end of the class.
 */
public class FragmentLogBindingImpl extends FragmentLogBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = null;
  }

  // views
  @NonNull
  private final ListView mboundView0;

  // runtime
  private long mDirtyFlags = -1L;

  public FragmentLogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
      // One view slot: the root ListView at index 0.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
  }
  @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
  private FragmentLogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings
    ) {
      // One observable registration, slot 0, for the item list.
      super(bindingComponent, root, 1
      );
      this.mboundView0 = (ListView) bindings[0];
      // Clears the layout tag now that the binding exists.
      this.mboundView0.setTag(null);
      setRootTag(root);
      // Schedules the first binding.
      invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Sets only the full-rebind bit. executeBindings treats all three bits the same way.
        mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (BR.viewmodel == variableId) {
      setViewmodel((LogViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewmodel(@Nullable LogViewModel Viewmodel) {
    this.mViewmodel = Viewmodel;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    // Observers of this binding learn that the view model changed.
    notifyPropertyChanged(BR.viewmodel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
        case 0 :
            return onChangeViewmodelItems((ObservableList<cz.calsatix.mbwblueqiconnector.model.LogItem>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewmodelItems(ObservableList<cz.calsatix.mbwblueqiconnector.model.LogItem> ViewmodelItems, int fieldId) {
    switch (fieldId) {
      // Only a whole-object notification (BR._all) marks the list dirty. Other field ids are
      // ignored.
      case BR._all: {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Flags are read and cleared under the lock. A change that arrives during the pass sets them
    // again for the next pass.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    me.tatarka.bindingcollectionadapter2.ItemBinding<cz.calsatix.mbwblueqiconnector.model.LogItem> ViewmodelItemBinding = null;
    androidx.databinding.ObservableList<cz.calsatix.mbwblueqiconnector.model.LogItem> ViewmodelItems = null;
    cz.calsatix.mbwblueqiconnector.ui.LogViewModel Viewmodel = mViewmodel;

    if ((dirtyFlags & 0x7L) != 0) {

        // Without a view model, null items and a null item binding go to the adapter.
        if (Viewmodel != null) {
            // read Viewmodel.itemBinding
            ViewmodelItemBinding = Viewmodel.itemBinding;
            // read Viewmodel.getItems()
            ViewmodelItems = Viewmodel.getItems();
        }
        // Moves the list listener to the current list, or drops it when the list is null, so list
        // changes reach onFieldChange as slot 0.
        updateRegistration(0, ViewmodelItems);
    }
    if ((dirtyFlags & 0x7L) != 0) {
        me.tatarka.bindingcollectionadapter2.BindingCollectionAdapters.setAdapter(this.mboundView0, ViewmodelItemBinding, (java.lang.Integer)null, ViewmodelItems, (me.tatarka.bindingcollectionadapter2.BindingListViewAdapter)null, 0, (me.tatarka.bindingcollectionadapter2.BindingListViewAdapter.ItemIds)null, (me.tatarka.bindingcollectionadapter2.BindingListViewAdapter.ItemIsEnabled)null);
    }
  }
  /* flag mapping
      flag 0 (0x1L): Viewmodel.getItems()
      flag 1 (0x2L): Viewmodel
      flag 2 (0x4L): null
    flag mapping end*/
}
