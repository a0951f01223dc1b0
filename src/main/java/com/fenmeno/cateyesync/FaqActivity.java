/*
 * Shows the FAQ questions from the "faq" string array in a list and opens the answer screen for a
 * tapped row, passing its position. It also shows a badge with the number of unread notices in the
 * device language, read from the saved "infoList.json". The list is sized to the screen height
 * minus 130 dp. Navigation buttons open the app settings or main screen, and the lifecycle methods
 * start and stop shared services held by the application object.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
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

public class FaqActivity extends Activity {
    private Common common;

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        common = (Common) this.getApplication();
        common.SetContext(this);
        common.init();

        listView = (ListView) findViewById(R.id.listView);
        String[] faqList = getResources().getStringArray(R.array.faq);

        // アダプタを作成
        FaqAdapter adapter = new FaqAdapter(FaqActivity.this);

        adapter.setFaqList(faqList);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(FaqActivity.this, FaqAnserActivity.class);
                // FaqAnserActivity uses this position to index both the question array and the
                // answer array.
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });

        ((ImageButton) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            // Back goes to the app settings screen, the same target as the app_setting button.
            public void onClick(View v) {
                Intent intent = new Intent(FaqActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FaqActivity.this, MainActivity.class);
                startActivity(intent);

            }
        });
        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FaqActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        // getBadgeCount reads and parses the file on each call, so it runs twice when the badge is
        // shown.
        if(getBadgeCount() > 0){
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.notifications_badge)).setText(getBadgeCount()+"");
        }

        //リストビュー画面いっぱいに表示させるために高さを調整
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        final float px = metrics.heightPixels;
        final float dp = metrics.density;
        // Dividing heightPixels by density gives the screen height in dp; for example, 1920 px at
        // density 3 is 640 dp.
        float dpHeight = px / dp;

        // The height is set in pixels. With density 3, 640 dp becomes 1920 px and 130 dp becomes
        // 390 px, so the list gets 1530 px. setListViewHeight does nothing when no adapter is set,
        // which is why the adapter is attached first.
        FaqAdapter.setListViewHeight(listView,FaqAdapter.convertDpToPx(common.getContext(), (int) dpHeight) - FaqAdapter.convertDpToPx(common.getContext(),130));
    }


    /**
     * Counts notices whose language equals the device language and whose status is "notRead".
     * Entries with a null language or status are skipped.
     */
    private int getBadgeCount() {
        int reCount = 0;
        final String language = Locale.getDefault().getLanguage();
        final Gson gsonIns = new Gson();
        InfoList response = null;
        final String fileName = "infoList.json";
        FileInputStream fileInput = null;
        try {
            fileInput = common.getContext().openFileInput(fileName);
            if (fileInput == null) {
                return reCount;
            } else {
                StringBuilder data = new StringBuilder();
                String str;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
                    while ((str = reader.readLine()) != null) {
                        data.append(str);
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Gson returns null for an empty file, so an empty InfoList is used in its place.
                // A read error leaves only the lines read before it.
                response = gsonIns.fromJson(data.toString(), InfoList.class);
                if (response == null) response = new InfoList();
            }
        } catch (FileNotFoundException e) {
            // With no saved file there is nothing to count, so the badge stays hidden.
            return reCount;
        }

        List<Information> infoList = response.getInformations();
        for (Information info : infoList) {
            String laugage = info.getLaugage();
            String status = info.getStatus();
            if (laugage != null) {
                if  (laugage.equals(language)) {
                    if (status != null) {
                        if (status.equals("notRead")) {
                            reCount++;
                        }
                    }
                }
            }
        }
        return reCount;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alarm service is stopped while this screen is in front and started again in onPause.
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
        super.onDestroy();
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();
    }

}
