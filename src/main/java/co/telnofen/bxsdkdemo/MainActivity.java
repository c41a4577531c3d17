/*
 * Shows a website in a Tencent smtt WebView, taking the start address and a gotoqq flag from the
 * launching Intent. onCreate binds the views and passes the address to MyWeb, which installs the
 * chrome and page clients, applies settings and loads the page. The page client keeps the url and
 * net_err fields current, and the spinner, the error panel and the back key all read them.
 * onPageStarted resets them, onReceivedError sets net_err, and onPageFinished injects scripts that
 * hide or add page elements before choosing what to show. Page script calls back through the
 * object registered as android, which opens XieyiActivity.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {

    private WebView webView;
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    /**
     * Read from the Intent extra of the same name; when true, onResume clears the WebView's top
     * and bottom margins.
     */
    private boolean gotoqq = false;
    private RelativeLayout net_error;

    /**
     * Address of the page most recently started, set in onPageStarted; it stays empty until the
     * first load, so an early back press falls through to the canGoBack check.
     */
    private String url = "";

    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished shows the error panel
     * only when the current load failed.
     */
    private boolean net_err = false;

    private SpinKitView spin_kit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This local shadows the field; if the extra is absent it is null and is passed to MyWeb
        // unchanged.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);

        // Must run after the views are bound, because the clients set up there use spin_kit and
        // net_error.
        MyWeb(url);
    }


    //qq浏览器特殊处理
    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // If the WebView's layout params are not RelativeLayout params, the cast throws, the
            // exception is only printed, and the margins stay as they were.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * url_top is the start address; it is loaded again after a non-http link is handed to another
     * app.
     */
    private void MyWeb(String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("title", title);

                // A page whose title matches this fixed text is treated like a load error: the
                // spinner is hidden and the error panel shown, but net_err is not set.
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }

                super.onReceivedTitle(view, title);
            }


            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                Log.e("ssssssss", "onCreateWindow");
                // Each window request from the page gets a new WebView that is never added to the
                // layout; it only catches the window's navigation and sends that address to
                // another app.
                WebView newWebView = new WebView(webView.getContext());
                //新窗口中的链接交给外部应用打开
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning true stops the hidden WebView from loading the address itself.
                        return true;
                    }
                });
                // The new view reaches the engine only through the transport in resultMsg, so it
                // is set before the message is sent.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // Several settings in this block are set more than once; the last call wins, so overview
        // mode ends up on through the later setLoadWithOverviewMode(true).
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //网页JS可以操作
        webSettings.setJavaScriptEnabled(true);

        webSettings.setAppCacheEnabled(true);// 应用可以有缓存
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setSupportZoom(true);    //设置支持缩放
        webSettings.setBuiltInZoomControls(true); //设置出现缩放工具
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Lets window.open and target links reach onCreateWindow above; together with
        // setJavaScriptCanOpenWindowsAutomatically below, scripts can open windows without a user
        // gesture.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true); // enable responsive layout
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true); //调整到适合webview大小
        //https页面可加载http图片等资源，但不加载http脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setLoadWithOverviewMode(true);// 支持内容重新布局
        webSettings.setAllowFileAccess(false);// 设置不可访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);// 支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.getSettings().setUseWideViewPort(true);
        // Page script sees this object as the global android; only methods marked
        // @JavascriptInterface, here next, can be called.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");


        webView.setDrawingCacheEnabled(true);

