package com.gensee.webapi;

import static org.junit.Assert.*;

import android.content.Context;

import com.gensee.callback.IRoomCallBack;
import com.gensee.chatfilter.OnGSTextFilterListener;
import com.gensee.common.GenseeConfig;
import com.gensee.entity.InitParam;
import com.gensee.entity.LiveInfo;
import com.gensee.entity.LoginResEntity;
import com.gensee.entity.PayInfo;
import com.gensee.entity.Reward;
import com.gensee.net.RtmpReq;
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
        Calls c = new Calls(ctx);
        pl.join(ctx, param(s.domain(), number, pwd), c.as(OnPlayListener.class));
        return c;
    }

    private Calls host(RtSdk sdk) throws Exception {
        Calls l = new Calls(ctx);
        new RtmpReq(ctx, l.as(RtmpReq.Callback.class)).initWithGensee(param(s.domain(), "101", "pw"));
        Calls c = new Calls(ctx);
        assertTrue(sdk.initWithWebApi((LoginResEntity) l.await("onResult")[1], c.as(IRoomCallBack.class)));
        assertEquals(true, c.await("onInit")[1]);
        sdk.join(null);
        assertEquals(0, c.await("onRoomJoin")[1]);
        return c;
    }

    @Test
    public void loginErrorsReachOnErr() throws Exception {
        assertEquals(4, watch(new Player(), "101", "wrong").await("onErr")[1]);
        WebApiServer down = new WebApiServer().start();
        down.stop();
        Calls c = new Calls(ctx);
        new Player().join(ctx, param(down.domain(), "101", "pw"), c.as(OnPlayListener.class));
        assertEquals(-104, c.await("onErr")[1]);
    }

    @Test
    public void rewardGivesUnpaidOrderAndWordsAreMasked() throws Exception {
        Player pl = new Player();
        Calls c = watch(pl, "101", "pw");
        c.await("onJoin");
        Reward r = new Reward();
        r.setAmount(200);
        assertTrue(pl.reward(r));
        PayInfo pay = (PayInfo) c.await("onGotoPay")[1];
        assertEquals(200, pay.getAmount());
        assertFalse(pay.isPaid());
        assertEquals("oh **** it", pl.textFilter("oh damn it"));

        s.registerWebcast("102", "Art", "", "room-102").aliPay = false;
        Player p2 = new Player();
        watch(p2, "102", "").await("onJoin");
        assertFalse(p2.reward(r));
    }

    @Test
    public void diagnosticsAndImageUpload() throws Exception {
        RtSdk sdk = new RtSdk();
        host(sdk);
        Calls t = new Calls(ctx); // the join's log setup runs on the engine thread before this answer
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
        Calls u = new Calls(ctx);
        sdk.uploadImage(img, u.as(FileUploader.OnUploadListener.class));
        assertArrayEquals(new byte[]{1, 2, 3}, s.file((String) u.await("onUploadSuccess")[1]));
        sdk.uploadImage(img, "avatar", u.as(FileUploader.OnUploadListener.class));
        assertEquals("avatar", u.await("onUploadSuccess")[1]);
        sdk.uploadImage(new File(img + ".gone"), u.as(FileUploader.OnUploadListener.class));
        u.await("onUploadFailed");
        Calls r = new Calls(ctx);
        sdk.release(r.as(OnTaskRet.class));
        r.await("onTaskRet");
    }

    @Test
    public void liveInfoBeforeAndAfterPreviewUrl() throws Exception {
        RtSdk sdk = new RtSdk();
        Calls c = new Calls(ctx);
        sdk.initWithLaunchCode("", "room=room-101&name=host&role=host&webapi=http://" + s.domain(), c.as(IRoomCallBack.class));
        sdk.getLiveInfo();
        assertEquals("Maths", ((LiveInfo) c.await("onLiveInfo")[1]).getWebcastSubject());
        sdk.getLiveInfo();
        assertEquals("room-101", ((LiveInfo) c.await("onLiveInfo")[1]).getWebcastId());
        Calls r = new Calls(ctx);
        sdk.release(r.as(OnTaskRet.class));
        r.await("onTaskRet");
    }

    @Test
    public void roomTextFilterAndExtension() throws Exception {
        RtSdk sdk = new RtSdk();
        Calls c = new Calls(ctx);
        sdk.initWithLaunchCode("", "room=room-101&name=host&role=host&webapi=http://" + s.domain(), c.as(IRoomCallBack.class));
        c.await("onInit");
        sdk.join(null);
        c.await("onRoomJoin");
        Calls f = new Calls(ctx);
        sdk.textFilter("oh damn it", f.as(OnGSTextFilterListener.class));
        assertEquals("oh **** it", f.await("onFilter")[1]);

        Calls ext = new Calls(ctx);
        sdk.registerExtension(ext.as(IBaseExtension.class));
        assertTrue(sdk.roomNotifyBroadcastMsg("<extendedMessage>{\"k\":1}</extendedMessage>", false, null));
        assertEquals("{\"k\":1}", ext.await("notify")[1]);
        Calls r = new Calls(ctx);
        sdk.release(r.as(OnTaskRet.class));
        r.await("onTaskRet");
    }
}
