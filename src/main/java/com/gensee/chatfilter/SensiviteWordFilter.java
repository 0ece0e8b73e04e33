/*
 * init loads the word list on a thread named "gs-words"; filter waits up to 3 seconds for that
 * load, then replaces each non-empty word with stars. Both fields are volatile and are swapped as
 * whole objects, so a reader sees either the old list or the new one. The starting latch has count
 * 0, so filter called before any init does not wait.
 */
package com.gensee.chatfilter;

import com.gensee.net.HttpReq;
import com.gensee.utils.GenseeLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 敏感词过滤：从 web api 取词表，把文本中的词替换为同样长度的 '*' */
public class SensiviteWordFilter implements IGSTextFilter {
    private static final String TAG = "SensiviteWordFilter";
    /**
     * Swapped in whole and never changed after publication.
     */
    private volatile List<String> words = new ArrayList<>();
    private volatile CountDownLatch loaded = new CountDownLatch(0);

    /** 在后台线程取词表；取到之前 filter 最多等 3 秒 */
    public void init(final String url) {
        final CountDownLatch l = new CountDownLatch(1);
        // The new latch is published before the thread starts, so filter calls after init wait for
        // this load; the local l makes countDown hit this load's latch even if init runs again.
        loaded = l;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects a JSON object holding a "words" array; any failure, network or
                    // parse, keeps the previous list and only logs.
                    JSONArray a = new JSONObject(HttpReq.request(url, null)).getJSONArray("words");
                    List<String> w = new ArrayList<>();
                    for (int i = 0; i < a.length(); i++) {
                        w.add(a.getString(i));
                    }
                    words = w;
                } catch (Exception e) {
                    GenseeLog.w(TAG, "init " + url + " " + e);
                }
                // Runs after success or failure alike, so waiting callers are released early
                // either way.
                l.countDown();
            }
        }, "gs-words").start();
    }

    public String filter(String src) {
        try {
            // The result of the wait is ignored: after 3 seconds filtering goes ahead with
            // whatever list is present (empty before the first load), and an interrupt is
            // swallowed.
            loaded.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        if (src == null) {
            return null;
        }
        String r = src;
        // Words are applied in list order, each to the output of the last; with ["ab","b"], "abc"
        // becomes "**c" and "b" then no longer matches.
        for (String w : words) {
            // An empty word is skipped, since replacing "" would put stars between every
            // character.
            if (!w.isEmpty()) {
                StringBuilder stars = new StringBuilder();
                for (int i = 0; i < w.length(); i++) {
                    stars.append('*');
                }
                r = r.replace(w, stars);
            }
        }
        return r;
    }

    @Override
    public void textFilter(String text, OnGSTextFilterListener callback) {
        if (callback != null) {
            callback.onFilter(filter(text));
        }
    }

    public void release() {
        // Later filter calls do not wait, because the latch is already at zero, and they return
        // the text unchanged.
        words = new ArrayList<>();
    }
}
