/*
 * Settings screen that saves eight on/off options in shared preferences and lets the user wipe
 * stored chat history after confirming. onCreate sets the layout and calls initViews. initViews
 * binds the views, loads a native banner ad unless a purchase flag is set, and restores each
 * switch and its icon and label tint from that switch's own preferences file. Only after that does
 * it attach change listeners, which write each new value back and retint. Two of the switches ask
 * for confirmation before their enabled state is saved. The clear-all button asks first, then
 * calls five clear methods on a DatabaseHelper and sends a broadcast with a fixed action string.
 */
package com.teltezo.recovery.AppActivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltezo.recovery.AdsHelper.AdLoader;
import com.teltezo.recovery.database.DatabaseHelper;
import com.whatsdelete.view.deleted.message.recovery.R;

/**
 * Settings live in shared preferences, not in fields, so a recreated activity rebuilds every
 * switch state from disk when initViews runs again.
 */
public class SettingActivity extends AppCompatActivity {
    /**
     * Created only when the purchase flag is not "Purchased"; otherwise it stays null.
     */
    private AdLoader adsHelper;
    /**
     * Reads key "Value" from the "check_Purchased" file; mode 0 is MODE_PRIVATE. A missing file or
     * key returns "", which is not "Purchased", so a fresh install takes the ad path.
     */
    private String getPurchaseValue() {
        return getSharedPreferences("check_Purchased", 0).getString("Value", "");
    }

    /**
     * Assigned only on the ad path in initViews, so it stays null when the purchase flag is set;
     * any reader must allow for null.
     */
    public RelativeLayout bannerLayout;

    /**
     * The intent carries only the action string, with no extras and no target component. Each send
     * is logged at error level under the tag "BC_".
     */
    private void sendUserActionBroadcast() {
        Log.e("BC_","SENT");
        Intent intent = new Intent(BROADCAST_ACTION);

        sendBroadcast(intent);
    }

    private static final String BROADCAST_ACTION = "com.whatsdelete.view.deleted.message.recovery.USER_ACTION";
    /**
     * The eight switches pair by position with the prefs handles, labels and icons declared below
     * (image, video, audio, document, voice, status, then duplication and hidden data). Each
     * switch drives only its own trio.
     */
    public Switch imageSwitch,videoSwitch,audioSwitch,documentSwitch,voiceSwitch,statusSwitch,hiddenDataSwitch,duplicationSwitch;

    /**
     * Each handle points at a separate preferences file holding a single boolean key. The
     * listeners reassign these fields to the same file they already hold.
     */
    SharedPreferences imagePrefs,videoPrefs,audioPrefs,documentPrefs,voicePrefs,statusPrefs,duplicationPrefs,hiddenDataPrefs;

    /**
     * Labels and icons are tinted with color_se_setting when their switch is on and
     * color_unsetting when it is off, both when the screen opens and on every change.
     */
    TextView imageLabel,videoLabel,audioLabel, documentLabel, voiceLabel,statusLabel,duplicationLabel,hiddenDataLabel;
    ImageView imageIcon,videoIcon,audioIcon, documentIcon,voiceIcon,statusIcon,duplicationIcon,hiddenDataIcon;

