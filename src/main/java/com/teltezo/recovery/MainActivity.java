/*
 * Hosts the app's seven content pages in a swipeable pager with a tab strip, plus a menu that
 * leads to settings or back to the setup pages. The adapter maps each position to a fresh page
 * fragment and to a tab title. Both switches must keep the same order, and that order is shared
 * with OpenSingleChatActivity through the static pager. Opening setup finishes this screen.
 */
package com.teltezo.recovery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teltezo.recovery.AppActivities.SettingActivity;
import com.teltezo.recovery.AppActivities.StartupScreenActivity;
import com.teltezo.recovery.chats.AudioFilesFragment;
import com.teltezo.recovery.chats.DocumentFilesFragment;
import com.teltezo.recovery.chats.MediaFilesFragment;
import com.teltezo.recovery.chats.RecoveredFilesFragment;
import com.teltezo.recovery.chats.TabbedPagesFragment;
import com.teltezo.recovery.chats.VideoFragment;
import com.teltezo.recovery.chats.VoiceFragment;
import com.whatsdelete.view.deleted.message.recovery.R;

/**
 * Main screen: one tab per page. The page order is the one OpenSingleChatActivity switches to:
 * images 0, videos 1, chats 2, statuses 3, voice notes 4, audio 5, documents 6.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it holds the pager from the most recent onCreate and can be driven from
     * OpenSingleChatActivity.
     */
    @SuppressLint("StaticFieldLeak")
    public static ViewPager viewPager;

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.main_pager);
        tabLayout = findViewById(R.id.main_tabs);
        // The adapter must be set before setCurrentItem and setupWithViewPager, because both need
        // its page count.
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        // All seven pages are created at once and kept, and the first one shown is Chats. Later
        // switches, also from OpenSingleChatActivity, find them ready.
        viewPager.setOffscreenPageLimit(6);
        // Index 2 is TabbedPagesFragment in getItem.
        viewPager.setCurrentItem(2);
        // Called after the adapter is set, so the tabs take their labels from getPageTitle in
        // pager order.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case R.id.action_setup:
                // A non-zero value makes back on the setup pages return to a new main screen.
                Intent intent = new Intent(this, StartupScreenActivity.class);
                // This is the same key that AppListActivity reads; there only zero versus non-zero
                // matters.
                intent.putExtra("From_Main_Activity", 1);
                startActivity(intent);
                // Finishing here leaves no main screen beneath setup, so coming back means
                // starting a new one.
                finish();
                return true;
        }
        // Items not handled above fall back to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The one-argument constructor keeps the behaviour that calls setUserVisibleHint, which every
     * page fragment overrides to load or stop its content.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment; the pager asks for one only when it has no fragment
            // for that position yet.
            switch (position) {
                case 0:
                    return new MediaFilesFragment();
                case 1:
                    return new VideoFragment();
                case 2:
                    return new TabbedPagesFragment();
                case 3:
                    return new RecoveredFilesFragment();
                case 4:
                    return new VoiceFragment();
                case 5:
                    return new AudioFilesFragment();
                // The default covers position 6 and any index outside 0 to 5, so getItem never
                // returns null.
                default:
                    return new DocumentFilesFragment();
            }
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem and getPageTitle; a larger count would
            // repeat the documents page.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Images";
                case 1:
                    return "Videos";
                case 2:
                    return "Chats";
                case 3:
                    return "Status";
                case 4:
                    return "Voice";
                case 5:
                    return "Audio";
                default:
                    return "Documents";
            }
        }
    }
}
