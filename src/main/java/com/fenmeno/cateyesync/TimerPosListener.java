/*
 * Stores the chosen timer spinner position in DataSave under timerPos_ plus the low three bits of
 * the device channel. DeviceSettingActivity reads this value back when it next builds the TL
 * screen.
 */
package com.fenmeno.cateyesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

//
// タイマースピナー
//
class TimerPosListener implements AdapterView.OnItemSelectedListener {
    final DeviceSettingActivity activity;
    final SmartLight targetSmartLight;

    TimerPosListener(DeviceSettingActivity a, SmartLight s){
        activity = a;
        targetSmartLight = s;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences spDataSave1 = activity.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spDataSave1.edit();
        editor.putInt( "timerPos_" + (targetSmartLight.getDeviceChannel() & 0x07), position);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Clearing the selection leaves the saved position as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
