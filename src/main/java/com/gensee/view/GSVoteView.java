/*
 * Shows one vote group at a time. A publish event builds an answer form with a check box per
 * choice and an edit box per text question, and a result event rebuilds the view as read-only
 * totals. Each input adds a task to collect, and these tasks copy the widget state into the group
 * only when OK is pressed; the group is then submitted through the handle. Listener events are
 * posted to the main looper before they touch any view.
 */
package com.gensee.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gensee.player.IPlayerVote;
import com.gensee.vote.OnVoteListener;
import com.gensee.vote.VoteAnswer;
import com.gensee.vote.VotePlayerGroup;
import com.gensee.vote.VoteQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 投票视图：显示发布的投票，勾选后提交，显示投票结果
 */
public class GSVoteView extends LinearLayout implements OnVoteListener {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private IPlayerVote handle;
    private TextView status;

    public GSVoteView(Context context) {
        this(context, null);
    }

    public GSVoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setModuleHandle(IPlayerVote handle) {
        this.handle = handle;
    }

    /**
     * Creates a TextView and appends it to this layout in call order, so the screen reads top to
     * bottom in the order it was built.
     */
    private TextView text(String s) {
        TextView t = new TextView(getContext());
        t.setText(s);
        addView(t);
        return t;
    }

    private void show(final VotePlayerGroup g, final boolean result) {
        // Each publish or result replaces whatever was shown before, including the previous status
        // line.
        removeAllViews();
        text(g.getM_strText());
        final List<Runnable> collect = new ArrayList<>();
        for (final VoteQuestion q : g.getM_questions()) {
            text(q.getM_strText());
            // Text questions skip the answer loop; in result mode they show only their text.
            if (VoteQuestion.TYPE_TEXT.equals(q.getM_strType())) {
                if (!result) {
                    final EditText e = new EditText(getContext());
                    addView(e);
                    collect.add(new Runnable() {
                        @Override
                        public void run() {
                            q.setM_strAnswer(e.getText().toString());
                        }
                    });
                }
                continue;
            }
            for (final VoteAnswer a : q.getM_answers()) {
                // Result mode shows "option : total" for each answer and adds no inputs, so
                // collect stays empty and no OK button is made.
                if (result) {
                    text(a.getM_strText() + " : " + a.getM_nTotal());
                    continue;
                }
                final CheckBox c = new CheckBox(getContext());
                c.setText(a.getM_strText());
                addView(c);
                collect.add(new Runnable() {
                    @Override
                    public void run() {
                        a.setM_bChoose(c.isChecked());
                    }
                });
            }
        }
        if (!result) {
            Button b = new Button(getContext());
            b.setText("OK");
            b.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies every check box state and every text field into the group before
                    // submitting, so the group matches the screen at the moment of the click.
                    for (Runnable r : collect) {
                        r.run();
                    }
                    // With no handle set, the answers are still written into the group but nothing
                    // is sent.
                    if (handle != null) {
                        handle.voteSubmit(g);
                    }
                }
            });
            addView(b);
        }
        // The status line is always added last, and it receives the submit result.
        status = text("");
    }

    @Override
    public void onVotePublish(final VotePlayerGroup g) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                show(g, false);
            }
        });
    }

    @Override
    public void onVotePublishResult(final VotePlayerGroup g) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                show(g, true);
            }
        });
    }

    @Override
    public void onVoteSubmitRet(final int ret) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                // A submit result that arrives before any form was shown finds no status view and
                // is ignored.
                if (status != null) {
                    // Codes 1 and 2 get fixed messages asking the user to answer every question or
                    // to answer at all; any other code is shown as a number.
                    status.setText(ret == 1 ? "请回答全部题目" : ret == 2 ? "请作答" : String.valueOf(ret));
                }
            }
        });
    }
}
