/*
 * Builds the nend ad unit settings from a server parameter bundle, and the factory returns null
 * unless the apiKey is non-empty and the spotId is positive.
 */
package com.google.ads.mediation.nend;

import android.os.Bundle;
import android.text.TextUtils;

public class AdUnitMapper {

    public final String apiKey;

    public final int spotId;

    private AdUnitMapper(Bundle serverParams) {
        apiKey = serverParams.getString("apiKey");
        // A missing spotId defaults to "0", which the factory rejects; a non-numeric value makes
        // parseInt throw NumberFormatException.
        spotId = Integer.parseInt(serverParams.getString("spotId", "0"));
    }

    public static AdUnitMapper createAdUnitMapper(Bundle serverParams) {
        AdUnitMapper adUnitMapper = new AdUnitMapper(serverParams);
        if (TextUtils.isEmpty(adUnitMapper.apiKey)) {
            return null;
        }
        if (adUnitMapper.spotId <= 0) {
            return null;
        }
        return adUnitMapper;
    }

}
