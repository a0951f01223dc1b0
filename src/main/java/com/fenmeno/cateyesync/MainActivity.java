package com.fenmeno.cateyesync;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.cateyesync.myEnum.AppEvent;
import com.fenmeno.cateyesync.myEnum.StateMode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Home screen listing the paired lights. onCreate and onResume each build the same screen, and
 * onResume runs right after onCreate, so the listeners set in onResume are the ones that stay in
 * effect. A change to one setup block usually needs the same change in the other.
 */
public class MainActivity extends Activity {

    private Common common;
    final int REQUEST_ENABLE_BT = 1;

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 更新FirebaseToken
        SharedPreferences pref2 = getSharedPreferences("DataStore", MODE_PRIVATE);
        // A stored SnsLanguage that is non-empty and differs from the device language triggers a
        // token reset. An empty or missing value is skipped. Nothing here writes SnsLanguage, so
        // the reset repeats on every create until something else updates it.
        if (pref2.getString("SnsLanguage", "").length() > 0 &&
                !pref2.getString("SnsLanguage", "").equals(Locale.getDefault().getLanguage())) {
            clearToken();
        }

        common = (Common) getApplication(); // Global 集中宣告
        // bleList must exist before init() and the size checks below. It is created only when
        // null, so lights already held by the Application survive activity recreation.
        if (common.bleList == null) common.bleList = new ArrayList<SmartLight>();
        common.SetContext(this);

        common.init();

        // When Bluetooth is off, the enable request is answered in onActivityResult under
        // REQUEST_ENABLE_BT. The scan and services start here only when Bluetooth is already on.
        if (common.btEnable) {
            // 判斷手機是否支援BLE 藍牙裝置
            if (!common.isMultiple()) {
                Toast.makeText(this, R.string.error_multipler_not_supported, Toast.LENGTH_LONG).show();
                // finish() only schedules closing; the rest of onCreate still runs.
                finish();
            } else {
                common.startCheckDeviceOffService();
                common.startScanByBleScanner();
                common.startGetJsonService();
            }
        } else {
            // 詢問是否開啟BLE 裝置
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen height in dp, heightPixels divided by density; e.g. 1920 px at density 3.0 gives
        // 640.
        float dpWidth = metrics.heightPixels / metrics.density;
        int wdpi = metrics.widthPixels;
        float density = metrics.density;
        common.firstDisplay(dpWidth);

        // With no lights, only the add-device button is wired. The list, power button and their
        // listeners exist only when bleList has entries.
        if (common.bleList.size() > 0 ) {
            findViewById(R.id.addDevice_main).setVisibility(View.INVISIBLE);
            findViewById(R.id.text_add_device).setVisibility(View.INVISIBLE);

            // 專門為了處理ListView與ScrollView衝突的問題
            listView = (ListView) findViewById(R.id.listView);
            listView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Stops the enclosing scroll container from taking over the gesture. Returning
                    // false still lets the ListView handle the touch itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Keeps the latest AbsListView SCROLL_STATE_* value in the shared Common
                    // rather than in this activity.
                    common.scrollStatus = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
                    Intent intent = new Intent(MainActivity.this, DeviceActivity.class);
                    // position is the tapped row index in the list adapter.
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });

            final ImageView img = (ImageView) findViewById(R.id.powerOn);
            // 檢查是否有開燈
            int count = 0;
            // A light counts as on in NORMAL, KINETIC or BATTERY_SAFE mode and as off in every
            // other mode. One lit light is enough to show the on icon and make a long press turn
            // everything off.
            for (SmartLight bleItem : common.bleList) {
                if (bleItem.getSteteMode() == StateMode.NORMAL ||
                        bleItem.getSteteMode()== StateMode.KINETIC ||
                        bleItem.getSteteMode() == StateMode.BATTERY_SAFE)
                    count++;
            }

