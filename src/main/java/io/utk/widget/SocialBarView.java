/*
 * Shows a row of buttons that link to social profiles. The row stays hidden for good once the user
 * closes it. The constructor reads a saved flag; if it is off, the view hides itself and never
 * inflates the buttons, and setUsers then does nothing. Otherwise setUsers passes each name to a
 * setter that shows or hides the matching button. A click opens that profile, trying the matching
 * app first for some networks and otherwise using openUrlInBrowser, and sends an event to the
 * tracker if one was set.
 */
package io.utk.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.utk.common.Toast;
import io.utk.creator.skin.R;
import io.utk.util.AppUtils;
import io.utk.util.LogUtils;
import io.utk.util.PreferenceUtils;
import io.utk.util.ViewUtils;

public class SocialBarView extends LinearLayout implements View.OnClickListener {

  /**
   * Mirrors the saved preference at construction time. When it is false, the button fields stay
   * null, so setUsers must return before touching them.
   */
  private boolean showSocialBar = true;

  private ImageButton btnTwitter;
  private ImageButton btnYouTube;
  private ImageButton btnFacebook;
  private ImageButton btnGooglePlus;
  private ImageButton btnInstagram;
  private ImageButton btnClose;

  /**
   * Profile names used to build the links. Each is set only from a non-empty argument.
   */
  private String twitterUser;
  private String youtubeUser;
  private String facebookUser;
  private String googlePlusUser;
  private String instagramUser;

  /**
   * Optional. While it is null, onClick opens links without sending analytics events.
   */
  private Tracker tracker;

  public SocialBarView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The flag defaults to true, so the bar shows until the close button saves false.
    if (!PreferenceUtils.getSavedBoolean(context, "show_social_bar", true)) {
      showSocialBar = false;
      setVisibility(GONE);
      return;
    }

    LayoutInflater.from(context).inflate(R.layout.view_social_bar, this, true);

    this.btnTwitter = (ImageButton) findViewById(io.utk.R.id.social_bar_twitter);
    this.btnYouTube = (ImageButton) findViewById(io.utk.R.id.social_bar_youtube);
    this.btnFacebook = (ImageButton) findViewById(io.utk.R.id.social_bar_facebook);
    this.btnGooglePlus = (ImageButton) findViewById(io.utk.R.id.social_bar_google_plus);
    this.btnInstagram = (ImageButton) findViewById(io.utk.R.id.social_bar_instagram);
    this.btnClose = (ImageButton) findViewById(io.utk.R.id.social_bar_close);

