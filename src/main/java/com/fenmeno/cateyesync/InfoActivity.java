/*
 * Lists the notices stored in the app-private file infoList.json whose language field equals the
 * device language, and opens InfoDetailActivity for a tapped row with its position, status, title
 * and text as extras. getInformations builds the row list, and getBadgeCount reads the same file
 * again to count matching entries whose status is "notRead". The position passed on is an index
 * into the language-filtered list, so InfoDetailActivity must filter in the same file order to
 * find the entry to mark read. The lifecycle hooks start and stop services through the shared
 * Common object.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.Locale;

public class InfoActivity extends Activity {

    private Common common;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // The context is set to this activity before init and before the file reads below, which
        // open infoList.json through common.getContext().
        common = (Common) getApplication();
        common.SetContext(this);
        common.init();

        final ListView listView = (ListView) findViewById(R.id.listView);

        final InfoAdapter adapter = new InfoAdapter(this);
        // This final list is captured by the click listener, so the position the ListView reports
        // indexes exactly the entries the adapter shows.
        final ArrayList<Information> informations = getInformations();
        adapter.setInformations(informations);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(InfoActivity.this, InfoDetailActivity.class);
                // The position counts only entries in the device language. With entries [en, ja,
                // en] and language "en", tapping the second row sends 1, which InfoDetailActivity
                // resolves to the third entry in the file.
                intent.putExtra("position", position);
                intent.putExtra("status", informations.get(position).getStatus());
                intent.putExtra("title", informations.get(position).getTitle());
                intent.putExtra("body", informations.get(position).getText());
                startActivity(intent);
            }
        });

        ImageButton r = (ImageButton)findViewById(R.id.back);
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        // The badge stays as the layout defines it unless at least one matching entry is
        // "notRead".
        if (getBadgeCount() > 0) {
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notifications_badge)).setText("" + getBadgeCount());
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the screen height to dp and back to px, then subtracts 130 dp. For 1920 px at
        // density 3.0: 640 dp, back to 1920 px, minus 390 px for 130 dp, giving a list height of
        // 1530 px.
        float currentHeightDp = metrics.heightPixels / metrics.density;
        int currentHeightPx = InfoAdapter.convertDpToPx(common.getContext(), (int) currentHeightDp);
        int height = currentHeightPx - InfoAdapter.convertDpToPx(common.getContext(), 130);
        InfoAdapter.setListViewHeight(listView, height);
    }

    /**
     * Counts entries whose language equals the device language and whose status is exactly
     * "notRead". A null status or any other value is not counted, and a missing file gives 0.
     */
    private int getBadgeCount() {

        FileInputStream fis;
        StringBuilder sb = new StringBuilder();
        int count = 0;

        // getLanguage gives a code such as "en", which is compared exactly, case included, with
        // each entry's language string.
        String language = Locale.getDefault().getLanguage();
        Gson gson = new Gson();
        InfoList infoList = null;

        try {
            fis = common.getContext().openFileInput("infoList.json");

            if (fis != null) {

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                    String lineBuffer;
                    while (( lineBuffer = reader.readLine()) != null) {
                        sb.append(lineBuffer);
                    }
                    reader.close();
                } catch(IOException e) {
                    // A read error keeps whatever lines were already appended, and that partial
                    // text is still handed to Gson.
                    e.printStackTrace();
                }

                infoList = gson.fromJson(sb.toString(), InfoList.class);
                // Gson returns null for empty input, so an empty file yields a new InfoList
                // instead of a null reference.
                if (infoList == null) infoList = new InfoList();
            } else {
                return count;
            }

        } catch (FileNotFoundException e) {
            return count;
        }

        for (Information information: infoList.getInformations()) {

            String laugage = information.getLaugage();
            String status = information.getStatus();

            if (laugage != null && laugage.equals(language)) {
                if (status != null && status.equals("notRead")) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is stopped while this screen is in front and started again in onPause.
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
        // Leaving for good stops every service the Common object manages here, not only the one
        // onPause starts.
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();
    }

    /**
     * Returns the matching entries in file order, or an empty list when the file is missing. The
     * order must match the filtering in InfoDetailActivity.updateInformations.
     */
    private ArrayList<Information> getInformations() {

        FileInputStream fis;
        StringBuilder sb = new StringBuilder();
        InfoList infoList = null;
        final ArrayList<Information> informations = new ArrayList<>();

        String language = Locale.getDefault().getLanguage();
        Gson gson = new Gson();

        try {
            fis = common.getContext().openFileInput("infoList.json");

            if (fis != null) {

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

                    String lineBuffer;
                    while (( lineBuffer = reader.readLine()) != null) {
                        sb.append(lineBuffer);
                    }
                    reader.close();
                } catch(IOException e){
                    e.printStackTrace();
                }

                infoList = gson.fromJson(sb.toString(), InfoList.class);
                if (infoList == null) infoList = new InfoList();
            } else {
                return informations;
            }

        } catch (FileNotFoundException e) {
            return informations;
        }

        for (Information information: infoList.getInformations()) {

            String laugage = information.getLaugage();

            if (laugage != null && laugage.equals(language)) {
                informations.add(information);
            }
        }

        return informations;
    }
}