            if (count > 0) {
                img.setImageResource(R.drawable.poweron_g);
                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        common.eventOpt_isTurnOffAll = true; // 設定鎖定參數, 避免過度呼叫Service
                        final Intent intent = new Intent(getBaseContext(), TurnOffAllService.class);
                        startService(intent);

                        // Posted on the main thread: after 3000 ms the lock flag is cleared and
                        // the service stopped. Until then the flag stays set. onResume uses 5000
                        // ms for the same wait.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (common.eventOpt_isTurnOffAll)
                                    common.eventOpt_isTurnOffAll = false;

                                stopService(intent);

                            }
                        }, 3000);
                        // Returning true consumes the long press, so the click listener does not
                        // fire as well.
                        return true;
                    }
                });

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Context context = v.getContext();

                        // lastAppEvent lives in Common, so taps alternate. The first tap sets
                        // DOUBLE_CLICK and the next one shows the tap-and-hold hint and resets it
                        // to null. There is no time limit between the two taps, and the state is
                        // shared with the other button branch and across screen rebuilds.
                        if (common.lastAppEvent != null && common.lastAppEvent == AppEvent.DOUBLE_CLICK) {

                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // The cast requires the tapped view to belong to a MainActivity.
                            View layout = inflater.inflate(R.layout.custom_dialog7,(ViewGroup) ((MainActivity)context).findViewById(R.id.layout_root));

                            final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
                            // Color 0 is fully transparent, so only the custom layout's own
                            // background is drawn.
                            tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    tap_hold.dismiss();
                                }
                            });
                            common.lastAppEvent = null;
                        } else
                            common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                });

            } else {
                // With no lit light, the button shows the off icon and a long press sends
                // turn-on-all instead.
                img.setImageResource(R.drawable.power_off);
                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        common.eventOpt_isTurnOnAll = true; // 設定鎖定參數, 避免過度呼叫Service
                        final Intent intent = new Intent(getBaseContext(), TurnOnAllService.class);
                        startService(intent);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (common.eventOpt_isTurnOnAll)
                                    common.eventOpt_isTurnOnAll = false;

                                stopService(intent);
                            }
                        }, 3000);

                        return true;
                    }
                });

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Context context = v.getContext();

                        if (common.lastAppEvent != null && common.lastAppEvent == AppEvent.DOUBLE_CLICK) {

                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog7,(ViewGroup) ((MainActivity)context).findViewById(R.id.layout_root));

                            final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
                            tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    tap_hold.dismiss();
                                }
                            });
                            common.lastAppEvent = null;
                        } else
                            common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                });
            }

        }
        else { // 一開始還尚未連上智能星球時(或是找不到任何智能星球時),使用者是可以按下"新增星球按鈕"
            findViewById(R.id.addDevice_main).setVisibility(View.VISIBLE);
            findViewById(R.id.text_add_device).setVisibility(View.VISIBLE);

            findViewById(R.id.addDevice_main).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(MainActivity.this, AddActivity.class);
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        // Each getBadgeCount call reads and parses infoList.json again, so the file is read twice
        // when the badge is shown.
        if (getBadgeCount() > 0) {
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notifications_badge)).setText(getBadgeCount() + "");
        }

        // Set again on every create. onRequestPermissionsResult sets it to false after a location
        // denial, which stops onResume from asking again until the next create.
        common.visibleLocationDialog = true;
    }

    /**
     * Shows the firmware dialog. The view's context is cast to MainActivity, so only views in this
     * activity may call it.
     */
    public void checkFirmware(View v) {

        final Context context = v.getContext();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog5,(ViewGroup) ((MainActivity)context).findViewById(R.id.layout_root));

        final AlertDialog firmwareDialog = new AlertDialog.Builder(context).setView(layout).show();
        firmwareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                firmwareDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the whole view tree, so every view and listener from onCreate is discarded and
        // set again below.
        setContentView(R.layout.activity_main);

        common = (Common) getApplication(); // Global 集中宣告
        if (common.bleList == null)
            common.bleList = new ArrayList<SmartLight>();
        common.SetContext(this);
        common.init();
        common.stopAlerm1Service(); // also on a resume without onStart, as onPause restarts it

        // No enable request is made here when Bluetooth is off; only onCreate asks.
        if (common.btEnable) {
            if (!common.isMultiple()) {
                Toast.makeText(this, getString(R.string.error_multipler_not_supported), Toast.LENGTH_LONG).show();
                finish();
            } else {
                common.startScanByBleScanner();
                common.startCheckDeviceOffService();
                common.startGetJsonService();
            }
        }

        // 從新增星球後返回
        if (common.pairingList != null) {
            // A non-empty pairingList sends turn-off-all once. 5000 ms later the lock flag is
            // cleared, the service is stopped and pairingList is set to null when the class-name
            // check passes.
            if (common.pairingList.size() > 0) {
                common.eventOpt_isTurnOffAll = true; // 設定鎖定參數, 避免過度呼叫Service
                final Intent intent = new Intent(getBaseContext(), TurnOffAllService.class);
                startService(intent);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (common.eventOpt_isTurnOffAll )
                            common.eventOpt_isTurnOffAll  = false;

                        stopService(intent);

                        if (!common.getContext().getClass().getName().equals("com.fenmeno.cateyesync.AddActivity"))
                            common.pairingList = null;

                    }
                }, 5000);
            }
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.heightPixels / metrics.density;
        common.firstDisplay(dpWidth);

        if (common.bleList.size() > 0) {
            findViewById(R.id.addDevice_main).setVisibility(View.INVISIBLE);
            findViewById(R.id.text_add_device).setVisibility(View.INVISIBLE);

            listView = (ListView) findViewById(R.id.listView);
            // 專門為了處理ListView與ScrollView衝突的問題, as in onCreate
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    common.scrollStatus = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent intent = new Intent(MainActivity.this, DeviceActivity.class);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });

            // This second add button appears only when lights are listed; with none,
            // addDevice_main takes its place.
            findViewById(R.id.addDevice2).setVisibility(View.VISIBLE);
            findViewById(R.id.addDevice2).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(MainActivity.this, AddActivity.class);
                    startActivity(intent);
                }
            });

            findViewById(R.id.powerOn).setVisibility(View.VISIBLE);
            final ImageView img = (ImageView) findViewById(R.id.powerOn);
            // 檢查是否有開燈
            int count = 0;
            for (SmartLight bleItem : common.bleList) {
                if (bleItem.getSteteMode() == StateMode.NORMAL ||
                        bleItem.getSteteMode()== StateMode.KINETIC ||
                        bleItem.getSteteMode() == StateMode.BATTERY_SAFE)
                    count++;
            }
            // Same on/off rule as onCreate with the branches in reverse order. Here the service
            // wait is 5000 ms.
            if (count == 0) {
                img.setImageResource(R.drawable.power_off);
                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        common.eventOpt_isTurnOnAll = true; // 設定鎖定參數, 避免過度呼叫Service
                        final Intent intent = new Intent(getBaseContext(), TurnOnAllService.class);
                        startService(intent);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (common.eventOpt_isTurnOnAll)
                                    common.eventOpt_isTurnOnAll = false;

                                stopService(intent);
                            }
                        }, 5000);
                        return true;
                    }
                });

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Context context = v.getContext();

                        if (common.lastAppEvent != null && common.lastAppEvent == AppEvent.DOUBLE_CLICK) {

                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog7,(ViewGroup) ((MainActivity)context).findViewById(R.id.layout_root));

                            final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
                            tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    tap_hold.dismiss();
                                }
                            });
                            common.lastAppEvent = null;
                        } else
                            common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                });

            } else {
                img.setImageResource(R.drawable.poweron_g);
                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        common.eventOpt_isTurnOffAll = true; // 設定鎖定參數, 避免過度呼叫Service
                        final Intent intent = new Intent(getBaseContext(), TurnOffAllService.class);
                        startService(intent);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (common.eventOpt_isTurnOffAll)
                                    common.eventOpt_isTurnOffAll = false;

                                stopService(intent);

                            }
                        }, 5000);
                        return true;
                    }
                });

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Context context = v.getContext();

                        if (common.lastAppEvent != null && common.lastAppEvent == AppEvent.DOUBLE_CLICK) {

                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog7,(ViewGroup) ((MainActivity)context).findViewById(R.id.layout_root));

                            final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
                            tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    tap_hold.dismiss();
                                }
                            });
                            common.lastAppEvent = null;
                        } else
                            common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                });
            }
        }
        else { // 一開始還尚未連上智能星球時(或是找不到任何智能星球時),使用者是可以按下"新增星球"
            findViewById(R.id.addDevice_main).setVisibility(View.VISIBLE);
            findViewById(R.id.text_add_device).setVisibility(View.VISIBLE);

            findViewById(R.id.addDevice_main).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(MainActivity.this, AddActivity.class);
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        if (getBadgeCount() > 0) {
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notifications_badge)).setText(getBadgeCount() + "");
        }

        // Location checks wait 1000 ms after resume, and are skipped once the screen is closed.
        // From Android 6.0 on, BLE scan results need location services on and location permission
        // granted, so both are checked.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (common.btEnable) {
                        LocationManager lm = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                        // With neither GPS nor network location enabled, a dialog that cannot be
                        // dismissed with back offers the location settings. Choosing cancel closes
                        // the screen.
                        if (lm != null
                                && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // 通知使用者開啟位置服務
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(getString(R.string.location_info))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(intent);
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        LocationManager lm = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                        if (lm != null
                                && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

                            // Fires only with Bluetooth on, at least one location provider enabled
                            // and visibleLocationDialog still true. Request code 2 is matched in
                            // onRequestPermissionsResult.
                            if (common.btEnable && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                if (common.visibleLocationDialog)
                                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                            }
                        }
                    }
                }
            }
        }, 1000);
    }

    /**
     * Counts unread notices for the device language. An entry counts when its language equals
     * Locale.getDefault() and its status is exactly "notRead". A missing file gives 0. A read
     * error is printed, and whatever text was read is still parsed.
     */
    private int getBadgeCount() {

        String language = Locale.getDefault().getLanguage();
        String valueString = "";
        Gson gSon = new Gson();
        InfoList infoList = null;
        int result = 0;

        try {
            FileInputStream stream = common.getContext().openFileInput("infoList.json");

            if (stream == null)
                return 0;
            else {
                StringBuilder builder = new StringBuilder();

                try {

                    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                    String line;

                    while ((line = in.readLine()) != null)
                        builder.append(line);

                    in.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                valueString = builder.toString();
                infoList = gSon.fromJson(valueString, InfoList.class);
                if (infoList == null) infoList = new InfoList();

                for (Information info : infoList.getInformations()) {
                    String targetLanguage = info.getLaugage();
                    String read = info.getStatus();

                    if (targetLanguage != null && targetLanguage.equals(language)) {
                        if (read != null && read.equals("notRead"))
                            result++;
                    }
                }
            }

        } catch (FileNotFoundException e) {
            return 0;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On OK a fresh MainActivity is started so setup runs again with Bluetooth on. On refusal
        // the screen closes.
        if (requestCode == REQUEST_ENABLE_BT) {

            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent);

                if (common.btEnable) common.stopScanDevices();
            } else
                finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes: 2 fine location, 3 SEND_SMS, 5 READ_PHONE_STATE. A grant starts a fresh
        // MainActivity and a denial closes the screen, after a message for location. An
        // interrupted request gives empty arrays, and then nothing happens.
        if (requestCode == 2 || requestCode == 3 || requestCode == 5) {

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int DevicesStatus = grantResults[i];

                if (requestCode == 2 && permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                    if (DevicesStatus == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(intent);

                        if (common.btEnable) common.stopScanDevices();
                    } else {
                        // Set before the message so a later onResume does not ask for location
                        // again.
                        common.visibleLocationDialog = false;
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.location_info2))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        finish();
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                if (requestCode == 3 && permission.equals(android.Manifest.permission.SEND_SMS)) {

                    if (DevicesStatus == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(intent);

                        if (common.btEnable) common.stopScanDevices();
                    } else
                        finish();
                }

                if (requestCode == 5 && permission.equals(android.Manifest.permission.READ_PHONE_STATE)) {

                    if (DevicesStatus == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(intent);

                        if (common.btEnable) common.stopScanDevices();
                    } else
                        finish();

                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Alerm1 service runs only while this screen is away: it starts in onPause and stops
        // here and in onDestroy.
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
        // Stops every service this activity starts, plus Alerm2, and stops advertising.
        super.onDestroy();

        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopCheckDeviceOffService();

        common.stopAdvertise();
    }

    // 用來更新FirebaseToken
    private static void clearToken() {
        // deleteInstanceId blocks on network I/O, so it runs off the main thread. A failure is
        // only printed. The returned string and the execute arguments are not used.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "clear";
            }

            @Override
            protected void onPostExecute(String token) {
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

}
