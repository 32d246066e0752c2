package cz.calsatix.mbwblueqiconnector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.maps.MapView;

import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.ui.MapViewModel;

/**
 * Base class for the fragment_map binding. FragmentMapBindingImpl supplies the wiring and
 * setViewmodel.
 */
public abstract class FragmentMapBinding extends ViewDataBinding {
  /**
   * Has an id but no binding expression. The implementation fills it from view slot 3.
   */
  @NonNull
  public final MapView mapView;

  @Bindable
  protected MapViewModel mViewmodel;

  protected FragmentMapBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MapView mapView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mapView = mapView;
  }

  public abstract void setViewmodel(@Nullable MapViewModel viewmodel);

  /**
   * Null until setViewmodel is called.
   */
  @Nullable
  public MapViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * Inflates fragment_map under root, using the default binding component.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentMapBinding>inflateInternal(inflater, R.layout.fragment_map, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent and without attaching.
   */
  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentMapBinding>inflateInternal(inflater, R.layout.fragment_map, null, false, component);
  }

  /**
   * Binds a view that is already inflated. Its tag must be layout/fragment_map_0.
   */
  @NonNull
  public static FragmentMapBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMapBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentMapBinding)bind(component, view, R.layout.fragment_map);
  }
}
