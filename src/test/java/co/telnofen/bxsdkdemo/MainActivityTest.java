/*
 * Robolectric tests that launch MainActivity through the real launcher path (via RunApp) and then
 * call the web view's callbacks by hand, as the engine would. Most tests reach the system
 * android.webkit.WebView under the com.tencent.smtt.sdk WebView and take its WebViewClient and
 * WebChromeClient from the Robolectric shadow. They then check which views show, the last loaded
 * URL, started intents and whether the activity is finishing. Each test launches a fresh activity,
 * so no state carries from one test to the next.
 */
package co.telnofen.bxsdkdemo;

import static co.telnofen.bxsdkdemo.RunApp.launch;
import static co.telnofen.bxsdkdemo.RunApp.shows;
import static co.telnofen.bxsdkdemo.RunApp.startedByLauncher;
import static co.telnofen.bxsdkdemo.RunApp.systemWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A page under the site root that matches none of the paths the tests below single out (reg/,
     * reg/reg.php, user/car.php), so it gets the default handling.
     */
    private static final String PAGE = Contants.url + "goods/1.html";

    /**
     * This is the client installed on the system view, the one the engine calls; tests call its
     * hooks directly instead of loading real pages.
     */
    private static WebViewClient client(MainActivity main) {
        return shadowOf(systemWebView(main)).getWebViewClient();
    }

    /**
     * Each call removes one intent from the queue, so null means nothing was started since the
     * previous call.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheSiteWithItsSettingsAndBridge() throws Exception {
        MainActivity main = launch();
        ShadowWebView web = shadowOf(systemWebView(main));
        assertEquals(Contants.url, web.getLastLoadedUrl());
        assertTrue(systemWebView(main).getSettings().getJavaScriptEnabled());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
                systemWebView(main).getSettings().getMixedContentMode());
        // The bridge must sit under the name "android", the same name XieyiActivityTest looks up
        // to call next.
        assertTrue(web.getJavascriptInterface("android") instanceof MainActivity.WebAppInterface);
    }

    @Test
    public void spinnerAndErrorPageFollowThePageLoad() throws Exception {
        MainActivity main = launch();
        android.webkit.WebView sys = systemWebView(main);
        // A page start shows the spinner, and a clean finish must hide both the spinner and the
        // error view.
        client(main).onPageStarted(sys, PAGE, null);
        assertTrue(shows(main, R.id.spin_kit));
        client(main).onPageFinished(sys, PAGE);
        assertFalse(shows(main, R.id.spin_kit) || shows(main, R.id.net_error));

        // After an error, the next onPageFinished hides the spinner but must leave the error view
        // up, so the finish event does not hide the failure.
        client(main).onReceivedError(sys, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertTrue(shows(main, R.id.net_error));
        client(main).onPageFinished(sys, PAGE);
        assertFalse(shows(main, R.id.spin_kit));
        assertTrue(shows(main, R.id.net_error));
        // Clicking the error view reloads the failed page, which is why the last loaded URL is
        // PAGE again.
        main.findViewById(R.id.net_error).performClick();
        assertEquals(PAGE, shadowOf(sys).getLastLoadedUrl());

        // A new start clears the error view, and a received title equal to "网页无法打开" must count as
        // a failure too: spinner off, error view on.
        client(main).onPageStarted(sys, PAGE, null);
        assertFalse(shows(main, R.id.net_error));
        shadowOf(sys).getWebChromeClient().onReceivedTitle(sys, "网页无法打开");
        assertFalse(shows(main, R.id.spin_kit));
        assertTrue(shows(main, R.id.net_error));
    }

    @Test
    public void webLinksStayAndOtherSchemesOpenAnotherApp() throws Exception {
        MainActivity main = launch();
        android.webkit.WebView sys = systemWebView(main);
        // A link under Contants.url is loaded by the app into the same view; true tells the engine
        // not to load it again, and no activity starts.
        assertTrue(client(main).shouldOverrideUrlLoading(sys, PAGE));
        assertEquals(PAGE, shadowOf(sys).getLastLoadedUrl());
        assertNull(nextStarted());

        // A non-web scheme is handed to another app through ACTION_VIEW, and the view reloads
        // Contants.url. clearHistory runs only after the main looper advances, so it is checked as
        // not called before 500 ms pass and as called after.
        assertTrue(client(main).shouldOverrideUrlLoading(sys, "weixin://wap/pay?id=1"));
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("weixin://wap/pay?id=1"), opened.getData());
        assertEquals(Contants.url, shadowOf(sys).getLastLoadedUrl());
        assertFalse(shadowOf(sys).wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(sys).wasClearHistoryCalled());
    }

    @Test
    public void schemeThatNoAppTakesDoesNotCrash() throws Exception {
        MainActivity main = launch();
        android.webkit.WebView sys = systemWebView(main);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves, as on a device with no app for the scheme; the override must
        // absorb this and still return true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client(main).shouldOverrideUrlLoading(sys, "nosuchapp://open"));
        assertNull(nextStarted());
    }

    @Test
    public void newWindowOpensItsLinksInAnotherApp() throws Exception {
        MainActivity main = launch();
        android.webkit.WebView sys = systemWebView(main);
        // Mimics the engine asking for a popup: the chrome client gets a transport inside a
        // message and must return true; idling the main looper runs whatever it posted before the
        // transport is read.
        android.webkit.WebView.WebViewTransport transport = sys.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(shadowOf(sys).getWebChromeClient().onCreateWindow(sys, false, true, message));
        shadowOf(Looper.getMainLooper()).idle();

        android.webkit.WebView window = transport.getWebView();
        // Links in the popup view go to other apps the same way, and an unhandled scheme there
        // must not throw either.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "alipays://platformapi/startapp"));
        assertEquals(Uri.parse("alipays://platformapi/startapp"), nextStarted().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "nosuchapp://open"));
    }

    /**
     * Only the URL varies between requests; every other method returns a fixed value.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void logoAndBannerImagesAreBlocked() throws Exception {
        MainActivity main = launch();
        android.webkit.WebView sys = systemWebView(main);
        // Blocked images get a response whose data stream is null, an empty reply, while other
        // URLs get null, which lets the engine fetch them as usual.
        assertNull(client(main).shouldInterceptRequest(sys, request(Contants.url + "img/logo.png")).getData());
        assertNull(client(main).shouldInterceptRequest(sys, request(Contants.url + "img/banner.png")).getData());
        assertNull(client(main).shouldInterceptRequest(sys, request(Contants.url + "img/goods.png")));
    }

    /**
     * Calls the SDK client's onPageFinished with a WebView whose loadUrl only records its
     * argument, so the list holds, in order, each string the handler passes to loadUrl for that
     * page.
     */
    private static List<String> scriptsAfter(MainActivity main, String url) {
        List<String> loaded = new ArrayList<>();
        // Overriding loadUrl keeps the recorder from loading anything, so only the calls are seen.
        WebView recorder = new WebView(main) {
            @Override
            public void loadUrl(String script) {
                loaded.add(script);
            }
        };
        ((WebView) main.findViewById(R.id.webview)).getWebViewClient().onPageFinished(recorder, url);
        return loaded;
    }

    @Test
    public void cleanUpScriptsRunAfterEachPage() throws Exception {
        MainActivity main = launch();
        // The four scripts run after every page; lists are compared with equals, so order matters.
        // Though reg/reg.php also begins with reg/, it gets onclick in place of hideNodeByJs, not
        // both, so the match is not a plain prefix test.
        List<String> always = Arrays.asList(main.hideNodeByJs1(), main.hideNodeByJs2(),
                main.hideNodeByJs3(), main.hideNodeByJs4());
        assertEquals(always, scriptsAfter(main, PAGE));

        List<String> reg = new ArrayList<>(always);
        reg.add(0, main.hideNodeByJs());
        assertEquals(reg, scriptsAfter(main, Contants.url + "reg/"));

        List<String> regPhp = new ArrayList<>(always);
        regPhp.add(0, main.onclick());
        assertEquals(regPhp, scriptsAfter(main, Contants.url + "reg/reg.php"));
    }

    /**
     * Sends a Back key-down straight to the activity; the result says whether MainActivity
     * consumed the key.
     */
    private static boolean back(MainActivity main) {
        return main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyOnATopPageClosesTheApp() throws Exception {
        MainActivity main = launch();
        android.webkit.WebView sys = systemWebView(main);
        // The current page is set only through onPageStarted. user/car.php counts as a top page:
        // Back closes the activity even though the view has history, and goBack is never called.
        client(main).onPageStarted(sys, Contants.url + "user/car.php", null);
        shadowOf(sys).setCanGoBack(true);
        assertTrue(back(main));
        assertTrue(main.isFinishing());
        assertEquals(0, shadowOf(sys).getGoBackInvocations());
    }

    @Test
    public void backKeyElsewhereGoesBackOrClosesWithoutHistory() throws Exception {
        MainActivity main = launch();
        android.webkit.WebView sys = systemWebView(main);
        // On other pages Back goes one step back while there is history and closes the activity
        // once there is none; both cases report the key as handled.
        client(main).onPageStarted(sys, PAGE, null);
        shadowOf(sys).setCanGoBack(true);
        assertTrue(back(main));
        assertFalse(main.isFinishing());
        assertEquals(1, shadowOf(sys).getGoBackInvocations());

        shadowOf(sys).setCanGoBack(false);
        assertTrue(back(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void qqBrowserHandlingClearsMarginsAndHidesItsLabel() throws Exception {
        // gotoqq=true turns on the QQ browser handling. The margins are set after create and start
        // but before resume, and the asserts read that same params object, so the activity must
        // zero them in place at resume or when shown.
        Intent intent = startedByLauncher().putExtra("gotoqq", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create().start();
        MainActivity main = controller.get();
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) main.findViewById(R.id.webview).getLayoutParams();
        params.topMargin = 40;
        params.bottomMargin = 40;
        controller.resume().visible();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);

        // A label added after launch is hidden once the main looper idles, so the hiding also
        // covers views that appear later, not only those present at start.
        TextView label = new TextView(main);
        label.setText("QQ浏览器");
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(label);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, label.getVisibility());
    }
}
