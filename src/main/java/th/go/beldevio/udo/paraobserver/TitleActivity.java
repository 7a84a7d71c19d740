/*
 * Shows a title screen for about two seconds on a background thread, then opens MainActivity and
 * closes itself. Destroying the screen earlier interrupts the wait.
 */
package th.go.beldevio.udo.paraobserver;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TitleActivity extends AppCompatActivity {
    Thread myThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);

        myThread = new Thread(){

            @Override
            public void run() {
                try {
                    // Twenty sleeps of 100 ms add up to about 2000 ms. An interrupt during a sleep
                    // jumps to the catch, skipping MainActivity, while the finally block still
                    // finishes the screen.
                    for (int i = 0; i < 2000;) {
                        sleep(100);
                        i = i + 100;
                    }
                    try {
                        Intent intent = new Intent(TitleActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
        };
        myThread.start();
    }

    @Override
    protected void onDestroy() {
        // Interrupting ends the wait, so MainActivity is not opened after this screen has been
        // destroyed.
        myThread.interrupt();
        super.onDestroy();
    }
}
