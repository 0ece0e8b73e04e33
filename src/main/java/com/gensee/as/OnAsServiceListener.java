/*
 * Lets the screen-sharing service reach the app: it shows a stop confirmation with the service's
 * Context and reports rotation changes.
 */
package com.gensee.as;

import android.content.Context;

public interface OnAsServiceListener {
    void showAsStopConfirmDialog(Context serviceContext);

    void onAsRotationChanged(int orientation);
}
