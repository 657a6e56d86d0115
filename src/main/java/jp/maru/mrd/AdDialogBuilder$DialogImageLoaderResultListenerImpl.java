package jp.maru.mrd;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

class AdDialogBuilder$DialogImageLoaderResultListenerImpl implements SpotLoader$DialogImageLoaderResultListener {
    ImageView contentView;
    AdDialogBuilder$CoverInfo coverInfoForWaitImage;
    SpotLoader controller;

    @Override
    public void didReceiveResult(final DialogImageContent imageContent) {
        if (imageContent != null && imageContent.getImageCount() > 0) {
            // 画像を表示し、待機用のカバーを外す
            if (imageContent.getImageCount() > 1) {
                AnimationDrawable animation = AdDialogBuilder._makeAnimationDrawable(imageContent, controller.getActivity());
                contentView.setImageDrawable(animation);
                animation.setOneShot(false);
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
            // Removing the wait cover and enabling clicks happens only on success. A null or empty
            // result leaves the cover in place with just the spinner removed.
            contentView.setClickable(true);
            ((ViewGroup) contentView.getParent()).removeView(coverInfoForWaitImage.layout);
        } else {
            // 画像が無い場合はインジケータを消す
            coverInfoForWaitImage.activityIndicator.setBackgroundDrawable(null);
        }
    }
}
