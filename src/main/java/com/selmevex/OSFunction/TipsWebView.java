/*
 * Full-screen overlay that shows one blog post in a WebView, above a thin horizontal progress bar
 * and a close button. loadUrl records the post's p query parameter, hides the WebView and loads
 * the page. The WebViewClient keeps links that contain that parameter in the view, drops other
 * links on the two listed https hosts, and hands every remaining URL to OSFunction.openURL. The
 * chrome client advances the progress bar while loading, and onPageFinished reveals the page and
 * hides the bar. The overlay starts hidden, and callers toggle it with show and hide.
 */
package com.selmevex.OSFunction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.selmevex.happysandwichcafe.R;

@SuppressLint("ViewConstructor")
public class TipsWebView extends RelativeLayout
{
    private static final String TAG = "Cocos2dx_" + TipsWebView.class.getSimpleName();
    private Button mCloseButton;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Holds "p=" plus the post id taken from the last non-empty loadUrl, e.g. a URL ending in
     * ?p=42 gives p=42. Navigation to URLs containing it stays in this WebView.
     */
    private String blogId;

    public TipsWebView(Context _context)
    {
        super(_context);

        // Starts as GONE, so the overlay takes no space until show is called.
        hide();

        layoutViews(_context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void layoutViews(Context _context)
    {
        mWebView = new WebView(_context);

        mWebView.setWebViewClient(new WebViewClient()
        {
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                String url = request.getUrl().toString();

                // Returning false lets the WebView load the URL itself. With blogId p=42, a link
                // ending in ?p=42&replytocom=7 stays here.
                if (url.contains(blogId))
                {
                    return false;
                }
                else if (url.startsWith("https://www.gamestudio.example") || url.startsWith("https://gamestudio.example"))
                {
                }
                else
                {
                    OSFunction.openURL(url);
                }

                // Returning true cancels the navigation in this view. Outside links have already
                // gone to OSFunction.openURL, and other pages on the listed hosts are just
                // dropped.
                return true;
            }

            // String overload with the same rules as the request-based one, for platform versions
            // that still call it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.contains(blogId))
                {
                    return false;
                }
                else if (url.startsWith("https://www.gamestudio.example") || url.startsWith("https://gamestudio.example"))
                {
                }
                else
                {
                    OSFunction.openURL(url);
                }

                return true;
            }

            public void onPageFinished(WebView view, String url)
            {
                mWebView.scrollTo(0, 0);   // Scroll back to the top.
                // Reveals the WebView that loadUrl set INVISIBLE, so the page appears only once it
                // has loaded.
                mWebView.setVisibility(View.VISIBLE);

                if (mProgressBar != null)
                {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Only updates below 100 show and advance the bar. An update of 100 leaves it as
                // it is, and onPageFinished hides it.
                if (mProgressBar != null && newProgress < 100)
                {
                    if (mProgressBar.getVisibility() != View.VISIBLE)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    mProgressBar.setProgress(newProgress);
                }
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setBackgroundColor(Color.rgb(200, 200, 200));

        mWebView.loadUrl("about:blank");

        mCloseButton = new Button(_context);

        mCloseButton.setTextSize(20);
        mCloseButton.setText(_context.getString(R.string.ID_TIPS_WEBVIEW_CLOSE));
        mCloseButton.setBackgroundColor(Color.rgb(20, 20, 20));
        mCloseButton.setTextColor(Color.WHITE);

        // Height in pixels from 60 density units, e.g. density 2.0 gives 120 px.
        mCloseButton.setHeight((int) (60.0f * OSFunction.getDensity()));

        LinearLayout linearLayout = new LinearLayout(_context);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setWeightSum(1.0f);

        // With weight sum 1, a WebView of weight 1 and height 0 gets all the height left after the
        // fixed bar and the wrap-content button.
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        webViewParams.weight = 1.0f;

        linearLayout.addView(mWebView, webViewParams);

        mProgressBar = new ProgressBar(_context, null, android.R.attr.progressBarStyleHorizontal);

        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.GONE);

        mProgressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(0, 180, 255)));
        // An 8 dp strip; density 3.0 gives 24 px.
        int height = (int) (8.0f * OSFunction.getDensity());
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        linearLayout.addView(mProgressBar, progressBarParams);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 0.0f;

        linearLayout.addView(mCloseButton, buttonParams);

        LayoutParams tipsViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(linearLayout, tipsViewParams);

        setBackgroundColor(Color.DKGRAY);
    }

    public void hide()
    {
        setVisibility(View.GONE);
    }

    /**
     * Overrides View.isShown to check only this view's own visibility, ignoring whether its
     * ancestors are visible or attached.
     */
    @Override
    public boolean isShown()
    {
        return (getVisibility() == View.VISIBLE);
    }

    public void loadUrl(String _url)
    {
        // A null or empty URL is ignored, and the current page and blogId stay as they were.
        if (_url == null || _url.isEmpty())
        {
            return;
        }

        // Keep the post id so that links to this post stay in the view.
        Uri parsed = Uri.parse(_url);
        // getQueryParameter returns null when p is absent, so blogId then becomes the text p=null.
        String id = parsed.getQueryParameter("p");
        blogId = "p=" + id;

        // Hidden until the page has finished loading.

        mWebView.setVisibility(View.INVISIBLE);
        // Drops the back/forward list of the earlier post before the new one loads.
        mWebView.clearHistory();
        mWebView.loadUrl(_url);
    }

    public void setCloseButtonClickListner(OnClickListener _listener)
    {
        mCloseButton.setOnClickListener(_listener);
    }

    public void show()
    {
        setVisibility(View.VISIBLE);
    }
}
