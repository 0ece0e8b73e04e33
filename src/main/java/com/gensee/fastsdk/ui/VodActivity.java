package com.gensee.fastsdk.ui;

import android.app.Activity;

/**
 * 回放页面；GSFastConfig.finishVod 通过 exitVod 关闭它
 */
public class VodActivity extends Activity {

    public void exitVod() {
        finish();
    }
}
