package cz.calsatix.mbwblueqiconnector.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.maps.MapView;

import cz.calsatix.mbwblueqiconnector.BR;
import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.ui.MapViewModel;

/**
 * Binds the progress bar and the end-reading button to MapViewModel. The dirty bits follow the
 * flag mapping at the end of the class.
 */
public class FragmentMapBindingImpl extends FragmentMapBinding implements cz.calsatix.mbwblueqiconnector.generated.callback.OnClickListener.Listener {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // map_view gets slot 3 so that mapBindings collects it, even though it carries no expression.
    sViewsWithIds.put(R.id.map_view, 3);
  }

  // views
  @NonNull
  private final LinearLayout mboundView0;

  @NonNull
  private final ProgressBar mboundView1;

  @NonNull
  private final Button mboundView2;

  // variables
  @Nullable
  private final android.view.View.OnClickListener mCallback1;

  // runtime
  private long mDirtyFlags = -1L;

  public FragmentMapBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
      // Four view slots: the root, the progress bar, the button and the map.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
  private FragmentMapBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings
    ) {
      // Two observable registrations: slot 0 for endReadingTitle, slot 1 for progress.
      super(bindingComponent, root, 2
          , (MapView) bindings[3]
      );
      this.mboundView0 = (LinearLayout) bindings[0];
      this.mboundView0.setTag(null);
      this.mboundView1 = (ProgressBar) bindings[1];
      this.mboundView1.setTag(null);
      this.mboundView2 = (Button) bindings[2];
      this.mboundView2.setTag(null);
      setRootTag(root);
      // listeners
      mCallback1 = new cz.calsatix.mbwblueqiconnector.generated.callback.OnClickListener(this, 1);
      // Full rebind. The click listener is attached only when this bit (0x8) is set.
      invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only the full-rebind bit is set. Both 0xd and 0xe include it, so every value is read
        // again.
        mDirtyFlags = 0x8L;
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
      setViewmodel((MapViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewmodel(@Nullable MapViewModel Viewmodel) {
    this.mViewmodel = Viewmodel;
    synchronized(this) {
      // 0x4 is part of both 0xd and 0xe, so a new view model causes both the title and the
      // progress to be read again.
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(BR.viewmodel);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
        case 0 :
            return onChangeViewmodelEndReadingTitle((ObservableField<java.lang.String>) object, fieldId);
        case 1 :
            return onChangeViewmodelProgress((ObservableInt) object, fieldId);
    }
    return false;
  }
  private boolean onChangeViewmodelEndReadingTitle(ObservableField<java.lang.String> Viewmodel_endReadingTitle, int fieldId) {
    switch (fieldId) {
      // Only BR._all marks the title dirty. Other field ids are ignored.
      case BR._all: {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onChangeViewmodelProgress(ObservableInt Viewmodel_progress, int fieldId) {
    switch (fieldId) {
      case BR._all: {
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Flags are read and cleared under the lock. Changes during the pass mark the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String ViewmodelEndReadingTitle = null;
    // Defaults when the view model or a field is null: progress 0 and null button text.
    int ViewmodelProgress = 0;
    androidx.databinding.ObservableField<java.lang.String> Viewmodel_endReadingTitle = null;
    androidx.databinding.ObservableInt Viewmodel_progress = null;
    cz.calsatix.mbwblueqiconnector.ui.MapViewModel Viewmodel = mViewmodel;

    if ((dirtyFlags & 0xfL) != 0) {

        // 0xd covers a title change, a view model change or a full rebind.
        if ((dirtyFlags & 0xdL) != 0) {
            if (Viewmodel != null) {
                // read Viewmodel.endReadingTitle
                Viewmodel_endReadingTitle = Viewmodel.endReadingTitle;
            }
            // Moves the title listener to the current field, or drops it when the field is null.
            updateRegistration(0, Viewmodel_endReadingTitle);

            if (Viewmodel_endReadingTitle != null) {
                // read Viewmodel.endReadingTitle.get()
                ViewmodelEndReadingTitle = Viewmodel_endReadingTitle.get();
            }
        }
        // 0xe covers a progress change, a view model change or a full rebind.
        if ((dirtyFlags & 0xeL) != 0) {
            if (Viewmodel != null) {
                // read Viewmodel.progress
                Viewmodel_progress = Viewmodel.progress;
            }
            updateRegistration(1, Viewmodel_progress);

            if (Viewmodel_progress != null) {
                // read Viewmodel.progress.get()
                ViewmodelProgress = Viewmodel_progress.get();
            }
        }
    }
    if ((dirtyFlags & 0xeL) != 0) {
        this.mboundView1.setProgress(ViewmodelProgress);
    }
    if ((dirtyFlags & 0x8L) != 0) {
        // Set once per full rebind. mCallback1 routes clicks to _internalCallbackOnClick with id
        // 1.
        this.mboundView2.setOnClickListener(mCallback1);
    }
    if ((dirtyFlags & 0xdL) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, ViewmodelEndReadingTitle);
    }
  }
  // callback impls
  public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
    // localize variables for thread safety
    // Viewmodel
    cz.calsatix.mbwblueqiconnector.ui.MapViewModel Viewmodel = mViewmodel;

    // A click with no view model does nothing.
    if (Viewmodel != null) {
        Viewmodel.endReading();
    }
  }
  /* flag mapping
      flag 0 (0x1L): Viewmodel.endReadingTitle
      flag 1 (0x2L): Viewmodel.progress
      flag 2 (0x4L): Viewmodel
      flag 3 (0x8L): null
    flag mapping end*/
}
