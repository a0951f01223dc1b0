/*
 * Toggles kinetic sync for the selected device. It sets or clears common's kinetic sync flag, adds
 * bit 0x10 or masks it out with 0x2f, advertises the new option and dims the switch. The HL screen
 * attaches it through optionSwitch.
 */
package com.fenmeno.cateyesync;

import android.widget.CompoundButton;

class KineticSyncListener implements CompoundButton.OnCheckedChangeListener {
    final DeviceSettingActivity activity;

    KineticSyncListener(DeviceSettingActivity a) {
        activity = a;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int DeviceOption;
        if (isChecked) {
            activity.common.eventOpt_isKineticSync = true;
            DeviceOption = activity.common.bleList.get(activity.index).getDeviceOption() | 0x10;
        } else {
            activity.common.eventOpt_isKineticSync = false;
            // 0x2f keeps every low bit except 0x10, so 0x35 becomes 0x25.
            DeviceOption = activity.common.bleList.get(activity.index).getDeviceOption() & 0x2f;
        }
        activity.common.advertiseUpdateDeviceOption(activity.common.bleList.get(activity.index), DeviceOption);

        activity.findViewById(R.id.switch_kinetic_sync).setAlpha(0.5f);
    }
}
