/*
 * Lets the user pick a point on a map and returns it to the calling activity. The camera's centre
 * is the chosen point: each time the camera comes to rest, the centre's coordinates and the first
 * geocoded address line are stored and shown, and OK returns them as string extras. The permission
 * result, the map-ready callback and the Play services connection can arrive in any order. For
 * that reason the client and the map listeners are set up either when the map becomes ready with
 * permission already granted, or when permission is granted after the map is ready. A single fused
 * location fix centres the camera on the device, but only while no point has been chosen yet.
 */
package th.go.beldevio.udo.paraobserver;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends Activity
        implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code handed to the Play services error dialog in onResume.
     */
    final int RQS_GooglePlayServices = 1;

    private GoogleMap googleMap;
    Button btnCancel, btnOK, btnNormal, btnSatellite;
    ImageView imgPin;
    TextView textLocation, textAddress;

    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    Location myLocation;

    Marker locationMarker1, locationMarker2, locationMarker3, locationMarker4;
    Marker locationMarker5;
    Polygon polygon;
    PolygonOptions polygonOptions;
    boolean isManualMarker, markerClicked;
    Bundle bd;

    BitmapDescriptor icon1, icon2, icon3, icon4, icon5;

    /**
     * Both stay null until the first location fix or camera idle. OK reports RESULT_CANCELED while
     * latitude is null.
     */
    Double latitude, longitude;
    /**
     * Holds the chosen point as "lat,lng". An empty string or "0,0" means no point yet, which is
     * the only case where onLocationChanged moves the camera.
     */
    String location_current;
    String address;
    String postcode, city, province;
    int location_no;

    /**
     * Result extras keys. The values are written as strings, not doubles.
     */
    public static String EXTRA_RESULT_LATITUDE = "LATITUDE";
    public static String EXTRA_RESULT_LONGITUDE = "LONGITUDE";
    public static String EXTRA_RESULT_ADDRESS = "ADDRESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE) ;
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Typeface fontawesome = Typeface.createFromAsset(getAssets(), "fontawesome.ttf");

        bd = getIntent().getExtras();
        // Starting with empty strings lets the equals checks in onLocationChanged and onConnected
        // run before any point exists.
        location_current = "";
        address = "";

        imgPin = (ImageView) findViewById(R.id.imgPin);
        textLocation = (TextView) findViewById(R.id.textLocation);
        textAddress = (TextView) findViewById(R.id.textAddress);
        btnCancel = (Button) findViewById(R.id.buttonCancel);
        btnCancel.setTypeface(fontawesome);
        btnOK = (Button) findViewById(R.id.buttonOK);
        btnNormal = (Button) findViewById(R.id.btnNormal);
        btnSatellite = (Button) findViewById(R.id.btnSatellite);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // String concatenation turns a null Double into "null", so callers must check the
                // result code before parsing. A value of 13.75 becomes "13.75".
                data.putExtra(EXTRA_RESULT_LATITUDE, ""+ latitude);
                data.putExtra(EXTRA_RESULT_LONGITUDE, ""+ longitude);
                data.putExtra(EXTRA_RESULT_ADDRESS, ""+ address);
                setResult(latitude == null ? RESULT_CANCELED : RESULT_OK, data);
                finish();
            }
        });
        btnNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the tile type changes; the camera and the chosen point stay as they are.
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        });
        btnSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        });

        // From Android M on, the request is asynchronous and its answer arrives in
        // onRequestPermissionsResult, possibly before or after the map is ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission();
        }
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);

                // If permission is not granted yet, nothing more happens here;
                // onRequestPermissionsResult finishes the setup once the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(LocationActivity.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        buildGoogleApiClient();
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setScrollGesturesEnabled(true);
                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                        // The camera-idle listener is what updates the chosen point and the
                        // address.
                        googleMap.setOnCameraMoveStartedListener(LocationActivity.this);
                        googleMap.setOnCameraMoveCanceledListener(LocationActivity.this);
                        googleMap.setOnCameraIdleListener(LocationActivity.this);
                        googleMap.setOnCameraMoveListener(LocationActivity.this);
                        googleMap.setOnMyLocationButtonClickListener(LocationActivity.this);
                    }
                } else {
                    buildGoogleApiClient();
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setScrollGesturesEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.setOnCameraMoveStartedListener(LocationActivity.this);
                    googleMap.setOnCameraMoveCanceledListener(LocationActivity.this);
                    googleMap.setOnCameraIdleListener(LocationActivity.this);
                    googleMap.setOnCameraMoveListener(LocationActivity.this);
                    googleMap.setOnMyLocationButtonClickListener(LocationActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing added shows an empty menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The availability is checked on every resume, so a missing or outdated Play services
        // install is detected again when the user returns.
        int response = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (response != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(response, this, RQS_GooglePlayServices);
        }
    }

    @Override
    protected void onDestroy() {
        // The client exists only after buildGoogleApiClient has run, which requires the
        // permission.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Returns true when the permission is already held. Otherwise it issues the same request in
     * both branches and returns false; the answer comes later in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;

        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An empty grantResults array, as after a cancelled dialog, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If the map is not ready yet, this block is skipped; onMapReady will see the
                    // now-granted permission and do the setup itself.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED && googleMap != null) {
                        // Prevents building and connecting a second client if one already exists.
                        if (googleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        googleMap.setMyLocationEnabled(true);
                        googleMap.setOnCameraMoveStartedListener(this);
                        googleMap.setOnCameraMoveCanceledListener(this);
                        googleMap.setOnCameraIdleListener(this);
                        googleMap.setOnCameraMoveListener(this);
                        googleMap.setOnMyLocationButtonClickListener(this);
                    }
                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * The client connects asynchronously, and onConnected or onConnectionFailed follows.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Clearing removes any previous marker before a draggable one is placed at the device
        // location. Returning false keeps the default behaviour of moving the camera there, and
        // the resulting camera idle updates the chosen point.
        googleMap.clear();
        Location myLocation = googleMap.getMyLocation();
        LatLng mylatlng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        googleMap.addMarker(new MarkerOptions()
                .position(mylatlng)
                .draggable(true));
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e("onLocation", "onLocationChanged...location_current: " + location_current);

        // Only the first fix, or one arriving while the point is still "0,0", moves the camera.
        // After that, camera idle has set location_current, so later fixes cannot override the
        // user's choice.
        if (location_current.equals("") || location_current.equals("0,0")) {
            try {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Zooms to level 15.5 with a 100 ms animation and no completion callback.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f), 100, null);
                // Double concatenation does not depend on the locale, so the "lat,lng" split in
                // onConnected stays valid.
                textLocation.setText(latLng.latitude +","+ latLng.longitude);
                location_current = latLng.latitude +","+ latLng.longitude;
                latitude = latLng.latitude;
                longitude = latLng.longitude;

                Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                // The coordinates are stored before geocoding, so a failed lookup or an empty list
                // keeps them. In that case the catch leaves the previous address unchanged.
                List<Address> listAddresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                address = listAddresses.get(0).getAddressLine(0);
                textAddress.setText(listAddresses.get(0).getAddressLine(0));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // setNumUpdates(1) stops updates after one fix. The intervals (5000 ms normal, 1000 ms
        // fastest) only shape how soon that fix arrives.
        locationRequest = LocationRequest.create();
        locationRequest.setNumUpdates(1);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi
                    .requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        // On a connect that happens after a point is already chosen, the camera re-centres on it.
        // This parses the same "lat,lng" format written by onLocationChanged or onCameraIdle.
        if (!location_current.equals("")) {
            String[] loc = location_current.split("\\,");
            LatLng latLng = new LatLng(Double.parseDouble(loc[0]), Double.parseDouble(loc[1]));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.5f), 100, null);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onCameraIdle() {
        // The camera target is the map centre, which is the chosen point.
        LatLng latLng = googleMap.getCameraPosition().target;
        // These fields keep full precision, while location_current and the label are rounded.
        latitude = latLng.latitude;
        longitude = latLng.longitude;

        // The pattern keeps up to six decimals and drops trailing zeros, and the US symbols
        // guarantee a '.' separator so the comma split in onConnected gives two parts. For
        // example, 13.7563309 becomes "13.756331" and 100.5 becomes "100.5".
        NumberFormat format = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
        location_current = format.format(latLng.latitude) + "," + format.format(latLng.longitude);
        textLocation.setText(format.format(latLng.latitude) + "," + format.format(latLng.longitude));

        try {
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
            // Up to 10 results are requested, but only the first address line is used.
            List<Address> listAddresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 10);
            address = listAddresses.get(0).getAddressLine(0);
            textAddress.setText(listAddresses.get(0).getAddressLine(0));
        } catch (Exception ex) {
            // Clearing the address on failure or an empty list keeps OK from returning the address
            // of an earlier point.
            ex.printStackTrace();
            address = "";
            textAddress.setText("");
        }
    }

    /**
     * Empty callbacks the listener interfaces require; only onCameraIdle acts on camera changes.
     */
    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveCanceled() {

    }

    @Override
    public void onCameraMoveStarted(int i) {

    }

}