    // Every button, including close, routes its clicks to onClick. Only the close button is not
    // passed through ripple.
    ViewUtils.ripple(this.btnTwitter).setOnClickListener(this);
    ViewUtils.ripple(this.btnYouTube).setOnClickListener(this);
    ViewUtils.ripple(this.btnFacebook).setOnClickListener(this);
    ViewUtils.ripple(this.btnGooglePlus).setOnClickListener(this);
    ViewUtils.ripple(this.btnInstagram).setOnClickListener(this);
    this.btnClose.setOnClickListener(this);
  }

  public void setUsers(
      final String twitterUser, final String youtubeUser,
      final String facebookUser, final String googlePlusUser, final String instagramUser) {

    // Returns early when the bar was hidden at construction, because the buttons were never
    // inflated.
    if (!showSocialBar) return;

    // Posting defers the setter calls to the view's UI thread queue, so callers need not be on
    // that thread.
    post(new Runnable() {
      @Override
      public void run() {
        // Guards against a view that has no context by the time the posted task runs.
        if (getContext() == null) {
          return;
        }

        setTwitterUser(twitterUser);
        setYouTubeUser(youtubeUser);
        setFacebookUser(facebookUser);
        setGooglePlusUser(googlePlusUser);
        setInstagramUser(instagramUser);
      }
    });
  }

  /**
   * A null or empty name hides the button but keeps any name stored earlier. Returns this so calls
   * can be chained.
   */
  public SocialBarView setTwitterUser(String user) {
    if (!TextUtils.isEmpty(user)) {
      this.twitterUser = user;
      this.btnTwitter.setVisibility(VISIBLE);
    } else {
      this.btnTwitter.setVisibility(GONE);
    }
    return this;
  }

  public SocialBarView setYouTubeUser(String user) {
    if (!TextUtils.isEmpty(user)) {
      this.youtubeUser = user;
      this.btnYouTube.setVisibility(VISIBLE);
    } else {
      this.btnYouTube.setVisibility(GONE);
    }
    return this;
  }

  public SocialBarView setFacebookUser(String user) {
    if (!TextUtils.isEmpty(user)) {
      this.facebookUser = user;
      this.btnFacebook.setVisibility(VISIBLE);
    } else {
      this.btnFacebook.setVisibility(GONE);
    }
    return this;
  }

  public SocialBarView setGooglePlusUser(String user) {
    if (!TextUtils.isEmpty(user)) {
      this.googlePlusUser = user;
      this.btnGooglePlus.setVisibility(VISIBLE);
    } else {
      this.btnGooglePlus.setVisibility(GONE);
    }
    return this;
  }

  public SocialBarView setInstagramUser(String user) {
    if (!TextUtils.isEmpty(user)) {
      this.instagramUser = user;

      this.btnInstagram.setVisibility(VISIBLE);
    } else {
      this.btnInstagram.setVisibility(GONE);
    }
    return this;
  }

  public SocialBarView setTracker(Tracker tracker) {
    this.tracker = tracker;
    return this;
  }

  @Override
  public void onClick(View v) {
    String label;

    // Each known id opens its link and sets the event label. An unknown id returns before any
    // tracking.
    switch (v.getId()) {
      case io.utk.R.id.social_bar_twitter:
        openTwitter();
        label = "Twitter";
        break;
      case io.utk.R.id.social_bar_youtube:
        openYouTube();
        label = "YouTube";
        break;
      case io.utk.R.id.social_bar_facebook:
        openFacebook();
        label = "Facebook";
        break;
      case io.utk.R.id.social_bar_google_plus:
        openGooglePlus();
        label = "Google+";
        break;
      case io.utk.R.id.social_bar_instagram:
        openInstagram();
        label = "Instagram";
        break;
      case io.utk.R.id.social_bar_close:
        // Saving false makes the next bar constructed with this context hide itself at once.
        setVisibility(GONE);
        PreferenceUtils.save(getContext(), "show_social_bar", false);
        label = "Close";
        break;
      default:
        return;
    }

    // One event is sent per handled click, labelled with the network name or Close.
    if (tracker != null) {
      tracker.send(new HitBuilders.EventBuilder()
          .setCategory("SocialBar")
          .setAction("Click")
          .setLabel(label)
          .build());
    }
  }

  private void openTwitter() {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("twitter://user?screen_name=" + this.twitterUser));
      getContext().startActivity(intent);
    } catch (Exception e) {
      openUrlInBrowser("https://twitter.com/" + this.twitterUser);
    }
  }

  private void openYouTube() {
    openUrlInBrowser("https://youtube.com/" + this.youtubeUser);
  }

  private void openFacebook() {

    String uri;
    // With the app installed, the profile URL is wrapped in an fb: URI so the app shows it. Both
    // forms go through openUrlInBrowser, which fires a plain view intent.
    boolean isFacebookAppInstalled = AppUtils.isInstalled(getContext(), "com.facebook.katana");
    if (isFacebookAppInstalled) {
      uri = "fb://facewebmodal/f?href=https://facebook.com/" + facebookUser;
    } else {
      uri = "https://facebook.com/" + facebookUser;
    }

    openUrlInBrowser(uri);
  }

  private void openGooglePlus() {
    String uri = "https://google.com/+" + this.googlePlusUser;

    openUrlInBrowser(uri);
  }

  private void openInstagram() {
    String instagramUrl = "http://instagram.com/_u/" + instagramUser;

    Uri instagramUri = Uri.parse(instagramUrl);
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, instagramUri);
      // Limiting the intent to that package makes startActivity throw ActivityNotFoundException
      // when the app is absent. The same URL is then opened by whatever handles it.
      intent.setPackage("com.instagram.android");
      getContext().startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      openUrlInBrowser(instagramUrl);
    }
  }

  private void openUrlInBrowser(String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // Only a missing handler is caught: it is logged and the user is shown a toast. Any other
    // exception propagates to the caller.
    try {
      getContext().startActivity(intent);
    } catch (ActivityNotFoundException e) {
      LogUtils.log(SocialBarView.class, "No browser found to open url.", e);
      Toast.makeText(getContext(), "No browser installed.", Toast.LENGTH_LONG).show();
    }
  }
}
