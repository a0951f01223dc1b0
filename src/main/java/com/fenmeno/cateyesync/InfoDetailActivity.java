/*
 * Shows one notice's title and body from intent extras. If its status is not "read", it rewrites
 * infoList.json with that entry marked read. The position extra is an index among entries in the
 * device language, in file order, the same filtering InfoActivity uses to build its list. The
 * badge is computed after that rewrite, so the notice just opened no longer counts toward it. The
 * lifecycle hooks start and stop services through the shared Common object.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.AtomicFile;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class InfoDetailActivity extends Activity {

    private Common common;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_detail);

        common = (Common) getApplication();
        common.SetContext(this);
        common.init();

        Intent intent= getIntent();

        // A missing extra defaults to 0, which selects the first entry in the device language.
        int position = intent.getIntExtra("position", 0);
        String status = intent.getStringExtra("status");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");

        TextView textView = (TextView)findViewById(R.id.textInfo);
        textView.setText(title);
        TextView textTextView = (TextView)findViewById(R.id.textInfoDetail);
        textTextView.setText(body);

        // Checking with "read" first also covers a null status, which triggers the update.
        if (!"read".equals(status)) {
            updateInformations(position);
        }

        ImageButton r = (ImageButton)findViewById(R.id.back);
        r.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoDetailActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoDetailActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InfoDetailActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        // This runs after updateInformations, so a notice that was "notRead" before this screen
        // opened is no longer counted.
        if (getBadgeCount() > 0) {
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notifications_badge)).setText("" + getBadgeCount());
        }
    }

    /**
     * Counts entries in the device language whose status is exactly "notRead". A missing file
     * gives 0.
     */
    private int getBadgeCount() {

        FileInputStream fis;
        StringBuilder sb = new StringBuilder();
        int count = 0;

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
                    e.printStackTrace();
                }

                infoList = gson.fromJson(sb.toString(), InfoList.class);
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

    /**
     * Walks all entries in file order, advancing count only for entries in the device language,
     * and marks the one where count equals position as "read". For [en, ja, en] with "en" and
     * position 1, the third entry is changed. A position past the last match changes nothing, but
     * the file is still rewritten. A missing file returns without writing.
     */
    private void updateInformations(int position) {

        FileInputStream fis;
        FileOutputStream fos = null;
        StringBuilder sb = new StringBuilder();
        int count = 0;

        String language = Locale.getDefault().getLanguage();
        Gson gson = new Gson();
        InfoList infoList;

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
                    e.printStackTrace();
                }

                infoList = gson.fromJson(sb.toString(), InfoList.class);
                // Gson returns null for empty input, so an empty file is replaced by a new
                // InfoList instead of failing on the loop below.
                if (infoList == null) infoList = new InfoList();
            } else {
                return;
            }

        } catch (FileNotFoundException e) {
            return;
        }

        for (Information information: infoList.getInformations()) {

            String laugage = information.getLaugage();

            if (laugage != null && laugage.equals(language)) {
                if (position == count) {
                    information.setStatus("read");
                }
                count++;
            }
        }

        // The whole list is serialized, so entries in other languages are written back unchanged.
        String rewriteJson = gson.toJson(infoList);

        // AtomicFile points at the same files-directory path that openFileInput read from.
        AtomicFile file = new AtomicFile(getFileStreamPath("infoList.json"));
        try {
            // The new JSON replaces the stored file only once it is fully written.
            fos = file.startWrite();
            fos.write(rewriteJson.getBytes());
            file.finishWrite(fos);
        } catch (IOException e) {
            // a failed write leaves the stored list unchanged
            file.failWrite(fos);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service stays stopped while this screen is in front and is started again in onPause.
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
        // Leaving for good stops every service the Common object manages here.
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();
    }
}
