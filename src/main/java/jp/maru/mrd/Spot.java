/*
 * A custom Android view that shows one ad-style item delivered by a loader: a bitmap, possibly
 * multi-frame, optionally given a curled-paper corner effect with a diagonal title, plus an
 * information mark that can expand into a notice. The loader pushes content through the
 * spotLoaderDid... callbacks, which notify an optional listener and then reset frame, shadow
 * bitmaps and notice timer via _setContent. One shared daemon AnimationChecker thread polls every
 * registered view about every 100 ms through _refreshAnimDraw to advance frames and hide the
 * notice after 3 seconds. A view is registered with its loader and with the checker only while its
 * window is visible, through _updateLoaderEntry. onLayout fits a centred square image area into
 * the view, applyIconRectChanged derives all mark, notice and tap-feedback geometry from it, and
 * onTouchEvent routes touches to the mark, the notice or the content.
 */
package jp.maru.mrd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Effect geometry is designed on a 114-unit square; bitmaps built here are 114 × display density
 * pixels and are scaled into the laid-out image square when drawn.
 */
public class Spot extends View {

    public static final float DEFAULT_TITLE_TEXT_SIZE = 10.0f;
    public static final int DEFAULT_TITLE_TEXT_MAX_LENGTH = 12;
    public static final Paint.Align DEFAULT_TITLE_TEXT_ALIGN = Paint.Align.CENTER;
    /**
     * These positions are text anchor points; the defaults are replaced by applyIconRectChanged,
     * which the constructor already calls.
     */
    private int _privacyPositionX = 100;
    private int _privacyPositionY = 100;
    private int _privacyNoticePositionX = 100;
    private int _privacyNoticePositionY = 100;
    private int _privacyTapFeedbackPositionX = 57;
    private int _privacyTapFeedbackPositionY = 57;
    private static final float DEFAULT_PRIVACY_MARK_SIZE = 11.0f;
    private static final float DEFAULT_LARGE_INFO_MARK_SIZE = 90.0f;
    private static final String INFO_MARK_TEXT = "\u24d8";
    private static final String INFO_TM_TEXT = "\u2122";
    private static final String INFO_ADS_TEXT = "\u24d8Ads by Asta\u2122";
    /**
     * How long the notice strip stays up after new content or a tap on the mark; _refreshAnimDraw
     * clears it once this much time has passed.
     */
    private static final int PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC = 3000;

    /**
     * Methods copy this into a local before use, because the checker thread reads it through
     * _refreshAnimDraw while loader callbacks may replace it.
     */
    private SpotContent _content;
    private Bitmap      _maskBmp;
    private Bitmap      _paperBmp;
    private Bitmap      _backGroundBmp;
    private SpotLoader  _spotLoader;

    private Paint _textPaint = new Paint();
    private Paint _titleShadowPaint = new Paint();
    private Paint _privacyMarkPaint = new Paint();
    private Paint _privacyTextPaint = new Paint();
    private Paint _largeInfoMarkPaint = new Paint();
    /**
     * Centred square area the image is drawn into, in view pixels; onLayout sets it, and until
     * then it keeps this 114-pixel default.
     */
    private Rect  _imageBounds = new Rect(0, 0, 114, 114);
    private Rect  _frameDrawBounds = new Rect(0, 0, 114, 114);
    private Path _iconPath = new Path();
    private Path _privacyMarkPath = new Path();
    private Path _privacyNoticePath = new Path();
    private Path _privacyTapFeedbackPath = new Path();
    /**
     * Source rectangle for the current frame: onDraw sets right and bottom to the frame's size
     * each time, while left and top stay 0.
     */
    private final Rect  _curImageRect = new Rect(0, 0, 114, 114);
    private Rect  _privacyMarkBounds = new Rect(0, 0, 114, 114);
    /**
     * Like the other bounds here, these defaults are overwritten by applyIconRectChanged in the
     * constructor.
     */
    private Rect  _privacyNoticeBounds = new Rect(0, 100, 114, 114);
    private Rect  _privacyTapFeedbackBounds = new Rect(57, 57, 114, 114);

    /**
     * _isInTouched drives the highlight overlay; _isPrivacyMarkPressed swaps the small mark for
     * the large tap feedback; _isPrivacyNoticeTouchesBegan records a gesture that started on the
     * visible notice.
     */
    private boolean _isInTouched = false;
    private boolean _isAttached = false;
    private boolean _isPrivacyMarkPressed = false;
    private boolean _isPrivacyNoticeTouchesBegan = false;


    private Paint _shadowPaint = null;
    private Paint _spotPaint = null;
    private Paint _highlightPaint = null;
    private Paint _privacyPaint = null;
    private boolean _shouldDrawShadow = true;
    private float _shadowRadius = 2;
    private boolean _shouldDrawAnimation = true;
    private boolean _shouldUseInformationMark = true;
    /**
     * Smaller of width/114 and height/114 from the last layout, used to scale the diagonal title;
     * it stays 0 until onLayout runs with a nonzero size.
     */
    private float _imgFactor;

    private int _curFrame = 0;
    /**
     * Time base for imageIndexForDelay: frame choice is based on milliseconds elapsed since
     * content was set.
     */
    private long _contentChangedAt = 0;
    /**
     * Start time of the notice strip in milliseconds; 0 means the notice is hidden, and every
     * check uses "> 0".
     */
    private long _privacyNoticeShowStarted = 0;

