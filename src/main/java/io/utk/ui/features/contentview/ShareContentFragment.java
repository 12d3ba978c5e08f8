/*
 * Shows sharing choices for one Content item: the share link, copying it, opening it, and sending
 * the main screenshot as an image. newInstance stores the item in a field, init inflates the
 * layout and routes every button and the preview image to onClick, and load shows or hides the
 * screenshot preview. onClick either fills a shared Intent and starts it at the end, or handles
 * the action itself and returns early. Image sharing downloads the screenshot into the external
 * cache with Ion and sends the saved file from its callback. Each action records an analytics
 * event first.
 */
package io.utk.ui.features.contentview;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.content.model.Content;
import io.utk.creator.skin.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.Helper;
import io.utk.util.ShareUtils;
import io.utk.util.ViewUtils;
import io.utk.widget.PhotoViewDialog;

import java.io.File;

public class ShareContentFragment extends BaseFragment implements
		View.OnClickListener {

	private Content content;
	private Button btnImage, btnLink, btnLinkCopy, btnLinkOpen;
	private ViewGroup imageContainer;
	private ImageView ivImage;
	private ProgressDialog progressDialog;

	/**
	 * The item is kept only in this field, not in the arguments bundle; the null checks in the
	 * other methods cover it being absent.
	 */
	public static ShareContentFragment newInstance(Content content) {
		ShareContentFragment fragment = new ShareContentFragment();
		fragment.content = content;
		return fragment;
	}

	@Override
	public int actionBarColor() {
		// With no item a fixed colour is used; otherwise the colour depends on the content type.
		return content == null ? -12876154 : getColor(content
				.getContentType());
	}

	@Override
	public CharSequence actionBarTitle() {
		return getSafeString(R.string.generic_share);
	}

	@Override
	public CharSequence actionBarSubTitle() {
		return content == null ? null : content.getName();
	}

	@Override
	public boolean needsFailureLayout() {
		return false;
	}

	@Override
	public View init(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = layoutInflater.inflate(R.layout.layout_share_content,
				container, false);
		btnLink = (Button) layout.findViewById(io.utk.R.id.layout_share_content_btn_link);
		btnLinkCopy = (Button) layout
				.findViewById(io.utk.R.id.layout_share_content_btn_link_copy);
		btnLinkOpen = (Button) layout
				.findViewById(io.utk.R.id.layout_share_content_btn_link_open);
		btnImage = (Button) layout.findViewById(io.utk.R.id.layout_share_content_btn_image);
		imageContainer = (ViewGroup) layout
				.findViewById(io.utk.R.id.layout_share_content_image_container);
		ivImage = (ImageView) layout.findViewById(io.utk.R.id.layout_share_content_iv_image);
		// Created once per inflated layout and reused by the image download to show progress.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.generic_loading));
		// ripple returns the view, so the listener can be chained; all five views end up in
		// onClick.
		ViewUtils.ripple(btnLink).setOnClickListener(this);
		ViewUtils.ripple(btnLinkCopy).setOnClickListener(this);
		ViewUtils.ripple(btnLinkOpen).setOnClickListener(this);
		ViewUtils.ripple(btnImage).setOnClickListener(this);
		ViewUtils.ripple(ivImage).setOnClickListener(this);
		return layout;
	}

	@Override
	public void load() {
		if (!isLiving() || content == null) {
			return;
		}
		// The preview is hidden if there are no screenshots or the main one is empty, and loaded
		// scaled to fit otherwise.
		if (content.getScreenshots().isEmpty() || TextUtils.isEmpty(content.getMainScreenshot())) {
			imageContainer.setVisibility(View.GONE);
		} else {
			imageContainer.setVisibility(View.VISIBLE);
			Picasso.get().load(content.getMainScreenshot()).fit().centerInside().into(ivImage);
		}
	}

	@Override
	public boolean needsInternet() {
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (!isLiving() || content == null) {
			return;
		}
		// Only the two link cases fill this intent; every other case returns before the
		// startActivity below.
		Intent intent = new Intent();
		switch (v.getId()) {
			case io.utk.R.id.layout_share_content_btn_link: {
				trackShareEvent("Share Link");
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, getShareUrl());
				intent.setType("text/plain");
			}
			break;
			// Copying needs no other app, so it confirms with a toast and returns.
			case io.utk.R.id.layout_share_content_btn_link_copy: {
				trackShareEvent("Copy Link");
				Helper.copyToClipboard(getActivity(), content.getName(),
						getShareUrl());
				Toast.makeText(getActivity(), R.string.content_view_copy_link_success,
						Toast.LENGTH_SHORT).show();
				return;
			}
			case io.utk.R.id.layout_share_content_btn_link_open: {
				trackShareEvent("Open Link");
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getShareUrl()));
			}
			break;
			// The file name comes from the item's hashCode, e.g. 42 gives "42.png" in the external
			// cache directory, so sharing the same item again writes to the same name.
			case io.utk.R.id.layout_share_content_btn_image: {
				trackShareEvent("Share Image");
				progressDialog.show();
				Ion
						.with(getActivity())
						.load(content.getMainScreenshot())
						.progressDialog(progressDialog)
						.write(new File(getActivity().getExternalCacheDir(), Integer.toString(content.hashCode()) + ".png"))
						.setCallback(new FutureCallback<File>() {
							@DebugLog
							@Override
							public void onCompleted(Exception e, File file) {
								// The download can finish after the fragment is gone; checking
								// first keeps the dialog and intent from touching a dead screen.
								if (!isLiving()) {
									return;
								}
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.cancel();
								}
								if (e == null && file != null) {
									// A reported success still needs a real regular file;
									// otherwise nothing is shown.
									if (!file.exists() || !file.isFile())
										return;
									try {
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
										intent.setType("image/*");
										startActivity(intent);
									} catch (ActivityNotFoundException ane) {
										Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
									}
								} else {
									// Reached on any exception and also when no file came back.
									Helper.showErrorAlert(getActivity(),
											"Something went wrong.", e, true);
								}
							}
						});

			}
			return;
			// Tapping the preview opens the screenshot in a full-size dialog that lets the user
			// download it.
			case io.utk.R.id.layout_share_content_iv_image:
				new PhotoViewDialog(getActivity(), content.getMainScreenshot()).allowDownload(true).show();
				return;
		}
		// Runs only for Share Link (ACTION_SEND, plain text) and Open Link (ACTION_VIEW on the
		// URL); a missing handler shows a toast instead of crashing.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			Toast.makeText(getActivity(), "No app found to handle the request", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Every event uses the "Share Content" category, with the button's label as the action.
	 */
	private void trackShareEvent(String action) {
		utkActivity.utkApplication.sendTrackerEvent(new HitBuilders.EventBuilder()
				.setCategory("Share Content").setAction(action).build());
	}

	/**
	 * The link is built from the item's type, id and name.
	 */
	private String getShareUrl() {
		return ShareUtils.getShareUrl(content.getContentType(), content.getId(),
				content.getName());
	}

}
