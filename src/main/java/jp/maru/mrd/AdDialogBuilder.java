/*
 * Builds the ad dialog as a view tree in code. The tree has a dimmed full-screen backdrop and a
 * card scaled from a 324x314 reference size to the display. The card holds a header with a close
 * button, a frame with the ad image under a waiting cover, and a footer with an attribution link.
 * createDialog drives the build and calls the static helpers that draw the bitmaps, the spinning
 * indicator and the covers. The SpotLoader controller supplies optional images and receives
 * clicks. The two listener classes it calls back later use CoverInfo records to show the loaded
 * ad, remove the waiting cover or show a network error.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PorterDuff.Mode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.ShapeDrawable.ShaderFactory;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Ad Dialogを構築する。
 */
class AdDialogBuilder {

    /**
     * Short aliases for the LinearLayout size constants; the same values also serve the
     * RelativeLayout children, because both come from ViewGroup.LayoutParams.
     */
    static final int kWRAP_CONTENT = LayoutParams.WRAP_CONTENT;
    static final int kMATCH_PARENT = LayoutParams.MATCH_PARENT;
    
    /**
     * Picks the fullscreen variant of the translucent no-title theme only when the host window has
     * FLAG_FULLSCREEN set, so the dialog keeps the activity's status-bar state.
     */
    Dialog createDialogBase(Activity activity) {
        int theme = android.R.style.Theme_Translucent_NoTitleBar;
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        }
        final Dialog dialog = new Dialog(activity, theme);
        return dialog;
    }

    /**
     * Creates the backdrop that fills the dialog and centres the card. The mask colour has alpha
     * 0x88, so about half of the activity shows through.
     */
    LinearLayout makeOuterLayout(Activity activity) {
        LinearLayout outerLayout = new LinearLayout(activity);
        outerLayout.setGravity(Gravity.CENTER);
        outerLayout.setBackgroundColor(getMaskColor());
        outerLayout.setLayoutParams(new LayoutParams(kMATCH_PARENT, kWRAP_CONTENT));
        return outerLayout;
    }

    /**
     * Lays a "Connecting ..." cover with a spinner over the whole frame and adds it to the frame
     * itself. It reads the frame's current width and height, so it only sizes correctly after the
     * frame has been laid out, as it is when the image is clicked.
     */
    static void makeCoverForFrame(FrameLayout frameLayout, CoverInfo coverInfo) {
        Context context = frameLayout.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(getBaseBackgroundColor());
        layout.setOrientation(LinearLayout.VERTICAL);

        final Drawable indicator = _makeIndicatorAnimation(0xffffffff);
        final View indicatediView = new View(context);
        indicatediView.setBackgroundDrawable(indicator);
        // The animation is started from a posted runnable, which runs on the UI thread after the
        // view is attached, rather than here during construction.
        indicatediView.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) indicator).start();
            }
        });
        // The spinner is min(width, height/2) wide and height/2 tall. For example, a 942x786 frame
        // gives h=393 and L=393, so the spinner is 393x393 and the text below it is 942x393.
        int w = frameLayout.getWidth(), h = frameLayout.getHeight() / 2, L = w > h ? h : w;
        LinearLayout.LayoutParams lop = new LinearLayout.LayoutParams(L, h);
        lop.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(indicatediView, lop);

        coverInfo.textView = new TextView(context);
        coverInfo.textView.setText("Connecting ...");
        coverInfo.textView.setTextColor(0xffffffff);
        coverInfo.textView.setGravity(Gravity.CENTER);
        lop = new LinearLayout.LayoutParams(frameLayout.getWidth(), frameLayout.getHeight() / 2);
        lop.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(coverInfo.textView, lop);

        // Being clickable, the cover consumes taps so they no longer reach the ad image
        // underneath.
        layout.setClickable(true);
        coverInfo.layout = layout;
        coverInfo.activityIndicator = indicatediView;

        frameLayout.addView(layout);
    }

    /**
     * Builds the waiting cover shown while the ad image loads: the alt text fills the top quarter
     * and the spinner sits below it. Unlike makeCoverForFrame, it does not add the cover to the
     * frame; the caller adds coverInfo.layout.
     */
    static LinearLayout makeCoverForWaitImage(FrameLayout frameLayout, int width, int height, CoverInfo coverInfo, String expandAltText, OnClickListener l) {
        Context context = frameLayout.getContext();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setBackgroundColor(getBaseBackgroundColor());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.TOP);

        final Drawable indicator = _makeIndicatorAnimation(0xffffffff);
        final View indicatediView = new View(context);
        indicatediView.setBackgroundDrawable(indicator);
        indicatediView.post(new Runnable() {
            @Override
            public void run() {
                ((AnimationDrawable) indicator).start();
            }
        });
        // Sizes come from the given width and height rather than the frame, because the frame has
        // not been measured yet when this runs.
        int w = width, h = height / 2, L = w > h ? h : w;
        LinearLayout.LayoutParams lop = new LinearLayout.LayoutParams(L, h);
        lop.gravity = Gravity.CENTER_HORIZONTAL;

        coverInfo.textView = new TextView(context);
        coverInfo.textView.setText(expandAltText);
        coverInfo.textView.setTextColor(0xffffffff);
        coverInfo.textView.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams lop2 = new LinearLayout.LayoutParams(width, height / 4);
        lop2.gravity = Gravity.CENTER_HORIZONTAL;

        // Adding the text first puts it above the spinner in this vertical layout.
        linearLayout.addView(coverInfo.textView, lop2);
        linearLayout.addView(indicatediView, lop);

        linearLayout.setClickable(true);
        // Tapping the cover triggers the same handler as tapping the ad image, so the ad stays
        // clickable while the image loads.
        linearLayout.setOnClickListener(l);
        coverInfo.layout = linearLayout;
        coverInfo.activityIndicator = indicatediView;

        return linearLayout;

    }

    /**
     * Builds a looping spinner with 8 frames, each showing one spoke at the next eighth of a turn.
     * Each frame lasts 100 ms, so a full turn takes 800 ms.
     */
    private static AnimationDrawable _makeIndicatorAnimation(int color) {
        AnimationDrawable animation = new AnimationDrawable();
        // i/I is the fraction of a full turn, for example i=2 gives 0.25.
        for (int i = 0, I = 8; i < I; i++) {
            Shape shape = makeLineShape((float) i / I);
            ShapeDrawable drawable = new ShapeDrawable(shape);
            Paint paint = drawable.getPaint();
            paint.setColor(color);
            paint.setStrokeWidth(40F);
            paint.setStyle(Style.STROKE);
            paint.setStrokeJoin(Join.ROUND);
            animation.addFrame(drawable, 100);
        }
        animation.setOneShot(false);
        return animation;
    }

    /**
     * Draws one spoke in a 1000x1000 space centred at (500,500). The spoke runs from radius 270
     * inward to radius 81 (0.3 times 270). The parameter is a fraction of a turn, not a cosine.
     */
    private static Shape makeLineShape(float cos_phi) {
        Path path = new Path();
        // For 0.25 of a turn, x=0 and y=270, giving a line from (500,770) to (500,581). Because
        // canvas y grows downward, that spoke points straight down.
        float x = (float) Math.cos(cos_phi * 2 * Math.PI) * 270F;
        float y = (float) Math.sin(cos_phi * 2 * Math.PI) * 270F;
        path.moveTo(500 + x, 500 + y);
        path.lineTo(500 + x * 0.3F, 500 + y * 0.3F);

        // PathShape scales the canvas from 1000x1000 to the drawable's bounds, so the 40-unit
        // stroke width set by the caller scales with it.
        return new PathShape(path, 1000F, 1000F);
    }

    /**
     * Returns a background with a 2 px border stroke layered over either a fixed grey diagonal
     * gradient or a flat fill. Only the length of colors picks the branch; the gradient stops
     * themselves are fixed. colors must not be empty, because the flat branch reads colors[0].
     */
    Drawable borderedBackgroundShape(final int[] colors, final int borderColor) {
        ShapeDrawable shape = new ShapeDrawable();
        Paint paint = shape.getPaint();
        paint.setColor(borderColor);
        paint.setStrokeWidth(2);
        paint.setStyle(Style.STROKE);

        int d = 17, p = 10; // グラデーション端点のy方向・x方向への調整量
        // With two or more entries, the values in colors are not used; a ShaderFactory rebuilds
        // the gradient whenever the drawable is resized.
        if (colors.length >= 2) {
            PaintDrawable bg = new PaintDrawable();
            RectShape rect = new RectShape();
            bg.setShape(rect);
            bg.setShaderFactory(new ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // l is half of what remains of the width after height/sqrt(3), and the
                    // endpoints are pushed beyond the corners by l/4 plus d and p. For example, a
                    // 300x300 box gives l of about 63.4, so the gradient runs from about (37.6,
                    // 344.5) to (262.5, -44.5). CLAMP fills the area past each end with the end
                    // colour.
                    float l = (float) ((width - height / 1.732) / 2F);
                    return new LinearGradient(l - l / 4 - p, height + l / 4 * 1.732F + d, width - l
                            + l / 4 + p, -l / 4 * 1.732F - d, new int[] { 0xffcccccc, 0xffffffff, 0xffeeeeee,
                            0xffbbbbbb }, new float[] { 0F, 0.40F, 0.60F, 1F }, Shader.TileMode.CLAMP);
                }

            });
            // The fill comes first in the layer array so the border stroke is drawn on top of it.
            return new LayerDrawable(new Drawable[] { bg, shape });
        } else {
            PaintDrawable bg = new PaintDrawable(colors[0]);
            return new LayerDrawable(new Drawable[] { bg, shape });
        }
    }

    static int getBaseBackgroundColor() {
        return 0xff150000;
    }

    static int getMaskColor() {
        return 0x88000000;
    }

    static String getTitleOfCloseButton() {
        return "Close";
    }

    /**
     * Reads the metrics of the default display, whose pixel sizes and density drive every size in
     * createDialog.
     */
    static DisplayMetrics displayMetricsForActivity(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm;
    }

    /**
     * Turns each image of the content into one frame, using that image's own delay. Zero images
     * yield an empty animation, and looping is left to the caller.
     */
    static AnimationDrawable _makeAnimationDrawable(DialogImageContent content, Activity activity) {
        AnimationDrawable animation = new AnimationDrawable();
        Resources res = activity.getResources();
        for (int i = 0, I = content.getImageCount(); i < I; i++) {
            Bitmap bitmap = content.getImageAt(i);
            int delay = content.getDelayAt(i);
            animation.addFrame(new BitmapDrawable(res, bitmap), delay);
        }
        return animation;
    }

    /**
     * Assembles the whole dialog and wires its listeners to the controller. The returned dialog is
     * not shown here, and its ad image arrives later through the loader listener registered below.
     */
    Dialog createDialog(final SpotLoader controller, final SpotContent adContent) {
        Activity activity = controller.getActivity();

        final Dialog dialog = createDialogBase(activity);

        //ダイアログ全体のレイアウトです。
        LinearLayout outerLayout = makeOuterLayout(activity);

        DisplayMetrics dm = displayMetricsForActivity(activity);
        // The 20 dp horizontal and 30 dp vertical margins leave room for the backdrop around the
        // card.
        int outerWidth = dm.widthPixels - (int) (20 * dm.density); //outerLayoutの幅の予定値
        int outerHeight = dm.heightPixels - (int) (30 * dm.density); //outerLayoutの高さの予定値
        final int DEFAULT_IPHONE_WIDTH = 324;
        final int DEFAULT_IPHONE_HEIGHT = 314;

        float wr = (float) outerWidth / DEFAULT_IPHONE_WIDTH; //ディスプレイ全体の長さをiPhone基準の画面サイズで規格化
        float hr = (float) outerHeight / DEFAULT_IPHONE_HEIGHT;

        // Uses the smaller of the width and height scale factors so the reference layout fits.
        // When height has more room and the screen is wider than 500 dp, a further 60 dp is taken
        // off the width. For example, at 1080x1920 and density 3, outerWidth=1020 and
        // outerHeight=1830. That gives wr of about 3.15 and hr of about 5.83, and since 360 dp is
        // not above 500, ratio=wr.
        float ratio = hr > wr ? (dm.widthPixels / dm.density) > 500 ? (float) (outerWidth - (int) (60 * dm.density)) / DEFAULT_IPHONE_WIDTH
                : wr : hr;//iPhone基準画像をスケーリングさせる比率。アスペクトを維持して画像の全体を収めるように計算。

        int outerLayoutWidth = (int) (DEFAULT_IPHONE_WIDTH * ratio);
        int outerLayoutHeight = (int) (DEFAULT_IPHONE_HEIGHT * ratio);
        // Continuing the example, the card is about 1020x988 px, borderWidth is 6 and headerHeight
        // is 100.
        final int borderWidth = (int) (2 * ratio);

        final int DEFAULT_MAX_AD_IMAGE_WIDTH = 300;
        final int DEFAULT_MAX_AD_IMAGE_HEIGHT = 250;

        int adImageWidth = (int) (ratio * DEFAULT_MAX_AD_IMAGE_WIDTH);
        int adImageHeight = (int) (ratio * DEFAULT_MAX_AD_IMAGE_HEIGHT);
        // Dividing and then multiplying by density, with int truncation each time, snaps a size
        // down to density times a whole number. For example, 944 px at density 3 becomes 314 and
        // then 942.
        adImageWidth = (int) (adImageWidth / dm.density);
        adImageWidth = (int) (adImageWidth * dm.density);
        adImageHeight = (int) (adImageHeight / dm.density);
        adImageHeight = (int) (adImageHeight * dm.density);
        final int imageWidth = adImageWidth;
        final int imageHeight = adImageHeight;

        final int layout_gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        final int headerHeight = (int) (32 * ratio);//×ボタンが置かれるレイアウトの高さ

        LinearLayout baseLayout = new LinearLayout(activity);
        baseLayout.setOrientation(LinearLayout.VERTICAL);

        // This zero-filled array only sets the length to 2, which selects the gradient branch of
        // borderedBackgroundShape.
        final int[] colors = new int[2];
        Drawable dialogBackgroundImage = controller.getDialogBackgroundImage();
        if (dialogBackgroundImage == null) {
            baseLayout.setBackgroundDrawable(borderedBackgroundShape(colors, 0xFFFFFFFF));
        } else {
            baseLayout.setBackgroundDrawable(dialogBackgroundImage);
        }
        // A clickable card consumes taps inside it, so only taps on the backdrop reach the
        // backdrop's close listener.
        baseLayout.setClickable(true);
        baseLayout.setLayoutParams(new LinearLayout.LayoutParams(outerLayoutWidth, outerLayoutHeight));
        baseLayout.setGravity(layout_gravity);

        RelativeLayout headerLayout = new RelativeLayout(activity);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(kMATCH_PARENT, headerHeight));

        final OnClickListener closeButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.dialogCloseButtonWasClicked(dialog, v, controller.getActiveDialogTouchedSpot());
            }
        };

        // ×ボタンViewです。 右下に表示させるようにします。
        final ImageView closeButtonView = new ImageView(activity);

        final RelativeLayout.LayoutParams closeButtonLayoutParams;

        // The close button is the header height minus a border on top and bottom, and twice as
        // wide as it is tall. In the example, h=88 gives a 176x88 button.
        int h = headerHeight - 2 * borderWidth;
        closeButtonLayoutParams = new RelativeLayout.LayoutParams(2 * h, h);

        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeButtonLayoutParams.rightMargin = borderWidth;
        closeButtonLayoutParams.bottomMargin = borderWidth;
        closeButtonView.setLayoutParams(closeButtonLayoutParams);
        Drawable closeButtonImage = controller.getDialogCloseButtonImage();
        if (closeButtonImage == null) {
            // With no image from the controller, a default rounded "Close" button is drawn at
            // exactly the button's size.
            closeButtonView.setImageBitmap(_makeCloseButtonBitmap(2 * h, h, dm));
        } else {
            closeButtonView.setImageDrawable(closeButtonImage);
        }

        closeButtonView.setOnClickListener(closeButtonClickListener);
        // Tapping the dimmed backdrop outside the card closes the dialog in the same way as the
        // close button.
        outerLayout.setOnClickListener(closeButtonClickListener);
        outerLayout.setClickable(true);

        final FrameLayout imageFrame = new FrameLayout(activity);
        final CoverInfo coverInfo = new CoverInfo();

        final DialogClickAgentResultListenerImpl clickAgentListener = new DialogClickAgentResultListenerImpl();
        clickAgentListener.coverInfo = coverInfo;
        clickAgentListener.buttonParent = imageFrame;

        final CoverInfo waitCoverInfo = new CoverInfo();

        // A tap on the ad covers the frame with the connecting spinner. It then registers the
        // click-result listener before telling the controller, so a result that comes back can
        // find the cover.
        final OnClickListener imageClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCoverForFrame(imageFrame, coverInfo);
                final SpotLoader loader = controller;
                loader.setDialogClickAgentResultListenr(clickAgentListener);
                loader.dialogImageWasClicked(dialog, v, controller.getActiveDialogTouchedSpot());
            }
        };

        //広告画像に関するViewです。
        ImageView adContentView = new ImageView(activity);
        adContentView.setOnClickListener(imageClickListener);
        FrameLayout.LayoutParams lop = new FrameLayout.LayoutParams(imageWidth, imageHeight);

        lop.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        adContentView.setLayoutParams(lop);

        // setOnClickListener has just made the view clickable, so this must come after it; the
        // image stays inert until the loader listener makes it clickable again.
        adContentView.setClickable(false);
        imageFrame.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));

        int footerHeight = (int) (32 * ratio);//広告表記のレイアウトが置かれるレイアウトの高さ
        RelativeLayout footerLayout = new RelativeLayout(activity);
        footerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));

        final OnClickListener optoutLinkClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.openOptoutInfoPage();
            }
        };
        final ImageView optoutLinkView = new ImageView(activity);
        // The attribution label is 100 dp wide and 12*ratio px tall, and the same sizes are passed
        // to the bitmap so it is not stretched.
        final RelativeLayout.LayoutParams optoutLinkLayoutParams = new RelativeLayout.LayoutParams((int) (100 * dm.density), (int) (12 * ratio));
        optoutLinkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        optoutLinkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        optoutLinkLayoutParams.leftMargin = borderWidth * 3;
        optoutLinkLayoutParams.bottomMargin = 0;
        optoutLinkView.setLayoutParams(optoutLinkLayoutParams);
        optoutLinkView.setImageBitmap(_makeOptoutLinkButtonBitmap((int) (100 * dm.density), (int) (12 * ratio), dm));

        optoutLinkView.setOnClickListener(optoutLinkClickListener);

        // Builds the view tree from the top down: backdrop, card, header with the close button,
        // then the image frame.
        dialog.setContentView(outerLayout);
        outerLayout.addView(baseLayout);
        baseLayout.addView(headerLayout);
        headerLayout.addView(closeButtonView);
        baseLayout.addView(imageFrame);
        imageFrame.addView(adContentView);
        // The returned layout is ignored; the cover is read back through waitCoverInfo.layout.
        makeCoverForWaitImage(imageFrame, imageWidth, imageHeight, waitCoverInfo, adContent.getExpandAltText(), imageClickListener);
        final DialogImageLoaderResultListenerImpl imageLoaderListener = new DialogImageLoaderResultListenerImpl();
        imageLoaderListener.contentView = adContentView;
        imageLoaderListener.coverInfoForWaitImage = waitCoverInfo;
        imageLoaderListener.controller = controller;
        controller.setDialogImageLoaderResultListener(imageLoaderListener);

        // It is added after the ad image, so FrameLayout draws it on top until the loader listener
        // removes it.
        imageFrame.addView(waitCoverInfo.layout);

        baseLayout.addView(footerLayout);
        footerLayout.addView(optoutLinkView);

        return dialog;
    }

    /**
     * Draws the default close button: a rounded rectangle filled in translucent light blue, the
     * button title in dark grey, and a faint outline.
     */
    private static Bitmap _makeCloseButtonBitmap(int width, int height, DisplayMetrics dm) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

        Path path = new Path();
        path.reset();

        RectF rectF = new RectF(0, 0, width, height);
        // The corner radius is 16 percent of the height, rounded down, so an 88 px button gets a
        // radius of 14.
        path.addRoundRect(rectF, (float) Math.floor(rectF.height() * 0.16F), (float) Math.floor(rectF.height() * 0.16F), Direction.CW);

        paint.setARGB(204, 163, 196, 239);
        paint.setStyle(Style.FILL);

        canvas.drawPath(path, paint);

        paint.setARGB(204, 0x33, 0x33, 0x33);
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(11 * dm.density);
        // The text is centred horizontally, with its baseline at 65 percent of the height so that
        // it sits roughly in the middle vertically.
        canvas.drawText(getTitleOfCloseButton(), width / 2F, height * 0.65F, paint);

        // The outline is drawn with the same path after the text, at alpha 51 and a stroke of 1
        // dp.
        paint.setARGB(51, 0, 0, 0);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(1 * dm.density);

        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Draws a left-aligned attribution label in 9 dp dark grey text on a transparent bitmap.
     */
    private static Bitmap _makeOptoutLinkButtonBitmap(int width, int height, DisplayMetrics dm) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        paint.setARGB(204, 0x33, 0x33, 0x33);
        paint.setTextAlign(Align.LEFT);
        paint.setTextSize(9 * dm.density);
        // The baseline is placed at 80 percent of the height, which leaves room for descenders
        // below it.
        canvas.drawText("Ads by Orbix" + TM_MARK_TEXT, 0, height * 0.8F, paint);

        return bitmap;
    }

    /**
     * Trademark sign appended to the attribution label.
     */
    private static final String TM_MARK_TEXT = "™";
    protected static final int DEBUG = 0;

    /**
     * Holds the views of one cover so that a listener can later change or remove them; the two
     * cover builders fill layout, activityIndicator and textView.
     */
    static class CoverInfo {
        ViewGroup layout;
        View activityIndicator;
        TextView textView;
        Button dlButton;
    }

    /**
     * Receives the result of a click on the ad. View.post and postDelayed move the work onto the
     * UI thread that owns buttonParent.
     */
    static class DialogClickAgentResultListenerImpl implements SpotLoader$DialogClickAgentResultListener {
        ViewGroup buttonParent;
        CoverInfo coverInfo;

        @Override
        public void didReceiveResult() {
            // On success only a verbose log is written, and only when Config.LOG_LEVEL_ is above
            // zero.
            buttonParent.post(new Runnable() {
                @Override
                public void run() {
                    if (Config.LOG_LEVEL_ > 0) {
                        Log.v("mrd", "ClickAgentResultListener #didReceiveLpUrl()");
                    }
                }
            });
        }

        @Override
        public void didFailToLoad() {
            // The error is shown after a 2000 ms delay, leaving the connecting cover up until
            // then.
            buttonParent.postDelayed(new ShowNetworkError(this), 2000);
        }

        static class ShowNetworkError implements Runnable {
             final DialogClickAgentResultListenerImpl impl;

             ShowNetworkError(DialogClickAgentResultListenerImpl impl) {
               this.impl = impl;
            }

            @Override
            public void run() {
                if (Config.LOG_LEVEL_ > 0) {
                    Log.v("mrd", "ClickAgentResultListener #didFailToLoad()");
                }
                // Clearing the background removes the spinner but keeps its space in the layout,
                // then the cover's text changes to the error message.
                this.impl.coverInfo.activityIndicator.setBackgroundDrawable(null);
                this.impl.coverInfo.textView.setText("Network error");
                this.impl.coverInfo.layout.setOnClickListener(new AdDialogBuilder$DialogClickAgentResultListenerImpl$2$1(this));
            }

        }
    }

    /**
     * Receives the loaded ad images and either shows them or stops the waiting spinner.
     * contentView must already sit inside the image frame when this is called.
     */
    static class DialogImageLoaderResultListenerImpl implements SpotLoader$DialogImageLoaderResultListener {
        ImageView contentView;
        CoverInfo coverInfoForWaitImage;
        SpotLoader controller;

        @Override
        public void didReceiveResult(final DialogImageContent imageContent) {
            // A null result and a result with no images are handled the same way: the spinner
            // stops, but the cover and its alt text stay.
            if (imageContent != null && imageContent.getImageCount() > 0) {
                // 画像を表示し、待機用のカバーを外す
                if (imageContent.getImageCount() > 1) {
                    // With more than one image, the ad is shown as a looping animation that uses
                    // each image's delay.
                    AnimationDrawable animation = AdDialogBuilder._makeAnimationDrawable(imageContent, controller.getActivity());
                    contentView.setImageDrawable(animation);
                    animation.setOneShot(false);
                    // start is posted so that it runs after the drawable has been set on the view
                    // and the view has been laid out.
                    contentView.post(new Runnable() {
                        @Override
                        public void run() {
                            animation.start();
                        }
                    });
                } else {
                    Bitmap bitmap = imageContent.getImageAt(0);
                    contentView.setImageBitmap(bitmap);
                }
                // The ad becomes clickable only now, and the waiting cover is removed from the
                // frame so taps reach the image.
                contentView.setClickable(true);
                ((ViewGroup) contentView.getParent()).removeView(coverInfoForWaitImage.layout);
            } else {
                // 画像が無い場合はインジケータを消す
                coverInfoForWaitImage.activityIndicator.setBackgroundDrawable(null);
            }
        }
    }
}
