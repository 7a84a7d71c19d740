// Stand-in for Google Play services' maps, whose renderer cannot run here (see README). The map is a plain
// view: one colour a map type, markers as red dots, a "My location" control; dragging it moves the camera.
// The camera keeps a target and zoom; a pixel spans 360 / (256 * 2^zoom) degrees each way, as on a tiled map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final int REASON_GESTURE = 1, REASON_DEVELOPER_ANIMATION = 3;

    final FrameLayout view;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Button myLocationButton;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private Runnable animation;
    private float lastX, lastY;
    private boolean dragging;

    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveListener onCameraMoveListener;

    GoogleMap(Context context) {
        this.context = context;
        view = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return drag(event);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                placeMarkers();
            }
        };
        myLocationButton = new Button(context);
        myLocationButton.setText("My location");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMyLocationButtonClickListener == null || !onMyLocationButtonClickListener.onMyLocationButtonClick()) {
                    Location location = getMyLocation();
                    if (location != null) {
                        animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()), zoom), 300, null);
                    }
                }
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setMapType(MAP_TYPE_NORMAL);
    }

    public void setMapType(int type) {
        view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(46, 93, 52) : Color.rgb(238, 232, 213));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** The device's last known location, while the my-location layer is enabled. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        View dot = new View(context);
        dot.setBackgroundColor(Color.RED);
        dot.setTag(marker);
        int size = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.addView(dot, new FrameLayout.LayoutParams(size, size));
        placeMarkers();
        return marker;
    }

    public void clear() {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i).getTag() instanceof Marker) {
                view.removeViewAt(i);
            }
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /** Moves the camera once durationMs have passed, then reports the camera idle. */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelAnimation();
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        }
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                zoom = update.zoom;
                moveTo(update.target);
                if (callback != null) {
                    callback.onFinish();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        };
        handler.postDelayed(animation, durationMs);
    }

    private void cancelAnimation() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            animation = null;
            if (onCameraMoveCanceledListener != null) {
                onCameraMoveCanceledListener.onCameraMoveCanceled();
            }
        }
    }

    private boolean drag(MotionEvent event) {
        if (!uiSettings.scrollGesturesEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelAnimation();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(REASON_GESTURE);
                }
                dragging = true;
                double degrees = degreesPerPixel();
                moveTo(new LatLng(target.latitude + (event.getY() - lastY) * degrees,
                        target.longitude - (event.getX() - lastX) * degrees));
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private void moveTo(LatLng latLng) {
        target = latLng;
        placeMarkers();
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, zoom) * context.getResources().getDisplayMetrics().density);
    }

    private void placeMarkers() {
        double degrees = degreesPerPixel();
        for (int i = 0; i < view.getChildCount(); i++) {
            View dot = view.getChildAt(i);
            if (dot.getTag() instanceof Marker) {
                LatLng position = ((Marker) dot.getTag()).getPosition();
                dot.setTranslationX((float) ((view.getWidth() - dot.getLayoutParams().width) / 2
                        + (position.longitude - target.longitude) / degrees));
                dot.setTranslationY((float) ((view.getHeight() - dot.getLayoutParams().height) / 2
                        - (position.latitude - target.latitude) / degrees));
            }
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
