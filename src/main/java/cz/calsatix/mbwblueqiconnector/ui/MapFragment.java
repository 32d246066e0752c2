/*
 * Shows each request that has coordinates as a map marker colored by its state, and tracks the
 * device with a separate position marker. Once the map is ready, it asks for location permission,
 * applies the map-type preference, places the markers and fits the camera to them. Each marker
 * listens to its request's value and touched fields. Those listeners are kept in requestCallbacks
 * and removed in onDestroyView, together with location updates and the view model's listeners.
 */
package cz.calsatix.mbwblueqiconnector.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.OneShotPreDrawListener;
import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.calsatix.mbwblueqiconnector.databinding.FragmentMapBinding;
import cz.calsatix.mbwblueqiconnector.manager.MBWBLUEReader;
import cz.calsatix.mbwblueqiconnector.model.MBSRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * identify this prompt's answer.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 103;

    /**
     * Null until getMapAsync delivers the map, so the location code checks it before drawing.
     */
    private GoogleMap map;
    private MapView mapView;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    private MapViewModel viewModel;
    /**
     * Maps each observed field to the callback registered on it, so onDestroyView can unregister
     * them all. A located request contributes two entries, value and touched, sharing one
     * callback.
     */
    private final Map<Observable, Observable.OnPropertyChangedCallback> requestCallbacks = new HashMap<>();

    /**
     * Created on the first location fix and moved on later ones, so at most one position marker
     * exists.
     */
    private Marker currentLocationMarker = null;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FragmentMapBinding binding = FragmentMapBinding.inflate(inflater);
        // Built directly rather than through ViewModelProvider, so each new view gets a fresh
        // instance. onDestroyView calls its onCleared to detach the listeners it adds.
        final MapViewModel viewModel = new MapViewModel(getContext());
        binding.setViewmodel(viewModel);
        this.viewModel = viewModel;
        this.mapView = binding.mapView;
        // MapView needs its host to forward lifecycle calls, starting with onCreate. The overrides
        // below forward start, resume, pause, stop and destroy.
        this.mapView.onCreate(savedInstanceState);
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tears down what setup created. It destroys the map view, stops location updates if they
        // were started, and detaches the view model's listeners. It also unregisters every marker
        // callback, since the requests live in the singleton and would otherwise keep this view's
        // markers reachable.
        this.mapView.onDestroy();
        if (this.locationCallback != null) {
            this.fusedLocationProviderClient.removeLocationUpdates(this.locationCallback);
            this.locationCallback = null;
        }
        this.viewModel.onCleared();
        for (Map.Entry<Observable, Observable.OnPropertyChangedCallback> entry : this.requestCallbacks.entrySet()) {
            entry.getKey().removeOnPropertyChangedCallback(entry.getValue());
        }
        this.requestCallbacks.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before the map is ready, because checkLocationPermission there may start
        // updates through it.
        this.fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.getActivity());

        this.mapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(final GoogleMap map) {
                MapFragment.this.map = map;

                // Called only once the map exists. Without permission, updates start later from
                // onRequestPermissionsResult.
                MapFragment.this.checkLocationPermission();

                // The map_style preference defaults to true, which means satellite imagery unless
                // the user turned it off.
                if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("map_style", true)) {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                boolean atLeastOneLocationAvailable = false;
                for (MBSRequest request : MBWBLUEReader.getInstance().requests) {
                    if (request.hasLocation()) {
                        atLeastOneLocationAvailable = true;
                        LatLng latLng = new LatLng(request.getLatitude(), request.getLongitude());

                        final MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);

                        // Reverse geocoding gives a title such as "P1: " plus the first address
                        // line. An I/O failure gives just the id, and an empty result leaves the
                        // marker untitled.
                        Geocoder geocoder = new Geocoder(getContext());
                        List<Address> addresses;
                        try {
                            addresses = geocoder.getFromLocation(request.getLatitude(), request.getLongitude(), 1);
                            if (addresses.size() > 0) {
                                markerOptions.title(
                                        new StringBuilder(request.getId())
                                                .append(": ")
                                                .append(addresses.get(0).getAddressLine(0))
                                                .toString()
                                );
                            }
                        } catch (IOException e) {
                            markerOptions.title(request.getId());
                        }

                        final Marker marker = map.addMarker(markerOptions);
                        // Recolors the marker whenever the request's value or touched flag
                        // changes. The same instance is registered on both fields.
                        final Observable.OnPropertyChangedCallback markerIconCallback = new Observable.OnPropertyChangedCallback() {
                            @Override
                            public void onPropertyChanged(Observable sender, int propertyId) {
                                marker.setIcon(getMBSRequestMarkerIcon(request));
                            }
                        };
                        request.value.addOnPropertyChangedCallback(markerIconCallback);
                        requestCallbacks.put(request.value, markerIconCallback);
                        request.touched.addOnPropertyChangedCallback(markerIconCallback);
                        requestCallbacks.put(request.touched, markerIconCallback);

                        // Sets the starting color, because the callback fires only on later
                        // changes.
                        marker.setIcon(getMBSRequestMarkerIcon(request));
                        builder.include(latLng);
                    }
                }
                // Skipped when no request has coordinates, since an empty LatLngBounds.Builder
                // cannot build bounds.
                if (atLeastOneLocationAvailable) {
                    // bounds need the map's size: wait for the map view's layout when it has none yet
                    Runnable showRequests = () -> map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), MapFragment.this.mapView.getWidth() / 4));
                    if (MapFragment.this.mapView.isLaidOut()) {
                        showRequests.run();
                    } else {
                        OneShotPreDrawListener.add(MapFragment.this.mapView, showRequests);
                    }
                }
            }
        });
    }

    /**
     * Green once a value exists, yellow when the request was matched without a value, and red
     * otherwise. The value takes priority over touched.
     */
    public BitmapDescriptor getMBSRequestMarkerIcon(MBSRequest request) {
        if (request.value.get() != null) {
            return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
        } else if (request.touched.get()) {
            return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
        } else {
            return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        }
    }

    public BitmapDescriptor getCurrentLocationMarkerIcon() {
        return BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                // Updates start only if the single requested permission was granted. A denial or
                // an empty result leaves the map without a position marker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startMonitoringLocation();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Starts updates at once when permission is already held. Otherwise the answer arrives in
     * onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        // Check that the user has granted a location runtime permission needed for making an API request
        int locationPermissionStatus = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (locationPermissionStatus == PackageManager.PERMISSION_GRANTED) {
            this.startMonitoringLocation();
        } else {
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    private void startMonitoringLocation() {
        try {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for high-accuracy fixes about every 2000 ms, that is, every two seconds.
            locationRequest.setInterval(2000);

            // Each fix moves the position marker and pans the camera to it, so the view follows
            // the device away from the fitted request bounds.
            this.locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (locationResult.getLastLocation() != null) {
                        MapFragment.this.createOrUpdateLocationMarker(locationResult.getLastLocation());

                        if (MapFragment.this.map != null) {
                            MapFragment.this.map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude())));
                        }
                    }
                }

                @Override
                public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
                    super.onLocationAvailability(locationAvailability);
                }
            };
            // Callbacks are delivered on the main looper, where map and marker calls must run.
            this.fusedLocationProviderClient.requestLocationUpdates(locationRequest, this.locationCallback, Looper.getMainLooper());
        } catch (SecurityException exception) {
            Log.e("Exception: %s", exception.getMessage(), exception);
        }
    }

    /**
     * Does nothing until the map is ready. A fix arriving earlier is dropped, not queued.
     */
    private void createOrUpdateLocationMarker(Location location) {
        if (this.map != null) {
            if (this.currentLocationMarker != null) {
                this.currentLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            } else {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
                markerOptions.icon(this.getCurrentLocationMarkerIcon());

                this.currentLocationMarker = this.map.addMarker(markerOptions);
            }
        }
    }
}
