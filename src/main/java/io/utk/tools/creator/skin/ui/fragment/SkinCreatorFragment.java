/*
 * Shows one skin as a 3D preview plus thumbnails of its parts, and turns taps into editing,
 * applying, sharing or an upload notice. The skin comes from newInstance, or from the saved-state
 * bundle in onCreate after the fragment is recreated. init inflates the layout, keeps the views
 * and sends every tap to onClick. onResume saves the skin and then calls load to fill the images,
 * and onPause saves it and then clears the images. onClick matches the tapped view's id to an
 * action, or to one body part, whose six faces open in a PixelEditorFragment.
 */
package io.utk.tools.creator.skin.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.common.showcase.ShowcaseOverlay;
import io.utk.creator.skin.R;
import io.utk.tools.creator.skin.model.CreateSkin;
import io.utk.tools.creator.skin.model.Part;
import io.utk.tools.creator.skin.ui.widget.SkinPreviewView;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;

public class SkinCreatorFragment extends BaseFragment {
    /**
     * Stays null if the fragment was built without newInstance and no saved state brought it back.
     * Every action and lifecycle helper checks for null and returns early.
     */
    private CreateSkin currentSkin;

    private SkinPreviewView skinPreView;

    private Button btnUpload;
    private Button btnApply;
    private Button btnShare;

    private ImageView ivFullHead;
    private ImageView ivFullBody;
    private ImageView ivFullRightArm;
    private ImageView ivFullLeftArm;
    private ImageView ivFullRightLeg;
    private ImageView ivFullLeftLeg;

    private ImageView ivPartHead;
    private ImageView ivPartHat;
    private ImageView ivPartBody;
    private ImageView ivPartJacket;
    private ImageView ivPartRightArm1;
    private ImageView ivPartRightArm2;
    private ImageView ivPartLeftArm1;
    private ImageView ivPartLeftArm2;
    private ImageView ivPartRightLeg1;
    private ImageView ivPartRightLeg2;
    private ImageView ivPartLeftLeg1;
    private ImageView ivPartLeftLeg2;

    /**
     * Filled in init. It is null until then, and clearMemory checks for that.
     */
    private ImageView[] allImageViews;