    public void initViews() {
        // Requires the activity theme to provide an action bar: getSupportActionBar() returns null
        // otherwise, and these calls would throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.svg_back_icon);
        // Each activity instance creates its own DatabaseHelper. Only the clear-all action on
        // this screen uses it.
        historyCleaner = new DatabaseHelper(this);
        // The lookups only succeed because onCreate calls
        // setContentView(R.layout.activity_setting) before initViews; called earlier, every view
        // here would be null.
        clearAllButton = findViewById(R.id.clear_all_messages);
        imageSwitch = findViewById(R.id.btnimage);
        videoSwitch = findViewById(R.id.btnvideo);
        audioSwitch = findViewById(R.id.btnaudio);
        documentSwitch = findViewById(R.id.btndocument);
        voiceSwitch = findViewById(R.id.btnvoice);
        statusSwitch = findViewById(R.id.btnstatus);
        hiddenDataSwitch = findViewById(R.id.toggle_hidden_data);
        duplicationSwitch = findViewById(R.id.toggle_duplication);
        duplicationLabel = findViewById(R.id.tv_dup);
        imageLabel = findViewById(R.id.tv_img);
        videoLabel = findViewById(R.id.tv_vid);
        voiceLabel = findViewById(R.id.tv_vn);
        statusLabel  = findViewById(R.id.tv_status);
        audioLabel = findViewById(R.id.tv_aud);
        documentLabel = findViewById(R.id.tv_doc);
        hiddenDataLabel = findViewById(R.id.tv_dup_hidden);
        duplicationIcon = findViewById(R.id.img_dup);
        documentIcon = findViewById(R.id.img_doc);
        imageIcon = findViewById(R.id.img_imgs);
        videoIcon = findViewById(R.id.img_vid);
        audioIcon = findViewById(R.id.img_mic);
        statusIcon = findViewById(R.id.img_status);
        voiceIcon = findViewById(R.id.img_aud);
        hiddenDataIcon  = findViewById(R.id.img_dup_hidden);



        // Exact, case-sensitive comparison: any stored value other than "Purchased", including the
        // empty default, loads ads.
        if (!getPurchaseValue().equals("Purchased")){
            adsHelper = new AdLoader(this);
            // bannerLayout is set before the ad load starts, so the field already holds the
            // container when loadNativeBanner runs.
            this.bannerLayout = (RelativeLayout) findViewById(R.id.banner);
            adsHelper.loadNativeBanner(this, true);
        }

        // Nothing is deleted on click; the five clear calls run only from the dialog's Yes button.
        clearAllButton.setOnClickListener(v -> {
            AlertDialog.Builder builder;
            // API 21 and above get the Material light alert theme; older devices fall back to the
            // default dialog theme. The same check appears in every dialog on this screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setTitle(Html.fromHtml(""))
                    .setMessage("Are you sure you to erase all chat history?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("StaticFieldLeak")
                        public void onClick(DialogInterface dialog, int which) {
                    // The clear calls run one after another. If any of them throws, the remaining
                    // clears and the broadcast are skipped; the catch block does nothing, and the
                    // toast below is shown in either case.
                    try {
                        historyCleaner.clearChatTitles();
                        historyCleaner.clearChats();
                        historyCleaner.clearDeletedMessages();
                        historyCleaner.clearOtherAppTitles();
                        historyCleaner.clearOtherAppMessages();
                        // Sent only after all five clear calls have returned without throwing.
                        sendUserActionBroadcast();
                    }catch (Exception e){
                    }
                    Toast.makeText(SettingActivity.this, "All Chat Cleared", Toast.LENGTH_SHORT).show();
                }
            })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            // show() runs before the button recoloring because AlertDialog builds its button views
            // when it is first shown; before that, getButton has no view to return.
            AlertDialog dialog = builder.create();
            dialog.show();
            // Back presses and outside taps cannot close the dialog, so it ends only through Yes
            // or No.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        });

        // The six media switches default to on (true) when their key has never been saved. The
        // duplication and hidden-data switches below default to off.
        imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
        if (imagePrefs.getBoolean("checked1",true)) {
            imageSwitch.setChecked(true);
            // SRC_ATOP paints the color only where the icon has pixels. The icon keeps its shape
            // and transparency but takes a single flat tint.
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            imageIcon.setColorFilter(sColorFilter);
            imageLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        }else{
            imageSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            imageIcon.setColorFilter(sColorFilter);
            imageLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }

        // Same restore pattern, using file "btnvideo" and key "checked2".
        videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
        if (videoPrefs.getBoolean("checked2",true)) {
            videoSwitch.setChecked(true);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            videoIcon.setColorFilter(sColorFilter);
            videoLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        } else {
            videoSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            videoIcon.setColorFilter(sColorFilter);
            videoLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }

        // Same restore pattern, using file "btnaudio" and key "checked3".
        audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
        if (audioPrefs.getBoolean("checked3",true)) {
            audioSwitch.setChecked(true);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            audioIcon.setColorFilter(sColorFilter);
            audioLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        } else {
            audioSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            audioIcon.setColorFilter(sColorFilter);
            audioLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }

        // Same restore pattern, using file "btndocument" and key "checked4".
        documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
        if (documentPrefs.getBoolean("checked4",true)) {
            documentSwitch.setChecked(true);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            documentIcon.setColorFilter(sColorFilter);
            documentLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        } else {
            documentSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            documentIcon.setColorFilter(sColorFilter);
            documentLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }

        // Same restore pattern, using file "btnvoice" and key "checked5".
        voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
        if (voicePrefs.getBoolean("checked5",true)) {
            voiceSwitch.setChecked(true);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            voiceIcon.setColorFilter(sColorFilter);
            voiceLabel.setTextColor(getResources().getColor(R.color.color_se_setting));

        } else {
            voiceSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            voiceIcon.setColorFilter(sColorFilter);
            voiceLabel.setTextColor(getResources().getColor(R.color.color_unsetting));

        }

        // Same restore pattern, using file "btnstatus" and key "checked6".
        statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
        if (statusPrefs.getBoolean("checked6",true)) {
            statusSwitch.setChecked(true);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            statusIcon.setColorFilter(sColorFilter);
            statusLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        } else {
            statusSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            statusIcon.setColorFilter(sColorFilter);
            statusLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }

        // The file name "btncheckbox" and key "checked7" do not follow the switch's name; any
        // other code reading this setting must use exactly these strings. Unlike the media
        // switches, the default is false.
        duplicationPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
        if (duplicationPrefs.getBoolean("checked7",false)) {
            duplicationSwitch.setChecked(true);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            duplicationIcon.setColorFilter(sColorFilter);
            duplicationLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        } else {
            duplicationSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            duplicationIcon.setColorFilter(sColorFilter);
            duplicationLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }

        // File "btnhidedata", key "checked8", default false.
        hiddenDataPrefs = getSharedPreferences("btnhidedata", MODE_PRIVATE);
        if (hiddenDataPrefs.getBoolean("checked8",false)) {
            hiddenDataSwitch.setChecked(true);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
            hiddenDataIcon.setColorFilter(sColorFilter);
            hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
        } else {
            hiddenDataSwitch.setChecked(false);
            PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
            hiddenDataIcon.setColorFilter(sColorFilter);
            hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
        }


        // Listeners are attached only after every switch has been restored. The setChecked calls
        // above therefore fire no callbacks, so opening the screen writes nothing and shows no
        // confirmation dialogs.
        imageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Inside this callback isChecked() equals the parameter b, so either could drive
                // the branch.
                if (imageSwitch.isChecked()) {
                    imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
                    SharedPreferences.Editor editor = imagePrefs.edit();
                    editor.putBoolean("checked1", true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a getBoolean later in the same process already sees the new
                    // value.
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    imageIcon.setColorFilter(sColorFilter);
                    imageLabel.setTextColor(getResources().getColor(R.color.color_se_setting));

                } else {
                    imagePrefs = getSharedPreferences("btnimage", MODE_PRIVATE);
                    SharedPreferences.Editor editor = imagePrefs.edit();
                    editor.putBoolean("checked1", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    imageIcon.setColorFilter(sColorFilter);
                    imageLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Same write-and-retint pattern, using file "btnvideo" and key "checked2".
        videoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (videoSwitch.isChecked()) {
                    videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = videoPrefs.edit();
                    editor.putBoolean("checked2", true);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    videoIcon.setColorFilter(sColorFilter);
                    videoLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                } else {
                    videoPrefs = getSharedPreferences("btnvideo", MODE_PRIVATE);
                    SharedPreferences.Editor editor = videoPrefs.edit();
                    editor.putBoolean("checked2", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    videoIcon.setColorFilter(sColorFilter);
                    videoLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Audio uses file "btnaudio" and key "checked3".
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (audioSwitch.isChecked()) {
                    audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
                    SharedPreferences.Editor editor = audioPrefs.edit();
                    editor.putBoolean("checked3", true);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    audioIcon.setColorFilter(sColorFilter);
                    audioLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                } else {
                    audioPrefs = getSharedPreferences("btnaudio", MODE_PRIVATE);
                    SharedPreferences.Editor editor = audioPrefs.edit();
                    editor.putBoolean("checked3", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    audioIcon.setColorFilter(sColorFilter);
                    audioLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Same pattern, using file "btndocument" and key "checked4".
        documentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (documentSwitch.isChecked()) {
                    documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
                    SharedPreferences.Editor editor = documentPrefs.edit();
                    editor.putBoolean("checked4", true);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    documentIcon.setColorFilter(sColorFilter);
                    documentLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                } else {
                    documentPrefs = getSharedPreferences("btndocument", MODE_PRIVATE);
                    SharedPreferences.Editor editor = documentPrefs.edit();
                    editor.putBoolean("checked4", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    documentIcon.setColorFilter(sColorFilter);
                    documentLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Voice uses file "btnvoice" and key "checked5".
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (voiceSwitch.isChecked()) {
                    voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
                    SharedPreferences.Editor editor = voicePrefs.edit();
                    editor.putBoolean("checked5", true);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    voiceIcon.setColorFilter(sColorFilter);
                    voiceLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                } else {
                    voicePrefs = getSharedPreferences("btnvoice", MODE_PRIVATE);
                    SharedPreferences.Editor editor = voicePrefs.edit();
                    editor.putBoolean("checked5", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    voiceIcon.setColorFilter(sColorFilter);
                    voiceLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });


        // Same pattern, using file "btnstatus" and key "checked6".
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (statusSwitch.isChecked()) {
                    statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
                    SharedPreferences.Editor editor = statusPrefs.edit();
                    editor.putBoolean("checked6", true);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                    statusIcon.setColorFilter(sColorFilter);
                    statusLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                } else {
                    statusPrefs = getSharedPreferences("btnstatus", MODE_PRIVATE);
                    SharedPreferences.Editor editor = statusPrefs.edit();
                    editor.putBoolean("checked6", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    statusIcon.setColorFilter(sColorFilter);
                    statusLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });

        // Turning this switch on does not save at once. The switch already shows on, but
        // "checked7" stays false until the user taps Ok; turning it off (the else branch) saves
        // false immediately with no prompt.
        duplicationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (duplicationSwitch.isChecked()) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        builder = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    else
                        builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setTitle(Html.fromHtml("<font color='#332348'>Turn ON Gallery Duplication</font>"))
                            .setMessage("Turning ON Gallery duplication avoids you from storage wastage and save your downloaded media files in just 'WhatsDelete' App.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves true and retints. setChecked(true) finds the switch
                                    // already on, so the listener is not called again and no
                                    // second dialog opens.
                                    duplicationPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = duplicationPrefs.edit();
                                    editor.putBoolean("checked7", true);
                                    editor.apply();
                                    duplicationSwitch.setChecked(true);
                                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                                    duplicationIcon.setColorFilter(sColorFilter);
                                    duplicationLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reverting the switch calls this listener again through its
                                    // else branch, which saves false and applies the off tint.
                                    // Example: off → user flips on → dialog → No →
                                    // setChecked(false) → listener sees unchecked → "checked7" =
                                    // false, icon and label grey.
                                    duplicationSwitch.setChecked(false);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Without these two calls, a back press or an outside tap could close the
                    // dialog with no button run. The switch would then stay on while "checked7"
                    // was still false.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    // Turning off needs no confirmation. The value and tint change immediately.
                    duplicationPrefs = getSharedPreferences("btncheckbox", MODE_PRIVATE);
                    SharedPreferences.Editor editor = duplicationPrefs.edit();
                    editor.putBoolean("checked7", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    duplicationIcon.setColorFilter(sColorFilter);
                    duplicationLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });



        // Same confirm-before-save flow as the duplication switch, using file "btnhidedata" and
        // key "checked8".
        hiddenDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (hiddenDataSwitch.isChecked()) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        builder = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    else
                        builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setTitle(Html.fromHtml("<font color='#332348'>Hide WhatsRecovery Data From Gallery</font>"))
                            .setMessage("Turning on this feature will be hide all upcoming WhatsRecovery data from Gallery.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves true only on Ok. As with duplication, setChecked(true)
                                    // does nothing because the switch is already on.
                                    hiddenDataPrefs = getSharedPreferences("btnhidedata", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = hiddenDataPrefs.edit();
                                    editor.putBoolean("checked8", true);
                                    editor.apply();
                                    hiddenDataSwitch.setChecked(true);
                                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_se_setting), PorterDuff.Mode.SRC_ATOP);
                                    hiddenDataIcon.setColorFilter(sColorFilter);
                                    hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_se_setting));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Calls the listener's else branch, which saves "checked8" as
                                    // false and applies the off tint.
                                    hiddenDataSwitch.setChecked(false);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Keeps the dialog from closing without a button, so the switch cannot stay on
                    // with "checked8" still false.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    // Off is saved and tinted immediately, with no dialog.
                    hiddenDataPrefs = getSharedPreferences("btnhidedata", MODE_PRIVATE);
                    SharedPreferences.Editor editor = hiddenDataPrefs.edit();
                    editor.putBoolean("checked8", false);
                    editor.apply();
                    PorterDuffColorFilter sColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_unsetting), PorterDuff.Mode.SRC_ATOP);
                    hiddenDataIcon.setColorFilter(sColorFilter);
                    hiddenDataLabel.setTextColor(getResources().getColor(R.color.color_unsetting));
                }
            }
        });
    }

    /**
     * Bound in initViews to R.id.clear_all_messages; its click opens the erase confirmation
     * dialog.
     */
    Button clearAllButton;

    /**
     * Created once per activity in initViews and used only from the clear-all confirmation.
     */
    DatabaseHelper historyCleaner;

    /**
     * Opened from the menu item R.id.action_setting. It shows the static layout
     * layoutforalertdialoginfo with a single Close button.
     */
    @SuppressLint("SetTextI18n")
    public void showHowItWorksDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(this);
        // AlertDialog.Builder.setOnDismissListener exists only from API 17, hence the version
        // check. The listener attached here does nothing.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        // Inflated with a null parent, so the dialog supplies the container for the layout root.
        builder.setView(getLayoutInflater().inflate(R.layout.layoutforalertdialoginfo, null));
        builder.setTitle(Html.fromHtml("<font color='#332348'>How it Works?</font>"));
        // The listener is empty because AlertDialog closes itself after any button click.
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        AlertDialog alertDialog = builder.create();
        // The dialog is shown before its buttons are fetched, so the button views already exist
        // when they are recolored.
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }


    /**
     * Only calls the superclass. The toolbar up arrow also ends here through
     * onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onCreate(Bundle bundle) {
        // setContentView must come before initViews, because every findViewById there depends on
        // this layout.
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        initViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible in the action bar.
        getMenuInflater().inflate(R.menu.menuforsetting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The home case finishes through onBackPressed and then still returns the superclass
        // result. Only the action_setting case returns true directly.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_setting) {
            showHowItWorksDialog();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }


}
