/*
 * Shows the welcome screen: a Ken Burns background, a seven-page intro pager and two buttons, one
 * to add an account and one to continue as a guest. onCreateView binds the views and click
 * handlers, and onViewCreated stamps the time the screen appeared. onResume builds a fresh pager
 * adapter each time it runs. The guest path uses the time stamp to report how long the user stayed
 * on this screen, then replaces the host activity with UTKActivity.
 */
package io.utk.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.TabletTransformer;
import com.google.android.gms.analytics.HitBuilders;
import com.viewpagerindicator.UnderlinePageIndicator;

import io.utk.UTKApplication;
import io.utk.creator.skin.R;
import io.utk.ui.activity.HelloActivity;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.ViewUtils;
import io.utk.widget.KenBurnsView;

public class HelloFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private KenBurnsView        kenBurnsBackground;
    private TextView            tvGo, tvGuest;
    private ViewPager           viewPager;
    private UnderlinePageIndicator pageIndicator;

    /**
     * Static, so it holds the time set by the most recent onViewCreated of any instance; onClick
     * subtracts it from the current time to get the timing value in milliseconds.
     */
    public static long initTime;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_hello, container, false);

        kenBurnsBackground = (KenBurnsView) view.findViewById(io.utk.R.id.bg_kenburns);
        tvGo = (TextView) view.findViewById(io.utk.R.id.layout_hello_tv_go);
        tvGuest = (TextView) view.findViewById(io.utk.R.id.layout_hello_tv_guest);
        viewPager = (ViewPager) view.findViewById(io.utk.R.id.layout_hello_viewpager);
        pageIndicator = (UnderlinePageIndicator) view.findViewById(io.utk.R.id.layout_hello_viewpager_indicator);

        kenBurnsBackground.setResourceIds(com.appnext.R.drawable.apnxt_ads_unmute,
                com.appnext.banners.R.drawable.apnxt_banner_full_star,
                com.appnext.banners.R.drawable.apnxt_banner_i_icon);

        ViewUtils.ripple(tvGo).setOnClickListener(this);
        ViewUtils.ripple(tvGuest).setOnClickListener(this);
        
        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTime = System.currentTimeMillis();
    }

    @Override
    public void onResume () {
        super.onResume();

        // Init ViewPager
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(getChildFragmentManager());

        // With seven pages and a limit of seven on each side, every page stays created: from page
        // 3, pages 0 to 6 all lie within range.
        viewPager.setOffscreenPageLimit(7);
        // Each resume attaches a new adapter in place of the previous one. It uses the child
        // fragment manager so the intro pages belong to this fragment rather than to the activity.
        viewPager.setAdapter(introPagerAdapter);
        viewPager.setPageTransformer(false, new TabletTransformer());
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public void onClick (View view) {
        switch(view.getId()) {
            // Sends the time since initTime as a timing hit, then opens UTKActivity flagged as a
            // guest and finishes the host so that back does not return here.
            case io.utk.R.id.layout_hello_tv_guest:
                // Initiate analytics
                HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder()
                        .setCategory("HelloFragment")
                        .setValue(System.currentTimeMillis() - initTime)
                        .setVariable("Use as Guest");
                ((UTKApplication) getActivity().getApplication()).sendTrackerEvent(timingBuilder.build());
                // Continue
                Intent intent = new Intent(getActivity(), UTKActivity.class);
                intent.putExtra("isGuest", true);
                getActivity().startActivity(intent);
                getActivity().finish();
                break;

            case io.utk.R.id.layout_hello_tv_go:
                // Account creation goes to whichever of the two known activities hosts this
                // fragment; any other host falls back to the guest path by calling onClick again
                // with the guest view.
                if(getActivity() instanceof HelloActivity)
                    ((HelloActivity) getActivity()).addNewAccount();
                else if(getActivity() instanceof UTKActivity)
                    ((UTKActivity) getActivity()).addNewAccount();
                else
                    onClick(tvGuest);
                break;
        }
    }

    /**
     * Supplies the seven intro pages, each an IntroFragment built for its position; the count must
     * not exceed the entries IntroFragment indexes by page.
     */
    private class IntroPagerAdapter extends FragmentStatePagerAdapter {
        public IntroPagerAdapter (FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem (int i) {
            return IntroFragment.newInstance(i);
        }
        @Override
        public int getCount () {
            return 7;
        }
    }
}
