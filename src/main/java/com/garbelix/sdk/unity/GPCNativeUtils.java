/*
 * Gives Unity-side code two static helpers that act on the current Unity activity. One shows a
 * short toast on the UI thread and reuses a single Toast object across calls; the other hands a
 * URL to whatever app handles a view intent.
 */
package com.garbelix.sdk.unity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class GPCNativeUtils {
    private static final String TAG = "GPCNativeUtils";

    /**
     * Created on the first showToast call and afterwards only retargeted with setText, so each
     * later call reuses this Toast with new text.
     */
    private static Toast toast;

    public static void showToast(final String content) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (toast == null) {
                        toast = Toast.makeText(UnityPlayer.currentActivity, content, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText(content);
                    }
                    toast.show();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "showToast", e);
                }
            }
        });
    }

    public static void openBrowser(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
