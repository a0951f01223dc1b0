/*
 * Shows the add-device screen with a list view and a back button, starting a scan for new devices
 * through the shared Common application object when Bluetooth is enabled. onCreate and onResume
 * each repeat the same setup: they rebind the layout, reinitialise Common with this activity as
 * its context, clear lastAppEvent and rescan. The lifecycle methods pair up around alarm services:
 * onStart and onResume stop Alerm1, onPause restarts it and stops advertising, and onDestroy stops
 * all five background services.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

public class AddActivity extends Activity {

    /**
     * Application-wide object cast from getApplication(); every screen shares it, so SetContext
     * and init must run before any other call on it.
     */
    private Common common;

    ListView listView;
    SearchResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new SearchResultAdapter(this);

        //-- 共通クラスの設定  --
        common = (Common) this.getApplication();
        common.SetContext(this);
        common.init();

        common.lastAppEvent = null;

        // Scanning is only requested while common.btEnable is true; the back button stops the scan
        // under the same check.
        if(common.btEnable){
            common.scanNewDevice();
        }

        //-- 戻るボタン --
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddActivity.this, MainActivity.class);
                startActivity(intent);

                if(common.btEnable){
                    common.stopScanDevices();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        setContentView(R.layout.activity_add);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new SearchResultAdapter(this);

        //-- 共通クラスの設定  --
        common = (Common) this.getApplication();
        common.SetContext(this);
        common.init();
        common.stopAlerm1Service(); // also on a resume without onStart, as onPause restarts it

        common.lastAppEvent = null;

        if(common.btEnable){
            common.scanNewDevice();
        }

        //-- 戻るボタン --
        ImageButton back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddActivity.this, MainActivity.class);
                startActivity(intent);

                if(common.btEnable){
                    common.stopScanDevices();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart can run before onResume on a fresh start, so Alerm1 is stopped as soon as the
        // screen becomes visible.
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
        // Stops Alerm1, Alerm2, the JSON fetch, advertising and the device-off check together.
        super.onDestroy();
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();
    }
}
