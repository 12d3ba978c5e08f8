/*
 * Lets a signed-in user edit one piece of content: it shows the current name and description,
 * opens an input dialog for the name, description or video, and launches an external picker for a
 * banner image or a set of screenshots. Every edit ends in a multipart upload through Ion that
 * carries the user's uid and token next to the new value, while one shared ProgressDialog shows
 * progress. Pickers are started through the parent fragment, so their results reach
 * onActivityResult only because the parent forwards them, as EditContentTabs does for its child
 * pages. All three upload callbacks treat a JSON body with success 1 and code 200 as success and
 * leave the screen; anything else shows an alert or the returned HTML page.
 */
package io.utk.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.content.model.Content;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.user.model.LoggedInUser;
import io.utk.util.API;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class EditContentFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onCreate and, being static, shared by every instance; the upload callbacks call
     * its back action to close the editor after a successful update.
     */
    private static UTKActivity utkActivity;
    /**
     * Comes from newInstance, or from the saved state in onCreate after the fragment is recreated;
     * its type and id build every request URL.
     */
    private Content content;
    /**
     * Only set through newInstance and never written to the saved state; its uid and token go into
     * every upload as the "me" and "token" parts.
     */
    private LoggedInUser user;
    private Button btnName;
    private Button btnDescription;
    private Button btnVideo;
    private Button btnChooseBanner;
    private Button btnChooseScreenshots;
    private ImageView ivBanner;
    /**
     * One dialog reused by the name, description, video, banner and screenshot uploads; each path
     * sets its own message before showing it, and each callback cancels it.
     */
    private ProgressDialog progressDialog;
    private UnderlinePageIndicator indicator;
    private ViewPager viewPager;
    /**
     * Files from the latest multi-pick; the screenshot pager adapter reads its size and entries
     * directly, so it must be filled before a new adapter is set.
     */
    private List<File> screeniesList;
    private ViewGroup screenshotLayout;
    private ViewGroup serverLayout;

    /**
     * Stores the arguments in fields instead of an arguments Bundle, so after the system recreates
     * the fragment only content comes back, through onSaveInstanceState and onCreate.
     */
    public static EditContentFragment newInstance(Content content, LoggedInUser user) {
        EditContentFragment fragment = new EditContentFragment();
        fragment.content = content;
        fragment.user = user;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utkActivity = (UTKActivity) getActivity();
        // The instanceof check keeps the cast from failing when the key holds something other than
        // a Content; otherwise the value from newInstance stays.
        if (savedInstanceState != null && savedInstanceState.containsKey("EditContentFragment:content")) {
            if (savedInstanceState.getSerializable("EditContentFragment:content") instanceof Content) {
                content = (Content) savedInstanceState.getSerializable("EditContentFragment:content");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_content_edit, container, false);

        btnName = view.findViewById(io.utk.R.id.layout_edit_content_name);
        btnDescription = view.findViewById(io.utk.R.id.layout_edit_content_description);
        btnVideo = view.findViewById(io.utk.R.id.layout_edit_content_video);
        btnChooseBanner = view.findViewById(io.utk.R.id.layout_edit_content_choose_server_banner);
        ivBanner = view.findViewById(io.utk.R.id.layout_edit_content_server_banner);
        btnChooseScreenshots = view.findViewById(io.utk.R.id.layout_edit_content_screenshot);
        serverLayout = view.findViewById(io.utk.R.id.layout_edit_content_server_layout);
        screenshotLayout = view.findViewById(io.utk.R.id.layout_edit_content_screenshot_layout);
        viewPager = view.findViewById(io.utk.R.id.layout_edit_content_screenshot_viewpager);
        indicator = view.findViewById(io.utk.R.id.layout_edit_content_screenshot_indicator);

        // Not cancelable, so the user can't dismiss it while an upload runs; determinate with
        // progress 0 so Ion's progressDialog binding can drive the bar from zero.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);

        // The ripple helper's return value is used to attach the listener, so all five buttons end
        // up in onClick.
        ViewUtils.ripple(btnName).setOnClickListener(this);
        ViewUtils.ripple(btnDescription).setOnClickListener(this);
        ViewUtils.ripple(btnVideo).setOnClickListener(this);
        ViewUtils.ripple(btnChooseBanner).setOnClickListener(this);
        ViewUtils.ripple(btnChooseScreenshots).setOnClickListener(this);

        // Created empty for each new view; onActivityResult clears and refills it on every
        // screenshot pick.
        screeniesList = new ArrayList<>();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the name and description buttons and the type-dependent layout
        // visibility are set each time the fragment becomes visible.
        populateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the content is saved, under the same key onCreate reads back.
        outState.putSerializable("EditContentFragment:content", content);
    }

    @Override
    public void onClick(View view) {
        // The two picker buttons start an external pick activity; every other id, including name,
        // description and video, goes to showDialog, which ignores ids it doesn't handle.
        switch (view.getId()) {
            case io.utk.R.id.layout_edit_content_choose_server_banner:
                // Started from the parent fragment so the result comes back to it; request code
                // 1257 marks a banner pick and 1258 a screenshot pick in onActivityResult.
                getParentFragment().startActivityForResult(new Intent("luminous.ACTION_PICK")
                        .putExtra("color", 0xFFD50000)
                        .setPackage("io.utk.creator.skin"), 1257);
                break;
            case io.utk.R.id.layout_edit_content_screenshot:
                getParentFragment().startActivityForResult(new Intent("luminous.ACTION_MULTIPLE_PICK")
                        .putExtra("color", BaseFragment.getColor(content.getContentType()))
                        .setPackage("io.utk.creator.skin"), 1258);
                break;
            default:
                showDialog(view.getId());
                break;
        }
    }

    @DebugLog
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so cancelled picks and results arriving after the fragment is
        // gone do nothing.
        if (isAdded() && resultCode == -1 && data != null) {
            if (requestCode == 1258 && data.hasExtra("all_path")) {
                // Screenshot
                String[] allPaths = data.getStringArrayExtra("all_path");
                // An empty selection returns without touching the list or the pager.
                if (allPaths.length <= 0) {
                    return;
                }
                // Checked before the list is cleared, so picking 21 images shows the alert and
                // leaves the previous selection and pager as they were.
                if (allPaths.length > 20) {
                    Helper.showErrorAlert(getActivity(), "You can't choose more than 20 Images at the moment.", null, true);
                    return;
                }
                if (screeniesList.size() != 0) {
                    // We have a fresh start
                    screeniesList.clear();
                }
                for (String path : allPaths) {
                    screeniesList.add(new File(path));
                }
                screenshotLayout.setVisibility(View.VISIBLE);
                // A fresh adapter is set on each pick so the pager reflects the refilled list, and
                // the offscreen limit equals the list size, so with 20 images all 20 pages are
                // kept alive.
                viewPager.setAdapter(new ScreenshotsFragmentPagerAdapter(getChildFragmentManager()));
                viewPager.setOffscreenPageLimit(screeniesList.size());
                indicator.setViewPager(viewPager);
                progressDialog.setMessage("Uploading screenshots...");
                progressDialog.show();
                // The endpoint is formatted with the content type and id, using the locale
                // constant for the number formatting.
                final String url = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_CONTENT_UPDATE_SCREENSHOTS,
                        content.getContentType(), content.getId());
                // The casts are needed because each step of Ion's fluent builder returns a
                // narrower interface type; keeping the builder in b lets the loop below add parts
                // to it.
                Builders.Any.B b = (Builders.Any.B) Ion.with(getActivity())
                        .load(url)
                        .progressDialog(progressDialog)
                        .setTimeout(60 * 1000);
                for (File file : screeniesList) {
                    // Each file is added under the same "pics[]" part name, so the request carries
                    // all of them as one repeated field.
                    b.setMultipartFile("pics[]", file);
                }
                ((Builders.Any.M) ((Builders.Any.M) b
                        .setMultipartParameter("me", Long.toString(user.getUid())))
                        .setMultipartParameter("token", user.getToken()))
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @DebugLog
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (!isAdded() || isDetached() || isRemoving()) return; // the fragment is gone
                                // Dismiss the Dialog
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }
                                // The JSON path needs no exception, a non-empty body and a body
                                // that doesn't start with an HTML doctype.
                                if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                    try {
                                        JSONObject res = new JSONObject(result);
                                        // Success needs both success 1 and code 200; any other
                                        // pair shows the server's message with its code. A missing
                                        // key makes getInt or getString throw, which lands in the
                                        // JSONException branch.
                                        if (res.getInt("success") == 1 && res.getInt("code") == 200) {
                                            Toast.makeText(getActivity(),
                                                    "Updated Screenshots",
                                                    Toast.LENGTH_LONG).show();
                                            // After a successful upload the editor is closed
                                            // through the activity's back action.
                                            utkActivity.onBackPressed();
                                        } else {
                                            Helper.showErrorAlert(getActivity(), res.getString("message") + "\n\nError Code: " + res.getInt("code"), null, true);
                                        }
                                    } catch (JSONException e1) {
                                        Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e1, true);
                                    }
                                } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                    // An HTML body is shown as a page together with the URL that
                                    // produced it.
                                    Helper.showErrorPage(getActivity(), url, result);
                                } else {
                                    // Reached on a transport exception or an empty body; e may be
                                    // null in the empty-body case.
                                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                                }
                            }
                        });
            } else if (requestCode == 1257 && data.hasExtra("single_path")) {
                // Banner
                File banner = new File(data.getStringExtra("single_path"));
                // The preview is shown locally right away, before and independent of the upload's
                // outcome, so the banner stays visible even when the upload later fails.
                Picasso.get().load(banner)
                        .placeholder(R.drawable.utk_img_placeholder_small)
                        .centerCrop()
                        .fit()
                        .into(ivBanner);
                ivBanner.setVisibility(View.VISIBLE);
                progressDialog.setMessage("Uploading banner...");
                progressDialog.show();
                // Same type-and-id URL pattern as the screenshots, but sends a single "banner"
                // file part.
                final String url = String.format(API.URL_CONTENT_UPDATE_BANNER, content.getContentType(), content.getId());
                ((Builders.Any.M) ((Builders.Any.M) ((Builders.Any.B) Ion.with(getActivity())
                        .load(url)
                        .progressDialog(progressDialog)
                        .setTimeout(60 * 1000))
                        .setMultipartFile("banner", banner)
                        .setMultipartParameter("me", Long.toString(user.getUid())))
                        .setMultipartParameter("token", user.getToken()))
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @DebugLog
                            @Override
                            public void onCompleted(Exception e, String result) {
                                // Same handling as the screenshot callback: bail out if detached,
                                // cancel the dialog, then success toast, server error alert, HTML
                                // page or generic alert.
                                if (!isAdded() || isDetached() || isRemoving()) return; // the fragment is gone
                                // Dismiss the Dialog
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                }
                                if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                    try {
                                        JSONObject res = new JSONObject(result);
                                        if (res.getInt("success") == 1 && res.getInt("code") == 200) {
                                            Toast.makeText(getActivity(),
                                                    "Updated banner",
                                                    Toast.LENGTH_LONG).show();
                                            utkActivity.onBackPressed();
                                        } else {
                                            Helper.showErrorAlert(getActivity(), res.getString("message") + "\n\nError Code: " + res.getInt("code"), null, true);
                                        }
                                    } catch (JSONException e1) {
                                        Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e1, true);
                                    }
                                } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                    Helper.showErrorPage(getActivity(), url, result);
                                } else {
                                    Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Returns early when no content is set. Type 5 hides both the screenshot button and the
     * screenshot area, and type 4 shows the server layout; other types keep the layout's defaults.
     */
    private void populateViews() {
        if (content == null) {
            return;
        }
        btnName.setText(content.getName());
        btnDescription.setText(content.getDescription());
        if (content.getContentType() == 5) {
            // We hide the "Choose Screenshots" Button for this content type
            btnChooseScreenshots.setVisibility(View.GONE);
            screenshotLayout.setVisibility(View.GONE);
        } else if (content.getContentType() == 4) {
            // Shows the server layout in Edit Mode
            serverLayout.setVisibility(View.VISIBLE);
        }
    }

    @DebugLog
    private void showDialog(int action) {
        // Guards against the dialog being built after the fragment has left its activity, since
        // every view below needs getActivity().
        if (!isAdded() || isDetached() || getActivity() == null) {
            return;
        }
        String url;
        String key;
        String title;
        final FloatLabeledEditText customView;
        // Maps the clicked button to an endpoint, a form field key and a title. Name and
        // description prefill the field with the current value, while the video field starts
        // empty; any other id returns without a dialog.
        switch (action) {
            case io.utk.R.id.layout_edit_content_name:
                url = API.URL_CONTENT_UPDATE_NAME;
                key = "name";
                title = "Edit Name";
                customView = new FloatLabeledEditText(getActivity());
                customView.setHint("Name");
                customView.setText(content.getName());
                break;
            case io.utk.R.id.layout_edit_content_description:
                url = API.URL_CONTENT_UPDATE_DESCRIPTION;
                key = "description";
                title = "Edit Description";
                customView = new FloatLabeledEditText(getActivity());
                customView.setHint("Description");
                customView.setText(content.getDescription());
                break;
            case io.utk.R.id.layout_edit_content_video:
                url = API.URL_CONTENT_UPDATE_VIDEO;
                key = "video_id";
                title = "Edit Video";
                customView = new FloatLabeledEditText(getActivity());
                customView.setHint("YouTube link");
                break;
            default:
                return;
        }
        // The chosen endpoint pattern is filled with the content type and id, for example type 3
        // and id 42 both go into the format string.
        final String requestUrl = String.format(url, content.getContentType(), content.getId());
        // Copy of the key used inside the dialog listener and the upload callback.
        final String finalKey = key;
        new CustomDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveText(R.string.generic_save)
                .setPositiveColor(BaseFragment.getColor(content.getContentType()))
                .setNegativeText(R.string.generic_cancel)
                .setCustomView(customView)
                .setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(DialogInterface dialog) {
                        // setMultipartParameters takes lists of values per key, so the single
                        // trimmed value is wrapped in a one-element list.
                        Map<String, List<String>> map = new HashMap<>();
                        // Input judged empty by Helper.isEmpty sends nothing and only shows a
                        // toast; the dialog's own dismissal is left to CustomDialog.
                        if (!Helper.isEmpty(customView)) {
                            String value = customView.getText().toString().trim();
                            map.put(finalKey, Collections.singletonList(value));
                            // Uses the raw form key in the message, so a video edit shows
                            // "Updating video_id".
                            progressDialog.setMessage("Updating " + finalKey);
                            progressDialog.show();
                            ((Builders.Any.M) ((Builders.Any.M) ((Builders.Any.B) ((Builders.Any.B) Ion.with(getActivity())
                                    .load(requestUrl))
                                    .progressDialog(progressDialog)
                                    .setTimeout(60 * 1000))
                                    .setMultipartParameters(map)
                                    .setMultipartParameter("me", Long.toString(user.getUid())))
                                    .setMultipartParameter("token", user.getToken()))
                                    .asString()
                                    .setCallback(new FutureCallback<String>() {
                                        @DebugLog
                                        @Override
                                        public void onCompleted(Exception e, String result) {
                                            // Same outcome handling as the banner and screenshot
                                            // uploads; requestUrl is passed to the error page so
                                            // the failing endpoint is shown.
                                            if (!isAdded() || isDetached() || isRemoving()) return; // the fragment is gone
                                            // Dismiss the Dialog
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.cancel();
                                            }
                                            if (e == null && !TextUtils.isEmpty(result) && !result.startsWith("<!DOCTYPE html>")) {
                                                try {
                                                    JSONObject res = new JSONObject(result);
                                                    if (res.getInt("success") == 1 && res.getInt("code") == 200) {
                                                        // The toast names the form key, for example "Updated
                                                        // name", before the editor closes.
                                                        Toast.makeText(getActivity(),
                                                                "Updated " + finalKey,
                                                                Toast.LENGTH_LONG).show();
                                                        utkActivity.onBackPressed();
                                                    } else {
                                                        Helper.showErrorAlert(getActivity(), res.getString("message") + "\n\nError Code: " + res.getInt("code"), null, true);
                                                    }
                                                } catch (JSONException e1) {
                                                    Helper.showErrorAlert(getActivity(), "Failed to parse Server Response.", e1, true);
                                                }
                                            } else if (!TextUtils.isEmpty(result) && result.startsWith("<!DOCTYPE html>")) {
                                                Helper.showErrorPage(getActivity(), requestUrl, result);
                                            } else {
                                                Helper.showErrorAlert(getActivity(), "Something went wrong.", e, true);
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(getActivity(), "Field may not be empty", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelClick(DialogInterface dialog) {
                        // Cancelling after the fragment has left its activity shows nothing.
                        if (getActivity() == null) {
                            return;
                        }
                        Toast.makeText(getActivity(), "Nothing changed", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * One page per picked file; each page is a PickScreenshotFragment given the file's path, and
     * the child fragment manager keeps these pages tied to this fragment.
     */
    private class ScreenshotsFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public ScreenshotsFragmentPagerAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager);
        }

        @Override
        public int getCount() {
            // Reads the shared list live, so the list must not change while this adapter is
            // attached; onActivityResult refills it before setting a new adapter.
            return screeniesList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return PickScreenshotFragment.newInstance(screeniesList.get(position).getPath());
        }
    }
}
