package com.teltezo.recovery.chats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.teltezo.recovery.AppActivities.StartupScreenActivity;
import com.whatsdelete.view.deleted.message.recovery.R;

/**
 * First onboarding page. It asks for exemption from battery optimization, then moves the pager to
 * page 1.
 */
public class BatteryOptimizationFragment extends Fragment {

    private boolean batteryExemptionRequested = false;

    private boolean batteryExemptionAskedAgain = false;

    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen1, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    requestBatteryExemption();
                } catch (Exception e) {
                    // If the request throws, onboarding still advances rather than staying stuck
                    // on this page.
                    StartupScreenActivity.viewPager.setCurrentItem(1);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set only after the settings screen was launched. Checking again here
        // advances if the exemption was granted, or asks again once if not; the return from that
        // second ask only rechecks.
        if (batteryExemptionRequested) {
            batteryExemptionRequested = false;
            try {
                requestBatteryExemption();
            } catch (Exception e) {
                e.printStackTrace();
            }
            batteryExemptionAskedAgain = batteryExemptionRequested;
        }
    }

    @SuppressLint("BatteryLife")
    private void requestBatteryExemption() {
        // Below API 23 there is nothing to request, so the pager advances straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getActivity().getPackageName();

            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                //couldn't get systemService for power manager, so... returning
                return;
            }
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                // already exempt, nothing to request
            } else if (batteryExemptionAskedAgain) {
                // Refused at the second ask too: stay on this page until Next is tapped again.
                return;
            } else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
                batteryExemptionRequested = true;
                // Return without advancing; the pager moves on only after the recheck in onResume.
                return;
            }
        }
        // Proceed
        StartupScreenActivity.viewPager.setCurrentItem(1);
    }
}
