package com.gensee.fastsdk.ui;

/**
 * 观看模式 0：视频与文档同屏
 */
public class LiveActivity extends BaseWatchActivity {
}
