/*
 * Subclass of GSDocView that only has two constructors, which pass the context and attributes
 * straight through.
 */
package com.gensee.view;

import android.content.Context;
import android.util.AttributeSet;

import com.gensee.pdu.GSDocView;

/**
 * setDocViewGx 用的文档视图，与 GSDocView 相同
 */
public class GSDocViewGx extends GSDocView {
    public GSDocViewGx(Context context) {
        super(context);
    }

    public GSDocViewGx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
