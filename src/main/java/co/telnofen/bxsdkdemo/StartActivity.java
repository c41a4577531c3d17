/*
 * Launch screen with no layout of its own: it starts MainActivity with Contants.url as the "url"
 * extra, then finishes, so Back from MainActivity never returns here.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

//启动入口：打开MainActivity并访问Contants.url
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", Contants.url);
        startActivity(intent);
        finish();
    }
}
