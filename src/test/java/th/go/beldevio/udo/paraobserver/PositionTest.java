/*
 * Robolectric tests of how the form (MainActivity) and the map picker (LocationActivity) get a
 * location: the permission request and its result, GPS fixes pushed through the shadow
 * LocationManager, and address look-ups answered by the Addresses shadow from its static found
 * list. Each helper runs the main looper after acting, so callbacks the app posts have run before
 * the asserts. openMap keeps the form in the form field, so a test can later hand the picker's
 * result back to it with receiveResult. The map tests reach the GoogleMap through getMapAsync and
 * read its camera target, the marker tags on the map view's children and the map view's background
 * colour.
 */
package th.go.beldevio.udo.paraobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The shadows setting installs Addresses for every test in this class, so each Geocoder the app
 * creates answers from the same static list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PositionTest.Addresses.class)
public class PositionTest {
    /** Robolectric's own Geocoder shadow answers per instance, and the app makes a new Geocoder for each look-up. */
    @Implements(Geocoder.class)
    public static class Addresses {
        /**
         * Shared by all Geocoder instances and all tests; it starts empty and keeps whatever the
         * last geocodes call put there, as nothing resets it between tests.
         */
        static List<Address> found = Collections.emptyList();

        /**
         * All three arguments are ignored: whatever point is asked, the answer is the current
         * found list, even when it is longer than maxResults.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    /**
     * Used both for grantPermissions and as the permissions array passed to
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private Context app;
    private LocationManager locationManager;
    /**
     * Set only by openMap; picker tests use it to read the form after the picker has returned.
     */
    private MainActivity form;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Pushes one GPS fix to the listeners registered on the shadow LocationManager, then idles the
     * main looper, so the listeners and anything they post have run when fix returns.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the one address line every later look-up returns; call it before the fix or drag whose
     * address should show.
     */
    private void geocodes(String line) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        Addresses.found = Collections.singletonList(address);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The form asks for the permission, and once it is granted shows the fix and its address in green. */
    @Test
    public void grantedPermissionGivesTheFormAFix() {
        // setupActivity runs create, start and resume, and the form is expected to have asked for
        // the permission by then under MY_PERMISSIONS_REQUEST_LOCATION.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Granting on the shadow application makes later permission checks pass; calling the
        // result handler alone does not change what a permission check returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        geocodes("99 Nong Sung, Udon Thani");
        fix(17.4156781234, 102.8);

        // Worked example: the fix 17.4156781234 is shown cut to six decimals, 17.415678 (the
        // seventh digit is 1, so it rounds down), 102.8 keeps its one decimal, and the address
        // line comes first, followed by a newline.
        assertEquals("99 Nong Sung, Udon Thani\n17.415678,102.8", text(main, R.id.textLocation));
        // getCreatedFromResId shows which drawable resource the field's background was loaded
        // from: green after a fix, red after a failed connection.
        assertEquals(R.drawable.brgrey_bgdgreen, shadowOf(main.textLocation.getBackground()).getCreatedFromResId());
        // The field keeps the full digits of the fix, unlike the six-decimal text shown.
        assertEquals("17.4156781234", main.latitude);

        // one fix was asked for: a later one does not reach the form
        fix(16.0, 100.0);
        assertEquals("17.4156781234", main.latitude);
    }

    @Test
    public void refusedPermissionGivesNoFix() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The result handler is called directly with DENIED and the shadow permissions are left as
        // they are; the later fix must then leave both the latitude and the field empty.
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());