    @Override
    public CharSequence actionBarTitle() {
        // Uses the placeholder string until a skin exists, for example after a plain constructor
        // call.
        return currentSkin == null ? getString(R.string.skincreator_title_placeholder) : currentSkin.getName();
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        // An opaque ARGB value: the alpha byte is FF.
        return 0xFF03A9F4; // Light Blue 500
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public void addMenuItems(Menu menu) {
        super.addMenuItems(menu);
        // Hides and disables the search item that the base class's menu setup provides, so this
        // screen offers no search. Nothing happens if either the menu or that item is null.
        if (menu != null && itemSearch != null) {
            itemSearch.setEnabled(false);
            itemSearch.setVisible(false);
        }
    }

    @Override
    public boolean overrideBackPress() {
        // Returning true means the base class routes back presses to onBackPressed below.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Every back press calls the ad helper with 8 and then returns false to the caller.
        AdUtils.showSomeAds(getActivity(), 8);
        return false;
    }

    /**
     * The skin goes straight into a field, not into fragment arguments, so it survives recreation
     * only through the onSaveInstanceState and onCreate pair.
     */
    public static SkinCreatorFragment newInstance(String name, Bitmap bitmap) {
        final SkinCreatorFragment fragment = new SkinCreatorFragment();
        fragment.currentSkin = new CreateSkin(name, bitmap);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start has no bundle, so the skin set by newInstance is kept.
        if (savedInstanceState == null) return;
        // Both keys must be present, and they must match the keys written in onSaveInstanceState.
        // If either is missing, currentSkin is left as it was.
        if (	savedInstanceState.containsKey("SkinCreatorFragment:name") &&
                savedInstanceState.containsKey("SkinCreatorFragment:bitmap"))
            currentSkin = new CreateSkin(
                    savedInstanceState.getString("SkinCreatorFragment:name"),
                    (Bitmap) savedInstanceState.getParcelable("SkinCreatorFragment:bitmap")
            );
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the returned view is attached by the caller and not by
        // inflate.
        final View view = inflater.inflate(R.layout.layout_create_skin, container, false);
        btnUpload = (Button) view.findViewById(io.utk.R.id.layout_create_skin_upload);
        btnApply = (Button) view.findViewById(io.utk.R.id.layout_create_skin_apply);
        btnShare = (Button) view.findViewById(io.utk.R.id.layout_create_skin_share);

        skinPreView = (SkinPreviewView) view.findViewById(io.utk.R.id.layout_create_skin_preview);

        ivFullHead = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_full_head);
        ivFullBody = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_full_body);
        ivFullRightArm = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_full_arm_right);
        ivFullLeftArm = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_full_arm_left);
        ivFullRightLeg = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_full_leg_right);
        ivFullLeftLeg = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_full_leg_left);

        ivPartHead = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_head);
        ivPartHat = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_hat);
        ivPartBody = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_body);
        ivPartJacket = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_jacket);
        ivPartRightArm1 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_arm_right_1);
        ivPartRightArm2 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_arm_right_2);
        ivPartLeftArm1 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_arm_left_1);
        ivPartLeftArm2 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_arm_left_2);
        ivPartRightLeg1 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_leg_right_1);
        ivPartRightLeg2 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_leg_right_2);
        ivPartLeftLeg1 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_leg_left_1);
        ivPartLeftLeg2 = (ImageView) view.findViewById(io.utk.R.id.layout_create_skin_part_leg_left_2);

        // Collect the views only now that they exist, so clearMemory() can release them
        allImageViews = new ImageView[]{
            ivFullHead, ivFullBody, ivFullRightArm, ivFullLeftArm, ivFullRightLeg, ivFullLeftLeg,
            ivPartHead, ivPartHat, ivPartBody, ivPartJacket,
            ivPartRightArm1, ivPartRightArm2, ivPartLeftArm1, ivPartLeftArm2,
            ivPartRightLeg1, ivPartRightLeg2, ivPartLeftLeg1, ivPartLeftLeg2
        };

        // Each button and thumbnail gets a ripple and uses this fragment as its click listener, so
        // every tap ends in onClick.
        ripple(btnUpload).setOnClickListener(this);
        ripple(btnApply).setOnClickListener(this);
        ripple(btnShare).setOnClickListener(this);

        ripple(ivFullHead).setOnClickListener(this);
        ripple(ivFullBody).setOnClickListener(this);
        ripple(ivFullRightArm).setOnClickListener(this);
        ripple(ivFullLeftArm).setOnClickListener(this);
        ripple(ivFullRightLeg).setOnClickListener(this);
        ripple(ivFullLeftLeg).setOnClickListener(this);

        // Part thumbnails take taps through their parent container, so onClick compares against
        // the parents' ids. Those parents need distinct ids, because the first matching branch
        // wins.
        ripple(ivPartHead.getParent()).setOnClickListener(this);
        ripple(ivPartHat.getParent()).setOnClickListener(this);
        ripple(ivPartBody.getParent()).setOnClickListener(this);
        ripple(ivPartJacket.getParent()).setOnClickListener(this);
        ripple(ivPartRightArm1.getParent()).setOnClickListener(this);
        ripple(ivPartRightArm2.getParent()).setOnClickListener(this);
        ripple(ivPartLeftArm1.getParent()).setOnClickListener(this);
        ripple(ivPartLeftArm2.getParent()).setOnClickListener(this);
        ripple(ivPartRightLeg1.getParent()).setOnClickListener(this);
        ripple(ivPartRightLeg2.getParent()).setOnClickListener(this);
        ripple(ivPartLeftLeg1.getParent()).setOnClickListener(this);
        ripple(ivPartLeftLeg2.getParent()).setOnClickListener(this);

        // The ad helper is called with 4 each time the view is created, for example after every
        // rotation.
        AdUtils.showSomeAds(getActivity(), 4);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when there is no skin. Only the name and the source bitmap are kept,
        // and onCreate rebuilds the skin from them.
        if (currentSkin == null) return;
        outState.putString("SkinCreatorFragment:name", currentSkin.getName());
        outState.putParcelable("SkinCreatorFragment:bitmap", currentSkin.getSourceBitmap());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving comes before clearing, so the file is written while the parts still hold their
        // bitmaps. The images then drop their drawables while the screen is hidden, and onResume
        // fills them again.
        save();
        clearMemory();
    }

    @Override
    @DebugLog
    public void onResume() {
        super.onResume();
        // The skin is written before load redraws the views, for example when coming back from the
        // pixel editor.
        save();
        load();
    }

    @Override
    public void onDetach() {
        // Drops the drawables before detaching, because clearMemory returns early once isLiving is
        // false.
        clearMemory();
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Taps that arrive after the fragment is no longer living are ignored.
        if (!isLiving()) return;

        final int id = v.getId();

        // The three buttons are checked first. Any other id falls through to the part lookup,
        // which returns if nothing matches.
        if (id == btnUpload.getId()) {
            if (currentSkin == null) return;
            utkActivity.utkApplication.sendTrackerEvent(
                    new HitBuilders.EventBuilder()
                            .setCategory("Skin Creator")
                            .setAction("Upload")
                            .setLabel("Click")
                            .build()
            );
            // Upload only shows an alert with an HTML message and sends nothing.
            String message = "You need the UTK.io app to upload your Skin to the community. <br><br>You can <a href=\"https://play.google.com/store/apps/details?id=io.utk.android\">download the app from Google Play</a>";
            Helper.showErrorAlert(getActivity(), message);
        } else if (id == btnApply.getId()) {
            if (currentSkin == null) return;
            utkActivity.utkApplication.sendTrackerEvent(
                    new HitBuilders.EventBuilder()
                            .setCategory("Skin Creator")
                            .setAction("Apply")
                            .setLabel("Click")
                            .build()
            );
            // Passes the skin object itself to the apply screen, with its name as the first
            // argument.
            utkActivity.switchFragments(SkinApplyFragment.newInstance(currentSkin.getName(), currentSkin));
        } else if (id == btnShare.getId()) {
            if (currentSkin == null) return;
            utkActivity.utkApplication.sendTrackerEvent(
                    new HitBuilders.EventBuilder()
                            .setCategory("Skin Creator")
                            .setAction("Share")
                            .setLabel("Click")
                            .build()
            );
            File f;
            try {
                // save returns the written file. On an IOException an error alert appears and
                // sharing stops.
                f = currentSkin.save();
            } catch (IOException e) {
                Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_error_save, currentSkin.getName()), e, true);
                return;
            }
            // Returns silently if no regular file exists after saving.
            if (f == null || !f.exists() || !f.isFile()) return;
            try {
                final Intent i = new Intent(Intent.ACTION_SEND);
                // Sends a file URI to any app that takes images, with a read grant and a new-task
                // flag. If no app can handle ACTION_SEND, the catch shows a short toast.
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                i.setType("image/*");
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.skincreator_error_share, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (currentSkin == null) return;
            Part part;
            // A full-body thumbnail and its first-layer part thumbnail open the same Part. For
            // example, ivFullHead and the head container both give getHead1. Second layers such as
            // hat, jacket or Arm2 can only be reached from the part containers.
            if (id == ivFullHead.getId()) {
                part = currentSkin.getHead1();
            } else if (id == ivFullBody.getId()) {
                part = currentSkin.getBody1();
            } else if (id == ivFullRightArm.getId()) {
                part = currentSkin.getRightArm1();
            } else if (id == ivFullLeftArm.getId()) {
                part = currentSkin.getLeftArm1();
            } else if (id == ivFullRightLeg.getId()) {
                part = currentSkin.getRightLeg1();
            } else if (id == ivFullLeftLeg.getId()) {
                part = currentSkin.getLeftLeg1();
            } else if (id == ((View) ivPartHead.getParent()).getId()) {
                part = currentSkin.getHead1();
            } else if (id == ((View) ivPartHat.getParent()).getId()) {
                part = currentSkin.getHead2();
            } else if (id == ((View) ivPartBody.getParent()).getId()) {
                part = currentSkin.getBody1();
            } else if (id == ((View) ivPartJacket.getParent()).getId()) {
                part = currentSkin.getBody2();
            } else if (id == ((View) ivPartRightArm1.getParent()).getId()) {
                part = currentSkin.getRightArm1();
            } else if (id == ((View) ivPartRightArm2.getParent()).getId()) {
                part = currentSkin.getRightArm2();
            } else if (id == ((View) ivPartLeftArm1.getParent()).getId()) {
                part = currentSkin.getLeftArm1();
            } else if (id == ((View) ivPartLeftArm2.getParent()).getId()) {
                part = currentSkin.getLeftArm2();
            } else if (id == ((View) ivPartRightLeg1.getParent()).getId()) {
                part = currentSkin.getRightLeg1();
            } else if (id == ((View) ivPartRightLeg2.getParent()).getId()) {
                part = currentSkin.getRightLeg2();
            } else if (id == ((View) ivPartLeftLeg1.getParent()).getId()) {
                part = currentSkin.getLeftLeg1();
            } else if (id == ((View) ivPartLeftLeg2.getParent()).getId()) {
                part = currentSkin.getLeftLeg2();
            } else {
                return;
            }
            // The six face bitmaps and the six labels are paired by position in the order top,
            // bottom, front, back, right, left. The two arrays must stay the same length and in
            // the same order.
            PixelEditorFragment pixelEditorFragment = PixelEditorFragment.newInstance(new Bitmap[]{part.getTop(), part.getBottom(), part.getFront(), part.getBack(), part.getRight(), part.getLeft()}, new String[]{getString(R.string.skincreator_side_top), getString(R.string.skincreator_side_bottom), getString(R.string.skincreator_side_front), getString(R.string.skincreator_side_back), getString(R.string.skincreator_side_right), getString(R.string.skincreator_side_left)});
            // request code for the pixel editor's result
            pixelEditorFragment.setTargetFragment(this, 93874);
            // The target fragment and request code are set before switching, so the editor is
            // launched with them already in place.
            utkActivity.switchFragments(pixelEditorFragment);
        }
    }

    @Override
    @DebugLog
    public void load() {
        // Does nothing before the fragment is living or without a skin. Progress then stays as it
        // was.
        if (!isLiving() || currentSkin == null) return;
        // The progress view shows while the images are assigned, and the main view only after all
        // of them are set.
        showProgress(true);

        skinPreView.setSkin(currentSkin);

        // Each thumbnail shows only the front face of its part. The full views and the first-layer
        // part views get the same part's front bitmap.
        CreateSkin.setToImageView(ivFullHead, currentSkin.getHead1().getFront());
        CreateSkin.setToImageView(ivFullBody, currentSkin.getBody1().getFront());
        CreateSkin.setToImageView(ivFullRightArm, currentSkin.getRightArm1().getFront());
        CreateSkin.setToImageView(ivFullLeftArm, currentSkin.getLeftArm1().getFront());
        CreateSkin.setToImageView(ivFullRightLeg, currentSkin.getRightLeg1().getFront());
        CreateSkin.setToImageView(ivFullLeftLeg, currentSkin.getLeftLeg1().getFront());

        CreateSkin.setToImageView(ivPartHead, currentSkin.getHead1().getFront());
        CreateSkin.setToImageView(ivPartHat, currentSkin.getHead2().getFront());
        CreateSkin.setToImageView(ivPartBody, currentSkin.getBody1().getFront());
        CreateSkin.setToImageView(ivPartJacket, currentSkin.getBody2().getFront());
        CreateSkin.setToImageView(ivPartRightArm1, currentSkin.getRightArm1().getFront());
        CreateSkin.setToImageView(ivPartRightArm2, currentSkin.getRightArm2().getFront());
        CreateSkin.setToImageView(ivPartLeftArm1, currentSkin.getLeftArm1().getFront());
        CreateSkin.setToImageView(ivPartLeftArm2, currentSkin.getLeftArm2().getFront());
        CreateSkin.setToImageView(ivPartRightLeg1, currentSkin.getRightLeg1().getFront());
        CreateSkin.setToImageView(ivPartRightLeg2, currentSkin.getRightLeg2().getFront());
        CreateSkin.setToImageView(ivPartLeftLeg1, currentSkin.getLeftLeg1().getFront());
        CreateSkin.setToImageView(ivPartLeftLeg2, currentSkin.getLeftLeg2().getFront());

        showMain(true);

        // The showcase is requested last, after its target views have their images.
        showShowcaseOverlay();
    }

    private void save() {
        // Failures show an alert and are not rethrown, so onPause and onResume carry on with
        // clearing or loading.
        if (!isLiving() || currentSkin == null) return;
        try {
            currentSkin.save();
        } catch (IOException e) {
            Helper.showErrorAlert(getActivity(), getString(R.string.skincreator_error_save, currentSkin.getName()), e, true);
        }
    }

    private void clearMemory() {
        // Without a skin, load never set any images, so there is nothing to release. Entries that
        // findViewById left null are skipped one by one.
        if (!isLiving() || currentSkin == null || allImageViews == null) return;
        for (ImageView iv : allImageViews) {
            if (iv == null) continue;
            iv.setImageDrawable(null);
        }
    }

    private void showShowcaseOverlay() {
        // Three targets are passed in this order: the head part thumbnail, the apply button, then
        // the upload button. Each has its own numeric id and two strings.
        ShowcaseOverlay.show(
                this,
                new ShowcaseOverlay.ShowcaseTarget(41, ivPartHead, getString(R.string.showcase_skin_creator_draw_part_title), getString(R.string.showcase_skin_creator_draw_part_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(42, btnApply, getString(R.string.showcase_skin_creator_apply_title), getString(R.string.showcase_skin_creator_apply_subtitle)),
                new ShowcaseOverlay.ShowcaseTarget(43, btnUpload, getString(R.string.showcase_skin_creator_upload_title), getString(R.string.showcase_skin_creator_upload_subtitle))
        );
    }

    private View ripple(Object view) {
        // Takes Object because getParent returns a ViewParent and not a View. Anything that is not
        // a View gives null.
        return view instanceof View ? ViewUtils.ripple((View) view) : null;
    }
}
