/*
 * End-to-end Robolectric tests of the report form, the report list and the detail screen, with
 * every save and list request going over HTTP to a ReportServer started once for the class on the
 * port of the serviceUrl system property. Before each test, AsyncTasks are made to run inline, a
 * fresh device id (device1, device2 and so on) is written to ANDROID_ID and the location
 * permission is granted, so each test's reports are kept apart on the shared server by token.
 * Helpers type, click and idle the main looper, and read the latest AlertDialog; post and listed
 * call the server directly to seed reports or to check that nothing was stored. After each test
 * serviceUrl in ApplicationProperties is set back, because one test points it at a closed port.
 */
package th.go.beldevio.udo.paraobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URI;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import reportservice.ReportServer;

/** The form, list and detail against the report server stand-in, which listens where the serviceUrl setting points. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * One server for all tests, so reports stored by earlier tests are still there; the per-test
     * token is what keeps each list to its own reports.
     */
    private static ReportServer server;
    /**
     * Static, so it keeps counting across tests and every test gets a token no earlier test used.
     */
    private static int devices;

    private String token;
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ReportServer(URI.create(System.getProperty("serviceUrl")).getPort());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void pointAtTheServer() {
        // failedSaveShowsTheFailureAndKeepsTheForm points serviceUrl at port 1, and this puts it
        // back for the tests that follow.
        ApplicationProperties.getInstance().serviceUrl = System.getProperty("serviceUrl");
    }

    @Before
    public void openForm() {
        // With the inline executor, an AsyncTask's background work runs at once on the calling
        // thread, so a save or list request has finished by the time the click returns, and the
        // idle in click then runs what it posts to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The prefix increment makes the first test's token "device1".
        token = "device" + ++devices;
        Context app = RuntimeEnvironment.getApplication();
        // The form is built after this, so it reads this id as its token.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, token);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix() {
        fix(17.4156781234, 102.8);
    }

    /**
     * Unlike PositionTest's fix, the time is left unset and the LocationManager is taken from the
     * activity.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads the captcha's current code each time, since a wrong entry or a refresh draws a new
     * one.
     */
    private void save() {
        type(R.id.textCaptcha, main.captchaImageView.getCaptchaCode());
        click(R.id.btnSave);
    }

    /**
     * Only the most recently shown dialog is returned; earlier ones are not looked at.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Idles after the click so the work the dialog's handler posts has run.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A test's own multipart post to the server: to seed reports, or to look at what was posted. */
    private static JSONObject post(String call, String token, String... fieldsAndValues) throws Exception {
        // The token is always the first part, and the varargs follow as name, value pairs; an odd
        // count reads past the end of the array and throws.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", token);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            form.addFormDataPart(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // serviceUrl must end with "/": "jlist" goes to serviceUrl + "symtom/jlist".
        Request request = new Request.Builder().url(System.getProperty("serviceUrl") + "symtom/" + call).post(form.build()).build();
        // Runs the call synchronously on the test thread; a body that is not JSON makes the
        // JSONObject constructor throw.
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private static JSONObject listed(String token) throws Exception {
        // A token with no stored reports gets the status "NO_DATA", as the tests below check.
        return post("jlist", token);
    }

    /** A filled form is posted, stored with exactly its values, cleared, and the dialog's OK opens the list. */
    @Test
    public void savedReportIsStoredAndListed() throws Exception {
        fix();
        main.spinnerMhoo.setSelection(3);
        idle();
        // Worked example: btnSmell3 is stored as smell_level "3", btnSymtom13, btnSymtom1 and
        // btnSymtom5 as "12,0,4" (zero-based, in click order) and btnPeriod2 as symtom2_4 "1".
        click(R.id.btnSmell3);
        click(R.id.btnSymtom13);
        click(R.id.btnSymtom1);
        click(R.id.btnSymtom5);
        click(R.id.btnPeriod2);
        type(R.id.textName, "Somchai Jaidee");
        type(R.id.textHome, "12/3");
        type(R.id.textSymtom, "cough at night");
        save();

        AlertDialog done = dialog();
        assertEquals("บันทึกข้อมูลสำเร็จ", title(done));
        assertEquals("", text(R.id.textName));
        assertEquals("", text(R.id.textHome));
        assertEquals("", text(R.id.textSymtom));
        assertEquals("\uf111", text(R.id.iconSmell3));
        assertEquals("\uf0c8", text(R.id.iconSymtom13));
        assertEquals("\uf0c8", text(R.id.iconPeriod2));

        ok(done);
        assertEquals(View.VISIBLE, main.listView.getVisibility());
        assertEquals("\uf044", text(R.id.btnList));
        // The list loaded into ApplicationProperties holds one report, because this token is new.
        assertEquals(1, ApplicationProperties.getInstance().jarrReport.length());
        JSONObject report = ApplicationProperties.getInstance().jarrReport.getJSONObject(0);
        assertEquals(token, report.getString("token"));
        // The latitude is stored with its full digits, as the form holds it.
        assertEquals("17.4156781234", report.getString("latitude"));
        assertEquals("102.8", report.getString("longitude"));
        assertEquals("Somchai Jaidee", report.getString("fullname"));
        assertEquals("12/3", report.getString("home_no"));
        assertEquals("3", report.getString("mhoo"));
        assertEquals("หมู่ที่ 3", report.getString("mhoo_name"));
        assertEquals("", report.getString("mhoo_etc"));
        assertEquals("3", report.getString("smell_level"));
        assertEquals("12,0,4", report.getString("symtom"));
        assertEquals("1", report.getString("symtom2_4"));
        assertEquals("cough at night", report.getString("symtom_etc"));

        // the next report starts with no smell picked
        click(R.id.btnList);
        type(R.id.textName, "Malee Srisuk");
        type(R.id.textHome, "7");
        click(R.id.btnSymtom2);
        save();
        assertEquals("ไม่ได้เลือกกลิ่น", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void wrongCaptchaPostsNothingAndDrawsANewCode() throws Exception {
        fix();
        type(R.id.textName, "Somchai Jaidee");
        String code = main.captchaImageView.getCaptchaCode();
        // Flips the case of the whole code, so "aB3x" is typed as "ab3x"; the test expects the
        // check to tell the cases apart.
        type(R.id.textCaptcha, code.toLowerCase().equals(code) ? code.toUpperCase() : code.toLowerCase());
        click(R.id.btnSave);

        AlertDialog wrong = dialog();
        assertEquals("รหัสยืนยันไม่ถูกต้อง", title(wrong));
        ok(wrong);
        // A wrong code draws a new one and clears the field, and the server holds nothing for this
        // token.
        assertNotEquals(code, main.captchaImageView.getCaptchaCode());
        assertEquals("", text(R.id.textCaptcha));
        assertEquals("NO_DATA", listed(token).getString("status"));
    }

    /** The save handler's checks, in their order: each gives its own message until the form is whole. */
    @Test
    public void checksRunInOrderAndPostNothing() throws Exception {
        // Seven messages and six fills: each pass saves, expects messages[i], then applies
        // fills[i]. The last two messages are the same because the sixth fill ticks btnSymtom2
        // twice and leaves no symptom, so the symptom check fails again; the loop then ends
        // without a fill.
        String[] messages = {"ไม่พบตำแหน่งพิกัด GPS", "ไม่ได้กรอกข้อมูลชื่อ-สกุล", "ไม่ได้กรอกข้อมูลบ้านเลขที่",
                "ไม่ได้กรอกข้อมูลหมู่ที่หรือชื่อหมู่", "ไม่ได้เลือกกลิ่น", "ไม่ได้ระบุอาการ", "ไม่ได้ระบุอาการ"};
        Runnable[] fills = {
                new Runnable() { public void run() { fix(); } },
                new Runnable() { public void run() { type(R.id.textName, "Somchai Jaidee"); } },
                new Runnable() { public void run() { type(R.id.textHome, "12/3"); } },
                new Runnable() { public void run() { type(R.id.textMhoo, "Ban Nong Sung"); } },
                new Runnable() { public void run() { click(R.id.btnSmell5); } },
                // a symptom ticked twice is ticked no more
                new Runnable() { public void run() { click(R.id.btnSymtom2); click(R.id.btnSymtom2); } },
        };
        for (int i = 0; i < messages.length; i++) {
            save();
            AlertDialog check = dialog();
            assertEquals(messages[i], shadowOf(check).getMessage().toString());
            ok(check);
            if (i < fills.length) {
                fills[i].run();
            }
        }
        assertEquals("NO_DATA", listed(token).getString("status"));
    }

    @Test
    public void failedSaveShowsTheFailureAndKeepsTheForm() {
        // With the token blanked, the save is expected to fail while the form keeps all its
        // values.
        main.token = "";
        fix();
        type(R.id.textName, "Somchai Jaidee");
        type(R.id.textHome, "12/3");
        type(R.id.textMhoo, "Ban Nong Sung");
        click(R.id.btnSmell1);
        type(R.id.textSymtom, "headache");
        save();

        // This failure comes as the dialog's title, while the unreachable-service failure below
        // comes as its message.
        assertEquals("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", title(dialog()));
        assertEquals("Somchai Jaidee", text(R.id.textName));
        assertEquals("\uf192", text(R.id.iconSmell1));

        // an unreachable service gives the same failure, on save and on the list
        ok(dialog());
        // Nothing listens on port 1 of the loopback address, so the connection fails at once.
        ApplicationProperties.getInstance().serviceUrl = "http://127.0.0.1:1/";
        save();
        assertEquals("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", shadowOf(dialog()).getMessage().toString());
        assertEquals("Somchai Jaidee", text(R.id.textName));
        ok(dialog());
        click(R.id.btnList);
        assertEquals("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", shadowOf(dialog()).getMessage().toString());
    }

    /** The refresh button draws a new code. */
    @Test
    public void refreshDrawsANewCaptcha() {
        String code = main.captchaImageView.getCaptchaCode();
        click(R.id.btnRefresh);
        assertNotEquals(code, main.captchaImageView.getCaptchaCode());
    }

    /** The list shows this device's reports only, and switching back asks for a fresh fix. */
    @Test
    public void listShowsThisDevicesReports() throws Exception {
        // Three reports are seeded, two under this token, and the list must show only those two,
        // in the order they were posted.
        post("jsave", token, "fullname", "Somchai Jaidee", "home_no", "12/3", "mhoo", "3");
        post("jsave", "another-device", "fullname", "Someone Else", "home_no", "1", "mhoo", "1");
        post("jsave", token, "fullname", "Malee Srisuk", "home_no", "7", "mhoo", "0", "mhoo_etc", "Ban Nong Sung");
        fix();

        click(R.id.btnList);
        assertEquals("\uf044", text(R.id.btnList));
        // The form's scroll view is hidden while the list is shown.
        assertEquals(View.GONE, main.scrollView.getVisibility());
        ListView list = main.listView;
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Somchai Jaidee", ((TextView) first.findViewById(R.id.textTitle)).getText().toString());
        // The detail line is the house number, a space and the village: mhoo "3" gives the
        // spinner's label, while mhoo "0" gives the free text of mhoo_etc, as in "7 Ban Nong
        // Sung".
        assertEquals("12/3 หมู่ที่ 3", ((TextView) first.findViewById(R.id.textDetail)).getText().toString());
        assertEquals("Malee Srisuk", ((TextView) second.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("7 Ban Nong Sung", ((TextView) second.findViewById(R.id.textDetail)).getText().toString());

        click(R.id.btnList);
        assertEquals("\uf15c", text(R.id.btnList));
        assertEquals(View.VISIBLE, main.scrollView.getVisibility());
        // The fix pushed after switching back must reach the form, so the form is expected to
        // listen for a fresh fix again.
        fix(16.5, 102.1);
        assertEquals("16.5", main.latitude);
    }

    @Test
    public void emptyListShowsTheFailure() {
        // The token is new, so the server has no reports for it; the failure shows as the title
        // and the adapter holds no rows.
        click(R.id.btnList);
        assertEquals("ไม่พบข้อมูล หรือไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", title(dialog()));
        assertEquals(0, main.listView.getAdapter().getCount());
    }

    /** A tapped row opens its report, with the smell level, symptoms and periods marked. */
    @Test
    public void rowOpensItsReport() throws Exception {
        post("jsave", token, "latitude", "17.4156781234", "longitude", "102.8", "fullname", "Somchai Jaidee",
                "home_no", "12/3", "mhoo", "2", "mhoo_etc", "near the pond", "smell_level", "3",
                "symtom", "12,0,4", "symtom2_4", "", "symtom_etc", "cough at night");
        click(R.id.btnList);
        // The view passed is null; only position 0 selects the report whose detail is started.
        main.listView.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();

        assertEquals(token, detail.textAndroidId.getText().toString());
        // The location is shown as the two stored strings joined by a comma, not cut to six
        // decimals.
        assertEquals("17.4156781234,102.8", detail.textLocation.getText().toString());
        assertEquals("Somchai Jaidee", detail.textName.getText().toString());
        assertEquals("12/3", detail.textHome.getText().toString());
        assertEquals("หมู่ที่ 2", detail.textMhoo.getText().toString());
        assertEquals("near the pond", detail.textMhooEtc.getText().toString());
        assertEquals("cough at night", detail.textSymtom.getText().toString());
        for (int i = 0; i < 5; i++) {
            assertEquals("smell " + (i + 1), i == 2 ? "\uf192" : "\uf111", detail.iconSmell[i].getText().toString());
        }
        for (int i = 0; i < 20; i++) {
            assertEquals("symptom " + i, i == 0 || i == 4 || i == 12 ? "\uf14a" : "\uf0c8", detail.iconSymtom[i].getText().toString());
        }
        for (int i = 0; i < 4; i++) {
            assertEquals("period " + i, "\uf0c8", detail.iconPeriod[i].getText().toString());
        }

        // a report with no smell level, symptoms or periods opens with nothing marked
        post("jsave", token, "fullname", "Malee Srisuk", "smell_level", "", "symtom", "", "symtom2_4", "");
        // The first click goes back to the form and the second reloads the list, so the new report
        // is in it as row 1, after the earlier one.
        click(R.id.btnList);
        click(R.id.btnList);
        main.listView.performItemClick(null, 1, 1);
        detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Malee Srisuk", detail.textName.getText().toString());
        // An empty smell_level leaves even the first smell unmarked.
        assertEquals("\uf111", detail.iconSmell[0].getText().toString());
    }
}
