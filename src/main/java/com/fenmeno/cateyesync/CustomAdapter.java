/*
 * Builds one list row per SmartLight in bleList, showing the device name, a type icon, a
 * connection check, a battery level and a firmware-update marker. Names come from "DataSave"
 * preferences under the key "device_name_" plus the channel's low three bits, with a default per
 * device type. The check colour comes from option bits: grey when a Core has the linked all-lights
 * bit cleared, orange when the individual bit is set, otherwise blue. Firmware availability is
 * decided by comparing the version in latest.json, read from app storage, with the device's
 * firmware number. setBleList must be called before the list asks for rows, since getCount reads
 * bleList.
 */
package com.fenmeno.cateyesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeno.cateyesync.myEnum.DeviceType;
import com.fenmeno.cateyesync.myEnum.StateMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdapter extends BaseAdapter {

    /**
     * Passed to isExistFirmwareUpdate as the top-level key looked up in latest.json.
     */
    String key = "067B";
    ArrayList<SmartLight> bleList;
    Context context;
    LayoutInflater layoutInflater;

    public CustomAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the caller's list reference, so later changes to that list appear after the next
     * notifyDataSetChanged.
     */
    public void setBleList(ArrayList<SmartLight> bleList) {
        this.bleList = bleList;
    }

    @Override
    public int getCount() {
        return bleList.size();
    }

    @Override
    public Object getItem(int position) {
        return bleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not reused; each call inflates a fresh row, so alpha and images set for
        // one device never carry over to another.
        View view = layoutInflater.inflate(R.layout.listview_device, parent, false);

        DeviceType deviceType = bleList.get(position).getDeviceType();
        StateMode steteMode = bleList.get(position).getSteteMode();

        ImageView deviceTypeImageView = (ImageView) view.findViewById(R.id.deviceType);

        TextView labelTextView = (TextView) view.findViewById(R.id.label);

        ImageView checkDeviceImageView = (ImageView) view.findViewById(R.id.imageView_connected);
        ImageView chargingImageView = (ImageView) view.findViewById(R.id.betteryCharging);
        TextView connectedTextView = (TextView) view.findViewById(R.id.textConnected);
        TextView notConnectedTextView = (TextView) view.findViewById(R.id.textNotConnected);

        SharedPreferences preferences = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // Only the low three bits select the name key, giving 0 to 7; for example channel 0x0B
        // gives 3 and the key "device_name_3".
        int chChange = bleList.get(position).getDeviceChannel() & 0x07;
        String labelText = "";

        switch (deviceType) {
            case SL:
                labelText = preferences.getString("device_name_" + chChange, "SYNC WEARABLE");
                // NORMAL, KINETIC and BATTERY_SAFE show the lit icon with a check. OFF shows the
                // dimmed unlit icon and the last receive time. Any other state, such as CHARGING,
                // shows the unlit icon but still a check and "connected".
                if (steteMode == StateMode.NORMAL || steteMode == StateMode.KINETIC || steteMode == StateMode.BATTERY_SAFE) {
                    deviceTypeImageView.setImageResource(R.drawable.sl_on);

                    // Grey wins over orange and orange over blue: a Core with bit 0x08 clear is
                    // grey even if bit 0x04 is set.
                    if (isAllDevicesPowerSwitchDisable(bleList.get(position))) {
                        checkDeviceImageView.setImageResource(R.drawable.check_gray);
                    } else {
                        if (isIndivisualModeEnable(bleList.get(position))) {
                            checkDeviceImageView.setImageResource(R.drawable.check_orange);
                        } else {
                            checkDeviceImageView.setImageResource(R.drawable.check_blue);
                        }
                    }
                    connectedTextView.setText(R.string.connected);
                } else {

                    deviceTypeImageView.setImageResource(R.drawable.sl_0);
                    if (steteMode == StateMode.OFF) {

                        // Half alpha marks an off device; no check image or connected text is set
                        // in this branch.
                        deviceTypeImageView.setAlpha(0.5f);
                        notConnectedTextView.setText(bleList.get(position).getReceiveDateMin());

                    } else {
                        if (isAllDevicesPowerSwitchDisable(bleList.get(position))) {
                            checkDeviceImageView.setImageResource(R.drawable.check_gray);
                        } else {
                            if (isIndivisualModeEnable(bleList.get(position))) {
                                checkDeviceImageView.setImageResource(R.drawable.check_orange);
                            } else {
                                checkDeviceImageView.setImageResource(R.drawable.check_blue);
                            }
                        }
                        connectedTextView.setText(R.string.connected);
                        // Only CHARGING adds the green lightning icon; other states in this branch
                        // leave it at the layout's image.
                        if (steteMode == StateMode.CHARGING) {
                            chargingImageView.setImageResource(R.drawable.lightning_green);
                        }
                    }
                }
                break;
            case TL:
                // The TL and HL cases repeat the SL logic and differ only in the default name and
                // the icon resources.
                labelText = preferences.getString("device_name_" + chChange, "SYNC KINETIC");
                if (steteMode == StateMode.NORMAL || steteMode == StateMode.KINETIC || steteMode == StateMode.BATTERY_SAFE) {

                    deviceTypeImageView.setImageResource(R.drawable.tl_on);
                    if (isAllDevicesPowerSwitchDisable(bleList.get(position))) {
                        checkDeviceImageView.setImageResource(R.drawable.check_gray);
                    } else {
                        if (isIndivisualModeEnable(bleList.get(position))) {
                            checkDeviceImageView.setImageResource(R.drawable.check_orange);
                        } else {
                            checkDeviceImageView.setImageResource(R.drawable.check_blue);
                        }
                    }
                    connectedTextView.setText(R.string.connected);
                } else {

                    deviceTypeImageView.setImageResource(R.drawable.tl_0);
                    if (steteMode == StateMode.OFF) {

                        deviceTypeImageView.setAlpha(0.5f);

                        notConnectedTextView.setText(bleList.get(position).getReceiveDateMin());

                    } else {
                        if (isAllDevicesPowerSwitchDisable(bleList.get(position))) {
                            checkDeviceImageView.setImageResource(R.drawable.check_gray);
                        } else {
                            if (isIndivisualModeEnable(bleList.get(position))) {
                                checkDeviceImageView.setImageResource(R.drawable.check_orange);
                            } else {
                                checkDeviceImageView.setImageResource(R.drawable.check_blue);
                            }
                        }
                        connectedTextView.setText(R.string.connected);
                        if (steteMode == StateMode.CHARGING) {
                            chargingImageView.setImageResource(R.drawable.lightning_green);
                        }
                    }
                }
                break;

            case HL:
                labelText = preferences.getString("device_name_" + chChange, "SYNC CORE");
                if (steteMode == StateMode.NORMAL || steteMode == StateMode.KINETIC || steteMode == StateMode.BATTERY_SAFE) {

                    deviceTypeImageView.setImageResource(R.drawable.hl_on);
                    if (isAllDevicesPowerSwitchDisable(bleList.get(position))) {
                        checkDeviceImageView.setImageResource(R.drawable.check_gray);
                    } else {
                        if (isIndivisualModeEnable(bleList.get(position))) {
                            checkDeviceImageView.setImageResource(R.drawable.check_orange);
                        } else {
                            checkDeviceImageView.setImageResource(R.drawable.check_blue);
                        }
                    }
                    connectedTextView.setText(R.string.connected);
                } else {

                    deviceTypeImageView.setImageResource(R.drawable.hl_0);

                    if (steteMode == StateMode.OFF) {

                        deviceTypeImageView.setAlpha(0.5f);

                        notConnectedTextView.setText(bleList.get(position).getReceiveDateMin());

                    } else {
                        if (isAllDevicesPowerSwitchDisable(bleList.get(position))) {
                            checkDeviceImageView.setImageResource(R.drawable.check_gray);
                        } else {
                            if (isIndivisualModeEnable(bleList.get(position))) {
                                checkDeviceImageView.setImageResource(R.drawable.check_orange);
                            } else {
                                checkDeviceImageView.setImageResource(R.drawable.check_blue);
                            }
                        }
                        connectedTextView.setText(R.string.connected);
                        if (steteMode == StateMode.CHARGING) {
                            chargingImageView.setImageResource(R.drawable.lightning_green);
                        }
                    }
                }
                break;

        }

        labelTextView.setText(labelText);


        /********** battery *********/
        ImageView betteryLevelImageView = (ImageView) view.findViewById(R.id.betteryLevel);
        TextView betteryLevelTextView = (TextView) view.findViewById(R.id.betteryLevel2);

        int betteryLevel = bleList.get(position).getBatteryIngicate();

        // While charging the higher of the current and last battery values is shown, otherwise the
        // lower, so the level only moves in the expected direction. For example, current 40 and
        // last 50 shows 50 when charging; current 40 and last 30 shows 30 when not.
        if (steteMode == StateMode.CHARGING) {
            if (bleList.get(position).getLastBatteryIndicate() > betteryLevel) {
                betteryLevel = bleList.get(position).getLastBatteryIndicate();
                Log.d("battery-charge", String.valueOf(betteryLevel));
            }
        } else {
            if (bleList.get(position).getLastBatteryIndicate() < betteryLevel) {
                betteryLevel = bleList.get(position).getLastBatteryIndicate();
                Log.d("battery-non_charge", String.valueOf(betteryLevel));
            }
        }


        // The text shows any value, but the icon cases below match only 0, 10, …, 100; a value
        // such as 45 falls to default, which leaves the icon and text colour as the layout sets
        // them.
        betteryLevelTextView.setText(betteryLevel + "%");

        switch (betteryLevel) {
            // 0% and 10% are always shown in red with the green icon, whether charging or not.
            case 0:
                // 電池ステータス(0%)
                betteryLevelTextView.setTextColor(0xffff0000);
                betteryLevelImageView.setImageResource(R.drawable.power_green_0);
                break;
            case 10:
                // 電池ステータス(10%)
                betteryLevelTextView.setTextColor(0xffff0000);
                betteryLevelImageView.setImageResource(R.drawable.power_green_10);
                break;
            case 20:
                // 電池ステータス(20%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_20);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_20);
                }

                break;
            case 30:
                // 電池ステータス(30%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_30);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_30);
                }
                break;
            case 40:
                // 電池ステータス(40%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_40);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_40);
                }
                break;
            case 50:
                // 電池ステータス(50%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_50);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_50);
                }
                break;
            case 60:
                // 電池ステータス(60%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_60);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_60);
                }
                break;
            case 70:
                // 電池ステータス(70%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_70);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_70);
                }
                break;
            case 80:
                // 電池ステータス(80%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_80);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_80);
                }
                break;
            case 90:
                // 電池ステータス(90%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_90);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_90);
                }
                break;
            case 100:
                // 電池ステータス(100%)
                if (bleList.get(position).getSteteMode() == StateMode.CHARGING) {
                    betteryLevelImageView.setImageResource(R.drawable.power_green_100);
                    betteryLevelTextView.setTextColor(0xff00ff00);
                } else {
                    betteryLevelImageView.setImageResource(R.drawable.power_darkgray_100);
                }
                break;
            default:
                break;
        }

        // The marker is hidden with INVISIBLE rather than GONE, so the row layout keeps its space.
        if (isExistFirmwareUpdate(bleList.get(position), key)) {
            view.findViewById(R.id.firmware).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.firmware).setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Sets the list's height to the given pixel value; it does nothing when no adapter is
     * attached.
     */
    public static void setListViewHeight(ListView listView, int height) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height ;
        listView.setLayoutParams(params);

    }

    public static int convertDpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values; for
        // example 25 dp at density 1.5 gives 37.5 + 0.5 = 38.
        return (int)(dp * r.getDisplayMetrics().density + 0.5);
    }

    /**
     * True when bit 0x04 of the device option is set; for example option 0x0C gives true and 0x08
     * gives false.
     */
    public boolean isIndivisualModeEnable(SmartLight smartLight) {
        boolean res = false;
        int deviceOption = smartLight.getDeviceOption();

        // 個別ONOFF機能が有効か
        if((deviceOption & 0x04) == 0x04) {
            res = true;
        }
        return res;
    }

    /**
     * Only an HL device can return true, and only when bit 0x08 of its option is clear; for
     * example HL with option 0x04 returns true, while SL or TL always return false.
     */
    public boolean isAllDevicesPowerSwitchDisable(SmartLight smartLight) {
        boolean res = false;

        // Coreで全灯連動ON/OFF機能が無効の場合
        if(smartLight.getDeviceType() == DeviceType.HL){
            int deviceOption = smartLight.getDeviceOption();
            if((deviceOption & 0x08) != 0x08) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Looks up latest.json[manufacturerId][lower-case device type value]["version"] and parses it
     * as an int. A missing file returns false at once. A missing key or malformed JSON leaves the
     * version at 0, so the result depends only on whether 0 is greater than getFwVer().
     */
    private boolean isExistFirmwareUpdate(SmartLight latestInfo, String manufacturerId) {

        int new_firmver = 0;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            String filename = "latest.json";
            FileInputStream fin = context.openFileInput(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            //Close our InputStream and Buffered reader
            reader.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // JSONの最新バージョンと機器のファームウェアバージョンを比較
        try
        {
            JSONObject reader = new JSONObject(stringBuilder.toString());
            JSONObject data = reader.getJSONObject(manufacturerId);
            JSONObject data2 = data.getJSONObject(latestInfo.getDeviceType().getValue().toLowerCase());
            String ver = data2.getString("version");
            new_firmver = Integer.parseInt(ver);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a strictly newer version counts; equal versions return false.
        if (new_firmver > latestInfo.getFwVer()) {
            return true;
        } else {
            return false;
        }

    }
}
