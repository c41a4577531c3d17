/*
 * Follows the path from the JavaScript bridge to the native terms screen: calling next on the
 * "android" interface must start XieyiActivity, and that screen, built from the started intent,
 * must show text containing 服务条款和用户协议.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XieyiActivityTest {

    @Test
    public void termsLinkOpensTheTermsScreen() throws Exception {
        MainActivity main = RunApp.launch();
        Object bridge = shadowOf(RunApp.systemWebView(main)).getJavascriptInterface("android");
        ((MainActivity.WebAppInterface) bridge).next("ssssssssssssss");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), started.getComponent().getClassName());

        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class, started).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the phrase, ignoring case, so
        // longer text around it still passes.
        xieyi.getWindow().getDecorView().findViewsWithText(found, "服务条款和用户协议", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
    }
}
