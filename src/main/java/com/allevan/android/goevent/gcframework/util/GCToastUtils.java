/*
 * Wraps the platform Toast for short messages.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.widget.Toast;

public class GCToastUtils {

    /**
     * Shows a short toast. The style names the kind of message (for example "ERROR_DEFAULT"); the
     * platform toast shows every kind alike.
     */
    public static void showShortToast(Context context, String message, String style) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
