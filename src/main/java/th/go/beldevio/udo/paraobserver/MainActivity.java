/*
 * Collects a report form, checks it against an on-screen captcha and a set of required fields, and
 * posts it as multipart form data to a web service. The same screen can switch to a list of
 * reports fetched from that service. Location comes from two places: a one-shot fused location
 * fix, started through buildGoogleApiClient after the runtime permission check, or a result
 * returned by LocationActivity. Both write the shared latitude and longitude strings, which the
 * submit check requires to be non-empty. Two AsyncTask subclasses run the HTTP calls off the UI
 * thread and update views in onPostExecute, while the list reads the report array held in the
 * ApplicationProperties singleton.
 */
package th.go.beldevio.udo.paraobserver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

import test.jinesh.captchaimageviewlib.CaptchaImageView;

/**
 * The activity itself is passed as connection callbacks, failure listener and location listener to
 * the Google API client and requestLocationUpdates, so those callbacks below all arrive here on
 * the main thread.
 */
public class MainActivity extends AppCompatActivity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code shared by checkLocationPermission and onRequestPermissionsResult; it equals
     * REQUEST_LOCATION, but permission results and activity results arrive through separate
     * callbacks, so the two do not clash.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    Button btnLocation, btnList, btnRefresh, btnSave;
    EditText textAndroidId, textLocation, textName, textHome, textMhoo, textSymtom, textCaptcha;
    Spinner spinnerMhoo;
    CaptchaImageView captchaImageView;
    Typeface fontawesome;
    /**
     * Sizes must match the icon arrays and the view ids bound in onCreate (5, 20 and 4), because
     * each setup loop runs over the button array's length and indexes the icon array with the same
     * counter.
     */
    Button[] btnSmell = new Button[5], btnSymtom = new Button[20], btnPeriod = new Button[4];
    TextView[] iconSmell = new TextView[5], iconSymtom = new TextView[20], iconPeriod = new TextView[4];
    /**
     * The two selection lists hold zero-based button positions as strings, for example "0" and
     * "3", in click order; they are comma-joined on submit.
     */
    ArrayList<String> arrMhoo, arrSelectedSymtom, arrSelectedPeriod;
    /**
     * selectedMhoo is the spinner position, where 0 is the placeholder entry; selectedSmell is 1
     * to 5 for a chosen button and 0 for none, which validation rejects.
     */
    int selectedMhoo = 0, selectedSmell = 0;
    ArrayAdapter<String> mhooAdapter;
    ScrollView scrollView;
    /**
     * token is filled with the device's ANDROID_ID in onCreate and sent as the "token" form part
     * by both network tasks.
     */
    String android_id, token = "";
    /**
     * An empty string means "not yet set"; the save handler tests each of these with equals("")
     * before posting.
     */
    String latitude = "", longitude = "", fullname = "", home_no = "", mhoo_etc = "", symtom_etc = "";
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    /**
     * Request code for LocationActivity; onActivityResult matches it before reading coordinates
     * from the result.
     */
    int REQUEST_LOCATION = 99;

    ListView listView;
    ReportDataAdapter reportDataAdapter;
    /**
     * Updated by onScroll to the total item count once the last row becomes visible.
     */
    int preLast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One typeface instance is shared by the buttons and the icon TextViews, whose texts are
        // glyph code points from this font.
        fontawesome = Typeface.createFromAsset(getAssets(), "fontawesome.ttf");

        // Start with an empty shared array so ReportDataAdapter.getCount has something to measure
        // before GetReportData replaces it.
        ApplicationProperties.getInstance().jarrReport = new JSONArray();

        arrMhoo = new ArrayList<>();
        // Index 0 is a placeholder; leaving the spinner there is accepted on save only when
        // textMhoo holds free text.
        arrMhoo.add("เลือกหมู่");
        arrMhoo.add("หมู่ที่ 1");
        arrMhoo.add("หมู่ที่ 2");
        arrMhoo.add("หมู่ที่ 3");
        arrMhoo.add("หมู่ที่ 4");
        arrMhoo.add("หมู่ที่ 5");
        arrMhoo.add("หมู่ที่ 6");

        arrSelectedSymtom = new ArrayList<>();
        arrSelectedPeriod = new ArrayList<>();

        listView = (ListView) findViewById(R.id.listView);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // The screen starts in form mode; btnList swaps which of these two views is visible.
        listView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        btnLocation = (Button) findViewById(R.id.btnLocation);
        btnLocation.setTypeface(fontawesome);
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, LocationActivity.class);
                // The picked position comes back through onActivityResult, which overwrites
                // latitude and longitude.
                startActivityForResult(i, REQUEST_LOCATION);
            }
        });

        textAndroidId = (EditText) findViewById(R.id.textAndroidId);
        textLocation = (EditText) findViewById(R.id.textLocation);
        textName = (EditText) findViewById(R.id.textName);
        textHome = (EditText) findViewById(R.id.textHome);
        textMhoo = (EditText) findViewById(R.id.textMhoo);
        textSymtom = (EditText) findViewById(R.id.textSymtom);
        textCaptcha = (EditText) findViewById(R.id.textCaptcha);

        btnList = (Button) findViewById(R.id.btnList);
        btnList.setTypeface(fontawesome);
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;

                // The button's own text holds the mode: this glyph means the form is showing, so a
                // press switches to the list and fetches; any other text switches back to the
                // form.
                if (b.getText().equals("\uf15c")) {
                    b.setText("\uf044");
                    listView.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);

                    try {
                        // A new task object is needed for each fetch because an AsyncTask instance
                        // can execute only once.
                        new GetReportData().execute();
                    } catch (Exception ex) {

                    }
                } else {
                    b.setText("\uf15c");
                    listView.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);

                    // Returning to the form requests a fresh fix; on API 23 and later the client
                    // is built only if permission is already held, otherwise
                    // onRequestPermissionsResult builds it after a grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkLocationPermission()) {
                            buildGoogleApiClient();
                        }
                    } else {
                        buildGoogleApiClient();
                    }
                }
            }
        });

        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        captchaImageView = (CaptchaImageView) findViewById(R.id.imageCaptcha);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Regenerating replaces the code that btnSave compares against textCaptcha.
                captchaImageView.regenerate();
            }
        });

        // ANDROID_ID identifies the device to the service and is shown read-back in textAndroidId.
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        token = android_id;
        textAndroidId.setText(android_id);

        Log.e("MainActivity", "android_id: " + android_id);

        spinnerMhoo = (Spinner) findViewById(R.id.spinnerMhoo);
        mhooAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrMhoo);
        mhooAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMhoo.setAdapter(mhooAdapter);
        spinnerMhoo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position is stored as is, so 0 (the placeholder) counts as "nothing chosen" in
                // validation.
                selectedMhoo = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        iconSmell[0] = (TextView) findViewById(R.id.iconSmell1);
        iconSmell[1] = (TextView) findViewById(R.id.iconSmell2);
        iconSmell[2] = (TextView) findViewById(R.id.iconSmell3);
        iconSmell[3] = (TextView) findViewById(R.id.iconSmell4);
        iconSmell[4] = (TextView) findViewById(R.id.iconSmell5);

        btnSmell[0] = (Button) findViewById(R.id.btnSmell1);
        btnSmell[1] = (Button) findViewById(R.id.btnSmell2);
        btnSmell[2] = (Button) findViewById(R.id.btnSmell3);
        btnSmell[3] = (Button) findViewById(R.id.btnSmell4);
        btnSmell[4] = (Button) findViewById(R.id.btnSmell5);

        for (int i = 0; i < btnSmell.length; i++) {
            // A final copy of the loop counter is captured by the listener, because the loop
            // variable itself cannot be.
            final int position = i;
            iconSmell[i].setTypeface(fontawesome);
            btnSmell[i].setTag(i);
            btnSmell[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Radio-style behaviour: all five icons are reset to the unselected glyph,
                    // then only the pressed one is marked.
                    iconSmell[0].setText("\uf111");
                    iconSmell[1].setText("\uf111");
                    iconSmell[2].setText("\uf111");
                    iconSmell[3].setText("\uf111");
                    iconSmell[4].setText("\uf111");

                    iconSmell[position].setText("\uf192");
                    // Each tag holds the zero-based index, so the stored level is 1 to 5; pressing
                    // the third button gives tag 2 and selectedSmell 3, keeping 0 free to mean
                    // "none".
                    selectedSmell = Integer.parseInt(btnSmell[position].getTag().toString()) + 1;
                }
            });
        }

        iconSymtom[0] = (TextView) findViewById(R.id.iconSymtom1);
        iconSymtom[1] = (TextView) findViewById(R.id.iconSymtom2);
        iconSymtom[2] = (TextView) findViewById(R.id.iconSymtom3);
        iconSymtom[3] = (TextView) findViewById(R.id.iconSymtom4);
        iconSymtom[4] = (TextView) findViewById(R.id.iconSymtom5);
        iconSymtom[5] = (TextView) findViewById(R.id.iconSymtom6);
        iconSymtom[6] = (TextView) findViewById(R.id.iconSymtom7);
        iconSymtom[7] = (TextView) findViewById(R.id.iconSymtom8);
        iconSymtom[8] = (TextView) findViewById(R.id.iconSymtom9);
        iconSymtom[9] = (TextView) findViewById(R.id.iconSymtom10);
        iconSymtom[10] = (TextView) findViewById(R.id.iconSymtom11);
        iconSymtom[11] = (TextView) findViewById(R.id.iconSymtom12);
        iconSymtom[12] = (TextView) findViewById(R.id.iconSymtom13);
        iconSymtom[13] = (TextView) findViewById(R.id.iconSymtom14);
        iconSymtom[14] = (TextView) findViewById(R.id.iconSymtom15);
        iconSymtom[15] = (TextView) findViewById(R.id.iconSymtom16);
        iconSymtom[16] = (TextView) findViewById(R.id.iconSymtom17);
        iconSymtom[17] = (TextView) findViewById(R.id.iconSymtom18);
        iconSymtom[18] = (TextView) findViewById(R.id.iconSymtom19);
        iconSymtom[19] = (TextView) findViewById(R.id.iconSymtom20);

        btnSymtom[0] = (Button) findViewById(R.id.btnSymtom1);
        btnSymtom[1] = (Button) findViewById(R.id.btnSymtom2);
        btnSymtom[2] = (Button) findViewById(R.id.btnSymtom3);
        btnSymtom[3] = (Button) findViewById(R.id.btnSymtom4);
        btnSymtom[4] = (Button) findViewById(R.id.btnSymtom5);
        btnSymtom[5] = (Button) findViewById(R.id.btnSymtom6);
        btnSymtom[6] = (Button) findViewById(R.id.btnSymtom7);
        btnSymtom[7] = (Button) findViewById(R.id.btnSymtom8);
        btnSymtom[8] = (Button) findViewById(R.id.btnSymtom9);
        btnSymtom[9] = (Button) findViewById(R.id.btnSymtom10);
        btnSymtom[10] = (Button) findViewById(R.id.btnSymtom11);
        btnSymtom[11] = (Button) findViewById(R.id.btnSymtom12);
        btnSymtom[12] = (Button) findViewById(R.id.btnSymtom13);
        btnSymtom[13] = (Button) findViewById(R.id.btnSymtom14);
        btnSymtom[14] = (Button) findViewById(R.id.btnSymtom15);
        btnSymtom[15] = (Button) findViewById(R.id.btnSymtom16);
        btnSymtom[16] = (Button) findViewById(R.id.btnSymtom17);
        btnSymtom[17] = (Button) findViewById(R.id.btnSymtom18);
        btnSymtom[18] = (Button) findViewById(R.id.btnSymtom19);
        btnSymtom[19] = (Button) findViewById(R.id.btnSymtom20);

        for (int i = 0; i < btnSymtom.length; i++) {
            final int position = i;

            iconSymtom[i].setTypeface(fontawesome);
            btnSymtom[i].setTag(i);
            btnSymtom[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon text is the checkbox state: the unchecked glyph means this press
                    // selects, any other text means it deselects.
                    if (iconSymtom[position].getText().equals("\uf0c8")) {
                        // The contains check prevents duplicates, so positions 7 then 0 give the
                        // list ["7","0"] and the posted value "7,0", in click order rather than
                        // sorted.
                        String strPosition = position + "";
                        if (!arrSelectedSymtom.contains(strPosition)) {
                            arrSelectedSymtom.add(strPosition);
                        }
                        iconSymtom[position].setText("\uf14a");
                    } else {
                        String strPosition = position + "";
                        if (arrSelectedSymtom.contains(strPosition)) {
                            // remove is called with a String, so it removes the matching value
                            // rather than an element at an index.
                            arrSelectedSymtom.remove(strPosition);
                        }
                        iconSymtom[position].setText("\uf0c8");
                    }
                }
            });
        }

        iconPeriod[0] = (TextView) findViewById(R.id.iconPeriod1);
        iconPeriod[1] = (TextView) findViewById(R.id.iconPeriod2);
        iconPeriod[2] = (TextView) findViewById(R.id.iconPeriod3);
        iconPeriod[3] = (TextView) findViewById(R.id.iconPeriod4);
        btnPeriod[0] = (Button) findViewById(R.id.btnPeriod1);
        btnPeriod[1] = (Button) findViewById(R.id.btnPeriod2);
        btnPeriod[2] = (Button) findViewById(R.id.btnPeriod3);
        btnPeriod[3] = (Button) findViewById(R.id.btnPeriod4);

        for (int i = 0; i < btnPeriod.length; i++) {
            final int position = i;
            iconPeriod[i].setTypeface(fontawesome);
            // Same toggle pattern as the symptom buttons; positions go to arrSelectedPeriod, which
            // is posted as "symtom2_4".
            btnPeriod[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iconPeriod[position].getText().equals("\uf0c8")) {
                        String strPosition = position + "";
                        if (!arrSelectedPeriod.contains(strPosition)) {
                            arrSelectedPeriod.add(strPosition);
                        }
                        iconPeriod[position].setText("\uf14a");
                    } else {
                        String strPosition = position + "";
                        if (arrSelectedPeriod.contains(strPosition)) {
                            arrSelectedPeriod.remove(strPosition);
                        }
                        iconPeriod[position].setText("\uf0c8");
                    }
                }
            });
        }

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed code must equal getCaptchaCode exactly; on a mismatch the OK button
                // regenerates the image and clears the input, so each retry needs a new code.
                if (!textCaptcha.getText().toString().equals(captchaImageView.getCaptchaCode())) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("รหัสยืนยันไม่ถูกต้อง");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    captchaImageView.regenerate();
                                    textCaptcha.setText("");
                                }
                            });

                    alertDialog.show();
                } else {
                    // Values are copied into fields because PostReportData reads these fields, not
                    // the views, from its background thread.
                    fullname = textName.getText().toString();
                    home_no = textHome.getText().toString();
                    mhoo_etc = textMhoo.getText().toString();
                    symtom_etc = textSymtom.getText().toString();

                    // Checks run in order and only the first failure is shown: location, name,
                    // house number, spinner choice or free text, smell level, then at least one of
                    // the two selection lists or the free-text symptom field.
                    if (latitude.equals("") || longitude.equals("")) {
                        errorMessage("ไม่พบตำแหน่งพิกัด GPS");
                    } else if (fullname.equals("")) {
                        errorMessage("ไม่ได้กรอกข้อมูลชื่อ-สกุล");
                    } else if (home_no.equals("")) {
                        errorMessage("ไม่ได้กรอกข้อมูลบ้านเลขที่");
                    } else if (selectedMhoo == 0 && mhoo_etc.equals("")) {
                        errorMessage("ไม่ได้กรอกข้อมูลหมู่ที่หรือชื่อหมู่");
                    } else if (selectedSmell == 0) {
                        errorMessage("ไม่ได้เลือกกลิ่น");
                    } else if (arrSelectedSymtom.isEmpty() && arrSelectedPeriod.isEmpty() && symtom_etc.equals("")) {
                        errorMessage("ไม่ได้ระบุอาการ");
                    } else {
                        try {
                            new PostReportData().execute();
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        });

        // The adapter reads the singleton array directly, so replacing the array and calling
        // notifyDataSetChanged is enough to refresh the list.
        reportDataAdapter = new ReportDataAdapter();
        listView.setAdapter(reportDataAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 10, visible count 8, total 18 gives lastItem 18, equal to
                // the total, so preLast becomes 18 and stays there until the total changes.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {
                    if (preLast != lastItem) {
                        preLast = lastItem;
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The list position indexes jarrReport directly, matching getView; a missing
                    // "record_id" is passed as "", and any exception leaves the screen unchanged.
                    JSONObject jobjReport = ApplicationProperties.getInstance().jarrReport.getJSONObject(position);
                    Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                    intent.putExtra("record_id", jobjReport.optString("record_id", ""));

                    startActivity(intent);
                } catch (Exception ex) {

                }
            }
        });

        // The initial location request follows the same permission rule as the btnList toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkLocationPermission()) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnecting stops the client that holds this activity as its callback target before
        // the activity is torn down.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK changes state; a cancelled pick keeps the previous coordinates.
        if (requestCode == REQUEST_LOCATION) {
            if (resultCode == RESULT_OK) {
                // The raw extra strings are what get posted; they are parsed to double only for
                // display.
                latitude = data.getStringExtra(LocationActivity.EXTRA_RESULT_LATITUDE);
                longitude = data.getStringExtra(LocationActivity.EXTRA_RESULT_LONGITUDE);

                // The pattern keeps at most six decimals and drops trailing zeros, so 13.7500001
                // shows as "13.75".
                NumberFormat coordinateFormat = new DecimalFormat("0.######");

                textLocation.setText(data.getStringExtra(LocationActivity.EXTRA_RESULT_ADDRESS) + "\n" +
                        coordinateFormat.format(Double.parseDouble(latitude)) + "," + coordinateFormat.format(Double.parseDouble(longitude)));
                // The green background marks a location as set; onConnectionFailed uses the red
                // variant.
                textLocation.setBackground(getResources().getDrawable(R.drawable.brgrey_bgdgreen));
            }
        }
    }

    void saveSettings() {
        try {
            SharedPreferences settings = getApplicationContext().getSharedPreferences("SETTINGS", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.commit();
        } catch (Exception ex) {

        }
    }

    /**
     * A modal dialog with one button that only closes it, used for validation and network errors.
     */
    private void errorMessage(String errorMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();
    }

    /**
     * Fetches the report list by posting the token to serviceUrl + "symtom/jlist" and expects a
     * JSON object with "status" and a "models" array.
     */
    private class GetReportData extends AsyncTask<String, Integer, String> {

        ProgressDialog dialog;

        /**
         * The task takes no arguments; the URL comes from the singleton. Any exception makes it
         * return null, which onPostExecute treats as a failure.
         */
        protected String doInBackground(String... urls) {
            try {
                OkHttpClient client = new OkHttpClient();
                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("token", token)
                        .build();

                Request request = new Request.Builder()
                        .url(ApplicationProperties.getInstance().serviceUrl + "symtom" + "/jlist")
                        .post(formBody)
                        .build();

                // The body is written into an okio Buffer only so its text can be logged before
                // the call is made.
                Buffer requestBuffer = new Buffer();
                request.body().writeTo(requestBuffer);

                Log.e("MainActivity", "GetReportData req: " + requestBuffer.readUtf8());

                Response response = client.newCall(request).execute();
                // OkHttp does not throw on HTTP error codes, so an error response body still
                // reaches onPostExecute, which decides by the "status" field.
                return response.body().string();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts, and dismissed first thing
            // in onPostExecute.
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String response) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            try {
                Log.e("MainActivity", "GetReportData ...response: " + response);

                // When doInBackground returned null after a network error, the JSONObject
                // constructor throws and execution lands in the catch, which shows the failure.
                JSONObject jobjResult = new JSONObject(response);

                // getString throws when "status" is absent, which sends control to the catch and
                // its error dialog; on success the whole array is replaced.
                if (jobjResult.getString("status").equals("SUCCESS")) {
                    ApplicationProperties.getInstance().jarrReport = jobjResult.getJSONArray("models");
                    reportDataAdapter.notifyDataSetChanged();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    alertDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errorMessage("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
            }
        }
    }

    /**
     * Backs the list with the shared jarrReport array; rows are looked up by position, so getItem
     * and getItemId are not needed by the click handler.
     */
    private class ReportDataAdapter extends BaseAdapter {
        private Holder holder;

        public ReportDataAdapter() {

        }

        @Override
        public int getCount() {
            return ApplicationProperties.getInstance().jarrReport.length();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A holder stored in the view's tag caches the three lookups, so recycled rows
                // skip findViewById.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_report_item, null);
                holder = new Holder();
                holder.textIcon = (TextView) convertView.findViewById(R.id.textIcon);
                holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
                holder.textDetail = (TextView) convertView.findViewById(R.id.textDetail);

                holder.textIcon.setTypeface(fontawesome);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            try {
                JSONObject jsonObject = ApplicationProperties.getInstance().jarrReport.getJSONObject(position);

                holder.textIcon.setTypeface(fontawesome);
                holder.textTitle.setText(jsonObject.optString("fullname"));
                // optString returns "" for a missing key, so a row with no "mhoo" shows mhoo_etc;
                // for example home_no "12", mhoo "3" and mhoo_name "X" give "12 X".
                holder.textDetail.setText(jsonObject.optString("home_no") + " " + (jsonObject.optString("mhoo").equals("") ? jsonObject.optString("mhoo_etc") : jsonObject.optString("mhoo_name")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;
        }

        private class Holder {
            public TextView textIcon, textTitle, textDetail;
        }
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts the
     * asynchronous request, returns false, and leaves building the client to
     * onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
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
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    buildGoogleApiClient();
                } else {
                    // Without a grant no fix is requested, so latitude stays empty and save is
                    // rejected unless a location is picked through LocationActivity.
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Called from onCreate, when switching back to the form, and after a permission grant. Each
     * call disconnects the previous client, then builds and connects a new client and requests a
     * new single fix.
     */
    protected synchronized void buildGoogleApiClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; onConnected or onConnectionFailed follows.
        googleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The coordinates are stored as Double-to-String text and posted verbatim; the field first
        // shows the raw values, then the address when geocoding succeeds.
        latitude = location.getLatitude() + "";
        longitude = location.getLongitude() + "";

        textLocation.setText(location.getLatitude() + "," + location.getLongitude());
        textLocation.setBackground(getResources().getDrawable(R.drawable.brgrey_bgdgreen));

        NumberFormat coordinateFormat = new DecimalFormat("0.######");
        Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
        List<Address> addresses;
        try {
            // Up to 10 matches are requested but only the first is used; an empty list makes
            // get(0) throw, which is caught and leaves the raw coordinates showing.
            addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 10);

            textLocation.setText(addresses.get(0).getAddressLine(0) + "\n" +
                    coordinateFormat.format(location.getLatitude()) + "," + coordinateFormat.format(location.getLongitude()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // setNumUpdates(1) makes the listener fire once per built client; the interval values only
        // govern how soon that single update may arrive.
        locationRequest = LocationRequest.create();
        locationRequest.setNumUpdates(1);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Permission is checked again because a connection can exist without it; without the grant
        // no update is requested and the coordinates stay empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Marks the location field red; latitude and longitude keep whatever values they had.
        textLocation.setBackground(getResources().getDrawable(R.drawable.brgrey_bgred));
    }

    /**
     * Posts the validated form fields to serviceUrl + "symtom/jsave" and, on a "SUCCESS" status,
     * resets the form and opens the list.
     */
    private class PostReportData extends AsyncTask<String, Integer, String> {

        ProgressDialog dialog;

        protected String doInBackground(String... urls) {
            try {
                OkHttpClient client = new OkHttpClient();
                RequestBody formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("token", token)
                        .addFormDataPart("latitude", latitude)
                        .addFormDataPart("longitude", longitude)
                        .addFormDataPart("fullname", fullname)
                        .addFormDataPart("home_no", home_no)
                        .addFormDataPart("mhoo", selectedMhoo + "")
                        .addFormDataPart("mhoo_etc", mhoo_etc)
                        .addFormDataPart("smell_level", selectedSmell + "")
                        .addFormDataPart("symtom", TextUtils.join(",", arrSelectedSymtom))
                        .addFormDataPart("symtom2_4", TextUtils.join(",", arrSelectedPeriod))
                        .addFormDataPart("symtom_etc", symtom_etc)
                        .build();

                Request request = new Request.Builder()
                        .url(ApplicationProperties.getInstance().serviceUrl + "symtom" + "/jsave")
                        .post(formBody)
                        .build();

                Log.e("MainActivity", "PostReportData url: " + ApplicationProperties.getInstance().serviceUrl + "symtom" + "/jsave");

                Buffer requestBuffer = new Buffer();
                request.body().writeTo(requestBuffer);

                Log.e("MainActivity", "PostReportData req: " + requestBuffer.readUtf8());

                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String response) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            try {
                Log.e("MainActivity", "PostReportData ...response: " + response);
                // A null response after a network error makes the JSONObject constructor throw, so
                // the catch shows the failure.
                JSONObject jobjResult = new JSONObject(response);

                if (jobjResult.getString("status").equals("SUCCESS")) {
                    textName.setText("");
                    textHome.setText("");
                    textMhoo.setText("");
                    textSymtom.setText("");

                    // Fresh lists work because the toggle listeners read the fields on each click;
                    // selectedMhoo, the spinner, latitude and longitude are left as they were for
                    // the next report.
                    arrSelectedSymtom = new ArrayList<>();
                    arrSelectedPeriod = new ArrayList<>();
                    selectedSmell = 0;

                    // The icons are reset to the unselected glyphs the toggle listeners test for,
                    // so the next press selects again.
                    for (int i = 0; i < btnSmell.length; i++) {
                        iconSmell[i].setText("\uf111");
                    }

                    for (int i = 0; i < btnPeriod.length; i++) {
                        iconPeriod[i].setText("\uf0c8");
                    }

                    for (int i = 0; i < btnSymtom.length; i++) {
                        iconSymtom[i].setText("\uf0c8");
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("บันทึกข้อมูล");
                    alertDialog.setTitle("บันทึกข้อมูลสำเร็จ");

                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK moves to list mode the same way btnList does, setting
                                    // btnList's glyph so its next press returns to the form, then
                                    // fetches the updated list.
                                    btnList.setText("\uf044");
                                    listView.setVisibility(View.VISIBLE);
                                    scrollView.setVisibility(View.GONE);

                                    try {
                                        new GetReportData().execute();
                                    } catch (Exception ex) {

                                    }
                                }
                            });

                    alertDialog.show();
                } else {
                    // Reached for any status other than "SUCCESS"; the form is left filled so it
                    // can be sent again.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ตกลง",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                    alertDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errorMessage("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้");
            }
        }
    }
}
