/*
 * Shows one FAQ question and its answer, chosen by the "position" extra from the "faq" and "faq_a"
 * string arrays. Like the FAQ list, it shows a badge for unread notices in the device language,
 * read from "infoList.json". It offers buttons to the list, main and settings screens, and it
 * starts or stops shared services in its lifecycle methods.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class FaqAnserActivity extends Activity {
    private Common common;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_anser);

        common = (Common) this.getApplication();
        common.SetContext(this);
        common.init();

        Intent intent = getIntent();
        // A missing extra gives 0, the first entry. The position must be a valid index into both
        // arrays.
        final int position = intent.getIntExtra("position",0);
        String[] faqList = getResources().getStringArray(R.array.faq);
        String[] faqAnserList = getResources().getStringArray(R.array.faq_a);
        // Both arrays are read at the same index, so they must have the same length and order for
        // the answer to belong to the question.
        String faq = faqList[position];
        String anser =faqAnserList[position];

        final TextView Qtext = (TextView) findViewById(R.id.textFaq);
        final TextView Atext = (TextView) findViewById(R.id.textAnser);

        Qtext.setText(faq);
        Atext.setText(anser);
        ((ImageButton)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(FaqAnserActivity.this, FaqActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FaqAnserActivity.this, MainActivity.class);
                startActivity(intent);

            }
        });
        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FaqAnserActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });
        // The unread notices are counted twice here: once for the check and once for the badge
        // text.
        if(getBadgeCount() > 0){
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.notifications_badge)).setText(getBadgeCount()+"");
        }
    }

    /**
     * Counts saved notices whose language matches the device language and whose status is
     * "notRead". Returns 0 when the file does not exist.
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
                response = gsonIns.fromJson(data.toString(), InfoList.class);
                // An empty file parses to null, so an empty list object is used instead.
                if (response == null) response = new InfoList();
            }
        } catch (FileNotFoundException e) {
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
        // Stopped while this screen is in front; onPause starts it again.
        common.stopAlerm1Service();
    }

    @Override
    public void onPause() {
        super.onPause();
        common.startAlerm1Service();
        // Advertising is stopped whenever this screen is left.
        common.stopAdvertise();
    }

    @Override
    public void onDestroy() {
        // Stops both alarm services, the GetJson and CheckDeviceOff services, and advertising.
        super.onDestroy();
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();
    }
}
