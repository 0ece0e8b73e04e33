/*
 * Called by NetChange for each connectivity change, with the broadcast's context.
 */
package com.gensee.net;

import android.content.Context;

public interface OnNetChangeListener {
    void onNetChange(Context context);
}
