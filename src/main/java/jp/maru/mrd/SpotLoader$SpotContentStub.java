/*
 * Fetches a spot image over HTTP and builds a SpotContent carrying the stub's title, alt text,
 * expand URL, effect flag and key. Results are shared across instances through a static cache
 * keyed by key_ plus "X": startSending takes a cached entry instead of sending, and getResult
 * stores each new non-null HTTP result there. With no cache hit and no spotURL_, nothing is sent
 * and getResult returns null. GIF responses are decoded by frames, other types as one Bitmap.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

class SpotLoader$SpotContentStub extends HttpAgent<SpotContent> {
	private static final boolean assertionsOff = !SpotLoader.class.desiredAssertionStatus();
	/**
	 * Weak-keyed map with initial capacity 15; every get and put is synchronized on the map
	 * itself.
	 */
	static final WeakHashMap<String, SpotContent> _sharedContentCache = new WeakHashMap<String, SpotContent>(
			15);
	String spotURL_;
	String key_;
	String title_;
	boolean hasEffect_ = false;
	String alt_;
	String expandURL_ = null;
	int idx_;
	SpotContent cachedResult_;

    @Override
    public void startSending() {
        final SpotContent cachedResult;
        synchronized (_sharedContentCache) {
            cachedResult = _sharedContentCache.get(key_+"X");
        }
        // A cache hit skips the network entirely; the cached object is what getResult returns.
        if (null != cachedResult) {
            this.cachedResult_ = cachedResult;
        }
        else if(null != spotURL_){
            super.startSending();
        }
    }

    @Override
    public SpotContent getResult() {
        // A local result, from the cache or a previous call, wins over asking HttpAgent again.
        if(null != this.cachedResult_) {
            return cachedResult_;
        } else if(null == spotURL_){
            return null;
        } else {
            // Only a non-null agent result is cached, so after a failed load later stubs with the
            // same key send again.
            final SpotContent result = super.getResult();
            if(null != result) {
                this.cachedResult_ = result;
                synchronized(_sharedContentCache) {
                    _sharedContentCache.put(key_+"X", cachedResult_);
                }
                return cachedResult_;
            } else {
                return null;
            }
        }
    }

    @Override
	public String getURLString() {
		return spotURL_;
	}

	@Override
	protected SpotContent readContentFromResponse(HttpResponse response)
			throws IllegalStateException, IOException, RuntimeException {
		Header[] xct = response.getHeaders("Content-Type");
		if (null != xct && 0 != xct.length) {
			final String type = xct[0].getValue();
			final InputStream istream = response.getEntity().getContent();
			if (type.startsWith("image/gif")) {
				return this._readStreamAsGifAnim(istream);
			}
			return this._readStreamAsBitmap(istream);
		}
		return null;
	}

	protected SpotContent _readStreamAsBitmap(InputStream istream) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.outHeight = 114;
		opt.outWidth = 114;
		final Rect outPaddings = new Rect(0, 0, 0, 0);
		final BufferedInputStream buffstream = (istream instanceof BufferedInputStream) ? (BufferedInputStream) istream
				: new BufferedInputStream(istream, 8192);
		final Bitmap bmp = BitmapFactory.decodeStream(buffstream,
				outPaddings,
				opt);
		
		if (null == bmp) {
			return null;
		} else {
			SpotContent content = new SpotContent();
			// Still images get one frame with delay value 1000, plus the same metadata as the GIF
			// path.
			content.addImage(bmp, 1000);
			content.setTitle(title_);
			content.setExpandAltText(alt_);
			content.setExpandURL(expandURL_);
			content.setHasEffect(hasEffect_);
			content.setKey(key_);
			return content;
		}
	}

	protected SpotContent _readStreamAsGifAnim(InputStream istream) {
		final GifDecoder d = new GifDecoder();
		final int status = d.read(istream);
		if (status != 0)
			return null;
		final SpotContent content = new SpotContent();
		int delayMills = 0;
		for (int i = 0, frameCnt = d.getFrameCount(); i < frameCnt; ++i) {
			final Bitmap bmp = d.getFrame(i);
			// Delays are summed, so each frame gets the running total: delays 100, 100, 50 give
			// 100, 200, 250.
			delayMills += d.getDelay(i);
			// Checked only when SpotLoader's assertions are enabled; otherwise a null frame is
			// added unchanged.
			if (!assertionsOff && null == bmp) {
				throw new AssertionError("Cannot create bitmap");
			}
			content.addImage(bmp, delayMills);
		}
		content.setLoopCount(d.getLoopCount());
		content.setTitle(title_);
		content.setExpandAltText(alt_);
		content.setExpandURL(expandURL_);
		content.setHasEffect(hasEffect_);
		content.setKey(key_);
		return content;
	}

}
