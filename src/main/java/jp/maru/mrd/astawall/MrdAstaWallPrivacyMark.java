/*
 * Draws a small translucent tab with a privacy-policy label. When a touch that began on the tab is
 * released on it, the view asks the owning activity to open the opt-out page. The constructor
 * sizes everything from display density and builds the tab outline once. onTouchEvent tracks
 * whether the finger is on the tab and redraws only when that state changes, and onDraw paints the
 * highlight while it is set.
 */
package jp.maru.mrd.astawall;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MrdAstaWallPrivacyMark extends View {

	public static final float DEFAULT_TITLE_TEXT_SIZE = 9f;
	public static final Paint.Align DEFAULT_TITLE_TEXT_ALIGN = Paint.Align.CENTER;
	private static final String INFO_MARK_TEXT = "\u24d8";

	private Paint _privacyTextPaint = new Paint();
	private Paint _highlightPaint = new Paint();

	/**
	 * Replaced in the constructor with density-scaled bounds, which also serve as the touch hit
	 * area.
	 */
	private Rect _privacyMarkBounds = new Rect(52, 1, 66, 15);
	private Path _privacyMarkPath = new Path();
	private Paint _privacyPaint = null;
	private Resources _resources;
	private int _privacyMarkPositionY;
	private int _privacyMarkPositionX;

	private boolean _isInTouched = false;

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	// ////////////////////////////////////////////////////

	public MrdAstaWallPrivacyMark(final MrdAstaWallActivity activity, final AttributeSet attrs) {
		super(activity, attrs);
		_parentActivity = activity;
		_resources = activity.getResources();

		final float scale = _resources.getDisplayMetrics().density;

		_privacyTextPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
		_privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * scale);
		_privacyTextPaint.setAntiAlias(true);
		_privacyTextPaint.setFilterBitmap(true);
		_privacyTextPaint.setARGB(175, 255, 255, 255);
		_privacyTextPaint.setStrokeWidth(0.1f);

		_privacyPaint = new Paint();
		_privacyPaint.setColor(0x33000000);

		_highlightPaint.setColor(0x88ffffff);

		// At density 2 the bounds are 140 by 21 px (9 * 2 * 1.2 = 21.6, truncated), and the text
		// baseline is at 16 px, centred horizontally at x 70 to match the CENTER alignment.
		_privacyMarkBounds = new Rect(0, 0, (int) (70f * scale), (int) (DEFAULT_TITLE_TEXT_SIZE * scale * 1.2f));
		_privacyMarkPositionY = (int) (DEFAULT_TITLE_TEXT_SIZE * scale * 0.9f);
		_privacyMarkPositionX = _privacyMarkBounds.width() / 2;
		// The arc is drawn in a square whose side equals the tab height, so it rounds the
		// bottom-left corner from the middle of the left edge to the bottom edge; the path then
		// runs along the bottom, up the right side and back across the top.
		final Rect curveRect = new Rect(0, 0, _privacyMarkBounds.bottom, _privacyMarkBounds.bottom);
		_privacyMarkPath.reset();
		_privacyMarkPath.moveTo(_privacyMarkBounds.left, _privacyMarkBounds.top);
		_privacyMarkPath.lineTo(_privacyMarkBounds.left, _privacyMarkBounds.top + _privacyMarkBounds.bottom / 2);
		_privacyMarkPath.addArc(new RectF(curveRect), 180, -90);
		_privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.bottom);
		_privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.top);
		_privacyMarkPath.lineTo(_privacyMarkBounds.left, _privacyMarkBounds.top);

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Override View
	// ////////////////////////////////////////////////////

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// DrawPrivacy mark.
		canvas.drawPath(_privacyMarkPath, _privacyPaint);
		canvas.drawText(INFO_MARK_TEXT + "privacy policy", _privacyMarkPositionX, _privacyMarkPositionY, _privacyTextPaint);

		if (_isInTouched) {
			canvas.drawPath(_privacyMarkPath, _highlightPaint);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Original Method
	// ////////////////////////////////////////////////////

	private MrdAstaWallActivity _parentActivity;

	private void _processTouchUp() {
		// Activity link opt-out.
		if (_parentActivity != null) {
			_parentActivity.openOptoutInfoPage();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Override View
	// ////////////////////////////////////////////////////
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final float fX = event.getX();
		final float fY = event.getY();

		// The bounds start at the view origin, so only the tab area counts, not the rest of the
		// view's 70 by 40 dp box.
		final boolean isOnPrivacyMark = _privacyMarkBounds.contains((int) fX, (int) fY);
		final boolean preTouched = _isInTouched;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isOnPrivacyMark) {
					_isInTouched = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Open the opt-out page only when released on the mark after touching it.
				if (isOnPrivacyMark && _isInTouched) {
					_processTouchUp();
				}
				_isInTouched = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Dragging off the tab clears the flag, so a later release there does not open the
				// page.
				if (isOnPrivacyMark) {
					_isInTouched = true;
				} else {
					_isInTouched = false;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				_isInTouched = false;
				break;
		}

		// Invalidating only on a change avoids redraws for moves that stay on or off the tab.
		if (preTouched != _isInTouched) {
			invalidate();
		}
		// Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
		// this view.
		return true;
	}
}
