/*
 * Toggles individual mode for the selected device. It sets or clears common's individual-mode
 * flag, sets bit 0x04 or masks it out of the current device option, advertises the result and dims
 * the switch. DeviceSettingActivity attaches it for SL, TL and HL devices.
 */
package com.fenmeno.cateyesync;

import android.widget.CompoundButton;

class IndividualModeListener implements CompoundButton.OnCheckedChangeListener {
    final DeviceSettingActivity activity;

    IndividualModeListener(DeviceSettingActivity a) {
        activity = a;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int DeviceOption = 0;
        if (isChecked) {
            activity.common.eventOpt_isIndivisualMode = true;
            DeviceOption = activity.common.bleList.get(activity.index).getDeviceOption() | 0x04;
        } else {
            activity.common.eventOpt_isIndivisualMode = false;
            // 0x3b keeps every low bit except 0x04, so 0x25 becomes 0x21.
            DeviceOption = activity.common.bleList.get(activity.index).getDeviceOption() & 0x3b;
        }
        activity.common.advertiseUpdateDeviceOption(activity.common.bleList.get(activity.index), DeviceOption);
        activity.findViewById(R.id.switch_kinetic_indivisual_mode).setAlpha(0.5f);
    }
}
