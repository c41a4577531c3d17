/*
 * Only inflates the activity_xieyi layout; XieyiActivityTest shows MainActivity's JavaScript
 * bridge opening it.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;

//服务条款和用户协议（本地原生界面）
public class XieyiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
    }
}
