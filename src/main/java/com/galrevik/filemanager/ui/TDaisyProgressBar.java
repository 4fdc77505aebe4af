/*
 * Wraps a transparent, non-dimming spinner dialog that the user cannot cancel and that appears
 * only after a half-second delay.
 */
package com.galrevik.filemanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.galrevik.filemanager.R;

public class TDaisyProgressBar {
    private Dialog dialog;

    /**
     * Static and shared by every instance; it is bound to the looper of the thread that first
     * loads this class.
     */
    private static final Handler handler = new Handler();

    public TDaisyProgressBar(Context activity) {
        dismiss();
        dialog = new Dialog(activity, R.style.daisyProgressBarStyle);
        dialog.setContentView(R.layout.daisy_progress_bar);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    public void show() {
        // The dialog shows after 500 ms, and only if dismiss has not set it to null by then, so
        // loads shorter than that never flash the spinner.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (null != dialog)
                    dialog.show();
            }
        }, 500);// 延时显示
    }

    public void dismiss() {
        if (null != dialog) {
            dialog.dismiss();
            // Setting it to null makes a second dismiss do nothing and stops a pending show.
            dialog = null;
        }
    }
}
