/*
 * Renders one intro page: the page number picks an icon and a pair of texts from two string
 * arrays, and the primary text is upper-cased. newInstance sets the page, and onSaveInstanceState
 * writes it to the saved state. This lets onCreate restore it when the system recreates the
 * fragment without going through newInstance.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.utk.creator.skin.R;

public final class IntroFragment extends Fragment {
    private View contentView;
    private ImageView ivIcon;
    private TextView tvPrimary, tvSecondary;
    /**
     * Zero-based index into the icon array and both string arrays; a value outside their bounds
     * makes onCreateView throw.
     */
    private int page;

    private String KEY_PAGE = "IntroFragment:Page";

    public static IntroFragment newInstance (int page) {
        IntroFragment fragment = new IntroFragment();
        fragment.page = page;
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore page from saved instance state
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_PAGE)) {
            // Without a saved state the value from newInstance stays; a fragment recreated by the
            // system would otherwise keep the default 0.
            page = savedInstanceState.getInt(KEY_PAGE);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.layout_onboarding_item, container, false);
        // Arrays
        String[] tvPrimaryText = getActivity().getResources().getStringArray(R.array.intro_text_primary),
                 tvSecondaryText = getActivity().getResources().getStringArray(R.array.intro_text_secondary);
        // Views
        ivIcon = (ImageView) contentView.findViewById(io.utk.R.id.onboarding_item_icon);
        tvPrimary = (TextView) contentView.findViewById(io.utk.R.id.onboarding_item_tv_primary);
        tvSecondary = (TextView) contentView.findViewById(io.utk.R.id.onboarding_item_tv_secondary);

        // Seven icons in page order, matching the seven pages the hello pager creates; the two
        // string arrays need at least as many entries.
        int[] icons = new int[] {
                R.drawable.ic_hello,
                R.drawable.ic_map,
                R.drawable.ic_mod,
                R.drawable.ic_seed,
                R.drawable.ic_server,
                R.drawable.ic_skin,
                R.drawable.ic_texturepack,
        };

        // Set Icon
        Picasso.get().load(icons[page])
                .placeholder(R.drawable.utk_img_placeholder_small)
                .centerInside()
                .fit()
                .into(ivIcon);
        // Set Texts
        tvPrimary.setText(tvPrimaryText[page].toUpperCase());
        tvSecondary.setText(tvSecondaryText[page]);

        return contentView;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE, page);
    }
}
