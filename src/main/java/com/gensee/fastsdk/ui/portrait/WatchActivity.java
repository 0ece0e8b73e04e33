package com.gensee.fastsdk.ui.portrait;

import com.gensee.fastsdk.ui.BaseWatchActivity;

/**
 * 观看模式 1：竖屏直播间（竖屏由 manifest 指定）
 */
public class WatchActivity extends BaseWatchActivity {
}
