package jp.maru.mrd;

import java.io.IOException;
import java.io.InputStream;

class SpotLoader$SessKeyLoader extends HttpAgent<String> {

	@Override
	public String getURLString() {
		// Read before the branch because it is needed only when Play services is off.
		Integer cause = SpotLoader$AdvertisingIdLoader.getPlayServicesUnavailableCause();
		// Picks one query: ad ID, retryfailed, lat, gmserror plus the cause code, or
		// previousFroyo.
		if(SpotLoader$AdvertisingIdLoader.playServicesEnabled()) {
			// play servicesあり
			if(SpotLoader._shouldLimitAdTracking == null) {
				// 広告IDの取得に失敗している状態
				return new StringBuilder().append(baseURL()).append("getsess/g?na=retryfailed").toString();
			}
			// A null flag is handled above, so unboxing here cannot fail.
			if(!SpotLoader._shouldLimitAdTracking) {
				// LAT = false
				return new StringBuilder().append(baseURL()).append("getsess/g?idfa=")
						.append(SpotLoader._advertisingId)
						.toString();
			}
			// LAT = true
			return new StringBuilder().append(baseURL()).append("getsess/g?na=lat").toString();
		} else {
			if(cause != null) {
				// Play servicesが利用できず、原因コードがセットされている
				return new StringBuilder().append(baseURL()).append("getsess/g?na=gmserror").append(cause.intValue()).toString();
			} else {
				// Play servicesがSDKの非対応版などでない
				return new StringBuilder().append(baseURL()).append("getsess/g?na=previousFroyo").toString();
			}
		}
	}

	@Override
	protected String readStream(InputStream stream) {
		// The reply is read with a single read call, so at most 200 bytes are returned. An empty
		// reply gives null, as a failed read does.
		byte[] buffer = new byte[200];
		try {
			int len = stream.read(buffer);
			return len < 0 ? null : new String(buffer, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}
}
