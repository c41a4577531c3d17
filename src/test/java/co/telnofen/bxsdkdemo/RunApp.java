/*
 * Shared launch helpers for the Robolectric tests, plus a smoke test that prints what loaded.
 * startedByLauncher resolves the manifest's launcher activity, runs it to resumed and returns the
 * intent it started; launch feeds that intent to MainActivity, so tests see the same extras as on
 * a device rather than hand-built ones.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as Android does: the manifest's launcher activity, then the activity it starts.
 * Run with: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** The intent with which the launcher activity starts the next screen. */
    static Intent startedByLauncher() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity gives null when no launcher activity is declared for the package, and
        // the next line then throws NullPointerException.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Robolectric.buildActivity(type, main.setClassName(app, launcher.activityInfo.name)).setup();
        // Null if the launcher activity started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    static MainActivity launch() throws ClassNotFoundException {
        return Robolectric.buildActivity(MainActivity.class, startedByLauncher()).setup().get();
    }

    static android.webkit.WebView systemWebView(Activity main) {
        // The cast throws ClassCastException if the SDK view's inner view is not a system WebView.
        return (android.webkit.WebView) ((WebView) main.findViewById(R.id.webview)).getView();
    }

    static boolean shows(Activity activity, int id) {
        // True only for VISIBLE: INVISIBLE and GONE both count as hidden, and an id absent from
        // the layout throws NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void run() throws ClassNotFoundException {
        MainActivity main = launch();
        System.out.println("MainActivity loaded " + shadowOf(systemWebView(main)).getLastLoadedUrl());
        System.out.println("spinner shows: " + shows(main, R.id.spin_kit)
                + ", error page shows: " + shows(main, R.id.net_error));
    }
}
