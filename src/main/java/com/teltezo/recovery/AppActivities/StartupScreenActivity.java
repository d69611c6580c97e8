/*
 * Startup screen that shows three fragments in a ViewPager: battery optimisation, storage
 * permission and notification access. An optional From_Main_Activity extra changes what back does.
 * A non-zero value returns to MainActivity, while zero leaves normally.
 */
package com.teltezo.recovery.AppActivities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltezo.recovery.MainActivity;
import com.teltezo.recovery.chats.BatteryOptimizationFragment;
import com.teltezo.recovery.chats.NotificationAccessFragment;
import com.teltezo.recovery.chats.StoragePermissionFragment;
import com.whatsdelete.view.deleted.message.recovery.R;

public class StartupScreenActivity extends AppCompatActivity {

    /**
     * Stays 0 without extras, and getInt also returns 0 when the key is absent.
     */
    int fromMainActivity = 0;

    @SuppressLint("StaticFieldLeak")
    public static ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            setupStatusBar();
        } catch (Exception ignore) {
        }

        setContentView(R.layout.activity_startup_screen);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            fromMainActivity = bundle.getInt("From_Main_Activity");
        }


        SharedPreferences prefs = getSharedPreferences("Check_Info_Startup", Context.MODE_PRIVATE);

        try {
            prefs.getInt("Count", 0);
        } catch (Exception ignore) {
        }

        viewPager = findViewById(R.id.vp_pages);
        StartupPagerAdapter adapter = null;

        // Below KitKat the adapter stays null and the pager shows no pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            adapter = new StartupPagerAdapter(getSupportFragmentManager());
        }

        viewPager.setAdapter(adapter);
        // A limit of 2 on each side of the current page covers all three pages, so none is
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.clearOnPageChangeListeners();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


            }

            @Override
            public void onPageSelected(int position) {


            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });

    }

    /**
     * getItem is called only when the fragment manager has no fragment for a position yet, so each
     * page is created once and then reused.
     */
    class StartupPagerAdapter extends FragmentPagerAdapter {

        StartupPagerAdapter(FragmentManager
                                    fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The cases fix the page order, battery first and notification access last; positions
            // outside 0–2 return null, but getCount limits the pager to those three.
            switch (position) {
                case 0:
                    return new BatteryOptimizationFragment();
                case 1:
                    return new StoragePermissionFragment();
                case 2:
                    return new NotificationAccessFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No page titles are provided.
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // When opened with a non-zero From_Main_Activity, back finishes this screen and starts
        // MainActivity with a fade instead of simply leaving.
        if (fromMainActivity != 0) {
            Intent intent = new Intent(StartupScreenActivity.this, MainActivity.class);
            // This screen is finished and MainActivity is started in its place, with a fade
            // transition.
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Only on Lollipop and later, it clears fullscreen and colours the status bar with the primary
     * colour; onCreate calls it inside a try, so a failure here does not stop the screen.
     */
    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }
}
