/*
 * Fills the task_item row's four text views from a LogItem. The row is redrawn by setting bits in
 * mDirtyFlags and running executeBindings. Bits 0 to 2 mark changes to the item's caption, message
 * and time observable fields. Bit 3 marks a new item, and bit 4 marks a full invalidation.
 * executeBindings takes the flags under the lock, then recomputes and sets only the views whose
 * mask matches. While doing this, it re-registers listeners on the three fields so that later
 * changes come back through onFieldChange.
 */
package cz.calsatix.mbwblueqiconnector.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;

import cz.calsatix.mbwblueqiconnector.BR;
import cz.calsatix.mbwblueqiconnector.model.LogItem;

public class TaskItemBindingImpl extends TaskItemBinding {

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
  private final LinearLayout mboundView0;

  @NonNull
  private final TextView mboundView1;

  @NonNull
  private final TextView mboundView2;

  @NonNull
  private final TextView mboundView3;

  @NonNull
  private final TextView mboundView4;

  // runtime
  private long mDirtyFlags = -1L;

  public TaskItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
      // mapBindings finds the five views of the layout, root plus four text views, so indexes 0 to
      // 4 in the array below follow layout order.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
  private TaskItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings
    ) {
      // The count 3 reserves one listener slot for each observable field registered in
      // executeBindings, with ids 0, 1 and 2.
      super(bindingComponent, root, 3
      );
      this.mboundView0 = (LinearLayout) bindings[0];
      // Clearing the tags removes the binding markers that the inflated layout carries on each
      // view.
      this.mboundView0.setTag(null);
      this.mboundView1 = (TextView) bindings[1];
      this.mboundView1.setTag(null);
      this.mboundView2 = (TextView) bindings[2];
      this.mboundView2.setTag(null);
      this.mboundView3 = (TextView) bindings[3];
      this.mboundView3.setTag(null);
      this.mboundView4 = (TextView) bindings[4];
      this.mboundView4.setTag(null);
      setRootTag(root);
      // Starts with every flag set so the first frame draws all views even before an item is set.
      invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigns rather than ORs, but bit 4 is in every mask, so all views still rebind.
        mDirtyFlags = 0x10L;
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
    if (BR.item == variableId) {
      // Unknown variable ids leave variableSet false, so callers can tell the binding did not take
      // the value.
      setItem((LogItem) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setItem(@Nullable LogItem Item) {
    this.mItem = Item;
    synchronized(this) {
      // Bit 3 is in every mask, so a new item refreshes all four text views and re-registers all
      // three fields.
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(BR.item);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId matches the slot given to updateRegistration: 0 caption, 1 message, 2 time.
    switch (localFieldId) {
        case 0 :
            return onChangeItemCaption((ObservableField<java.lang.String>) object, fieldId);
        case 1 :
            return onChangeItemMessage((ObservableField<java.lang.String>) object, fieldId);
        case 2 :
            return onChangeItemTime((ObservableField<java.lang.String>) object, fieldId);
    }
    return false;
  }
  private boolean onChangeItemCaption(ObservableField<java.lang.String> Item_caption, int fieldId) {
    // Only BR._all, the id an ObservableField sends when its value is set, marks the field dirty;
    // any other id returns false and causes no rebind.
    switch (fieldId) {
      case BR._all: {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }
  private boolean onChangeItemMessage(ObservableField<java.lang.String> Item_message, int fieldId) {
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
  private boolean onChangeItemTime(ObservableField<java.lang.String> Item_time, int fieldId) {
    switch (fieldId) {
      case BR._all: {
        synchronized(this) {
            mDirtyFlags |= 0x4L;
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
      // The flags are copied and cleared under the lock, so a change that arrives during binding
      // sets fresh bits for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int colorStatus = 0;
    java.lang.String ItemCaption = null;
    java.lang.String ItemStatusText = null;
    java.lang.String ItemMessage = null;
    java.lang.String ItemTime = null;
    androidx.databinding.ObservableField<java.lang.String> Item_caption = null;
    androidx.databinding.ObservableField<java.lang.String> Item_message = null;
    androidx.databinding.ObservableField<java.lang.String> Item_time = null;
    cz.calsatix.mbwblueqiconnector.model.LogItem Item = mItem;

    // 0x1f covers all five bits; with none set, nothing is read or written.
    if ((dirtyFlags & 0x1fL) != 0) {

        // 0x19 is caption, item and invalidate (bits 0, 3, 4). If only the message changes, the
        // flags are 0x2, so 0x2 & 0x19 is 0 and the caption is skipped.
        if ((dirtyFlags & 0x19L) != 0) {
            if (Item != null) {
                // read Item.caption
                Item_caption = Item.caption;
            }
            // When Item is null, a null field is passed, which drops any listener kept in slot 0,
            // and the caption text becomes null.
            updateRegistration(0, Item_caption);

            if (Item_caption != null) {
                // read Item.caption.get()
                ItemCaption = Item_caption.get();
            }
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            if (Item != null) {
                // read Item.message
                Item_message = Item.message;
            }
            updateRegistration(1, Item_message);

            if (Item_message != null) {
                // read Item.message.get()
                ItemMessage = Item_message.get();
            }
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            if (Item != null) {
                // read Item.time
                Item_time = Item.time;
            }
            updateRegistration(2, Item_time);

            if (Item_time != null) {
                // read Item.time.get()
                ItemTime = Item_time.get();
            }
        }
        // Status text and colour come from plain getters with no observable to watch, so only a
        // new item or invalidation (0x18) refreshes them; colorStatus stays 0 when Item is null.
        if ((dirtyFlags & 0x18L) != 0) {
            if (Item != null) {
                // read Item.getStatusColor()
                colorStatus = Item.getStatusColor();
                // read Item.getStatusText()
                ItemStatusText = Item.getStatusText();
            }
        }
    }
    if ((dirtyFlags & 0x19L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, ItemCaption);
    }
    if ((dirtyFlags & 0x1cL) != 0) {
        // Time goes to the second text view and message to the third, which is not the order of
        // the flag bits.
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, ItemTime);
    }
    if ((dirtyFlags & 0x1aL) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, ItemMessage);
    }
    if ((dirtyFlags & 0x18L) != 0) {
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, ItemStatusText);
        this.mboundView4.setTextColor(colorStatus);
    }
  }
  /* flag mapping
      flag 0 (0x1L): Item.caption
      flag 1 (0x2L): Item.message
      flag 2 (0x4L): Item.time
      flag 3 (0x8L): Item
      flag 4 (0x10L): null
    flag mapping end*/
}