        fix(17.4, 102.8);
        assertEquals("", main.latitude);
        assertEquals("", text(main, R.id.textLocation));
    }

    @Test
    public void failedConnectionPaintsTheFieldRed() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A ConnectionResult made with no arguments; only the red background is checked, not the
        // code it carries.
        main.onConnectionFailed(new ConnectionResult());
        assertEquals(R.drawable.brgrey_bgred, shadowOf(main.textLocation.getBackground()).getCreatedFromResId());
    }

    /**
     * Starts the form with the permission already granted, clicks btnLocation, checks that it
     * started LocationActivity for a result, and builds the picker from that same intent.
     */
    private LocationActivity openMap() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        form = Robolectric.setupActivity(MainActivity.class);
        form.findViewById(R.id.btnLocation).performClick();
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        LocationActivity picker = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /**
     * getMapAsync may answer later on the main looper, so the callback stores the map in a
     * one-element array that the anonymous class can write, and the looper is idled before reading
     * it; without the idle the result could still be null.
     */
    private static GoogleMap map(LocationActivity picker) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * Sends one whole gesture from the view's centre: down, a move to half of (dx, dy), a move to
     * all of it, then up, 50 ms apart. For example, drag(v, -120, 80) on a 200 by 100 view goes
     * from (100, 50) through (40, 90) to (-20, 130).
     */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The map centres on the fix, a drag picks another point, OK hands it to the form. */
    @Test
    public void pickedPointReachesTheForm() {
        LocationActivity picker = openMap();
        GoogleMap map = map(picker);
        View mapView = picker.getFragmentManager().findFragmentById(R.id.map).getView();

        geocodes("Ban Nong Sung");
        fix(17.4156781234, 102.8);
        // idleFor also moves the paused looper's clock 100 ms ahead, so work posted with a delay
        // of up to 100 ms runs too, not only work that is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The camera target keeps the fix's full digits (within 1e-9), while the field shows six
        // decimals.
        assertEquals(17.4156781234, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("17.415678,102.8", text(picker, R.id.textLocation));
        assertEquals("Ban Nong Sung", text(picker, R.id.textAddress));

        geocodes("Ban Nong Na Kham");
        drag(mapView, -120, 80);
        LatLng picked = map.getCameraPosition().target;
        assertNotEquals(102.8, picked.longitude, 1e-6);
        // The pattern prints at most six decimals and drops trailing zeros, so 102.8 gives "102.8"
        // and 17.4156781234 gives "17.415678", matching the field's text.
        DecimalFormat sixDecimals = new DecimalFormat("0.######");
        assertEquals(sixDecimals.format(picked.latitude) + "," + sixDecimals.format(picked.longitude), text(picker, R.id.textLocation));
        assertEquals("Ban Nong Na Kham", text(picker, R.id.textAddress));

        // The map view's background colour is what tells the map types apart here: satellite must
        // change it and normal must bring the first colour back.
        int normal = ((ColorDrawable) mapView.getBackground()).getColor();
        picker.findViewById(R.id.btnSatellite).performClick();
        int satellite = ((ColorDrawable) mapView.getBackground()).getColor();
        assertNotEquals(normal, satellite);
        picker.findViewById(R.id.btnNormal).performClick();
        assertEquals(normal, ((ColorDrawable) mapView.getBackground()).getColor());

        picker.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The extras carry the picked point as full double strings (""+double), not the
        // six-decimal text of the field.
        assertEquals("" + picked.latitude, result.getStringExtra(LocationActivity.EXTRA_RESULT_LATITUDE));
        assertEquals("" + picked.longitude, result.getStringExtra(LocationActivity.EXTRA_RESULT_LONGITUDE));
        assertEquals("Ban Nong Na Kham", result.getStringExtra(LocationActivity.EXTRA_RESULT_ADDRESS));

        // Hands the picker's intent back to the form as its activity result; the form must then
        // show the address, a newline and the picker's point text on a green background.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, result);
        assertEquals("Ban Nong Na Kham\n" + text(picker, R.id.textLocation), text(form, R.id.textLocation));
        assertEquals(R.drawable.brgrey_bgdgreen, shadowOf(form.textLocation.getBackground()).getCreatedFromResId());
    }

    /** The permission granted on the map screen, before or after the map is ready, centres the map on the fix. */
    @Test
    public void permissionGrantedOnTheMapScreenFollowsTheFix() {
        // Two passes in one test: in the first the grant arrives before the looper has run, so
        // before the map is ready; in the second the looper is idled first. denyPermissions at the
        // top of each pass undoes the previous pass's grant.
        for (boolean mapReadyFirst : new boolean[]{false, true}) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
            // Only create() is run, so the picker is neither started nor resumed when the grant
            // arrives.
            LocationActivity picker = Robolectric.buildActivity(LocationActivity.class).create().get();
            if (mapReadyFirst) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
            picker.onRequestPermissionsResult(LocationActivity.MY_PERMISSIONS_REQUEST_LOCATION, LOCATION,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            shadowOf(Looper.getMainLooper()).idle();
            fix(17.4156781234, 102.8);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The message names the pass, so a failure shows which order broke.
            assertEquals("map ready first: " + mapReadyFirst, "17.415678,102.8", text(picker, R.id.textLocation));
        }
    }

    @Test
    public void cancelLeavesTheFormAsItWas() {
        LocationActivity picker = openMap();
        String before = text(form, R.id.textLocation);
        picker.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED,
                shadowOf(picker).getResultIntent());
        assertEquals(before, text(form, R.id.textLocation));
        // After a cancel the form still holds no latitude.
        assertEquals("", form.latitude);
    }

    @Test
    public void myLocationButtonDropsOneMarker() {
        LocationActivity picker = openMap();
        fix(17.41, 102.79);
        // The markers are found through the tags of the map view's children, and the my-location
        // button as the last Button child; with no Button child the first click throws a
        // NullPointerException.
        ViewGroup mapView = (ViewGroup) picker.getFragmentManager().findFragmentById(R.id.map).getView();
        Button myLocation = null;
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof Button) {
                myLocation = (Button) mapView.getChildAt(i);
            }
        }
        // Two clicks must still leave exactly one marker, placed at the fix 17.41, 102.79, with
        // the camera moved to its longitude.
        myLocation.performClick();
        myLocation.performClick();
        // 300 ms of looper time lets delayed work from both clicks run before the markers are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Marker marker = null;
        int markers = 0;
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i).getTag() instanceof Marker) {
                marker = (Marker) mapView.getChildAt(i).getTag();
                markers++;
            }
        }
        assertEquals(1, markers);
        assertEquals(17.41, marker.getPosition().latitude, 1e-9);
        assertEquals(102.79, marker.getPosition().longitude, 1e-9);
        assertEquals(102.79, map(picker).getCameraPosition().target.longitude, 1e-9);
    }
}
