/*
 * Drives the watch screen around the shared PlayerLive singleton. onCreate initialises it with the
 * Intent's InitParam, registers this activity as the room Handler, builds every view in code,
 * attaches the Q&A listener and only then joins, so views and listeners exist before the first
 * event. Room events arrive as Messages on the main looper, and handleMessage turns them into
 * status text and video height. Other callbacks (invites, mic state, reward, payment) are public
 * methods that post to the UI thread. Local questions and remote answers share one ordered map
 * keyed by question id. onDestroy dismisses dialogs, then releases the player and the local
 * preview.
 */
package com.gensee.fastsdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.gensee.player.OnQaListener;
import com.gensee.view.ChatEditText;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;
import com.gensee.view.LocalTextureVideoView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 观看页面：加入直播，显示主题、状态和视频；本地摄像头打开时显示预览；
 * 文档、聊天、问答、举手、清晰度、线路、关闭视频、切换摄像头按 PlayerLive 的开关显示
 */
public abstract class BaseWatchActivity extends Activity implements Handler.Callback {
    protected final PlayerLive live = PlayerLive.getIns();
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread PlayerLive
     * sends from.
     */
    private final Handler roomHandler = new Handler(Looper.getMainLooper(), this);
    LinearLayout root;
    TextView tvSubject, tvState, tvVideo, tvMic, tvQa, tvTip;
    Button btnReward;
    View chatSection, qaSection, handBtn, closeVideoBtn, switchBtn;
    GSVideoView videoView;
    LocalTextureVideoView localView;
    AlertDialog micDialog, cameraDialog;
    AbstractQaImpl qaImpl;
    /**
     * showQa removes an id and puts it back, so an updated question moves to the end of the
     * insertion order.
     */
    private final Map<String, String> qaItems = new LinkedHashMap<>(); // 按问题 id 存问题及其回答
    /**
     * Toggle states mirrored in the button labels. hd starts true to match the initial "高清" label.
     */
    private boolean handUp, hd = true, videoClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSerializableExtra returns null when the extra is absent, and that null is passed
        // straight to init.
        live.init(this, (InitParam) getIntent().getSerializableExtra(PlayerLive.GS_INIT_PARAM));
        live.setRoomHandler(roomHandler);
        buildViews();
        live.getmPlayer().setOnQaListener(qaListener);
        // The views and the Q&A listener are already in place when playerJoin runs, so early
        // events find their targets.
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
        tvMic.setOnClickListener(new View.OnClickListener() { // 麦克风打开时点击关闭
            @Override
            public void onClick(View v) {
                live.acceptOpenMic(false);
            }
        });
        tvTip = text(root, "");

