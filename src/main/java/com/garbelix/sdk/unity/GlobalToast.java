/*
 * Shows toast messages from any thread through one lazily created singleton that owns a single
 * Toast. init must be called with the Application before show does anything; earlier calls only
 * log a warning. Each show overload posts to the main looper when called from another thread, and
 * its matching showMessage then sets the text on the shared Toast and shows it.
 */
package com.garbelix.sdk.unity;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garbelix.wrapper.sdk.error.GPCException;

public class GlobalToast {

    private static final String TAG = "GlobalToast";

    private static GlobalToast instance;

    private Toast toast;
    /**
     * Bound to the main looper when the singleton is built, so runnables posted from worker
     * threads run on the main thread, where the Toast is used.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isInited = false;

    public static synchronized GlobalToast sharedInstance() {
        if (instance == null) {
            instance = new GlobalToast();
        }
        return instance;
    }

    public void init(Application application) {
        // Created with empty text and kept for reuse, so every message sets its text on this one
        // Toast instead of making a new one.
        this.toast = Toast.makeText(application,"",Toast.LENGTH_SHORT);
        this.isInited = true;
    }

    public void show(final String msg) {
        if(Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(msg);
                }
            });
        }else {
            showMessage(msg);
        }
    }

    private void showMessage(final String msg){
        if(this.isInited) {
            this.toast.setText(msg);
            this.toast.show();
        }
        else {
            Log.w(TAG, "Not Initialized");
        }
    }


    public void show(final int msgRes) {
        if(Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(msgRes);
                }
            });
        }else {
            showMessage(msgRes);
        }
    }

    private void showMessage(final int msgRes){
        if(this.isInited) {
            this.toast.setText(msgRes);
            this.toast.show();
        }
        else {
            Log.w(TAG, "Not Initialized");
        }
    }


    public void show(final GPCException ex) {
        if(Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMessage(ex);
                }
            });
        }else {
            showMessage(ex);
        }
    }

    private void showMessage(final GPCException ex){
        if(this.isInited) {
            // Only the exception's code is shown, after the "Error:" prefix; no other detail of
            // the exception is used.
            this.toast.setText("Error:" + ex.getCode());
            this.toast.show();
        }
        else {
            Log.w(TAG, "Not Initialized");
        }
    }
}
