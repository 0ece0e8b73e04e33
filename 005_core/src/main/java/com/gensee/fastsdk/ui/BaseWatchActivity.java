package com.gensee.fastsdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gensee.entity.InitParam;
import com.gensee.entity.PayInfo;
import com.gensee.entity.Reward;
import com.gensee.entity.RewardResult;
import com.gensee.entity.qa.RtQaMsg;
import com.gensee.fastsdk.core.PlayerLive;
import com.gensee.fastsdk.ui.holder.idc.IdcWhiteHolder;
import com.gensee.fastsdk.util.ResManager;
import com.gensee.holder.qa.impl.AbstractQaImpl;
import com.gensee.view.ChatEditText;
import com.gensee.view.GSDocViewGx;

import java.util.function.Consumer;

/**
 * 观看页面：加入直播，显示主题和状态；文档、聊天、问答、举手、清晰度、线路按 PlayerLive 的开关显示
 */
public abstract class BaseWatchActivity extends Activity implements Handler.Callback {
    protected final PlayerLive live = PlayerLive.getIns();
    private final Handler roomHandler = new Handler(Looper.getMainLooper(), this);
    LinearLayout root;
    TextView tvSubject, tvState, tvVideo, tvMic, tvQa, tvTip;
    Button btnReward;
    View chatSection, qaSection, handBtn;
    AlertDialog micDialog, cameraDialog;
    AbstractQaImpl qaImpl;
    private boolean handUp, hd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        live.init(this, (InitParam) getIntent().getSerializableExtra(PlayerLive.GS_INIT_PARAM));
        live.setRoomHandler(roomHandler);
        buildViews();
        live.playerJoin();
    }

    private void buildViews() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ResManager.getBgColor());
        tvSubject = text(root, "");
        tvSubject.setTextSize(18);
        tvState = text(root, "正在加入");
        tvVideo = text(root, "");
        tvMic = text(root, "");
        tvMic.setOnClickListener(v -> live.acceptOpenMic(false)); // 麦克风打开时点击关闭
        tvTip = text(root, "");

        LinearLayout bar = new LinearLayout(this);
        root.addView(bar);
        handBtn = button(bar, "举手", v -> {
            handUp = !handUp;
            live.roomHandlUp(handUp);
            ((Button) v).setText(handUp ? "放下" : "举手");
        });
        handBtn.setVisibility(shown(live.isShowHand()));
        View rateBtn = button(bar, "高清", v -> {
            hd = !hd;
            live.switchQuality(hd);
            ((Button) v).setText(hd ? "高清" : "流畅");
        });
        rateBtn.setVisibility(shown(live.isShowRateSwitch()));
        View netBtn = new IdcWhiteHolder(this).getView();
        bar.addView(netBtn);
        netBtn.setVisibility(shown(live.isShownetSwitch()));
        btnReward = button(bar, "打赏", v -> onRewardClick());
        btnReward.setVisibility(View.GONE);

        if (live.isShowDoc()) {
            GSDocViewGx doc = new GSDocViewGx(this);
            live.getmPlayer().setGSDocViewGx(doc);
            root.addView(doc, new LinearLayout.LayoutParams(-1, 0, 1));
        }

        LinearLayout chat = section();
        chat.addView(live.getChatImpl().getView());
        final ChatEditText etChat = new ChatEditText(this);
        etChat.setOnSensitiveWordFilter(live);
        chat.addView(etChat);
        button(chat, "发送", v -> {
            if (live.getChatImpl().sendPublic(etChat.getChatText())) {
                etChat.setText("");
            }
        });
        chatSection = chat;
        chat.setVisibility(shown(live.isShowChat()));

        LinearLayout qa = section();
        tvQa = text(qa, "");
        qaImpl = new AbstractQaImpl() {
            @Override
            protected void onMsgAdded(final RtQaMsg msg) {
                runOnUiThread(() -> tvQa.append(msg.getQuestOwnerName() + ": " + msg.getQuestion() + "\n"));
            }
        };
        final EditText etQa = new EditText(this);
        qa.addView(etQa);
        button(qa, "提问", v -> {
            String q = etQa.getText().toString().trim();
            if (!q.isEmpty()) {
                live.sendQaMsg(qaImpl, q);
                etQa.setText("");
            }
        });
        qaSection = qa;
        qa.setVisibility(shown(live.isShowQa()));
        setContentView(root);
    }

    private static int shown(boolean show) {
        return show ? View.VISIBLE : View.GONE;
    }

    private TextView text(LinearLayout parent, String s) {
        TextView tv = new TextView(this);
        tv.setTextColor(ResManager.getTextColor());
        tv.setText(s);
        parent.addView(tv);
        return tv;
    }

    private Button button(LinearLayout parent, String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setOnClickListener(l);
        parent.addView(b);
        return b;
    }

    private LinearLayout section() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        root.addView(l);
        return l;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PlayerLive.WHAT_SUBJECT:
                tvSubject.setText((String) msg.obj);
                break;
            case PlayerLive.WHAT_JOIN:
                int ret = (Integer) msg.obj;
                tvState.setText(ret == 6 ? "已加入" : "加入失败: " + ret);
                break;
            case PlayerLive.WHAT_RECONNECT:
                tvState.setText("正在重连");
                break;
            case PlayerLive.WHAT_LEAVE:
                tvState.setText("已离开: " + msg.obj);
                break;
            case PlayerLive.WHAT_ERROR:
                tvState.setText("错误: " + msg.obj);
                break;
            case PlayerLive.WHAT_CACHING:
                tvVideo.setText((Boolean) msg.obj ? "缓冲中" : "");
                break;
            case PlayerLive.WHAT_VIDEO_START:
                tvVideo.setText("视频播放中");
                break;
            case PlayerLive.WHAT_VIDEO_END:
                tvVideo.setText("视频已停止");
                break;
            case PlayerLive.WHAT_PUBLISH:
                tvVideo.setText((Integer) msg.obj == 1 ? "直播中" : "直播未开始");
                break;
            default:
                return false;
        }
        return true;
    }

    private void onRewardClick() {
        int[] money = live.getFixedMoneyArray();
        Reward reward = new Reward();
        reward.setAmount(money != null && money.length > 0 ? money[0] : 100);
        live.getmPlayer().reward(reward); // 下单结果经 onGotoPay 回来
    }

    public void onAudioMicInvite(final boolean show) {
        runOnUiThread(() -> micDialog = prompt(micDialog, show, "老师邀请您打开麦克风", live::micControl));
    }

    public void onVideoCameraInvite(final boolean show) {
        runOnUiThread(() -> cameraDialog = prompt(cameraDialog, show, "老师邀请您打开摄像头", live::cameraControl));
    }

    private AlertDialog prompt(AlertDialog old, boolean show, String text, final Consumer<Boolean> answer) {
        if (old != null) {
            old.dismiss();
        }
        if (!show || isFinishing()) {
            return null;
        }
        return new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
                .setPositiveButton("接受", (d, w) -> answer.accept(true))
                .setNegativeButton("拒绝", (d, w) -> answer.accept(false))
                .show();
    }

    public void audioOpenUI() {
        runOnUiThread(() -> tvMic.setText("麦克风已打开（点击关闭）"));
    }

    public void audioCloseUI() {
        runOnUiThread(() -> tvMic.setText(""));
    }

    public void showRewardBtn(final boolean show) {
        runOnUiThread(() -> btnReward.setVisibility(shown(show)));
    }

    public void onRedBagTip(final RewardResult result) {
        runOnUiThread(() -> tvTip.setText("红包: " + result.getContent()));
    }

    public void onGotoPay(final PayInfo payInfo) {
        runOnUiThread(() -> tvTip.setText(payInfo == null ? "下单失败"
                : "待支付订单 " + payInfo.getOrderId() + "，金额 " + payInfo.getAmount()));
    }

    @Override
    protected void onDestroy() {
        if (micDialog != null) {
            micDialog.dismiss();
        }
        if (cameraDialog != null) {
            cameraDialog.dismiss();
        }
        live.release();
        super.onDestroy();
    }
}