        LinearLayout bar = new LinearLayout(this);
        root.addView(bar);
        handBtn = button(bar, "举手", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the call, so the server receives the new state and the
                // label then names the opposite action.
                handUp = !handUp;
                live.roomHandlUp(handUp);
                ((Button) v).setText(handUp ? "放下" : "举手");
            }
        });
        // Each optional control reads its PlayerLive switch only once, while the views are built.
        handBtn.setVisibility(shown(live.isShowHand()));
        View rateBtn = button(bar, "高清", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hd = !hd;
                live.switchQuality(hd);
                ((Button) v).setText(hd ? "高清" : "流畅");
            }
        });
        rateBtn.setVisibility(shown(live.isShowRateSwitch()));
        // The line switch is its own holder; its button cycles through PlayerLive's IDC list on
        // each click.
        View netBtn = new IdcWhiteHolder(this).getView();
        bar.addView(netBtn);
        netBtn.setVisibility(shown(live.isShownetSwitch()));
        btnReward = button(bar, "打赏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRewardClick();
            }
        });
        // Stays hidden until showRewardBtn(true) is called.
        btnReward.setVisibility(View.GONE);

        LinearLayout videoBar = new LinearLayout(this);
        root.addView(videoBar);
        closeVideoBtn = button(videoBar, "关闭视频", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoClosed = !videoClosed;
                live.setVideoClose(videoClosed);
                // Hiding the view changes only the layout; the player is told separately through
                // setVideoClose.
                videoView.setVisibility(shown(!videoClosed));
                ((Button) v).setText(videoClosed ? "打开视频" : "关闭视频");
            }
        });
        closeVideoBtn.setVisibility(shown(live.isShowCloseVideo()));
        switchBtn = button(videoBar, "切换摄像头", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only while the preview is open, because switchBtn is shown only then.
                localView.switchCamera();
            }
        });
        switchBtn.setVisibility(View.GONE);

        // 视频高度按 WHAT_SIZE_CHANGE 的宽高比设置，收到之前为 0
        FrameLayout videoFrame = new FrameLayout(this);
        root.addView(videoFrame);
        videoView = new GSVideoView(this);
        live.getmPlayer().setGSVideoView(videoView);
        videoFrame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        // 本地摄像头预览（右下角小窗），摄像头打开时显示
        int w = getResources().getDisplayMetrics().widthPixels / 3;
        localView = new LocalTextureVideoView(this);
        live.setLocalTextureVideoView(localView);
        // The preview is a third of the screen width wide and 4/3 of that tall. For example, a
        // 1080 px screen gives 360 by 480, anchored bottom-right over the remote video.
        videoFrame.addView(localView, new FrameLayout.LayoutParams(w, w * 4 / 3, Gravity.END | Gravity.BOTTOM));
        localView.setVisibility(View.GONE);
        // showLocalVideo posts to the UI thread, so these callbacks do not need to run on it.
        live.setOnLocalVideoListener(new PlayerLive.OnLocalVideoListener() {
            @Override
            public void onLocalVideoOpen() {
                showLocalVideo(true);
            }

            @Override
            public void onLocalVideoClose() {
                showLocalVideo(false);
            }
        });

        if (live.isShowDoc()) {
            GSDocViewGx doc = new GSDocViewGx(this);
            live.getmPlayer().setGSDocViewGx(doc);
            // Height 0 with weight 1 lets the document take all the height left after the other
            // rows.
            root.addView(doc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }

        LinearLayout chat = section();
        chat.addView(live.getChatImpl().getView());
        final ChatEditText etChat = new ChatEditText(this);
        // The activity's PlayerLive instance acts as the sensitive-word filter for this input box.
        etChat.setOnSensitiveWordFilter(live);
        chat.addView(etChat);
        button(chat, "发送", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is cleared only when sendPublic reports success, so a failed send keeps
                // the typed text.
                if (live.getChatImpl().sendPublic(etChat.getChatText())) {
                    etChat.setText("");
                }
            }
        });
        chatSection = chat;
        chat.setVisibility(shown(live.isShowChat()));

        LinearLayout qa = section();
        tvQa = text(qa, "");
        // addMsg lists a question under its id. onQa writes the question text only for ids not yet
        // in qaItems, so a later answer to this id is appended below the question instead of
        // repeating it.
        qaImpl = new AbstractQaImpl() {
            @Override
            public void addMsg(final RtQaMsg msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showQa(msg.getQuestId(), msg.getQuestOwnerName() + ": " + msg.getQuestion() + "\n", false);
                    }
                });
            }
        };
        final EditText etQa = new EditText(this);
        qa.addView(etQa);
        button(qa, "提问", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String q = etQa.getText().toString().trim();
                // Blank or whitespace-only input is ignored after trimming.
                if (!q.isEmpty()) {
                    live.sendQaMsg(qaImpl, q);
                    etQa.setText("");
                }
            }
        });
        qaSection = qa;
        qa.setVisibility(shown(live.isShowQa()));
        // 内容超出屏幕时可滚动；不超出时文档占满剩余高度
        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches root to the scroll view's height, so the weighted document row
        // can expand.
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
    }

    private void showLocalVideo(final boolean open) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                localView.setVisibility(shown(open));
                // The switch button appears only when the camera is open and isShowCameraSwitch is
                // on.
                switchBtn.setVisibility(shown(open && live.isShowCameraSwitch()));
            }
        });
    }

    /** 老师的回答和公布的问题：回答接在它的问题下面，撤销的问题移除 */
    private final OnQaListener qaListener = new OnQaListener() {
        @Override
        public void onQa(final String questionId, final String question, final String questionOwner,
                         String answerId, final String answer, final String answerOwner, int time,
                         int answerTime, long qaOwnerId, final boolean isCancel) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The question text is written only the first time an id is seen; for a known
                    // id, only the answer line is added. Example: a first event with no answer
                    // gives "A: q\n", and a later event with answer "x" from B adds "  B 答: x\n"
                    // beneath it.
                    String line = qaItems.containsKey(questionId) ? "" : questionOwner + ": " + question + "\n";
                    if (answer != null && !answer.isEmpty()) {
                        line += "  " + answerOwner + " 答: " + answer + "\n";
                    }
                    // A cancelled question removes the id and all its lines, whatever line was
                    // just built.
                    showQa(questionId, line, isCancel);
                }
            });
        }

        @Override
        public void onQaMute(boolean isMute) {
        }

        @Override
        public void onRoomMute(boolean isMute) {
        }
    };

    /**
     * Takes out the old text for the id and, unless remove is set, puts it back with add appended,
     * which moves that id to the end. The whole text is then rebuilt from the map, so removals and
     * merges show at once.
     */
    private void showQa(String id, String add, boolean remove) {
        String old = qaItems.remove(id);
        if (!remove) {
            qaItems.put(id, old == null ? add : old + add);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : qaItems.values()) {
            sb.append(s);
        }
        tvQa.setText(sb);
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
        // Returns true for handled codes and false for any other, leaving unknown messages to the
        // Handler's own handleMessage.
        switch (msg.what) {
            case PlayerLive.WHAT_SUBJECT:
                tvSubject.setText((String) msg.obj);
                break;
            case PlayerLive.WHAT_JOIN:
                // msg.obj must be an Integer. Only 6 is shown as joined; any other code follows
                // the failure text, e.g. 3 gives "加入失败: 3".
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
                // obj is a Boolean: true shows buffering, false clears the line.
                tvVideo.setText((Boolean) msg.obj ? "缓冲中" : "");
                break;
            case PlayerLive.WHAT_VIDEO_START:
                tvVideo.setText("视频播放中");
                break;
            case PlayerLive.WHAT_VIDEO_END:
                tvVideo.setText("视频已停止");
                // A ratio of 0 collapses the video area once playback stops.
                sizeVideo(0);
                break;
            case PlayerLive.WHAT_SIZE_CHANGE:
                sizeVideo((Float) msg.obj);
                break;
            case PlayerLive.WHAT_PUBLISH:
                // Only a value of 1 counts as live; anything else shows not started.
                tvVideo.setText((Integer) msg.obj == 1 ? "直播中" : "直播未开始");
                break;
            default:
                return false;
        }
        return true;
    }

    // 宽铺满，高 = 宽 / 宽高比；比例无效（0、无穷、NaN）时收起
    private void sizeVideo(float rate) {
        // Example: a 1080 px screen with ratio 1.5 gives 720 px height. NaN fails both
        // comparisons, so it also gives 0.
        videoView.getLayoutParams().height = rate > 0 && rate < Float.MAX_VALUE
                ? (int) (getResources().getDisplayMetrics().widthPixels / rate) : 0;
        videoView.requestLayout();
    }

    private void onRewardClick() {
        int[] money = live.getFixedMoneyArray();
        Reward reward = new Reward();
        // Uses the first fixed amount when the array is non-empty, else 100. For example, {500,
        // 1000} sends 500.
        reward.setAmount(money != null && money.length > 0 ? money[0] : 100);
        live.getmPlayer().reward(reward); // 下单结果经 onGotoPay 回来
    }

    public void onAudioMicInvite(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The field is replaced by prompt's result, which is null when the dialog is
                // hidden, so the field never points at a dismissed dialog.
                micDialog = prompt(micDialog, show, "老师邀请您打开麦克风", true);
            }
        });
    }

    public void onVideoCameraInvite(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraDialog = prompt(cameraDialog, show, "老师邀请您打开摄像头", false);
            }
        });
    }

    /**
     * Dismisses the previous dialog first, so at most one mic and one camera dialog are open. It
     * shows nothing when hiding or when the activity is finishing.
     */
    private AlertDialog prompt(AlertDialog old, boolean show, String text, final boolean mic) {
        if (old != null) {
            old.dismiss();
        }
        if (!show || isFinishing()) {
            return null;
        }
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener: the positive button accepts and the negative
                // one sends false. Because the dialog is not cancelable, the user must pick one of
                // them.
                boolean accept = which == DialogInterface.BUTTON_POSITIVE;
                if (mic) {
                    live.micControl(accept);
                } else {
                    live.cameraControl(accept);
                }
            }
        };
        return new AlertDialog.Builder(this).setMessage(text).setCancelable(false)
                .setPositiveButton("接受", answer).setNegativeButton("拒绝", answer).show();
    }

    public void audioOpenUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMic.setText("麦克风已打开（点击关闭）");
            }
        });
    }

    public void audioCloseUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvMic.setText("");
            }
        });
    }

    public void showRewardBtn(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnReward.setVisibility(shown(show));
            }
        });
    }

    public void onRedBagTip(final RewardResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvTip.setText("红包: " + result.getContent());
            }
        });
    }

    public void onGotoPay(final PayInfo payInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null payInfo is shown as a failed order.
                tvTip.setText(payInfo == null ? "下单失败"
                        : "待支付订单 " + payInfo.getOrderId() + "，金额 " + payInfo.getAmount());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before release, so no dialog window outlives the activity.
        if (micDialog != null) {
            micDialog.dismiss();
        }
        if (cameraDialog != null) {
            cameraDialog.dismiss();
        }
        live.release();
        localView.release();
        super.onDestroy();
    }
}