    private Paint _paperPaint = new Paint();
    private Paint _paperGradationPaint = new Paint();
    private Paint _titlePaint = new Paint();
    private Paint _backGroundPaint = new Paint();
    private Path _paperPath = new Path();
    private Path _backGroundPath = new Path();
    /**
     * Fixed area inside _tmpBmp where the mask and the frame are composed, in pixels, not scaled
     * by density.
     */
    private Rect _spotImageRect = new Rect(20, 20, 120, 120);
    /**
     * Scratch canvas and bitmap reused by every effect draw; _createTmpBitmap repoints and clears
     * the canvas each time.
     */
    private Canvas _tmpCanvas = new Canvas();
    private Bitmap _tmpBmp;
    private Resources _resources;
    private float _density = 1;
    /**
     * One blurred shadow bitmap per frame, up to GIF_ANIMATION_MAX_FRAME_COUNT slots; empty slots
     * hold null.
     */
    private AtomicReferenceArray<Bitmap> _shadowImages;
    private ContentChangedListener _contentChangedListener = null;
    /**
     * DST_OVER paints beneath what is already there; SRC_OUT keeps the new pixels only where the
     * destination is transparent.
     */
    private final PorterDuffXfermode PORTER_DST_OVER = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private final PorterDuffXfermode PORTER_SRC_OUT = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
    /**
     * About 0.672 (√2/2 × 0.95); multiplied by the image height it gives the title's baseline
     * offset in the rotated frame, e.g. 114 px gives about 76.6.
     */
    private static final float DIAGONAL_HALF_SCALE = (float) (Math.sqrt(2.0D) / 2.0D * 0.95f);

    private static final int GIF_ANIMATION_MAX_FRAME_COUNT = 15;
    /**
     * Created when the class initialises, so a single polling thread serves every instance.
     */
    private static AnimationChecker _sharedAnimationChecker = new AnimationChecker();


    public Spot(Context context) {
        this(context, null);
    }

    public Spot(Context context, AttributeSet attrs) {
        super(context, attrs);

        _resources = context.getResources();
        // Density converts the design units to pixels, e.g. density 2 turns the 10-unit title size
        // into 20 px.
        _density = _resources.getDisplayMetrics().density;

        _textPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        _textPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _density);
        _textPaint.setAntiAlias(true);
        _textPaint.setFilterBitmap(true);
        _textPaint.setARGB(255, 0, 0, 0);
        _textPaint.setFakeBoldText(true);

        _privacyMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        _privacyMarkPaint.setTextSize(DEFAULT_PRIVACY_MARK_SIZE * _density);
        _privacyMarkPaint.setAntiAlias(true);
        _privacyMarkPaint.setFilterBitmap(true);
        _privacyMarkPaint.setARGB(255, 0, 0, 255);
        _privacyMarkPaint.setFakeBoldText(true);

