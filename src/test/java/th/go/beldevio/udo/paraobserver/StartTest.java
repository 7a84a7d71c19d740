/*
 * Checks the app's start: the launch intent opens TitleActivity, which after its wait starts
 * MainActivity and finishes, and a MainActivity built from that intent shows ANDROID_ID as its
 * token and has its font, captcha image and icon views ready.
 */
package th.go.beldevio.udo.paraobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher's TitleActivity opens MainActivity after its wait, and the form shows the token. */
    @Test
    public void launcherOpensTheForm() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class, launch).setup().get();

        // its own thread waits about 2 s, starts MainActivity, then finishes
        for (int waited = 0; !title.isFinishing() && waited < 5000; waited += 100) {
            Thread.sleep(100);
        }
        assertTrue(title.isFinishing());
        Intent next = shadowOf(title).getNextStartedActivity();
        assertNotNull("MainActivity started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // ANDROID_ID is set before the form is built, since the form reads its token when it is
        // created.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("a1b2c3d4e5f60718", ((EditText) main.findViewById(R.id.textAndroidId)).getText().toString());
        assertEquals("a1b2c3d4e5f60718", main.token);
        assertNotNull(main.fontawesome);
        assertNotNull(main.captchaImageView.getDrawable());
        for (android.view.View view : main.btnSymtom) {
            assertNotNull(view);
        }
        assertNotNull(main.iconPeriod[3]);
    }
}