//qq浏览器
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器",
                        View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }

            }
        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // Addresses whose scheme does not begin with http go to another app through
                // ACTION_VIEW; http and https addresses load in this view.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss", "clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        // After the hand-off the view goes back to the start page and clears its
                        // history 500 ms later, so canGoBack is false afterwards; if no app
                        // accepts the intent, startActivity throws and both steps are skipped.
                        view.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    view.loadUrl(url);
                }

                // Always true: every navigation, http included, is loaded by an explicit loadUrl
                // call rather than by default handling.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap bitmap) {
                super.onPageStarted(view, pageUrl, bitmap);
                // Assigns the field, not a local, so onKeyDown sees the page being loaded.
                url = pageUrl;
                Log.e("ssssssss", url);
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);

                // Clearing the flag here lets a retry succeed: the next onPageFinished sees false
                // unless a new error arrives.
                net_err = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);

                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);

                net_err = true;
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Any request URL containing either path is answered with a response from the
                // no-argument constructor instead of the network, so those images are never
                // fetched.
                String url = request.getUrl().toString();
                if (url.contains("/logo.png")) {
                    return new WebResourceResponse();
                } else if (url.contains("/banner.png")) {
                    return new WebResourceResponse();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("ssssssss", "onPageFinished");
                super.onPageFinished(view, url);


                // Exact string comparison: a query string or fragment on the address makes these
                // page-specific scripts skip.
                if (url.equals("https://www.site.example/m/reg/")) {
                    view.loadUrl(hideNodeByJs());
                }

                if (url.equals("https://www.site.example/m/reg/reg.php")) {
                    view.loadUrl(onclick());
                }


                // These four scripts run on every finished page; if a selector matches nothing,
                // that snippet throws inside the page and only that snippet stops.
                view.loadUrl(hideNodeByJs1());
                view.loadUrl(hideNodeByJs2());
                view.loadUrl(hideNodeByJs3());
                view.loadUrl(hideNodeByJs4());


                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);

                    // The listener captures this load's url, so tapping the panel retries the
                    // failed address; each failed finish replaces the previous listener.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:" + url);
                        }
                    });


                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }


            }
        });

        webView.loadUrl(url_top);

    }


    /**
     * Returns a javascript: URL that hides the first link inside the first .qh element; visibility
     * hidden keeps its space in the layout.
     */
    public String hideNodeByJs() {
        return "javascript:(function() { " +
                "var lis = document.querySelector('.qh').getElementsByTagName('a')[0];" +
                "lis.style.visibility=\"hidden\";" +
                "})()";
    }


    /**
     * Builds a javascript: URL that appends a centered link to the first .reg element; clicking
     * the link calls android.next, which opens XieyiActivity.
     */
    public String onclick() {
        return "javascript:(function() { " +
                "var lis = document.querySelector('.reg');" +
                "var a = document.createElement(\"a\"); \n" +
                "a.href = \" \"; \n" +
                "a.innerText = \"《服务条款和用户协议》\"; \n" +
                "a.style.textAlign = \"center\"; \n" +
                "a.style.display = \"block\"; \n" +
                "a.onclick=function(){\n" +
                "android.next('ssssssssssssss');\n" +
                "};" +
                "lis.appendChild(a); " +
                "})()";
    }


    /**
     * Hides the third li (index 2) of the first .paym element while keeping its space.
     */
    public String hideNodeByJs1() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.paym').getElementsByTagName('li')[2];" +
                "temp.style.visibility=\"hidden\";" +
                "})()";
    }


    /**
     * Takes the first .banner element out of the layout with display none.
     */
    public String hideNodeByJs2() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.banner');" +
                "temp.style.display=\"none\";" +
                "})()";
    }

    /**
     * Removes the fourth link (index 3) inside the first element that has all three aui-palace
     * classes.
     */
    public String hideNodeByJs3() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.aui-palace.aui-palace-four.clearfix').getElementsByTagName('a')[3];" +
                "temp.style.display=\"none\";" +
                "})()";
    }


    /**
     * Removes the first div inside the first element with both the indextop and box classes.
     */
    public String hideNodeByJs4() {
        return "javascript:(function() { " +
                "var temp = document.querySelector('.indextop.box').getElementsByTagName('div')[0];" +
                "temp.style.display=\"none\";" +
                "})()";
    }


    // On the top-level pages the back key closes the activity instead of navigating back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press is consumed by returning true, whether the activity finishes or the
        // view goes back; other keys take the default path.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For example, once Contants.url plus user/ has started loading, back finishes the
            // activity at once even if history exists.
            if (url.equals(Contants.url) ||
                    url.equals(Contants.url + "user/order.php") ||
                    url.equals(Contants.url + "user/car.php") ||
                    url.equals(Contants.url + "user/")) {
                finish();
            } else {
                // On any other page, back walks the WebView history and finishes only when no
                // earlier entry is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }


    /**
     * An inner class, so next can start activities through MainActivity.this; mContext is stored
     * but next never reads it.
     */
    public class WebAppInterface {
        public Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void next(String toast) {

            Log.e("eeeeeeeeeeeeeee", "跳转本地原生界面");

            Intent intent = new Intent(MainActivity.this, XieyiActivity.class);
            startActivity(intent);
        }
    }


}