        _privacyTextPaint.setTextAlign(Paint.Align.LEFT);
        _privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * _density);
        _privacyTextPaint.setAntiAlias(true);
        _privacyTextPaint.setFilterBitmap(true);
        _privacyTextPaint.setARGB(255, 0, 0, 255);
        _privacyTextPaint.setFakeBoldText(true);

        _largeInfoMarkPaint.setTextAlign(DEFAULT_TITLE_TEXT_ALIGN);
        _largeInfoMarkPaint.setTextSize(DEFAULT_LARGE_INFO_MARK_SIZE * _density);
        _largeInfoMarkPaint.setAntiAlias(true);
        _largeInfoMarkPaint.setFilterBitmap(true);
        _largeInfoMarkPaint.setARGB(255, 0, 0, 255);
        _largeInfoMarkPaint.setFakeBoldText(true);


        // Copies the title text settings, then draws in translucent black with a shadow offset 2
        // px right and 2 px down.
        _titleShadowPaint = new Paint(_textPaint);
        _titleShadowPaint.setColor(0x8a000000);
        _titleShadowPaint.setShadowLayer(2, 2, 2, 0x8a000000);

        _spotPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        _shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // An OUTER blur keeps only the halo outside the shape, so extracted shadows are a ring
        // around the image; applyIconRectChanged later resizes the radius to the layout.
        _shadowPaint.setMaskFilter(new BlurMaskFilter(_shadowRadius, BlurMaskFilter.Blur.OUTER));
        // LightingColorFilter multiplies RGB by zero and adds 1 per channel, so shadow colour
        // becomes almost black whatever the source pixels are.
        _shadowPaint.setColorFilter(new LightingColorFilter(0xff000000, 0x00010101));

        _highlightPaint = new Paint();
        _highlightPaint.setColor(0x88ffffff);

        _privacyPaint = new Paint();
        _privacyPaint.setColor(0xccffffff);

        _paperPaint.setColor(0xffffffff);
        _paperPaint.setAntiAlias(true);
        _paperPaint.setStyle(Paint.Style.FILL);
        _paperPaint.setFilterBitmap(true);

        // Copies the fill settings before _createPaperBitmap adds a gradient shader, so the
        // gradient layer matches the paper fill.
        _paperGradationPaint.set(_paperPaint);

        _backGroundPaint.setStyle(Paint.Style.FILL);
        _backGroundPaint.setFilterBitmap(true);
        _backGroundPaint.setAntiAlias(true);
        _backGroundPaint.setColor(Color.rgb(0xaa, 0xaa, 0x99));

        // A separate copy lets setTitleColor change the title without touching _textPaint, whose
        // size onLayout may shrink.
        _titlePaint.set(_textPaint);


        // Scratch bitmap matching the 114-unit design square, e.g. 342 × 342 at density 3.
        _tmpBmp = Bitmap.createBitmap((int)(114.0f * _density), (int)(114.0f * _density), Bitmap.Config.ARGB_8888);
        // These three bitmaps bake in paints set up above, so they must be built after the paints
        // are configured.
        _createMaskBitmap();
        _createPaperBitmap();
        _createBackgroundBitmap();

        // Gives usable mark and notice geometry before the first layout, based on the default
        // 114-pixel image bounds.
        applyIconRectChanged();

        // Fills all 15 shadow slots with null so _updateShadowImages can test each slot.
        Bitmap []dmyBmps = new Bitmap[GIF_ANIMATION_MAX_FRAME_COUNT];
        this._shadowImages = new AtomicReferenceArray<Bitmap>(dmyBmps);
    }

    /**
     * The paper colour is baked into _paperBmp, so the bitmap is rebuilt before redrawing.
     */
    public void setPaperRollupColor(int color) {
        _paperPaint.setColor(color);
        _createPaperBitmap();
        invalidate();
    }

    public int getPaperRollupColor() {
        return _paperPaint.getColor();
    }

    public void setTitleColor(int color) {
        _titlePaint.setColor(color);
        invalidate();
    }
    public int getTitleColor() {
        return _titlePaint.getColor();
    }

    /**
     * Updates both the paint colour and the shadow layer so the drop shadow uses the same colour.
     */
    public void setTitleShadowColor(int color) {
        _titleShadowPaint.setColor(color);
        _titleShadowPaint.setShadowLayer(2, 2, 2, color);
        invalidate();
    }
    public int getTitleShadowColor() {
        return _titleShadowPaint.getColor();
    }

    public void setShouldDrawAnimation(boolean flag) {
        _shouldDrawAnimation = flag;
        invalidate();
    }

    public boolean getShouldDrawAnimation() {
        return _shouldDrawAnimation;
    }

    public void setShouldUseInformationMark(boolean value) {
        _shouldUseInformationMark = value;
        invalidate();
    }

    public boolean getShouldUseInformationMark() {
        return _shouldUseInformationMark;
    }

    /**
     * A view can belong to only one loader; if it is not yet on a visible window, registration is
     * deferred to _updateLoaderEntry.
     */
    public void addToLoader(SpotLoader loader) {
        if (_spotLoader != null) {
            throw new IllegalArgumentException("Cannot add Spot to multiple loader; spot:" + this);
        }
        _spotLoader = loader;
        if (_isAttached) {
            loader.putSpot(this);
        }
    }

    /**
     * Returns true when the link was dropped: always when detached, and when attached only if the
     * loader's removeSpot returned non-null; returns false with no loader.
     */
    public boolean removeFromLoader() {
        boolean rc = false;
        if (_spotLoader != null) {
            if (_isAttached) {
                rc = (_spotLoader.removeSpot(this) != null);
                if (rc) {
                    _spotLoader = null;
                }
            } else {
                _spotLoader = null;
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Resets the frame before regenerating shadows and restarts both timers, so new content starts
     * at frame 0 with the notice shown for 3 seconds; postInvalidate lets callers run off the UI
     * thread.
     */
    private void _setContent(SpotContent content) {
        _content = content;
        _curFrame = 0;
        _updateShadowImages();
        _contentChangedAt = System.currentTimeMillis();
        _privacyNoticeShowStarted = System.currentTimeMillis();
        _isPrivacyMarkPressed = false;
        postInvalidate();
    }

    /**
     * Does nothing for null content; otherwise frees the old shadow bitmaps and builds one per
     * frame, capped at 15.
     */
    private void _updateShadowImages() {
        SpotContent content = _content;
        if (content != null) {
            int frameCount = content.getImageCount();
            if (frameCount > GIF_ANIMATION_MAX_FRAME_COUNT) {
                frameCount = GIF_ANIMATION_MAX_FRAME_COUNT;
            }
            // Clears past the new frame count while slots are still filled, e.g. previous 10
            // frames and new 3 frames empties slots 0 to 9 before refilling 0 to 2.
            for (int origIndex=0;
                 origIndex < GIF_ANIMATION_MAX_FRAME_COUNT && (origIndex < frameCount || _shadowImages.get(origIndex) != null);
                 origIndex++) {
                Bitmap oldBmp = _shadowImages.getAndSet(origIndex, null);
                if (oldBmp != null) {
                    synchronized (oldBmp) {
                        oldBmp.recycle();
                    }
                }
            }
            for (int i = 0; i < frameCount; i++) {
                Bitmap origBmp = content.getImageAt(i);
                final int[] offsets = new int[2];
                // extractAlpha with the blur paint returns an alpha-only blurred copy; the offsets
                // it reports are not used here.
                Bitmap shadowBmp = origBmp.extractAlpha(_shadowPaint, offsets);
                _shadowImages.set(i, shadowBmp);
            }
        }
    }

    /**
     * Runs on the checker thread about every 100 ms, so it redraws through postInvalidate.
     */
    final void _refreshAnimDraw() {
        SpotContent content = _content;
        if (content != null) {
            long curTime = System.currentTimeMillis();
            // Notice expiry, e.g. started at 1000 ms, at 4001 ms 4001 − 3000 = 1001 > 1000 hides
            // it; the frame is also resynced because animation is paused while the notice is
            // shown.
            if ((_privacyNoticeShowStarted > 0) && (curTime - PRIVACY_NOTICE_DISPOSAL_DELAY_MILLI_SEC > _privacyNoticeShowStarted)) {
                _privacyNoticeShowStarted = 0;
                if (_shouldDrawAnimation) {
                    final int nextFrame = content.imageIndexForDelay((int)(curTime - _contentChangedAt));
                    _curFrame = nextFrame;
                }
                this.postInvalidate();
            } else if (_shouldDrawAnimation && content.getImageCount() > 1) {
                final int nextFrame = content.imageIndexForDelay((int)(curTime - _contentChangedAt));
                if (_curFrame != nextFrame) {
                    _curFrame = nextFrame;
                    this.postInvalidate();
                }
            }
        }
    }

    /**
     * The listener runs before the content is applied; its exceptions are printed and swallowed so
     * the view still updates.
     */
    void spotLoaderDidReceiveContent(final SpotLoader loader, SpotContent content) {
        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "didReceiveContent:" + this);
        }
        ContentChangedListener listener = _contentChangedListener;
        if (listener != null) {
            try {
                listener.spotDidReceiveContent(this, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _setContent(content);
    }

    void spotLoaderDidFailToLoad(final SpotLoader loader) {
        ContentChangedListener listener = _contentChangedListener;
        if (listener != null) {
            try {
                listener.spotDidFailToLoad(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing to null also leaves the shadow slots as they are, because _updateShadowImages
        // skips null content.
        _setContent(null);
    }

    void spotLoaderClearContent(final SpotLoader loader) {
        ContentChangedListener listener = _contentChangedListener;
        if (listener != null) {
            try {
                listener.spotClearContent(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _setContent(null);
    }

    public void setContentChangedListener(ContentChangedListener listener) {
        _contentChangedListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "onLayout:" + this +
                    ", c:" + changed + ",l:" + left + ",t:" + top + ",r:" + right + ",b:" + bottom);
        }
        super.onLayout(changed, left, top, right, bottom);

        // Geometry is recomputed only when the size or position changed, and only for a nonzero
        // area.
        if (changed) {
            int width = right - left;
            int height = bottom - top;
            if (width > 0 && height > 0) {
                _frameDrawBounds.left = 0;
                _frameDrawBounds.right = width;
                _frameDrawBounds.bottom = height;
                // Fits the largest centred square, e.g. 200 × 120 gives a 120 px square at left
                // 40, top 0, and _imgFactor = min(1.754, 1.053) = 1.053.
                final float xFactor = (float) width / 114.0f;
                final float yFactor = (float) height / 114.0f;
                final float bmpSize = width < height ? width : height;

                final float bmpLeft = (width - bmpSize) / 2.0f;
                final float bmpRight = bmpLeft + bmpSize;
                final float bmpTop = (height - bmpSize) / 2.0f;
                final float bmpBottom = bmpTop + bmpSize;
                _imgFactor = xFactor > yFactor ? yFactor : xFactor;

                _imageBounds.top = (int) bmpTop;
                _imageBounds.left = (int) bmpLeft;
                _imageBounds.right = (int) bmpRight;
                _imageBounds.bottom = (int) bmpBottom;

                final Paint.FontMetrics fmet = _textPaint.getFontMetrics();
                if (Config.LOG_LEVEL_ > 0) {
                    Log.v("mrd", "onLayout:" + this + ", fmet:" + fmet);
                }
                final float newHeight = fmet.bottom - fmet.top;
                // If the square's bottom is above one text line, the font shrinks by the same
                // ratio, e.g. bmpBottom 15 and line height 20 scale the size by 0.75.
                if (bmpBottom < newHeight) {
                    final float fontSizeFactor = bmpBottom / newHeight;
                    final float newFontSize = fontSizeFactor * _textPaint.getTextSize();
                    _textPaint.setTextSize(newFontSize);
                    _titleShadowPaint.setTextSize(newFontSize);
                    _textPaint.getFontMetrics(fmet);
                    final float actFontHeight = fmet.bottom - fmet.top;
                }

                applyIconRectChanged();
            }
        }
    }

    /**
     * Derives mark, notice and tap-feedback rectangles, text sizes and paths from _imageBounds;
     * onDraw and onTouchEvent both rely on these staying in step.
     */
    void applyIconRectChanged() {
        final float density = _resources.getDisplayMetrics().density;
        // Mark size is 1.1 times the mark font's ascent height, since ascent is negative, e.g. an
        // 10 px ascent gives an 11 px square.
        final int privacyIconSize = (int) (_privacyMarkPaint.getFontMetrics().ascent * -1.0f * 1.1F);
        final float imageScale = _imageBounds.width() / (114.0f * density);
        // The mark is a square in the image's bottom-right corner; its text anchor is centred
        // horizontally on the bottom edge.
        _privacyMarkBounds = new Rect(_imageBounds.right - privacyIconSize, _imageBounds.bottom - privacyIconSize, _imageBounds.right, _imageBounds.bottom);
        _privacyPositionY = _imageBounds.bottom;
        _privacyPositionX = _imageBounds.right - privacyIconSize / 2;
        final float teishou = _imageBounds.width();
        // The notice is a strip across the image bottom, 10 design units tall.
        _privacyNoticeBounds = new Rect(_imageBounds.left, (int) (_imageBounds.bottom - DEFAULT_TITLE_TEXT_SIZE * density), _imageBounds.right, _imageBounds.bottom);
        _privacyNoticePositionY = (int) (_imageBounds.bottom - (1.1f * density));
        _privacyNoticePositionX = _privacyNoticeBounds.left;

        final float tapSize = 57.0f * density;
        // The feedback area spans from at most 57 design units up and left of the image's
        // bottom-right, down to the mark's top-left, e.g. a 114 px image at density 1 with an 11
        // px mark gives (57, 57, 103, 103).
        final int leftMargin = _imageBounds.width() > tapSize ? (int) (_imageBounds.width() - tapSize) : 0;
        final int rightMargin = _imageBounds.height() > tapSize ? (int) (_imageBounds.height() - tapSize) : 0;
        _privacyTapFeedbackBounds = new Rect(_imageBounds.left + leftMargin, _imageBounds.top + rightMargin, _privacyMarkBounds.left, _privacyMarkBounds.top);
        _privacyTapFeedbackPositionY = _privacyTapFeedbackBounds.top + (int) (_privacyTapFeedbackBounds.height() * 0.9f);
        _privacyTapFeedbackPositionX = _privacyTapFeedbackBounds.left + _privacyTapFeedbackBounds.width() / 2;

        // Notice text shrinks with images narrower than the design size, e.g. a 57 px image at
        // density 1 gives 10 × 0.5 = 5 px.
        if (_imageBounds.width() < 114.0f * density) {
            _privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * density * imageScale);
        } else {
            _privacyTextPaint.setTextSize(DEFAULT_TITLE_TEXT_SIZE * density);
        }

        float largeTextScale = 1.0f;
        // Large mark text scales by the feedback area's shorter side over the design space beside
        // the mark, e.g. 46 / (114 − 11) ≈ 0.45 gives a font of about 40 px.
        if (_privacyTapFeedbackBounds.width() < _privacyTapFeedbackBounds.height()) {
            largeTextScale = _privacyTapFeedbackBounds.width() / (114.0f * density - privacyIconSize);
        } else {
            largeTextScale = _privacyTapFeedbackBounds.height() / (114.0f * density - privacyIconSize);
        }
        final float largeFontSize = DEFAULT_LARGE_INFO_MARK_SIZE * density * largeTextScale;
        _largeInfoMarkPaint.setTextSize(largeFontSize);

        // Rebuilds all four paths as one unit under the lock on _iconPath.
        synchronized (_iconPath) {
            _iconPath.reset();
            RectF iconRect = new RectF(_imageBounds);
            _iconPath.addRect(iconRect, Path.Direction.CW);

            _privacyMarkPath.reset();
            // Outline of the mark: a square whose top-left corner is rounded by a quarter arc from
            // 180° to 270°.
            _privacyMarkPath.moveTo(_privacyMarkBounds.left, _privacyMarkBounds.bottom);
            _privacyMarkPath.lineTo(_privacyMarkBounds.left, _privacyMarkBounds.bottom - privacyIconSize / 2);
            _privacyMarkPath.addArc(new RectF(_privacyMarkBounds), 180.0f, 90.0f);
            _privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.top);
            _privacyMarkPath.lineTo(_privacyMarkBounds.right, _privacyMarkBounds.bottom);
            _privacyMarkPath.lineTo(_privacyMarkBounds.left, _privacyMarkBounds.bottom);

            _privacyNoticePath.reset();
            RectF privacyNoticeRect = new RectF(_privacyNoticeBounds);
            // Corner radius is 16% of the height, floored, e.g. a 10 px strip gives 1 px.
            _privacyNoticePath.addRoundRect(privacyNoticeRect, (float) Math.floor(privacyNoticeRect.height() * 0.16f), (float) Math.floor(privacyNoticeRect.height() * 0.16f), Path.Direction.CW);
            _privacyTapFeedbackPath.reset();

            RectF privacyFeedbackRect = new RectF(_privacyTapFeedbackBounds);
            _privacyTapFeedbackPath.addRoundRect(privacyFeedbackRect, (float) Math.floor(privacyFeedbackRect.width() * 0.16f), (float) Math.floor(privacyFeedbackRect.height() * 0.16f), Path.Direction.CW);
        }

        // Shadow blur is 5% of the image height, e.g. 114 px gives 5.7; a new filter is needed
        // because the radius is fixed at construction, and it affects shadows built later.
        _shadowRadius = _imageBounds.height() * 0.05F;

        _shadowRadius = _imageBounds.height() * 0.05F;
        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(_shadowRadius, BlurMaskFilter.Blur.OUTER);
        _shadowPaint.setMaskFilter(blurMaskFilter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "onDraw in " + this);
        }

        final SpotContent content = _content;
        // With no content nothing is drawn at all, including the mark.
        if (content != null) {
            final String title = content.getTitle();

            Bitmap cur;
            try {
                // If a shorter frame set replaced the content, the old index may be out of range,
                // so drawing falls back to frame 0.
                cur = content.getImageAt(_curFrame);
            } catch (IndexOutOfBoundsException e) {
                _curFrame = 0;
                cur = content.getImageAt(_curFrame);
            }
            _curImageRect.right = cur.getWidth();
            _curImageRect.bottom = cur.getHeight();

            if (content.getHasEffect()) {
                final float maxHeight = getHeight();
                final float maxWidth = getWidth();
                final float centerY = _imageBounds.height();
                // Translating by half the size difference moves the origin to the square's
                // top-left, e.g. 200 × 120 with a 120 square gives (40, 0).
                final float diffX = ((maxWidth / 2.0f) - (_imageBounds.width() / 2.0f));
                final float diffY = (maxHeight / 2.0f) - (centerY / 2.0f);
                final float textPos = centerY * DIAGONAL_HALF_SCALE;

                // Composes the masked frame over the background in _tmpBmp, then draws it and the
                // paper curl scaled into the image square.
                _createTmpBitmap(cur);
                canvas.drawBitmap(_tmpBmp, _curImageRect, _imageBounds, _spotPaint);
                canvas.drawBitmap(_paperBmp, null, _imageBounds, _paperPaint);
                canvas.translate(diffX, diffY);
                // Rotating −45° puts the centred title on the top-left to bottom-right diagonal,
                // its baseline about 0.475 of the side in, e.g. near (54, 54) for 114 px.
                canvas.rotate(-45.0f);
                if (_shouldDrawShadow) {
                    // Title size follows the layout factor, e.g. 1.053 gives 10.5 px.
                    _titleShadowPaint.setTextSize(_imgFactor * DEFAULT_TITLE_TEXT_SIZE);
                    canvas.drawText(title, 0, textPos, _titleShadowPaint);
                }
                _titlePaint.setTextSize(_imgFactor * DEFAULT_TITLE_TEXT_SIZE);
                canvas.drawText(title, 0, textPos, _titlePaint);
                // Undoes the rotation and translation in reverse order so later drawing uses the
                // view's own coordinates.
                canvas.rotate(45.0f);
                canvas.translate(-diffX, -diffY);

            } else {
                canvas.drawBitmap(cur, _curImageRect, _imageBounds, _spotPaint);
            }

            // Priority: the notice while its timer runs, otherwise the large feedback while the
            // mark is pressed, otherwise the small mark.
            if (_shouldUseInformationMark) {
                if (_privacyNoticeShowStarted > 0) {
                    canvas.drawPath(_privacyNoticePath, _privacyPaint);
                    canvas.drawText(INFO_ADS_TEXT, _privacyNoticePositionX, _privacyNoticePositionY, _privacyTextPaint);
                } else if (_isPrivacyMarkPressed) {
                    canvas.drawPath(_privacyTapFeedbackPath, _privacyPaint);
                    canvas.drawText(INFO_MARK_TEXT, _privacyTapFeedbackPositionX, _privacyTapFeedbackPositionY, _largeInfoMarkPaint);
                } else {
                    canvas.drawPath(_privacyMarkPath, _privacyPaint);
                    canvas.drawText(INFO_MARK_TEXT, _privacyPositionX, _privacyPositionY, _privacyMarkPaint);
                }
            }

            // The translucent white overlay over the image area shows a touch on the content.
            if (_isInTouched) {
                canvas.drawPath(_iconPath, _highlightPaint);
            }
        }
    }

    /**
     * Builds a 114-unit alpha mask that is opaque along part of the left edge, part of the top
     * edge and the top-left corner, fading to clear; _createTmpBitmap keeps the image only where
     * it is clear.
     */
    private void _createMaskBitmap() {
        final int width = (int) (114.0f * _density);
        final int height = (int) (114.0f * _density);
        _maskBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(_maskBmp);
        final Paint paint = new Paint();
        float[] colorStops;
        int[] colors;
        Path p;

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        p = new Path();
        // Left strip from 45% down to the bottom, 19% wide, fading from opaque to clear left to
        // right.
        p.addRect(0f, height * 0.45f, width * 0.19f, height, Path.Direction.CW);
        p.close();

        colorStops = new float[]{0f, 0.2f, 1f};
        colors = new int[]{0xff000000, 0xff000000, 0x00000000};
        _drawGradientPart(0f, height * 0.45f, width * 0.19f, height * 0.45f, colorStops, colors, paint, canvas, p);

        p.reset();
        // Top strip from 45% across to the right edge, 19% tall, fading from top to bottom.
        p.addRect(width * 0.45f, 0f, width, height * 0.19f, Path.Direction.CW);
        p.close();
        colorStops = new float[]{0f, 0.2f, 1f};
        colors = new int[]{0xff000000, 0xff000000, 0x00000000};
        _drawGradientPart(width * 0.45f, 0f, width * 0.45f, height * 0.19f, colorStops, colors, paint, canvas, p);

        p.reset();
        p.moveTo(0f, height);
        p.lineTo(width, height);
        p.lineTo(width, 0f);
        p.lineTo(0f, 0f);
        p.close();

        // Diagonal fade over the whole square: opaque to 30% along the corner-to-corner axis,
        // clear from 45%.
        colorStops = new float[]{0f, 0.3f, 0.45f, 1f};
        colors = new int[]{0xff000000, 0xff000000, 0x00000000, 0x00000000};
        _drawGradientPart(0f, 0f, width, height, colorStops, colors, paint, canvas, p);
    }

    private void _drawGradientPart(float startX, float startY, float endX, float endY,
                                   float[] colorStops, int[] colors, Paint paint, Canvas canvas, Path path) {
        // Replaces the shared paint's shader on each call, so every part uses only its own
        // gradient.
        LinearGradient gradient = new LinearGradient(startX, startY, endX, endY, colors, colorStops, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        canvas.drawPath(path, paint);
    }

    private void _createPaperBitmap() {
        float points[] = {
                0.08f, 0.1f, 0.3f, 0.6f
        };
        int colors[] = {
                0x33ffffff,
                0x8cffffff,
                0x8cffffff,
                0xb4000000
        };

        // Diagonal gradient from faint white to translucent black shades the curl; its colour
        // stops are fractions of that line.
        LinearGradient gradient = new LinearGradient(0f, 0f, 114 * _density, 0.98f * (114 * _density), colors, points, Shader.TileMode.CLAMP);
        _paperBmp = Bitmap.createBitmap((int) (114 * _density) , (int) (114 * _density)  , Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(_paperBmp);

        _paperGradationPaint.setShader(gradient);
        // Closed shape between two curves through (20, 20) and the straight line from top-right to
        // bottom-left, forming the curled corner.
        _paperPath.moveTo(0, 114 * _density);
        _paperPath.cubicTo(17 * _density, 100 * _density, 19 * _density, 20 * _density, 20 * _density, 20 * _density);
        _paperPath.cubicTo(35 * _density, 22 * _density, 97 * _density, 20 * _density, 114 * _density, 0);
        _paperPath.close();
        // Fills with the roll-up colour first, then overlays the gradient shading.
        canvas.drawPath(_paperPath, _paperPaint);
        canvas.drawPath(_paperPath, _paperGradationPaint);
    }

    private void _createBackgroundBitmap() {
        float points[] = {
                0.5f, 0.6f, 1.0f
        };
        int colors[] = {
                0xff000000,
                0xffaaaa99,
                0xffaaaa99
        };

        // Black up to half the diagonal, then a grey beige, over the lower-right triangle drawn
        // below.
        LinearGradient gradient =
                new LinearGradient(
                        0f,
                        0f,
                        114f * _density,
                        114f * _density,
                        colors,
                        points,
                        Shader.TileMode.CLAMP
                );

        _backGroundBmp = Bitmap.createBitmap((int) (114 * _density), (int) (114 * _density), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(_backGroundBmp);

        _backGroundPath.moveTo(0, 114 * _density);
        _backGroundPath.lineTo(114 * _density, 114 * _density);
        _backGroundPath.lineTo(114 * _density, 0);
        _backGroundPath.close();

        _backGroundPaint.setShader(gradient);
        canvas.drawPath(_backGroundPath, _backGroundPaint);
    }

    private void _createTmpBitmap(Bitmap bitmap) {
        // Clears the scratch bitmap so no pixels from the previous frame remain.
        _tmpCanvas.setBitmap(_tmpBmp);
        _tmpCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // The mask goes in first as the destination for the SRC_OUT step.
        _tmpCanvas.drawBitmap(_maskBmp, null, _spotImageRect, _spotPaint);

        _spotPaint.setXfermode(PORTER_SRC_OUT);

        // SRC_OUT draws the frame only where the mask is transparent and removes the mask pixels,
        // leaving the frame with faded edges.
        _tmpCanvas.drawBitmap(bitmap, null, _spotImageRect, _spotPaint);

        _spotPaint.setXfermode(PORTER_DST_OVER);

        // DST_OVER fills the background only under pixels that are still transparent.
        _tmpCanvas.drawBitmap(_backGroundBmp, null, _curImageRect, _spotPaint);

        // _spotPaint is also used for plain drawing in onDraw, so its transfer mode must be reset
        // here.
        _spotPaint.setXfermode(null);
        _backGroundPaint.setXfermode(null);
    }

    private void _processTouchUp() {
        if (_content != null) {
            // Disables the view and blinks it (alpha 1 to 0, 200 ms, reversing) until the loader
            // runs the callback, which re-enables it and removes the animation.
            setEnabled(false);

            final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(200);
            anim.setRepeatCount(9999);
            anim.setRepeatMode(Animation.REVERSE);
            setAnimation(anim);

            _spotLoader.processTouchSpot(new Runnable() {

                @Override
                public void run() {
                    Spot.this.setEnabled(true);
                    Spot.this.setAnimation(null);
                }
            }, this);
        }
    }

    private void _processPrivacyNoticeTouchUp() {
        if (_content != null) {
            // Touching the visible notice asks the loader to open its opt-out information page.
            _spotLoader.openOptoutInfoPage();
        }
    }

    /**
     * Returns true for every event so the view receives the whole gesture, including MOVE and UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Config.LOG_LEVEL_ > 1) {
            Log.v("mrd", "onTouchEvent in " + this + ", event:" + event);
        } else if (Config.LOG_LEVEL_ > 0) {
            Log.v("mrd", "onTouchEvent in " + this);
        }

        // The earlier states are kept so redraws happen only when the highlight or the pressed
        // mark changes.
        boolean lastInTouch = _isInTouched;
        boolean lastPrivacyMarkPressed = _isPrivacyMarkPressed;

        final float eventX = event.getX();
        final float eventY = event.getY();
        // Strict bounds: a touch exactly on the edge counts as outside the view.
        final boolean inSpotBounds = (0 < eventX) && (eventX < getWidth()) && (0 < eventY) && (eventY < getHeight());
        final boolean inPrivacy = _privacyMarkBounds.contains((int)eventX, (int)eventY);
        final boolean inPrivacyNoticeView = _privacyNoticeBounds.contains((int)eventX, (int)eventY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While the notice is shown, touching it starts a notice gesture; touching
                // elsewhere falls through to an ordinary content touch.
                if (_privacyNoticeShowStarted > 0) {
                    if (inPrivacyNoticeView) {
                        _isPrivacyNoticeTouchesBegan = true;
                        break;
                    }
                } else if (inPrivacy && _shouldUseInformationMark) {
                    _isPrivacyMarkPressed = true;
                    break;
                }
                _isInTouched = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture already on the notice or the mark never becomes a content touch;
                // sliding onto the mark switches to the pressed mark.
                if (inSpotBounds && !_isPrivacyNoticeTouchesBegan && !_isPrivacyMarkPressed) {
                    if (inPrivacy && _shouldUseInformationMark) {
                        _isPrivacyMarkPressed = true;
                        _isInTouched = false;
                    } else {
                        _isInTouched = true;
                    }
                } else {
                    _isInTouched = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing a pressed mark starts the notice timer, which shows the notice for 3
                // seconds.
                if (_isPrivacyMarkPressed) {
                    _privacyNoticeShowStarted = System.currentTimeMillis();
                    _isPrivacyMarkPressed = false;
                    _isInTouched = false;
                } else if (_isPrivacyNoticeTouchesBegan) {
                    _isPrivacyNoticeTouchesBegan = false;
                    _processPrivacyNoticeTouchUp();
                    _isInTouched = false;
                } else {
                    // Content taps count only when released inside the view.
                    if (inSpotBounds) {
                        _processTouchUp();
                    }
                    _isInTouched = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                _isInTouched = false;
                _isPrivacyMarkPressed = false;
                _isPrivacyNoticeTouchesBegan = false;
                break;
        }

        // Frame resync uses milliseconds since content change, the same time base as
        // _refreshAnimDraw.
        if ((lastInTouch != _isInTouched) || (lastPrivacyMarkPressed != _isPrivacyMarkPressed)) {
            SpotContent content = _content;
            if (content != null) {
                long curTime = System.currentTimeMillis();
                final int curFrame = (int) (curTime - _contentChangedAt);
                if (_shouldDrawAnimation) {
                    final int nextFrame = content.imageIndexForDelay(curFrame);
                    _curFrame = nextFrame;
                }
                invalidate();
            }
        }
        return true;
    }

    /**
     * Keeps registration in step with visibility: the view is added to its loader and the checker
     * on becoming visible, removed when it stops, and repeated calls in the same state do nothing.
     */
    private void _updateLoaderEntry(int windowVisibility) {
        if (_isAttached) {
            if (windowVisibility != View.VISIBLE) {
                _isAttached = false;
                _sharedAnimationChecker.removeSpot(this);
                if (_spotLoader != null) {
                    _spotLoader.removeSpot(this);
                }
            }
        } else {
            if (windowVisibility == View.VISIBLE) {
                _isAttached = true;
                if (_spotLoader != null) {
                    _spotLoader.putSpot(this);
                }
                _sharedAnimationChecker.addSpot(this);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        _updateLoaderEntry(this.getWindowVisibility());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching is treated as not visible so both registrations are dropped.
        _updateLoaderEntry(View.GONE);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        _updateLoaderEntry(visibility);
    }

    /**
     * Identity equality, consistent with the inherited hashCode, so each view is a distinct key in
     * the checker's map.
     */
    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    static class AnimationChecker implements Runnable {
        /**
         * Weak keys let views that were never unregistered still be garbage-collected; the value
         * is unused.
         */
        private Map<Spot, Object> _Spots = new WeakHashMap<Spot, Object>();

        AnimationChecker() {
            // Daemon thread, so it does not keep the process alive.
            Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    long startTime = System.currentTimeMillis();
                    _stRefreshAnimDraw();
                    // Aims for one pass every 100 ms, sleeping only if more than 10 ms remain,
                    // e.g. a 30 ms pass sleeps 70 ms, a 95 ms pass does not sleep.
                    long delta = (startTime + 100 - System.currentTimeMillis());
                    if (delta > 10) {
                        Thread.sleep(delta, 0);
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    Log.w("mrd", "exception:" + e.getMessage());
                    Log.w("mrd", "***" + Arrays.toString(e.getStackTrace()));
                }
            }
        }

        //以下スレッドセーフ
        private synchronized void _stRefreshAnimDraw() {
            // Shares one monitor with addSpot and removeSpot, so the key set is not changed during
            // iteration by those calls.
            for (Spot spot : _Spots.keySet()) {
                if (spot != null) {
                    spot._refreshAnimDraw();
                }
            }
        }

        public synchronized void removeSpot(Spot spot) {
            _Spots.remove(spot);
        }

        public synchronized void addSpot(Spot spot) {
            this._Spots.put(spot, this);
        }
    }

    /**
     * Called before the view applies the change; an exception thrown here is printed and the
     * change still applies.
     */
    public interface ContentChangedListener {
        public void spotDidReceiveContent(final Spot spot, final SpotContent content);
        public void spotDidFailToLoad(final Spot spot);
        public void spotClearContent(final Spot spot);
    }
}
