package jp.maru.mrd;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Handles to one cover's views, filled in by the makeCover methods.
 */
class AdDialogBuilder$CoverInfo {
    ViewGroup layout;
    View activityIndicator;
    TextView textView;
    Button dlButton;
}
