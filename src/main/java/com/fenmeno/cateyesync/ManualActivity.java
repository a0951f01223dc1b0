/*
 * Shows a list of manual entries, each paired with a link string from string-array resources, and
 * sizes that list to the screen height minus a fixed margin. It wires the back button and two tab
 * views to other activities and shows an unread-message badge. The badge count comes from
 * infoList.json in app-private storage, which MyFirebaseMessagingService writes when a push
 * message arrives. Lifecycle callbacks pass background work to the shared Common application
 * object: resume stops one service, pause restarts it and stops advertising, and destroy stops
 * several.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class ManualActivity extends Activity{

    // インスタンス参照：Application
    private Common common;

    //リストビュー
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        // Application共通クラス
        common = (Common) this.getApplication();
        // Common needs this activity's context and must be initialised before common.getContext()
        // is used, both in getBadgeCount and in the list-height calculation below.
        common.SetContext(this);
        common.init();

        //ListViewオブジェクトを取得します
        ListView listView = (ListView)findViewById(R.id.listView);

        // 表示データ用
        String[] manualList = getResources().getStringArray(R.array.manual);
        // ManualAdapter.getView reads both arrays at the same position, so the link array needs at
        // least as many items as the manual array.
        String[] manualLinkList = getResources().getStringArray(R.array.manualLink);

        ManualAdapter adapter = new ManualAdapter(this);
        adapter.setManualList(manualList);
        adapter.setManualinkList(manualLinkList);

        listView.setAdapter(adapter);

        // Both the back button and the settings tab below open AppSettingActivity; none of the
        // handlers calls finish(), so this activity stays on the back stack.
        ImageButton back = (ImageButton)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent intent = new Intent(ManualActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        // タブ
        View topView = findViewById(R.id.device);
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManualActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        View settingView = findViewById(R.id.app_setting);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManualActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        // バッジ
        int badgeCount = getBadgeCount();
        // When the count is zero the badge is left in its layout-defined state; it is only made
        // visible and filled when at least one unread item matches.
        if(badgeCount > 0){
            View notificationView = findViewById(R.id.notifications_badge);
            notificationView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notifications_badge)).setText(""+badgeCount);
        }

        // リストの高さを設定
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = (float) metrics.heightPixels;
        float density  = metrics.density;
        // Converts the screen height from pixels to dp, e.g. 1920 px at density 3.0 gives 640 dp.
        float height  =  px  /  density;

        // The dp height is converted back to pixels, and 130 dp (also in pixels) is subtracted. At
        // density 3.0 this gives (640*3+0.5) - (130*3+0.5), which truncates to 1920 - 390 = 1530
        // px for the list.
        ManualAdapter.setListViewHeight(listView, (ManualAdapter.convertDpToPx(common.getContext(), (int)height)-ManualAdapter.convertDpToPx(common.getContext(), 130)));
    }

    /**
     * Counts the stored informations whose language equals the current locale language and whose
     * status is "notRead". It returns 0 when no message has been stored yet.
     */
    private int getBadgeCount() {

        // json読み込み
        FileInputStream fis = null;
        Gson gson = new Gson();

        InfoList infoList;
        try {
            // openFileInput throws FileNotFoundException until the first push message has been
            // saved; the outer catch turns that into a count of 0.
            fis = common.getContext().openFileInput("infoList.json");
            if (fis == null) {
                return 0;
            }
            // 保存された内容を文字列にする。
            StringBuilder buffer = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String line;
                while( (line=br.readLine()) != null ) {
                    buffer.append(line);
                }
                br.close();
            } catch (IOException e) {
                // On a read error the failure is printed, and whatever text was already read is
                // still parsed below.
                e.printStackTrace();
            }

            infoList = gson.fromJson(buffer.toString(), InfoList.class);
            // Gson returns null for empty input, so an empty file becomes an empty InfoList here.
            if (infoList == null) infoList = new InfoList();

        } catch (FileNotFoundException e) {
            return 0;
        }

        // getLanguage gives a two-letter code such as "ja". Each message is tagged with the
        // language that was current when it was received, so messages stored under another locale
        // are not counted.
        String lang = Locale.getDefault().getLanguage();
        int count = 0;
        List<Information> informations = infoList.getInformations();
        for(Information information : informations){
            String informationLang = information.getLaugage();
            String status = information.getStatus();
            if(informationLang!=null && informationLang.equals(lang)
                    && status!=null && status.equals("notRead")){
                count = count + 1;
            }
        }
        return count;
    }

    @Override
    protected void onResume(){
        super.onResume();

        // フォアグランドService停止
        common.stopAlerm1Service();
    }

    @Override
    public void onPause(){
        super.onPause();

        common.startAlerm1Service();

        common.stopAdvertise();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // On destroy, five background jobs are stopped through Common, including the Alerm1
        // service that onPause had restarted.
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();
    }
}
