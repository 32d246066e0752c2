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
import cz.calsatix.mbwblueqiconnector.ui.LogViewModel;

/**
 * Base class for the fragment_log binding. FragmentLogBindingImpl supplies the wiring and
 * setViewmodel.
 */
public abstract class FragmentLogBinding extends ViewDataBinding {
  @Bindable
  protected LogViewModel mViewmodel;

  protected FragmentLogBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setViewmodel(@Nullable LogViewModel viewmodel);

  /**
   * Null until setViewmodel is called.
   */
  @Nullable
  public LogViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * Inflates fragment_log under root, using the default binding component.
   */
  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent and without attaching.
   */
  @NonNull
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentLogBinding>inflateInternal(inflater, R.layout.fragment_log, null, false, component);
  }

  /**
   * Binds a view that is already inflated. Its tag must be layout/fragment_log_0, or
   * DataBinderMapperImpl throws.
   */
  @NonNull
  public static FragmentLogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLogBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentLogBinding)bind(component, view, R.layout.fragment_log);
  }
}
