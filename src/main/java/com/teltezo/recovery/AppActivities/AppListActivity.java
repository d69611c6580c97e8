/*
 * Builds one checkbox row per launchable app, ticked from the stored list. On Done it writes the
 * ticked package names back and opens the main screen. The stored string is read once in onCreate
 * and written only by saveCheckedApps, so the rows and the prefs agree with what the user saw when
 * the screen opened.
 */
package com.teltezo.recovery.AppActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.teltezo.recovery.MainActivity;
import com.whatsdelete.view.deleted.message.recovery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick the apps whose notifications are kept. The choice is stored in prefs
 * "lockedApps" under "pkgName" as package names joined with ",", which NotiService_Sticky tests
 * with contains(packageName).
 */
public class AppListActivity extends AppCompatActivity {

    /**
     * Read from the launching intent; only whether it is zero or non-zero matters, and only for
     * back handling.
     */
    int fromSetupPages = 0;
    SharedPreferences lockedAppsPrefs;
    List<CheckBox> appCheckBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        // Non-zero when opened from the setup pages, which are already finished.
        fromSetupPages = getIntent().getIntExtra("From_Main_Activity", 0);

        lockedAppsPrefs = getSharedPreferences("lockedApps", Context.MODE_PRIVATE);
        // Splitting turns "a,b" into [a, b]. An empty value gives a list holding one empty string,
        // which matches no package, so nothing is ticked on first use.
        List<String> storedPackages = Arrays.asList(lockedAppsPrefs.getString("pkgName", "").split(","));

        PackageManager packageManager = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(launcherIntent, 0);
        // Sorting by label before duplicates are skipped means an app with several launcher
        // entries keeps the label of the entry that sorts first.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

        LinearLayout appList = findViewById(R.id.app_list);
        List<String> listedPackages = new ArrayList<>();
        for (ResolveInfo app : apps) {
            String packageName = app.activityInfo.packageName;
            // An app with several launcher entries gets one row.
            if (listedPackages.contains(packageName))
                continue;
            listedPackages.add(packageName);

            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(app.loadLabel(packageManager));
            // The tag carries the package name, so saveCheckedApps can read it back without
            // keeping a separate list.
            checkBox.setTag(packageName);
            checkBox.setChecked(storedPackages.contains(packageName));
            appList.addView(checkBox);
            appCheckBoxes.add(checkBox);
        }

        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCheckedApps();
                // Done always opens a new main screen, whether or not the list was opened from the
                // setup pages.
                startActivity(new Intent(AppListActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void saveCheckedApps() {
        List<String> checkedPackages = new ArrayList<>();
        for (CheckBox checkBox : appCheckBoxes) {
            if (checkBox.isChecked())
                checkedPackages.add((String) checkBox.getTag());
        }
        // Only ticked rows are saved, so unticking removes a package; with none ticked the stored
        // value becomes an empty string.
        lockedAppsPrefs.edit().putString("pkgName", TextUtils.join(",", checkedPackages)).apply();
    }

    @Override
    public void onBackPressed() {
        // Like the setup pages: opened from them, back leads to the main screen instead of
        // leaving the app.
        if (fromSetupPages != 0) {
            startActivity(new Intent(AppListActivity.this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
