/*
 * Describes one ad spot: text fields, a link target, an effect flag, a key, and a frame animation
 * whose delays are stored as rising cumulative times. addImage builds that timeline and getImage
 * returns the first frame or null. imageIndexForDelay turns an elapsed time into the frame to
 * show, wrapping each cycle and honouring the loop count.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

public class SpotContent implements IconContent {

	static final int _GIF_ANIMATION_MAX_FRAME_COUNT = 20;

	private String _title;
	private String _expandAltText;
	private String _expandURL;
	private boolean _hasEffect;
	private String _key;

	private Bitmap[] _images = new Bitmap[1];
	private int[] _delays = new int[1];
	private int _numImages = 0;
	private int _loopCount = 0;

	protected SpotContent() {

	}

	protected void setTitle(final String newTitle) {
		_title = newTitle;
	}

	public String getTitle() {
		return _title;
	}

	protected void setExpandAltText(final String newExpandAltText) {
		_expandAltText = newExpandAltText;
	}

	public String getExpandAltText() {
		return _expandAltText;
	}

	protected void setExpandURL(final String newExpandURL) {
		_expandURL = newExpandURL;
	}

	public String getExpandURL() {
		return _expandURL;
	}

	protected void setHasEffect(final boolean newHasEffect) {
		_hasEffect = newHasEffect;
	}

	public boolean getHasEffect() {
		return _hasEffect;
	}

	protected void setKey(final String newKey) {
		_key = newKey;
	}

	public String getKey() {
		return _key;
	}

	public Bitmap getImage() {
		return _numImages > 0 ? getImageAt(0) : null;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(super.toString());
		sb.append("{title:'");
		sb.append(_title);
		sb.append("'}");
		return sb.toString();
	}

	protected void setLoopCount(final int newLoopCount) {
		_loopCount = newLoopCount;
	}

	public int getLoopCount() {
		return _loopCount;
	}

	/**
	 * Adds the specified bitmap together with its delay. Each delay is kept at least 100 after the previous one.
	 * 
	 * @param newBitmap
	 *            : new Bitmap to be added
	 * @param delây
	 *            : delay of this image
	 */
	synchronized void addImage(final Bitmap newBitmap, final int delây) {
		if (newBitmap == null) {
			throw new IllegalArgumentException("Null was passed to addImage()");
		}
		if (_images.length < _numImages + 1) {
			final Bitmap[] newImages = new Bitmap[_numImages + 5];
			System.arraycopy(_images, 0, newImages, 0, _numImages);
			_images = newImages;

			final int[] newDelays = new int[_numImages + 5];
			System.arraycopy(_delays, 0, newDelays, 0, _numImages);
			_delays = newDelays;
		}
		_images[_numImages] = newBitmap;

		int newDelay;
		// Delays are end times: each must exceed the previous one by at least 100, or it becomes
		// previous + 100; inputs 0, 50, 300 are stored as 100, 200, 300.
		if (_numImages > 0) {
			newDelay = delây - _delays[_numImages - 1] < 100 ? _delays[_numImages - 1] + 100 : delây;
		} else {
			// The first frame lasts at least 100, so the cycle time used later as a divisor is
			// never zero.
			newDelay = delây < 100 ? 100 : delây;
		}

		_delays[_numImages] = newDelay;

		_numImages++;
	}

	public int getImageCount() {
		return _numImages;
	}

	public Bitmap getImageAt(final int index) {
		if (index >= _numImages || index < 0) {
			throw new IndexOutOfBoundsException("wrong index:" + index);
		}
		return _images[index];
	}

	public int getDelayAt(final int index) {
		if (index >= _numImages || index < 0) {
			throw new IndexOutOfBoundsException("wrong index:" + index);
		}
		return _delays[index];
	}

	/**
	 * Needs at least one image, because with none max is -1 and reading _delays[-1] throws; only
	 * the first 20 frames take part.
	 */
	public int imageIndexForDelay(final int delay) {
		// Check the limit count of group animation.
		int max = _numImages - 1;
		if (_numImages > _GIF_ANIMATION_MAX_FRAME_COUNT) {
			max = _GIF_ANIMATION_MAX_FRAME_COUNT - 1;
		}

		// One cycle time.
		final int maxDelay = _delays[max];
		// Passed count .
		final int loopCount = delay / maxDelay;
		// A positive _loopCount caps the cycles and zero repeats forever; with stored delays 100,
		// 200, 300 and _loopCount 1, delay 650 gives loopCount 2 and returns the last frame.
		if (loopCount > _loopCount && _loopCount > 0) {
			// When Loop count over, last image to display.
			return max;
		}

		// Actual elapsed time.
		final int currentDelay = delay - maxDelay * loopCount;
		// Frame i is shown while the time within the cycle is below its end time; with loop count
		// 0, delay 650 leaves 50 and selects frame 0.
		for (int i = 0; i <= max; i++) {
			if (currentDelay < _delays[i]) {
				// Include group , hit.
				return i;
			}
		}

		return max;
	}
}
