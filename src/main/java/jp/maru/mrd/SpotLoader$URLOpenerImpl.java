/*
 * Default URL opener: parses the string as an intent URI and starts it from the loader's
 * application context, logging instead of throwing when parsing fails or no activity matches.
 */
package jp.maru.mrd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.net.URISyntaxException;

/** SpotLoader$URLOpenerのデフォルト実装です。 */
public class SpotLoader$URLOpenerImpl implements SpotLoader$URLOpener {
    private final SpotLoader _loader;
    
    protected SpotLoader$URLOpenerImpl(SpotLoader loader) {
        _loader = loader;
    }
    
    @Override
    public void openURL(String url) {
        try {
            Intent intent = Intent.parseUri(url, 0);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector, with BROWSABLE added, keeps the URI from naming a
            // specific target component.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _loader._appContext.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException ex) {
            Log.i("mrd", "Could not opwn url:" + ex.getMessage());
        }
    }
}
