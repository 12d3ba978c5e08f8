/*
 * Shows a web page inside the app with a progress bar tinted in a caller-chosen colour.
 * newInstance stores the URL and colour, and onSaveInstanceState and onCreate carry them across
 * recreation. init inflates the WebView layout, and load configures the WebView, starts loading
 * and installs its clients. The page client hands links on the app's own host to the activity as a
 * VIEW intent. The chrome client refreshes the action bar from the page title and slides the
 * progress bar in below 100% and out at 100%. WebView pause, resume and destroy follow the
 * fragment's lifecycle from Honeycomb on.
 */
package io.utk.ui.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.numberprogressbar.NumberProgressBar;

import io.utk.creator.skin.R;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

public class WebViewFragment extends BaseFragment {

    private String url;
    private WebView webView;
    private int color;
    private NumberProgressBar progressBar;

    public static WebViewFragment newInstance(String url, int color) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.color = color;
        fragment.url = url;
        return fragment;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public int actionBarColor() {
        return color;
    }

    @Override
    public CharSequence actionBarTitle() {
        // Shows the page title once the WebView has a non-empty one, and a loading string before
        // that.
        if (webView != null && !TextUtils.isEmpty(webView.getTitle())) {
            return webView.getTitle();
        }
        return getSafeString(R.string.generic_loading);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Both keys must be present; otherwise the values set by newInstance stay in place.
            if (savedInstanceState.containsKey("WebViewFragment:Url") && savedInstanceState.containsKey("WebViewFragment:Color")) {
                url = savedInstanceState.getString("WebViewFragment:Url");
                color = savedInstanceState.getInt("WebViewFragment:Color");
            }
        }
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view replaces the webView reference below, so the previous WebView is
        // destroyed first.
        if (webView != null) {
            webView.destroy();
        }
        View root;
        try {
            root = inflater.inflate(R.layout.fragment_webview, container, false);
        } catch (InflateException e) {
            Helper.showErrorAlert(getActivity(), "Failed to initialize WebView, please try again later.", e, true);
            utkActivity.onBackPressed();
            return new View(getActivity());
        }
        progressBar = (NumberProgressBar) root.findViewById(io.utk.R.id.fragment_webview_progress_bar);
        webView = (WebView) root.findViewById(io.utk.R.id.fragment_webview_webview);
        return root;
    }

    @Override
    public void load() {
        // Starts hidden so that the first progress value below 100 triggers the slide-in branch.
        progressBar.setVisibility(View.GONE);
        progressBar.setReachedBarColor(color);
        progressBar.setProgressTextColor(color);
        WebSettings settings = webView.getSettings();
        // JavaScript and the app cache are on, password saving is off, and the user agent comes
        // from Helper.
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setSavePassword(false);
        settings.setUserAgentString(Helper.getUTKUserAgent(getActivity()));
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links to the app's own site are handed to the activity instead of the WebView
                if (TextUtils.isEmpty(url) || Uri.parse(url).getHost() == null || !Uri.parse(url).getHost().equalsIgnoreCase("content-site.example")) {
                    // False lets the WebView load the URL itself; this covers empty URLs, URLs
                    // without a host and any other host, with the host compared
                    // case-insensitively.
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // The link goes to the activity's onNewIntent directly, and true keeps the WebView
                // from loading it.
                utkActivity.onNewIntent(intent);
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Runs on every progress tick so the action bar picks up the page title as soon as
                // it is known.
                initActionBar();
                progressBar.setProgress(newProgress);
                // At 100 with the bar visible it slides out and is hidden at the end; below 100
                // with the bar gone, for example at 30, it is made visible and slides in. A bar
                // already in the matching state is left alone.
                if (newProgress >= 100 && progressBar.getVisibility() == View.VISIBLE) {
                    YoYo.with(Techniques.SlideOutUp).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Hidden only after the slide-out finishes, which lets the next page's
                            // progress trigger the slide-in again.
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(progressBar);
                } else if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    YoYo.with(Techniques.SlideInDown).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Made visible at the start so the slide-in animation can be seen.
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(progressBar);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys onCreate reads back.
        outState.putString("WebViewFragment:Url", url);
        outState.putInt("WebViewFragment:Color", color);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // WebView.onPause is public only from Honeycomb (API 11); any exception is logged
            // rather than rethrown.
            if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        } catch (Exception e) {
            LogUtils.log(WebViewFragment.class, "Failed to pause webview.", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Same API 11 condition as onPause; a failure is logged and the fragment keeps
                // resuming.
                webView.onResume();
            }
        } catch (Exception e) {
            LogUtils.log(WebViewFragment.class, "Failed to resume webview.", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Nulling the field after destroy stops init and the pause and resume handlers
                // from using a destroyed WebView; below Honeycomb it is not destroyed here.
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            LogUtils.log(WebViewFragment.class, "Failed to destroy webview.", e);
        }
        super.onDestroy();
    }
}
