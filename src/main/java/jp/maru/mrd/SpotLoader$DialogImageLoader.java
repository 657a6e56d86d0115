/*
 * Downloads an image over HTTP through HttpAgent and turns it into a DialogImageContent of frames
 * with delays. startSending sends only when imageURL_ is set, and getURLString hands that same URL
 * to the agent. readContentFromResponse picks the decoder from the first Content-Type header: GIF
 * goes through GifDecoder frame by frame, anything else becomes one Bitmap; a failed decode yields
 * null.
 */
package jp.maru.mrd;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

class SpotLoader$DialogImageLoader extends HttpAgent<DialogImageContent> {
	private static final boolean assertionsOff = !SpotLoader.class.desiredAssertionStatus();

	String imageURL_;
	SpotContent _contentBeforeWaitingDialogImageResponse;
	SpotLoader$_HandlerWithIndex _handlex;
	int _index;
	Dialog _targetDialog;

	@Override
	public void startSending() {
		// A null URL means no request is made at all.
		if (imageURL_ != null) {
			super.startSending();
		}
	}

	@Override
	public String getURLString() {
		return imageURL_;
	}

	@Override
	protected DialogImageContent readContentFromResponse(HttpResponse response)
			throws IllegalStateException, IOException, RuntimeException {
		Header[] xct = response.getHeaders("Content-Type");
		// Without a Content-Type header the body is not read and null is returned.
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

	protected DialogImageContent _readStreamAsBitmap(InputStream istream) {
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.outHeight = 600;
		opt.outWidth = 500;
		final android.graphics.Rect outPaddings = new Rect(0, 0, 0, 0);
		// Reuses an already buffered stream; otherwise wraps it with an 8192-byte buffer.
		final BufferedInputStream buffstream = (istream instanceof BufferedInputStream) ? (BufferedInputStream) istream
				: new BufferedInputStream(istream, 8192);
		final Bitmap bmp = BitmapFactory.decodeStream(buffstream, outPaddings,
				opt);
		if (null == bmp) {
			return null;
		}
		DialogImageContent content = new DialogImageContent();
		// A still image becomes a single frame with a delay value of 1000.
		content.addImage(bmp, 1000);
		return content;
	}

	protected DialogImageContent _readStreamAsGifAnim(InputStream istream) {
		final GifDecoder d = new GifDecoder();
		final int status = d.read(istream);
		// Any nonzero read status drops the whole image and returns null.
		if (status != 0)
			return null;
		final DialogImageContent content = new DialogImageContent();
		for (int i = 0, frameCnt = d.getFrameCount(); i < frameCnt; ++i) {
			final Bitmap bmp = d.getFrame(i);
			// Each frame keeps its own delay, unlike the running total used in SpotContentStub.
			final int delayMills = d.getDelay(i);
			if (!assertionsOff && null == bmp) {
				throw new AssertionError("Cannot create bitmap");
			}
			content.addImage(bmp, delayMills);
		}
		content.setLoopCount(d.getLoopCount());
		return content;
	}
}
