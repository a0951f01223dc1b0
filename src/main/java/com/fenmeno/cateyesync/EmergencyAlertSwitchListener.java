/*
 * Reacts to the TL emergency alert switch by starting common's Alerm2 service, then setting or
 * clearing bit 0x02 in the selected device's option and advertising it. The contact watcher swaps
 * it for ContactEmergencyAlertListener when the contact field is edited while the switch is
 * usable.
 */
package com.fenmeno.cateyesync;

import android.widget.CompoundButton;

class EmergencyAlertSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final DeviceSettingActivity activity;

    EmergencyAlertSwitchListener(DeviceSettingActivity a) {
        activity = a;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.common.startAlerm2Service();
        int DeviceOption;
        if (isChecked) {
            activity.common.eventOpt_isEmergencyAlert = true;
            DeviceOption = activity.common.bleList.get(activity.index).getDeviceOption() | 0x02;
        } else {
            activity.common.eventOpt_isEmergencyAlert = false;
            // 0x3d keeps the other low bits, so 0x27 becomes 0x25.
            DeviceOption = activity.common.bleList.get(activity.index).getDeviceOption() & 0x3d;
        }
        activity.common.advertiseUpdateDeviceOption(activity.common.bleList.get(activity.index), DeviceOption);

        activity.findViewById(R.id.switch_emergency_alert).setAlpha(0.5f);
    }
}
