package jp.maru.mrd;

import android.util.Log;
import android.view.ViewGroup;

/**
 * Both callbacks post to buttonParent so that view updates run on its UI thread. The failure
 * message appears two seconds later.
 */
class AdDialogBuilder$DialogClickAgentResultListenerImpl implements SpotLoader$DialogClickAgentResultListener {
    ViewGroup buttonParent;
    AdDialogBuilder$CoverInfo coverInfo;

    @Override
    public void didReceiveResult() {
        buttonParent.post(new Runnable() {
            @Override
            public void run() {
                if (Config.LOG_LEVEL_ > 0) {
                    Log.v("mrd", "ClickAgentResultListener #didReceiveLpUrl()");
                }
            }
        });
    }

    @Override
    public void didFailToLoad() {
        buttonParent.postDelayed(new AdDialogBuilder$DialogClickAgentResultListenerImpl$2(this), 2000);
    }

}
