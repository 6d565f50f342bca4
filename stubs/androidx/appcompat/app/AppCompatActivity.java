package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx appcompat's activity, whose real library needs the resources of an
 * Android app build: Cordova's activity runs on a plain android.app.Activity here.
 */
public class AppCompatActivity extends Activity {
}
