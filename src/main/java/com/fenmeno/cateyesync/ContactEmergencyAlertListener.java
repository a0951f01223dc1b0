/*
 * Handles the emergency alert switch once the contact field has taken it over. Checking sets bit
 * 0x02 in the selected device's option and unchecking masks it out with 0x3d, then the new option
 * is advertised and the switch dimmed. Unlike EmergencyAlertSwitchListener, it does not start the
 * Alerm2 service.
 */
package com.fenmeno.cateyesync;

import android.widget.CompoundButton;

class ContactEmergencyAlertListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Route to the activity, its common object and the selected index, which are all read at
     * toggle time.
     */
    final ContactTextWatcher contactWatcher;

    ContactEmergencyAlertListener(ContactTextWatcher w){
        contactWatcher = w;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int DeviceOption;
        if (isChecked) {
            contactWatcher.activity.common.eventOpt_isEmergencyAlert = true;
            DeviceOption = contactWatcher.activity.common.bleList.get(contactWatcher.activity.index).getDeviceOption() | 0x02;
        } else {
            contactWatcher.activity.common.eventOpt_isEmergencyAlert = false;
            // 0x3d keeps every low bit except 0x02, so an option of 0x27 becomes 0x25.
            DeviceOption = contactWatcher.activity.common.bleList.get(contactWatcher.activity.index).getDeviceOption() & 0x3d;
        }
        contactWatcher.activity.common.advertiseUpdateDeviceOption(contactWatcher.activity.common.bleList.get(contactWatcher.activity.index), DeviceOption);
        contactWatcher.activity.findViewById(R.id.switch_emergency_alert).setAlpha(0.5f);
    }
}
