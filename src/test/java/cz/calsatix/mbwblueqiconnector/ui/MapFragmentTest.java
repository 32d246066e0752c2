/*
 * Checks the Map tab's Google map: markers for requests with a location, titles from the geocoder,
 * colours from the request state, the map type from the map_style preference, and an own-position
 * marker once fine location is allowed. GeocoderService replaces Geocoder for every test in the
 * class and is reset in @Before because its fields are static. map fetches the GoogleMap the
 * MapView holds at that moment, so tests that leave the tab and return read the new map; fix hands
 * a GPS location to the location manager and advances the looper.
 */
package cz.calsatix.mbwblueqiconnector.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.databinding.DataBindingUtil;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import cz.calsatix.mbwblueqiconnector.MainActivity;
import cz.calsatix.mbwblueqiconnector.R;
import cz.calsatix.mbwblueqiconnector.databinding.FragmentMapBinding;
import cz.calsatix.mbwblueqiconnector.manager.MBWBLUEReader;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFragmentTest.GeocoderService.class)
public class MapFragmentTest {
    /**
     * The first two requests carry a location after an empty value field and the third has none,
     * so two markers are expected while the count reads out of 3.
     */
    private static final String TEXT = "76348799;28F64A24988064A079AA2C807D6102AE;;50.0875,14.4213"
            + "|76348800;000102030405060708090A0B0C0D0E0F;;49.1951,16.6068|76348801;000102030405060708090A0B0C0D0E0F";
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** The platform's geocoding service: knows the streets put in it, or is unreachable. */
    @Implements(Geocoder.class)
    public static class GeocoderService {
        /**
         * Keyed by latitude alone; a latitude not in the map gives an empty list.
         */
        static final Map<Double, String> streets = new HashMap<>();
        /**
         * When set, every lookup fails with IOException.
         */
        static boolean offline;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (offline) {
                throw new IOException("service not available");
            }
            List<Address> addresses = new ArrayList<>();
            if (streets.containsKey(latitude)) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, streets.get(latitude));
                addresses.add(address);
            }
            return addresses;
        }
    }

    @Before
    public void knownStreets() {
        GeocoderService.offline = false;
        // The static state outlives each test, so it is cleared and filled again before every one.
        GeocoderService.streets.clear();
        GeocoderService.streets.put(50.0875, "Staroměstské náměstí 1, Praha");
        GeocoderService.streets.put(49.1951, "náměstí Svobody 1, Brno");
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(MBWBLUEReader.INTENT_ACTION).putExtra(Intent.EXTRA_TEXT, TEXT)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The map the Map tab shows now. */
    private static GoogleMap map(MainActivity activity) {
        // A one-element array the callback can write into; idling lets getMapAsync deliver the map
        // before it is read.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static float hue(Marker marker) {
        return marker.getIcon().hue;
    }

    private static void assertAt(double latitude, double longitude, LatLng position) {
        assertEquals(latitude, position.latitude, 1e-9);
        assertEquals(longitude, position.longitude, 1e-9);
    }

    private static void fix(MainActivity activity, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager locationManager = shadowOf(activity.getSystemService(LocationManager.class));
        locationManager.simulateLocation(location);
        // Advances the looper clock two seconds, running work scheduled within that time as well
        // as what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void locatedRequestsAreRedMarkersTitledWithTheirAddressOnASatelliteMap() {
        GoogleMap map = map(start());

        List<Marker> markers = map.getMarkers();
        // The third request has no location, so only two markers.
        assertEquals(2, markers.size());
        assertAt(50.0875, 14.4213, markers.get(0).getPosition());
        assertEquals("76348799: Staroměstské náměstí 1, Praha", markers.get(0).getTitle());
        assertAt(49.1951, 16.6068, markers.get(1).getPosition());
        assertEquals("76348800: náměstí Svobody 1, Brno", markers.get(1).getTitle());
        assertEquals(BitmapDescriptorFactory.HUE_RED, hue(markers.get(0)), 0);
        assertEquals(BitmapDescriptorFactory.HUE_RED, hue(markers.get(1)), 0);
        LatLngBounds bounds = map.getCamera().bounds;
        // Bounds span both markers: southwest takes the smaller latitude (49.1951, second marker)
        // and smaller longitude (14.4213, first marker), northeast the larger of each.
        assertAt(49.1951, 14.4213, bounds.southwest);
        assertAt(50.0875, 16.6068, bounds.northeast);
        // With map_style not set to false, the map is satellite.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void markerTitleIsTheIdAloneWhenTheGeocoderIsUnreachableAndAbsentForAnUnknownPlace() {
        // With no street for the second location its title is null, while an unreachable service
        // gives the bare id below, so an empty answer and a failure are handled differently.
        GeocoderService.streets.remove(49.1951);
        List<Marker> markers = map(start()).getMarkers();
        assertEquals("76348799: Staroměstské náměstí 1, Praha", markers.get(0).getTitle());
        assertNull(markers.get(1).getTitle());

        GeocoderService.offline = true;
        // A fresh start asks the geocoder again.
        markers = map(start()).getMarkers();
        assertEquals("76348799", markers.get(0).getTitle());
        assertEquals("76348800", markers.get(1).getTitle());
    }

    @Test
    public void markerTurnsYellowWhenItsMeterIsHeardAndGreenWhenItIsRead() {
        List<Marker> markers = map(start()).getMarkers();

        // A null value marks the meter heard but unread: yellow. Colours change without idling the
        // looper.
        MBWBLUEReader.getInstance().requests.fulfillRequest("76348800", null);
        assertEquals(BitmapDescriptorFactory.HUE_RED, hue(markers.get(0)), 0);
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, hue(markers.get(1)), 0);

        MBWBLUEReader.getInstance().requests.fulfillRequest("76348800", 123.456);
        assertEquals(BitmapDescriptorFactory.HUE_RED, hue(markers.get(0)), 0);
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, hue(markers.get(1)), 0);
    }

    @Test
    public void mapIsNormalWhenTheMapStyleSwitchIsOffAndTheMapIsShownAgain() {
        MainActivity activity = start();
        // commit writes synchronously, so the preference is set before the map is shown again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("map_style", false).commit();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Leaving for page 2 and coming back makes the Map tab show its map again, which reads the
        // preference.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();

        GoogleMap map = map(activity);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // The markers are placed again on the map shown now.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void mapShownAgainLeavesNothingOfTheFormerMapListening() {
        // Permission granted up front, so each shown map starts following location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        MainActivity activity = start();
        map(activity);
        FragmentMapBinding former = DataBindingUtil.findBinding(activity.findViewById(R.id.map_view));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        map(activity);

        // Only one listener after the map was shown twice, so the former map's listener was
        // removed.
        assertEquals(1, shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().size());
        MBWBLUEReader.getInstance().requests.fulfillRequest("76348800", 123.456);
        // The former binding's view model stays at 0/3 while the shown one counts the filled
        // request.
        assertEquals(activity.getString(R.string.end_reading) + " (0/3)", former.getViewmodel().endReadingTitle.get());
        FragmentMapBinding shown = DataBindingUtil.findBinding(activity.findViewById(R.id.map_view));
        assertEquals(activity.getString(R.string.end_reading) + " (1/3)", shown.getViewmodel().endReadingTitle.get());
    }

    @Test
    public void ownPositionIsACyanMarkerFollowingFixesOnceTheUserAllowsLocation() {
        MainActivity activity = start();
        GoogleMap map = map(activity);
        // Without permission, showing the map asks for fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE}, asked.requestedPermissions);
        fix(activity, 50.0870, 14.4200);
        // A fix before the grant adds no marker.
        assertEquals(2, map.getMarkers().size());

        shadowOf(activity.getApplication()).grantPermissions(FINE);
        // The activity gets the answer with the request code and permissions the map asked with.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        fix(activity, 50.0870, 14.4200);
        // The own marker is added after the two request markers, at index 2, and the camera
        // centres on it.
        assertEquals(3, map.getMarkers().size());
        Marker own = map.getMarkers().get(2);
        assertEquals(BitmapDescriptorFactory.HUE_CYAN, hue(own), 0);
        assertAt(50.0870, 14.4200, own.getPosition());
        assertAt(50.0870, 14.4200, map.getCamera().target);

        fix(activity, 50.0880, 14.4250);
        // A later fix moves the same marker and the camera instead of adding another.
        assertEquals(3, map.getMarkers().size());
        assertAt(50.0880, 14.4250, own.getPosition());
        assertAt(50.0880, 14.4250, map.getCamera().target);
    }

    @Test
    public void locationAlreadyAllowedIsFollowedWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        MainActivity activity = start();
        GoogleMap map = map(activity);
        // With permission already held, nothing is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        fix(activity, 49.1950, 16.6070);
        // Index 2 is the own marker, after the two request markers.
        assertAt(49.1950, 16.6070, map.getMarkers().get(2).getPosition());
    }
}
