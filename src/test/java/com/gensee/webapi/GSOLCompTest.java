/*
 * Logs in for a recorded webcast through GSOLComp against the web API stub three times: a first
 * login that inits and reports the VodParam and its records, a repeat that skips the init, and one
 * with a wrong password.
 */
package com.gensee.webapi;

import static org.junit.Assert.*;

import android.content.Context;

import com.gensee.Calls;
import com.gensee.common.ServiceType;
import com.gensee.entity.InitParam;
import com.gensee.entity.VodParam;
import com.gensee.offline.GSOLComp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class GSOLCompTest {

    @Test
    public void vodLoginInitsOnceAndReportsTheVod() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WebApiServer s = new WebApiServer().start();
        try {
            // Webcast 201 carries one record, rec-1, which onRecordList must report.
            s.registerWebcast("201", "Replay", "pw", "vod-201").records.add("rec-1");
            Calls c = new Calls();
            GSOLComp comp = new GSOLComp(ctx, c.as(GSOLComp.OnOLListener.class));
            InitParam p = new InitParam();
            p.setDomain(s.domain());
            p.setNumber("201");
            p.setJoinPwd("pw");
            p.setServiceType(ServiceType.TRAINING);
            comp.loginVod(p);
            Object[] e = c.await("onVodInited");
            VodParam vp = (VodParam) e[1];
            assertEquals(1, vp.getSc()); // -1 in the answer, defaulted from TRAINING
            assertEquals("vod-201", vp.getVodId());
            assertFalse(((String) e[2]).startsWith("gs-http")); // after a PlayerEnv init
            assertEquals(Collections.singletonList("rec-1"), c.await("onRecordList")[2]);
            // The site id of the login is kept in the gsol preferences.
            assertEquals(s.siteId, ctx.getSharedPreferences("gsol", 0).getLong("siteId", 0));

            comp.loginVod(p); // same site, type and decoding: no new init
            // Without a new init the reported string starts with gs-http, unlike the first login.
            assertTrue(((String) c.await("onVodInited")[2]).startsWith("gs-http"));
            c.await("onRecordList");

            p.setJoinPwd("wrong");
            comp.loginVod(p);
            // A wrong join password ends in onErr with code 4.
            assertEquals(4, c.await("onErr")[1]);
        } finally {
            s.stop();
        }
    }
}
