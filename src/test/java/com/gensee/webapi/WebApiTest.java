package com.gensee.webapi;

import static org.junit.Assert.*;

import android.content.Context;

import com.gensee.Calls;
import com.gensee.callback.IRoomCallBack;
import com.gensee.chatfilter.OnGSTextFilterListener;
import com.gensee.common.GenseeConfig;
import com.gensee.entity.InitParam;
import com.gensee.entity.LiveInfo;
import com.gensee.entity.PayInfo;
import com.gensee.entity.Reward;
import com.gensee.player.OnPlayListener;
import com.gensee.player.Player;
import com.gensee.room.RtSdk;
import com.gensee.service.IBaseExtension;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;
import com.gensee.utils.upload.FileUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.WebApiServer;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private WebApiServer s;

    @Before
    public void up() throws Exception {
        s = new WebApiServer().start();
        s.registerWebcast("101", "Maths", "pw", "room-101").words.add("damn");
        GenseeConfig.getIns().clean();
    }

    @After
    public void down() {
        s.stop();
    }

    private InitParam param(String domain, String number, String pwd) {
        InitParam p = new InitParam();
        p.setDomain(domain);
        p.setNumber(number);
        p.setJoinPwd(pwd);
        p.setNickName("viewer");
        return p;
    }

    private Calls watch(Player pl, String number, String pwd) {
        Calls c = new Calls();
        pl.join(ctx, param(s.domain(), number, pwd), c.as(OnPlayListener.class));
        return c;
    }

    /** A host in room-101, its web API at the stand-in. */
    private RtSdk host(Calls c, boolean join) throws Exception {
        RtSdk sdk = new RtSdk();
        sdk.initWithLaunchCode("", "room=room-101&name=host&role=host&webapi=http://" + s.domain(), c.as(IRoomCallBack.class));
        if (join) {
            c.await("onInit", true);
            sdk.join(null);
            c.await("onRoomJoin", 0);
        }
        return sdk;
    }

    @Test
    public void loginErrorsReachOnErr() throws Exception {
        assertEquals(4, watch(new Player(), "101", "wrong").await("onErr")[1]);
        WebApiServer down = new WebApiServer().start();
        down.stop();
        Calls c = new Calls();
        new Player().join(ctx, param(down.domain(), "101", "pw"), c.as(OnPlayListener.class));
        assertEquals(-104, c.await("onErr")[1]);
    }

    @Test
    public void rewardGivesAnOrderAndWordsAreMasked() throws Exception {
        Player pl = new Player();
        Calls c = watch(pl, "101", "pw");
        c.await("onJoin");
        Reward r = new Reward();
        r.setAmount(200);
        assertTrue(pl.reward(r));
        PayInfo pay = (PayInfo) c.await("onGotoPay")[1];
        assertEquals(200, pay.getAmount());
        assertEquals("oh **** it", pl.textFilter("oh damn it"));

        s.registerWebcast("102", "Art", "", "room-102").aliPay = false;
        Player p2 = new Player();
        watch(p2, "102", "").await("onJoin");
        assertFalse(p2.reward(r));
    }

    @Test
    public void diagnosticsAndImageUpload() throws Exception {
        RtSdk sdk = host(new Calls(), true);
        Calls t = new Calls(); // the join's log setup runs on the engine thread before this answer
        sdk.roomGetSvrTime(t.as(OnTaskRet.class));
        t.await("onTaskRet");
        GenseeLog.e(new IllegalStateException("boom"));
        assertTrue(sdk.containsStackLog());
        String id = sdk.reportDiagonse("test", false, true);
        assertFalse(sdk.containsStackLog());
        Set<String> names = new HashSet<>();
        ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(s.file(id)));
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            names.add(e.getName());
        }
        assertTrue(names.containsAll(Set.of("info.txt", "stack.log", "rt.log")));

        File img = File.createTempFile("img", ".png");
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        Calls u = new Calls();
        sdk.uploadImage(img, u.as(FileUploader.OnUploadListener.class));
        assertArrayEquals(new byte[]{1, 2, 3}, s.file((String) u.await("onUploadSuccess")[1]));
        sdk.uploadImage(img, "avatar", u.as(FileUploader.OnUploadListener.class));
        assertEquals("avatar", u.await("onUploadSuccess")[1]);
        sdk.uploadImage(new File(img + ".gone"), u.as(FileUploader.OnUploadListener.class));
        u.await("onUploadFailed");
        Calls.release(sdk);
    }

    @Test
    public void liveInfoBeforeAndAfterPreviewUrl() throws Exception {
        Calls c = new Calls();
        RtSdk sdk = host(c, false);
        sdk.getLiveInfo();
        assertEquals("Maths", ((LiveInfo) c.await("onLiveInfo")[1]).getWebcastSubject());
        sdk.getLiveInfo();
        assertEquals("room-101", ((LiveInfo) c.await("onLiveInfo")[1]).getWebcastId());
        Calls.release(sdk);
    }

    @Test
    public void roomTextFilterAndExtension() throws Exception {
        RtSdk sdk = host(new Calls(), true);
        Calls f = new Calls();
        sdk.textFilter("oh damn it", f.as(OnGSTextFilterListener.class));
        assertEquals("oh **** it", f.await("onFilter")[1]);

        Calls ext = new Calls();
        sdk.registerExtension(ext.as(IBaseExtension.class));
        assertTrue(sdk.roomNotifyBroadcastMsg("<extendedMessage>{\"k\":1}</extendedMessage>", false, null));
        assertEquals("{\"k\":1}", ext.await("notify")[1]);
        Calls.release(sdk);
    }
}
