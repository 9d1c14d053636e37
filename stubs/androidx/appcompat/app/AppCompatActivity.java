/*
 * Stand-in for androidx.appcompat's AppCompatActivity (the AAR's resources do not link here):
 * the framework Activity with the framework action bar behind getSupportActionBar.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
