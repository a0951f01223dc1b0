/*
 * Shows and edits the settings of one paired light, picked by the "position" extra. onCreate takes
 * the shared Common application object, inflates a sub-layout for an SL, TL or HL device, and
 * wires switches to the device. Each switch reads one bit of the device option or the HL lamp
 * option, sets a matching common flag on toggle, asks common to advertise the new value, and dims
 * itself. TL devices also keep an emergency contact and two spinner positions in the DataSave
 * preferences, keyed by the low three bits of the channel. The lifecycle methods start and stop
 * common's background services as the screen comes and goes.
 */
package com.fenmeno.cateyesync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.fenmeno.cateyesync.myEnum.DeviceType;
import com.fenmeno.cateyesync.myEnum.StateMode;

public class DeviceSettingActivity extends Activity {
    /**
     * Shared application object holding the device list, the eventOpt flags and the advertise and
     * service calls; assigned in onCreate before any listener can run.
     */
    Common common;
    /**
     * Position of the edited device in common.bleList. Listeners look the device up through it
     * when toggled, so they combine bits with its current option rather than the value seen at
     * creation.
     */
    int index;
    /**
     * Name shown in the header and handed to the name editor. It stays null when the device type
     * matches none of SL, TL or HL.
     */
    String deviceName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);

        // 保存済みステータスを参照
        SharedPreferences spDataSave = getSharedPreferences("DataSave", MODE_PRIVATE);

        // The application object is cast to Common, so this throws ClassCastException unless the
        // app's application class is Common or a subclass. The context and init calls come before
        // bleList is read below.
        common = (Common) this.getApplication();
        common.SetContext(this);
        common.init();

        Intent intent = getIntent();
        int Devicing_index = intent.getIntExtra("position", 0);
        // Kept both here and in common.index; the name and back buttons pass common.index on. A
        // missing extra falls back to position 0.
        index = Devicing_index;
        common.index = Devicing_index;

        // Captured once for the creation-time checks and for the contact, spinner and delete
        // handlers. The toggle listeners instead use bleList.get(index).
        SmartLight targetSmartLight = common.bleList.get(index);
        int ch = targetSmartLight.getDeviceChannel();
        // Masking to the low three bits gives 0 to 7, the suffix of every DataSave key on this
        // screen; channel 0x0B, for example, uses suffix 3.
        ch &= 0x07;

        // Each branch swaps the placeholder content for a type-specific layout, so every
        // findViewById in that branch must name a view of that layout.
        if (targetSmartLight.getDeviceType() == DeviceType.SL) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.include_layout_device_setting);
            layout.removeAllViews();
            getLayoutInflater().inflate(R.layout.activity_device_setting_sl, layout);

            TextView tv = (TextView) findViewById(R.id.name);
            deviceName = spDataSave.getString("device_name_" + ch, "SYNC WEARABLE");
            // getString returns the default only when the key is missing, so a saved empty name is
            // replaced by the default here as well.
            if (deviceName.isEmpty())deviceName = "SYNC WEARABLE";
            tv.setText(deviceName);


            // モード同期スイッチ
            Switch modeSyncSwitch = (Switch) findViewById(R.id.switch_modeSync);
            // Bit 0x20 of the device option drives mode sync: an option of 0x25 shows this switch
            // checked, while 0x15 shows it unchecked.
            if ((targetSmartLight.getDeviceOption() & 0x20) == 0x20) {
                modeSyncSwitch.setChecked(true);
            } else {
                modeSyncSwitch.setChecked(false);
            }
            // A locked switch still shows the stored bit but gets no listener, so toggling it
            // sends nothing; the lock applies when the device is OFF or common reports no other
            // sync device pairing for it.
            if (targetSmartLight.getSteteMode() == StateMode.OFF || common.isNotOtherSyncDevicePairing(targetSmartLight)) {
                modeSyncSwitch.setEnabled(false);
            } else {
                modeSyncSwitch.setEnabled(true);
                modeSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int DeviceOption;
                        if (isChecked) {
                            common.eventOpt_isModeSync = true;
                            // The OR sets bit 0x20. The AND with 0x1f below clears it along with
                            // anything above 0x3f, so 0x35 becomes 0x15.
                            DeviceOption = common.bleList.get(index).getDeviceOption() | 0x20;
                        } else {
                            common.eventOpt_isModeSync = false;
                            DeviceOption = common.bleList.get(index).getDeviceOption() & 0x1f;
                        }
                        // The eventOpt flag is already updated when this call is made; the switch
                        // is then drawn at half opacity.
                        common.advertiseUpdateDeviceOption(common.bleList.get(index), DeviceOption);
                        findViewById(R.id.switch_modeSync).setAlpha(0.5f);
                    }
                });
            }


            // キネティックモーション同期スイッチ
            Switch kineticSyncSwitch = (Switch) findViewById(R.id.switch_kinetic_sync);
            // Bit 0x10 drives kinetic sync. The switch is locked when the device is OFF or common
            // reports no kinetic device.
            if ((targetSmartLight.getDeviceOption() & 0x10) == 0x10) {
                kineticSyncSwitch.setChecked(true);
            } else {
                kineticSyncSwitch.setChecked(false);
            }
            if (targetSmartLight.getSteteMode() == StateMode.OFF || common.isNotExistKineticDevice()) {
                kineticSyncSwitch.setEnabled(false);
            } else {
                kineticSyncSwitch.setEnabled(true);
                kineticSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int DeviceOption;
                        if (isChecked) {
                            common.eventOpt_isKineticSync = true;
                            DeviceOption = common.bleList.get(index).getDeviceOption() | 0x10;
                        } else {
                            common.eventOpt_isKineticSync = false;
                            // 0x2f keeps every low bit except 0x10, so 0x35 becomes 0x25.
                            DeviceOption = common.bleList.get(index).getDeviceOption() & 0x2f;
                        }
                        common.advertiseUpdateDeviceOption(common.bleList.get(index), DeviceOption);

                        findViewById(R.id.switch_kinetic_sync).setAlpha(0.5f);
                    }
                });
            }

            // 個別モードスイッチ
            optionSwitch(R.id.switch_kinetic_indivisual_mode, 0x04, targetSmartLight.getSteteMode() != StateMode.OFF, new IndividualModeListener(this));

            // 子機バージョン表示
            TextView version_tv = (TextView) findViewById(R.id.version_sl);
            // Concatenating with an empty string hands setText text rather than the raw value.
            version_tv.setText("" + common.bleList.get(index).getFwVer());


        } else if (targetSmartLight.getDeviceType() == DeviceType.TL) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.include_layout_device_setting);
            layout.removeAllViews();
            getLayoutInflater().inflate(R.layout.activity_device_setting_tl, layout);

            TextView tv = (TextView) findViewById(R.id.name);
            // Same name lookup as SL, with a different default for both a missing and an empty
            // saved name.
            deviceName = spDataSave.getString("device_name_" + ch, "SYNC KINETIC");
            if (deviceName.isEmpty())deviceName = "SYNC KINETIC";
            tv.setText(deviceName);


            // モード同期スイッチ
            Switch modeSyncSwitch = (Switch) findViewById(R.id.switch_modeSync);
            if ((targetSmartLight.getDeviceOption() & 0x20) == 0x20) {
                modeSyncSwitch.setChecked(true);
            } else {
                modeSyncSwitch.setChecked(false);
            }
            // Mode sync on TL uses the same bit 0x20 and the same lock rule as on SL.
            if (targetSmartLight.getSteteMode() == StateMode.OFF || common.isNotOtherSyncDevicePairing(targetSmartLight)) {
                modeSyncSwitch.setEnabled(false);
            } else {
                modeSyncSwitch.setEnabled(true);
                modeSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int DeviceOption;
                        if (isChecked) {
                            common.eventOpt_isModeSync = true;
                            DeviceOption = common.bleList.get(index).getDeviceOption() | 0x20;
                        } else {
                            common.eventOpt_isModeSync = false;
                            DeviceOption = common.bleList.get(index).getDeviceOption() & 0x1f;
                        }
                        common.advertiseUpdateDeviceOption(common.bleList.get(index), DeviceOption);
                        findViewById(R.id.switch_modeSync).setAlpha(0.5f);
                    }
                });
            }


            // キネティックモーションのみスイッチ
            Switch kineticFuncSwitch = (Switch) findViewById(R.id.switch_kinetic_func);
            // Bit 0x01; unlike the sync switches, only the OFF state locks it.
            if ((targetSmartLight.getDeviceOption() & 0x01) == 0x01) {
                kineticFuncSwitch.setChecked(true);
            } else {
                kineticFuncSwitch.setChecked(false);
            }
            if (targetSmartLight.getSteteMode() == StateMode.OFF) {
                kineticFuncSwitch.setEnabled(false);
            } else {
                kineticFuncSwitch.setEnabled(true);
                kineticFuncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int DeviceOption;
                        if (isChecked) {
                            common.eventOpt_isKineticFunc = true;
                            DeviceOption = common.bleList.get(index).getDeviceOption() | 0x01;
                        } else {
                            common.eventOpt_isKineticFunc = false;
                            // 0x3e clears bit 0x01, so 0x25 becomes 0x24.
                            DeviceOption = common.bleList.get(index).getDeviceOption() & 0x3e;
                        }
                        common.advertiseUpdateDeviceOption(common.bleList.get(index), DeviceOption);
                        findViewById(R.id.switch_kinetic_func).setAlpha(0.5f);
                    }
                });
            }

            // 個別モードスイッチ
            optionSwitch(R.id.switch_kinetic_indivisual_mode, 0x04, targetSmartLight.getSteteMode() != StateMode.OFF, new IndividualModeListener(this));

            // 緊急通報スイッチ: usable only with a stored contact; the contact field re-checks it on
            // every edit.
            Switch emergencyAlertSwitch = optionSwitch(R.id.switch_emergency_alert, 0x02,
                    targetSmartLight.getSteteMode() != StateMode.OFF && !common.isNotExistContact(targetSmartLight), new EmergencyAlertSwitchListener(this));
            // The contact field's text, together with the OFF state, decides whether the alert
            // switch above stays usable.
            EditText contact = (EditText) findViewById(R.id.emergency_contact);
            // The stored contact is filled in before the watcher is attached, so loading it
            // neither re-saves it nor touches the alert switch; an absent key leaves the field
            // empty.
            contact.setText(spDataSave.getString("contact_" + ch, ""));
            // The watcher gets the switch returned by optionSwitch so that each edit can lock it
            // or replace its listener.
            contact.addTextChangedListener(new ContactTextWatcher(this, targetSmartLight, emergencyAlertSwitch));

            // 通報までの時間と感度
            Spinner timerSpinner = (Spinner) findViewById(R.id.spinner_timer);
            // Saved positions default to 0 and are restored before the listeners that save them
            // are attached.
            timerSpinner.setSelection(spDataSave.getInt("timerPos_" + ch, 0));
            timerSpinner.setOnItemSelectedListener(new TimerPosListener(this, targetSmartLight));
            Spinner sensitivitySpinner = (Spinner) findViewById(R.id.spinner_sensitivity);
            sensitivitySpinner.setSelection(spDataSave.getInt("sensitivityPos_" + ch, 0));
            sensitivitySpinner.setOnItemSelectedListener(new SensitivityPosListener(this, targetSmartLight));

            // 子機バージョン表示
            TextView version_tv = (TextView) findViewById(R.id.version_tl);
            version_tv.setText("" + common.bleList.get(index).getFwVer());


        } else if (targetSmartLight.getDeviceType() == DeviceType.HL) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.include_layout_device_setting);
            layout.removeAllViews();
            getLayoutInflater().inflate(R.layout.activity_device_setting_hl, layout);

            TextView tv = (TextView) findViewById(R.id.name);
            deviceName = spDataSave.getString("device_name_" + ch, "SYNC CORE");
            if (deviceName.isEmpty())deviceName = "SYNC CORE";
            tv.setText(deviceName);


            // スイッチHigh
            Switch switch_hl_mode_high = (Switch) findViewById(R.id.switch_hl_mode_high);
            // Each HL mode bit is tested together with 0x20: 0x21 needs both 0x20 and 0x01, so a
            // lamp option of 0x23 checks High and Middle, while 0x03 checks none. The common flag
            // is seeded here so all five HL flags match the device before any toggle.
            if ((targetSmartLight.getLampOptHL() & 0x21) == 0x21) {
                switch_hl_mode_high.setChecked(true);
                common.eventOpt_isHL_HIGH = true;
            } else {
                switch_hl_mode_high.setChecked(false);
                common.eventOpt_isHL_HIGH = false;
            }
            // HL mode switches lock only in the OFF state.
            if (targetSmartLight.getSteteMode() == StateMode.OFF) {
                switch_hl_mode_high.setEnabled(false);
            } else {
                switch_hl_mode_high.setEnabled(true);
                switch_hl_mode_high.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            common.eventOpt_isHL_HIGH = true;
                        } else {
                            // Turning High off is allowed only while another of the five mode
                            // switches is on, so at least one mode stays selected.
                            if (((Switch) findViewById(R.id.switch_hl_mode_middle)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_low)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_daytime)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_flash)).isChecked()) {
                                common.eventOpt_isHL_HIGH = false;
                            } else {
                                // Re-checking fires this listener again with isChecked true, which
                                // sets the flag, sends the lamp option and dims the switch. The
                                // return keeps the outer call from sending a second time.
                                switch_hl_mode_high.setChecked(true);
                                return;
                            }
                        }

                        // Only the device is passed here; the mode choice made above is held in
                        // the common flags.
                        common.advertiseUpdateHLLampOption(common.bleList.get(index));
                        findViewById(R.id.switch_hl_mode_high).setAlpha(0.5f);
                    }
                });
            }


            // スイッチMiddle
            Switch switch_hl_mode_middle = (Switch) findViewById(R.id.switch_hl_mode_middle);
            // Middle pairs bit 0x02 with 0x20; for example, 0x22 checks it.
            if ((targetSmartLight.getLampOptHL() & 0x22) == 0x22) {
                switch_hl_mode_middle.setChecked(true);
                common.eventOpt_isHL_MIDDLE = true;
            } else {
                switch_hl_mode_middle.setChecked(false);
                common.eventOpt_isHL_MIDDLE = false;
            }
            if (targetSmartLight.getSteteMode() == StateMode.OFF) {
                switch_hl_mode_middle.setEnabled(false);
            } else {
                switch_hl_mode_middle.setEnabled(true);
                switch_hl_mode_middle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            common.eventOpt_isHL_MIDDLE = true;
                        } else {
                            // Same rule as High: the last checked mode cannot be turned off.
                            if (((Switch) findViewById(R.id.switch_hl_mode_high)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_low)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_daytime)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_flash)).isChecked()) {
                                common.eventOpt_isHL_MIDDLE = false;
                            } else {
                                switch_hl_mode_middle.setChecked(true);
                                return;
                            }
                        }

                        common.advertiseUpdateHLLampOption(common.bleList.get(index));
                        findViewById(R.id.switch_hl_mode_middle).setAlpha(0.5f);
                    }
                });
            }


            // スイッチLow
            Switch switch_hl_mode_low = (Switch) findViewById(R.id.switch_hl_mode_low);
            // Low pairs bit 0x04 with 0x20.
            if ((targetSmartLight.getLampOptHL() & 0x24) == 0x24) {
                switch_hl_mode_low.setChecked(true);
                common.eventOpt_isHL_LOW = true;
            } else {
                switch_hl_mode_low.setChecked(false);
                common.eventOpt_isHL_LOW = false;
            }
            if (targetSmartLight.getSteteMode() == StateMode.OFF) {
                switch_hl_mode_low.setEnabled(false);
            } else {
                switch_hl_mode_low.setEnabled(true);
                switch_hl_mode_low.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            common.eventOpt_isHL_LOW = true;
                        } else {
                            if (((Switch) findViewById(R.id.switch_hl_mode_high)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_middle)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_daytime)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_flash)).isChecked()) {
                                common.eventOpt_isHL_LOW = false;
                            } else {
                                switch_hl_mode_low.setChecked(true);
                                return;
                            }
                        }

                        common.advertiseUpdateHLLampOption(common.bleList.get(index));
                        findViewById(R.id.switch_hl_mode_low).setAlpha(0.5f);
                    }
                });
            }


            // スイッチHyperConstant
            Switch switch_hl_mode_daytime = (Switch) findViewById(R.id.switch_hl_mode_daytime);
            // Hyper constant pairs bit 0x08 with 0x20.
            if ((targetSmartLight.getLampOptHL() & 0x28) == 0x28) {
                switch_hl_mode_daytime.setChecked(true);
                common.eventOpt_isHL_HYPERCONST = true;
            } else {
                switch_hl_mode_daytime.setChecked(false);
                common.eventOpt_isHL_HYPERCONST = false;
            }
            if (targetSmartLight.getSteteMode() == StateMode.OFF) {
                switch_hl_mode_daytime.setEnabled(false);
            } else {
                switch_hl_mode_daytime.setEnabled(true);
                switch_hl_mode_daytime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            common.eventOpt_isHL_HYPERCONST = true;
                        } else {
                            // Same last-mode guard, checked against High, Low, Middle and Flash.
                            if (((Switch) findViewById(R.id.switch_hl_mode_high)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_low)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_middle)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_flash)).isChecked()) {
                                common.eventOpt_isHL_HYPERCONST = false;
                            } else {
                                switch_hl_mode_daytime.setChecked(true);
                                return;
                            }
                        }

                        common.advertiseUpdateHLLampOption(common.bleList.get(index));
                        findViewById(R.id.switch_hl_mode_daytime).setAlpha(0.5f);
                    }
                });
            }


            // スイッチ Flash
            Switch switch_hl_mode_flash = (Switch) findViewById(R.id.switch_hl_mode_flash);
            // Flash pairs bit 0x10 with 0x20, so 0x30 checks it.
            if ((targetSmartLight.getLampOptHL() & 0x30) == 0x30) {
                switch_hl_mode_flash.setChecked(true);
                common.eventOpt_isHL_FLASH = true;
            } else {
                switch_hl_mode_flash.setChecked(false);
                common.eventOpt_isHL_FLASH = false;
            }
            if (targetSmartLight.getSteteMode() == StateMode.OFF) {
                switch_hl_mode_flash.setEnabled(false);
            } else {
                switch_hl_mode_flash.setEnabled(true);
                switch_hl_mode_flash.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            common.eventOpt_isHL_FLASH = true;
                        } else {
                            if (((Switch) findViewById(R.id.switch_hl_mode_high)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_low)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_middle)).isChecked() || ((Switch) findViewById(R.id.switch_hl_mode_daytime)).isChecked()) {
                                common.eventOpt_isHL_FLASH = false;
                            } else {
                                switch_hl_mode_flash.setChecked(true);
                                return;
                            }
                        }

                        common.advertiseUpdateHLLampOption(common.bleList.get(index));
                        findViewById(R.id.switch_hl_mode_flash).setAlpha(0.5f);
                    }
                });
            }


            // リモート電源同期スイッチ
            Switch allowRemortPowerSwitch = (Switch) findViewById(R.id.switch_allow_remote_power);
            // Bit 0x08. Turning it on needs confirmation in a dialog, while turning it off is sent
            // at once from the else branch.
            if ((targetSmartLight.getDeviceOption() & 0x08) == 0x08) {
                allowRemortPowerSwitch.setChecked(true);
            } else {
                allowRemortPowerSwitch.setChecked(false);
            }
            if (targetSmartLight.getSteteMode() == StateMode.OFF) {
                allowRemortPowerSwitch.setEnabled(false);
            } else {
                allowRemortPowerSwitch.setEnabled(true);
                allowRemortPowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            // The dialog is built on common's context cast to this activity class,
                            // so the cast throws unless that context is a DeviceSettingActivity.
                            Context context = common.getContext();
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);

                            int ResId = R.layout.custom_dialog6;
                            View layout = inflater.inflate(ResId, (ViewGroup) ((DeviceSettingActivity) context).findViewById(R.id.layout_root));

                            final AlertDialog allowRemortDialog = new AlertDialog.Builder(context)
                                    .setView(layout)
                                    .create();

                            Window window = allowRemortDialog.getWindow();
                            // A fully transparent background lets the custom layout's own shape
                            // show.
                            window.setBackgroundDrawable(new ColorDrawable(0));


                            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    common.eventOpt_isPowerSync = true;
                                    // The option is sent only on OK, built from the bleList
                                    // entry's option at that moment.
                                    common.advertiseUpdateDeviceOption(common.bleList.get(index), common.bleList.get(index).getDeviceOption() | 0x08);
                                    findViewById(R.id.switch_allow_remote_power).setAlpha(0.5f);
                                    allowRemortDialog.dismiss();
                                }
                            });
                            // Unchecking the switch re-enters the outer listener with isChecked
                            // false, which clears the flag and sends the option with bit 0x08
                            // removed.
                            layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((Switch) findViewById(R.id.switch_allow_remote_power)).setChecked(false);
                                    // dismiss rather than cancel, so the cancel listener below
                                    // does not run a second time.
                                    allowRemortDialog.dismiss();
                                }
                            });
                            // Back or an outside tap cancels the dialog the same way.
                            allowRemortDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ((Switch) findViewById(R.id.switch_allow_remote_power)).setChecked(false);
                                }
                            });
                            allowRemortDialog.show();
                        } else {
                            common.eventOpt_isPowerSync = false;
                            // 0x37 keeps every low bit except 0x08, so 0x2D becomes 0x25.
                            common.advertiseUpdateDeviceOption(common.bleList.get(index), common.bleList.get(index).getDeviceOption() & 0x37);
                            findViewById(R.id.switch_allow_remote_power).setAlpha(0.5f);
                        }

                    }
                });
            }

            // キネティックモーション同期スイッチ (locked without a kinetic device, as on SL)、個別モードスイッチ
            optionSwitch(R.id.switch_kinetic_sync, 0x10, targetSmartLight.getSteteMode() != StateMode.OFF && !common.isNotExistKineticDevice(), new KineticSyncListener(this));
            optionSwitch(R.id.switch_kinetic_indivisual_mode, 0x04, targetSmartLight.getSteteMode() != StateMode.OFF, new IndividualModeListener(this));

            TextView version_tv = (TextView) findViewById(R.id.version_hl);
            // Same text conversion as the other version fields.
            version_tv.setText(common.bleList.get(index).getFwVer() + "");
        }


        // Every sub-layout provides R.id.name; tapping it opens the name editor with the current
        // position and name.
        TextView name_tv = (TextView) findViewById(R.id.name);
        name_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceSettingActivity.this, DeviceNameSettingActivity.class);
                intent.putExtra("position", common.index);
                intent.putExtra("name_edit", deviceName);
                startActivity(intent);
            }
        });


        // 戻るボタン
        ImageButton bt = (ImageButton) findViewById(R.id.back);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes back by starting the device screen with the same position; this activity is
                // not finished here.
                Intent intent = new Intent(DeviceSettingActivity.this, DeviceActivity.class);
                intent.putExtra("position", common.index);
                startActivity(intent);
            }
        });


        // 削除ボタン
        bt = (ImageButton) findViewById(R.id.delete);
        // Delete asks for confirmation first; only the dialog's delete button removes
        // targetSmartLight through common, and this screen stays open afterwards.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Context context = v.getContext();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.custom_dialog4, (ViewGroup) v.findViewById(R.id.layout_root));

                final AlertDialog bleListDialog = new AlertDialog.Builder(context)
                        .setView(layout)
                        .create();

                Window window = bleListDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(0));

                layout.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the device captured at creation, not a fresh bleList lookup.
                        common.deleteDevice(targetSmartLight);
                        bleListDialog.dismiss();
                    }
                });

                layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bleListDialog.dismiss();
                    }
                });

                // The gravity is set on the window's attributes before show, placing the dialog at
                // the bottom of the screen.
                WindowManager.LayoutParams wmlp = bleListDialog.getWindow().getAttributes();
                wmlp.gravity = Gravity.BOTTOM;
                bleListDialog.show();
            }
        });
    }


    /**
     * Shows the option bit on the switch. A switch that is not enabled gets no listener, so its
     * checked state is display only, as for the switches wired inline above.
     */
    private Switch optionSwitch(int id, int bit, boolean enabled, CompoundButton.OnCheckedChangeListener listener) {
        Switch optionSwitch = (Switch) findViewById(id);
        // A multi-bit mask needs every bit set; with bit 0x04 and option 0x25, 0x25 & 0x04 equals
        // 0x04, so the switch shows checked.
        optionSwitch.setChecked((common.bleList.get(index).getDeviceOption() & bit) == bit);
        optionSwitch.setEnabled(enabled);
        if (enabled) optionSwitch.setOnCheckedChangeListener(listener);
        return optionSwitch;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The Alerm1 service is stopped while this screen is in front, and onPause starts it again
        // when the screen leaves.
        common.stopAlerm1Service();
    }


    @Override
    public void onPause() {
        super.onPause();
        common.startAlerm1Service();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the screen stops all four services, including the Alerm1 service that onPause
        // has just started.
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopCheckDeviceOffService();
    }
}
