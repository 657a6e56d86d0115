/*
 * Creates the Tenjin SDK once, with the API key from resources and the Google Play store type,
 * then forwards consent and integer events to it.
 */
package com.selmevex.ads;

import android.app.Activity;

import com.selmevex.happysandwichcafe.R;
import com.tenjin.android.TenjinSDK;

public class TenjinWrapper
{
    public static TenjinSDK sdk = null;

    public static void Initialize(Activity activity)
    {
        if (sdk == null)
        {
            String apiKey = activity.getString(R.string.tenjin);

            sdk = TenjinSDK.getInstance(activity, apiKey);

            sdk.setAppStore(TenjinSDK.AppStoreType.googleplay);
        }
    }

    public static void consentHasObtained_GDPR(boolean consent)
    {
        if (sdk == null)
        {
            return;
        }

        if (consent)
        {
            sdk.optIn();
        }
        else
        {
            sdk.optOut();
        }

        // connect is called only here, after opt-in or opt-out is set, so no Tenjin connection is
        // made before consent is decided.
        sdk.connect();
    }

    public static void sendEventValueForKey(int _value, String _key)
    {
        if (sdk == null)
        {
            return;
        }

        sdk.eventWithNameAndValue(_key, _value);
    }
}
