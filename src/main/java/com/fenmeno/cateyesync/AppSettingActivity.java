/*
 * Shows the app settings screen: a lights-battery switch, a device navigation icon, links to help
 * pages and a badge with the count of unread notices. onCreate reads the saved switch value from
 * the "DataSave" preferences. It registers a listener that passes each change to Common, then sets
 * the switch and enables it only when Common's bleList is not empty. The badge count comes from
 * getBadgeCount, which parses infoList.json from app storage with Gson and counts entries for the
 * device language. The lifecycle overrides start and stop the same Common services as the other
 * screens.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class AppSettingActivity extends Activity {

    private Common common;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_setting);

        //-- 共通クラスの設定  --
        common = (Common) this.getApplication();
        common.SetContext(this);
        common.init();

        //-- version --
        TextView versionTextView = (TextView) findViewById(R.id.app_version);
        // The version label is a fixed string set in code, not read from the package.
        versionTextView.setText("1.0.13");


        boolean isLightsBatteryEnable;
        //-- データ保存 --
        {
            // Same "DataSave" preferences file that CustomAdapter reads device names from; the
            // switch state defaults to false when no value was saved.
            SharedPreferences preferences = getSharedPreferences("DataSave", MODE_PRIVATE);
            isLightsBatteryEnable = preferences.getBoolean("isLightsBattery", false);
        }



        Switch lightSignalSwich = (Switch) findViewById(R.id.switch_Lights_Battery);
        // The listener is registered before setChecked below. If the saved value differs from the
        // layout's initial state, setChecked fires this listener, which writes that same value
        // back through updateAppSettingLightsBattery.
        lightSignalSwich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    common.updateAppSettingLightsBattery(true);
                }else{
                    common.updateAppSettingLightsBattery(false);
                }
            }
        });

        if(isLightsBatteryEnable){
            lightSignalSwich.setChecked(true);
        }else{
            lightSignalSwich.setChecked(false);
        }

        // With no devices in common.bleList the switch is greyed out but still shows its saved
        // state.
        if(common.bleList.size() == 0){
            lightSignalSwich.setEnabled(false);
        }else {
            lightSignalSwich.setEnabled(true);
        }


        //-- ナビ --
        ImageView deviceImageView = (ImageView) findViewById(R.id.device);
        deviceImageView.setImageResource(R.drawable.log061_icon_app_40x40_1x_grey);
        findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppSettingActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        ImageView settingImageView = (ImageView) findViewById(R.id.app_setting);
        settingImageView.setImageResource(R.drawable.setting_darkgray);

        //-- お知らせのバッチ --
        int badgeCount = getBadgeCount();
        // With no unread notices both badges keep whatever visibility the layout gives them; only
        // a positive count makes them visible and sets their text.
        if(badgeCount > 0){
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            TextView badgeTextView = (TextView) findViewById(R.id.notifications_badge);
            badgeTextView.setText(String.valueOf(badgeCount));

            findViewById(R.id.notifications_badge2).setVisibility(View.VISIBLE);
            TextView badgeTextView2 = (TextView) findViewById(R.id.notifications_badge2);
            badgeTextView2.setText(String.valueOf(badgeCount));
        }
    }

    /**
     * Each goto method takes a View, as an android:onClick binding requires; the view itself is
     * not used.
     */
    public void gotoInfo(View view){
        Intent intent = new Intent(AppSettingActivity.this, InfoActivity.class);
        startActivity(intent);
    }

    public void gotoFaq(View view){

        // Each link comes from a string resource and opens in whatever app handles ACTION_VIEW for
        // that URI.
        String url = getString(R.string.faqSiteLink);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void gotoWebsite(View view){

        String url = getString(R.string.websiteLink);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void gotoManual(View view){

        String url = getString(R.string.manualLink);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void gotoPrivacy(View view){

        String url = getString(R.string.privacyLink);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    //-- Badgeカウント の取得 --
    private int getBadgeCount() {

        // Only the two-letter language is compared, so "ja" matches entries tagged "ja" whatever
        // the region.
        String getLocale = Locale.getDefault().getLanguage();
        InfoList infoList;
        int badgeCount = 0;

        Gson gson = new Gson();

        try {
            String filename = "infoList.json";
            // openFileInput throws FileNotFoundException when infoList.json has never been
            // written, and the outer catch then returns 0.
            FileInputStream fin = common.getContext().openFileInput(filename);
            if (fin != null) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    //Close our InputStream and Buffered reader
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // An IOException during reading is only printed, so whatever text was read up to
                // that point is still parsed; a null result from Gson is replaced by an empty
                // InfoList.
                infoList = gson.fromJson(stringBuilder.toString(), InfoList.class);
                if (infoList == null) infoList = new InfoList();

                List<Information> informations = infoList.getInformations();

                // Counts entries whose language equals the device language and whose status is
                // "notRead". For example, with locale "ja" and entries (ja, notRead), (ja, read),
                // (en, notRead), (ja, notRead), the count is 2.
                for(Information info : informations){

                    String lang = info.getLaugage();
                    String status = info.getStatus();

                    if(lang != null && lang.equals(getLocale)){
                        if(status != null && status.equals("notRead")){
                            badgeCount++;
                        }
                    }

                }

                return badgeCount;

            } else {
                return badgeCount;
            }
        } catch (FileNotFoundException e) {
            return badgeCount;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Alerm1 is stopped while this screen is in front and restarted in onPause.
        common.stopAlerm1Service();
    }
    @Override
    public void onPause() {
        super.onPause();
        common.startAlerm1Service();
        common.stopAdvertise();
    }

    @Override
    public void onDestroy() {
        // Same shutdown as the other screens: all five Common services are stopped.
        super.onDestroy();
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();
    }

}
