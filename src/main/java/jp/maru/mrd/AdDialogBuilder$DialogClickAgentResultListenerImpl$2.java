package jp.maru.mrd;

import android.util.Log;

/**
 * Runs two seconds after a failed click, on the view's thread. It clears the spinner, shows the
 * error text, and replaces the cover's click listener.
 */
class AdDialogBuilder$DialogClickAgentResultListenerImpl$2 implements Runnable {
     final AdDialogBuilder$DialogClickAgentResultListenerImpl impl;

     AdDialogBuilder$DialogClickAgentResultListenerImpl$2(AdDialogBuilder$DialogClickAgentResultListenerImpl impl) {
       this.impl = impl;
    }

    @Override
    public void run() {
        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "ClickAgentResultListener #didFailToLoad()");
        }
        this.impl.coverInfo.activityIndicator.setBackgroundDrawable(null);
        this.impl.coverInfo.textView.setText("Network error");
        this.impl.coverInfo.layout.setOnClickListener(new AdDialogBuilder$DialogClickAgentResultListenerImpl$2$1(this));
    }
   
}
