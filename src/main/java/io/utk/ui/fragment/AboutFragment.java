/*
 * Shows the installed version on the About screen and, when the help button is tapped, configures
 * and opens the UserVoice help desk. initUserVoice has to run before launchUserVoice. onClick
 * calls it on every tap, so the identified user is whoever is signed in at that moment.
 */
package io.utk.ui.fragment;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import io.utk.authentication.AuthHelper;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.AppUtils;
import io.utk.util.ViewUtils;

/**
 * The About screen: the app's name, version and what it is, and the way to help and feedback.
 */
public class AboutFragment extends BaseFragment {

    /** The help desk's site (UserVoice). */
    private static final String USERVOICE_SITE = "support.utk.example";

    /**
     * Sets up the help desk before it is launched: its site, and the current user (id, name,
     * email) when logged in, so feedback comes with who sent it.
     */
    public static void initUserVoice(UTKActivity utkActivity) {
        final Config config = new Config(USERVOICE_SITE);
        // Both the user and its account are needed: the uid and name come from the user, and the
        // email from the account's user data. Otherwise the help desk opens without identifying
        // anyone.
        if (utkActivity.currentUser != null && utkActivity.currentUserAccount != null) {
            config.identifyUser(Long.toString(utkActivity.currentUser.getUid()), utkActivity.currentUser.getName(),
                    AccountManager.get(utkActivity).getUserData(utkActivity.currentUserAccount, AuthHelper.USER_DATA_EMAIL));
        }
        UserVoice.init(config, utkActivity);
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_about, container, false);
        // The version name is read for this app's own package.
        String version = AppUtils.getVersionName(getActivity(), getActivity().getPackageName());
        ((TextView) view.findViewById(R.id.layout_about_tv_version)).setText(getString(R.string.about_version, version));
        // The click listener goes on the view that ripple returns, and clicks arrive in onClick
        // below.
        ViewUtils.ripple(view.findViewById(R.id.layout_about_btn_help)).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first; only the help button is handled here.
        super.onClick(v);
        if (v.getId() == R.id.layout_about_btn_help) {
            initUserVoice(utkActivity);
            UserVoice.launchUserVoice(getActivity());
        }
    }

    @Override
    public CharSequence actionBarTitle() {
        return getSafeString(R.string.about_title);
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public int actionBarColor() {
        return getColor(0);
    }

    @Override
    public boolean needsInternet() {
        // Needs no connection to open, since its content is the layout and the installed version.
        return false;
    }
}
