/*
 * Hosts two child pages, ChatTitlesFragment and ChatListFragment, in a ViewPager tied to a
 * fixed-mode TabLayout with white dividers between the tabs. The pager is published through a
 * static field, so other classes can reach it. When this fragment becomes visible, the inner pager
 * returns to the first page. When it is hidden, it closes at most one of the two pages' static
 * action modes, checking ChatTitlesFragment first.
 */
package com.teltezo.recovery.chats;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.whatsdelete.view.deleted.message.recovery.R;

public class TabbedPagesFragment extends Fragment { // Tabbed pages: WhatsApp and Others
    private TabLayout tabLayout;
    /**
     * Static, so it always points to the pager from the most recent setupTabs call.
     */
    public static ViewPager viewPager;

    private void setupTabs(View view) {
        viewPager = view.findViewById(R.id.vp_pages);
        tabLayout = view.findViewById(R.id.tbl_pages);

        PagesAdapter adapter = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The child fragment manager keeps the pages nested in this fragment's lifecycle.
            adapter = new PagesAdapter(getChildFragmentManager());
        }
        // A limit of 1 keeps the neighbouring page alive, and with only two pages both stay
        // created.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int page, float offset, int offsetPx) {
            }

            public void onPageSelected(int page) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // Builds one tab per page, using the adapter's getPageTitle values as labels.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Divider between the tabs
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        tabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable drawable = new GradientDrawable();
        // The divider is 3 px wide, with 10 px of padding above and below.
        drawable.setColor(Color.WHITE);
        drawable.setSize(3, 1);
        tabStrip.setDividerPadding(10);
        tabStrip.setDividerDrawable(drawable);

        // Each override calls super, so tapping a tab still moves the pager.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
            }

            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
            }

            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int page, float offset, int offsetPx) {
            }

            public void onPageSelected(int page) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        setupTabs(view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Before this fragment's view exists setupTabs has not run, so the pager is left
            // alone.
            if (getView() != null) {
                viewPager.setCurrentItem(0);
            }
            return;
        }
        // A mode open on the first page is finished and the method returns, so the second page's
        // mode is checked only when the first has none.
        ActionMode contextMode = ChatTitlesFragment.actionMode;
        if (contextMode != null) {
            contextMode.finish();
            return;
        }
        contextMode = ChatListFragment.currentActionMode;
        if (contextMode != null) {
            contextMode.finish();
        }
    }

    class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * getCount() returns 2, so only positions 0 and 1 are requested.
         */
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ChatTitlesFragment();
                case 1:
                    return new ChatListFragment();
                default:
                    return null;
            }
        }

        public int getCount() {
            return 2;
        }

        /**
         * Titles must stay in the same order as the pages from getItem.
         */
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "WhatsApp";
                case 1:
                    return "Others";
                default:
                    return null;
            }
        }
    }
}
