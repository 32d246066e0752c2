/*
 * Declares the abstract data-binding class for the task_item layout, which holds one LogItem for
 * the concrete binding to show. Each static inflate or bind overload resolves to the
 * ViewDataBinding helpers with the same layout id, and the shorter overloads pass
 * DataBindingUtil's default component. The concrete subclass must implement setItem and fill
 * mItem.
 */
package cz.calsatix.mbwblueqiconnector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.model.LogItem;

public abstract class TaskItemBinding extends ViewDataBinding {
  /**
   * Read by getItem and written only by subclasses; it is null until an item is set.
   */
  @Bindable
  protected LogItem mItem;

  protected TaskItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Implementations store the item and schedule a rebind so the layout's text views are refreshed.
   */
  public abstract void setItem(@Nullable LogItem item);

  @Nullable
  public LogItem getItem() {
    return mItem;
  }

  @NonNull
  public static TaskItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TaskItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.task_item and returns its binding; attachToRoot decides whether the new
    // view is added to root.
    return ViewDataBinding.<TaskItemBinding>inflateInternal(inflater, R.layout.task_item, root, attachToRoot, component);
  }

  @NonNull
  public static TaskItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TaskItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null parent with attachToRoot false leaves the inflated view unattached, so the
    // caller must add binding.getRoot() itself.
    return ViewDataBinding.<TaskItemBinding>inflateInternal(inflater, R.layout.task_item, null, false, component);
  }

  @NonNull
  public static TaskItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TaskItemBinding bind(@NonNull View view, @Nullable Object component) {
    // Attaches to a view already inflated from task_item; the cast holds because the layout id
    // selects this binding type.
    return (TaskItemBinding)bind(component, view, R.layout.task_item);
  }
}
