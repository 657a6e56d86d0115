/*
 * Holds an ordered list of animation frames, each a bitmap paired with an int delay, plus a loop
 * count. addImage appends under the object lock, and the getters read entries back by position,
 * throwing IndexOutOfBoundsException for any index outside 0 to getImageCount()-1.
 */
package jp.maru.mrd;

import android.graphics.Bitmap;

class DialogImageContent {

	static final int _GIF_ANIMATION_MAX_FRAME_COUNT = 20;

	/**
	 * Capacity starts at one slot; _numImages, not the array length, counts the filled entries.
	 */
	private Bitmap[] _images = new Bitmap[1];
	private int[] _delays = new int[1];
	private int _numImages = 0;
	private int _loopCount = 0;

	protected DialogImageContent() {

	}

	protected void setLoopCount(final int newLoopCount) {
		_loopCount = newLoopCount;
	}

	public int getLoopCount() {
		return _loopCount;
	}

	/**
	 * Adds the specified bitmap together with its delay.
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
		// When full, both arrays grow together to _numImages + 5 so their indexes stay aligned;
		// adding the second frame, for example, grows them from 1 to 6 slots.
		if (_images.length < _numImages + 1) {
			final Bitmap[] newImages = new Bitmap[_numImages + 5];
			System.arraycopy(_images, 0, newImages, 0, _numImages);
			_images = newImages;

			final int[] newDelays = new int[_numImages + 5];
			System.arraycopy(_delays, 0, newDelays, 0, _numImages);
			_delays = newDelays;
		}
		_images[_numImages] = newBitmap;
		_delays[_numImages] = delây;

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
}
