/*
 * Saves the emergency contact text for one device on every edit, then decides whether the
 * emergency alert switch may be used. When it may, the switch is unlocked and given a new
 * ContactEmergencyAlertListener, which replaces any listener it had.
 */
package com.fenmeno.cateyesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Switch;

import com.fenmeno.cateyesync.myEnum.StateMode;

class ContactTextWatcher implements TextWatcher {
    final DeviceSettingActivity activity;
    final SmartLight targetSmartLight;
    final Switch emergencyAlert;

    ContactTextWatcher(DeviceSettingActivity a, SmartLight s, Switch e){
        activity = a;
        targetSmartLight = s;
        emergencyAlert = e;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // ステータスを保存
        SharedPreferences spDataSave = activity.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spDataSave.edit();
        // Only the low three bits of the channel form the key, giving contact_0 to contact_7;
        // channels that agree in those bits share one entry. Saving first means the contact check
        // below runs after the new text is stored.
        editor.putString("contact_" + (targetSmartLight.getDeviceChannel() & 0x07), s.toString());
        editor.apply();


        // OFF状態またはコンタクトが存在しないときは、緊急通報設定をOFFにする
        if (targetSmartLight.getSteteMode() == StateMode.OFF || activity.common.isNotExistContact(targetSmartLight)) {
            // Unchecking before locking fires the switch's current listener if it was checked,
            // which advertises the option with bit 0x02 cleared.
            emergencyAlert.setChecked(false);
            emergencyAlert.setEnabled(false);
        } else {
            emergencyAlert.setEnabled(true);
            emergencyAlert.setOnCheckedChangeListener(new ContactEmergencyAlertListener(this));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
