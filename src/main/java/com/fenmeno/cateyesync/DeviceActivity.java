/*
 * Shows and controls one device taken from the shared list on the application-wide Common object.
 * The screen covers the device's name, picture, power state, lamp mode, sync and kinetic switches,
 * battery level, firmware marker and unread-notice badge. onCreate and onResume set a fresh layout
 * and call deviceDisplay, which takes the list position from the intent's "position" extra. A
 * sideways drag on the device picture is handled by onTouch, which changes that position and calls
 * changeDisplay to redraw the already inflated views. User actions reach the device only through
 * Common's advertise methods, and each listener looks up common.bleList.get(index) when it fires.
 * The lifecycle callbacks start and stop Common's services and advertising.
 */
package com.fenmeno.cateyesync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.fenmeno.cateyesync.myEnum.AppEvent;
import com.fenmeno.cateyesync.myEnum.DeviceType;
import com.fenmeno.cateyesync.myEnum.LampModeHL;
import com.fenmeno.cateyesync.myEnum.StateMode;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen for one device; it is also the touch listener of its own device picture, so that a
 * sideways drag pages through common.bleList (see onTouch).
 */
public class DeviceActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Raw screen X of the previous touch event, refreshed at the end of every onTouch call. A MOVE
     * event shifts the picture by the change since this value.
     */
    private int preDx;
    /**
     * Raw screen Y of the previous touch event, saved together with preDx.
     */
    private int preDy;
    /**
     * Left edge of the device picture when the finger went down. On UP, the current left edge is
     * compared with it to decide on a page change, and it is restored when there is only one
     * device.
     */
    private int baseDx;
    /**
     * The Application object cast to Common. It holds the device list, the shared tap state in
     * lastAppEvent and the services. It is fetched in onCreate and again in onResume.
     */
    private Common common;
    /**
     * Position of the shown device in common.bleList. deviceDisplay reads it from the "position"
     * extra and swipes change it, and it is copied into common.index each time. Nothing here
     * clamps it, so it must name an existing entry.
     */
    private int index;
    /**
     * The device picture, looked up again after each setContentView because that call replaces the
     * whole view tree.
     */
    private CustomImageView cImageView;

    /**
     * Passed as the second argument of every isExistFirmwareUpdate call in this class.
     */
    String key="067B";
    /**
     * Builds a first version of the screen: Common is bound to this activity, the device from the
     * intent is drawn, and then the two include containers are filled. Android calls onResume
     * after every onCreate, and onResume sets the content view again and rebuilds everything, so
     * these views are replaced there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        common = (Common) getApplication();

        // SetContext runs before init and before deviceDisplay, which reads common.getContext()
        // for the dp conversion and for the long-press dialogs.
        common.SetContext(this);
        common.init();

        // deviceDisplay sets index from the intent, so it must run before any
        // common.bleList.get(index) below.
        deviceDisplay();

        // HL devices get the lamp-mode panels (layouts 1 and 2) and every other type gets the
        // switch panels (layouts 3 and 4). For SL and TL this replaces the switches that
        // deviceDisplay has just inflated and wired, so the new ones carry no listeners until
        // onResume rebuilds them.
        if (common.bleList.get(index).getDeviceType() == DeviceType.HL) {
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.inclued_layout1);
            // removeAllViews comes first so the container holds only the new panel. Inflating with
            // a non-null root attaches the result to that container.
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.inclued_layout1, viewGroup);

            viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
            viewGroup.removeAllViews();
            layoutInflater = getLayoutInflater();
            setView = layoutInflater.inflate(R.layout.inclued_layout2, viewGroup);

        } else {
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.inclued_layout1);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.inclued_layout3, viewGroup);

            viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
            viewGroup.removeAllViews();
            layoutInflater = getLayoutInflater();
            setView = layoutInflater.inflate(R.layout.inclued_layout4, viewGroup);
        }

        // Touches on the device picture go to onTouch, which drags it and pages between devices.
        cImageView = (CustomImageView) findViewById(R.id.selectedDevice);
        cImageView.setOnTouchListener(this);


        // The back button starts MainActivity with a plain intent; it does not finish this
        // activity.
        ImageButton imageButton = (ImageButton) findViewById(R.id.back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(DeviceActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        // The firmware marker appears when Common reports an update for this device. INVISIBLE
        // keeps its space in the layout, so nothing shifts when it is hidden.
        if(common.isExistFirmwareUpdate(common.bleList.get(index),key) == true){
            findViewById(R.id.imageView_firmware).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.imageView_firmware).setVisibility(View.INVISIBLE);
        }
        // getBadgeCount reads and parses infoList.json on each call, so a positive count causes
        // the file to be read twice. With a count of zero, the badge keeps the visibility set in
        // the layout.
        if(getBadgeCount()>0){
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.notifications_badge)).setText(getBadgeCount()+"" );
        }
    }

    /**
     * Rebuilds the whole screen: a fresh content view, Common rebound to this activity, then the
     * same drawing as onCreate plus the HL mode list. deviceDisplay reads the "position" extra,
     * which onTouch updates on each swipe, so returning to this screen shows the device that was
     * swiped to last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // setContentView discards every view and listener made in onCreate or by changeDisplay,
        // which is why each one is looked up and set again below.
        setContentView(R.layout.activity_device);

        common = (Common) getApplication();

        common.SetContext(this);
        common.init();
        common.stopAlerm1Service(); // also on a resume without onStart, as onPause restarts it

        // For SL and TL, deviceDisplay already inflates and wires the switch panels, so only HL
        // needs panel work here.
        deviceDisplay();
        if (common.bleList.get(index).getDeviceType() == DeviceType.HL) {
            // The modes enabled by this device's lampOptHL bits, always in the order HI, MID, LOW,
            // HYPER_CONST, FLASH.
            List<LampModeHL> list = getLmapModeHLList(common.bleList.get(index));

            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.inclued_layout1);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.inclued_layout1, viewGroup);

            TextView textView = (TextView) findViewById(R.id.mode_rotating);
            // The "*" in the string is replaced by the number of enabled modes; for example, three
            // modes put "3" in its place. An empty list gives "0".
            textView.setText(getString(R.string.two_mode_rotating).replace("*", String.valueOf(list.size())));

            viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
            viewGroup.removeAllViews();
            layoutInflater = getLayoutInflater();
            setView = layoutInflater.inflate(R.layout.inclued_layout2, viewGroup);

            // Collects the mode names into at most two lines of text.
            StringBuffer sf = new StringBuffer("");

            // Layout by count: up to three names go on one line as "A | B | C"; four become "A |
            // B" then "C | D"; five become "A | B | C" then "D | E". Trace for four: i=0 adds A,
            // i=1 adds " | B" and a newline, i=2 adds C, i=3 adds " | D". getLmapModeHLList
            // returns at most five entries, so the last branch only sees five.
            for (int i = 0; i < list.size(); i++) {
                if (list.size() <= 3) {
                    if (i > 0) {
                        sf.append(" | ");
                    }
                    sf.append(getString(list.get(i).getStringId()));
                    continue;
                }

                if (list.size() == 4) {
                    if ((i == 1) || (i == 3)) {
                        sf.append(" | ");
                    }
                    sf.append(getString(list.get(i).getStringId()));

                    if (i == 1) {
                        sf.append("\n");
                    }
                } else {
                    if ((i == 1) || (i == 2) || (i == 4)) {
                        sf.append(" | ");
                    }
                    sf.append(getString(list.get(i).getStringId()));

                    if (i == 2) {
                        sf.append("\n");
                    }
                }
            }

            textView = (TextView) findViewById(R.id.mode_list);
            textView.setText(sf.toString());

        }

        // Looked up again because the setContentView call above replaced the picture that onCreate
        // wired.
        cImageView = (CustomImageView) findViewById(R.id.selectedDevice);
        cImageView.setOnTouchListener(this);


        ImageButton imageButton = (ImageButton) findViewById(R.id.back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(DeviceActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        if(common.isExistFirmwareUpdate(common.bleList.get(index),key) == true){
            findViewById(R.id.imageView_firmware).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.imageView_firmware).setVisibility(View.INVISIBLE);
        }
        if(getBadgeCount()>0){
            findViewById(R.id.notifications_badge).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.notifications_badge)).setText(getBadgeCount()+"" );
        }
    }

    /**
     * Draws the selected device on a freshly set content view and wires its controls. It sets
     * index from the intent, then fills the power area according to state and shows the connection
     * row, the SL or TL switch panels, the name, the picture and the battery. Finally it hooks up
     * the footer buttons. It inflates the power area and the SL/TL panels; the HL panels are left
     * to its callers.
     */
    public void deviceDisplay(){
        // Device names are saved in the private "DataSave" preferences under "device_name_"
        // followed by a channel number (see the name switch further down).
        SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);

        int listNo =0;

        // If the extra is missing, position 0 is used, which is the first device.
        listNo = getIntent().getIntExtra("position",0);

        index = listNo;
        // Copied into common.index; onTouch keeps the two values in step after each swipe.
        common.index=index;

        ImageView imageView = (ImageView) findViewById(R.id.selectedDevice);

        TextView textView = (TextView) findViewById(R.id.listIndicator);
        textView.setText(common.getPageIndicator());

        // The screen width is converted to dp and back to px, which gives the pixel width apart
        // from truncation. Example: 1080 px at density 3.0 is 360 dp, and 360 * 3.0 + 0.5 = 1080.5
        // truncates to 1080. setWidth takes pixels, so the name field gets 1080 - 140 = 940 px.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float width = (float) metrics.widthPixels / metrics.density;
        int w = convertDpToPx(common.getContext(), (int) width);
        textView = (TextView)findViewById(R.id.textView_name);
        int dispW =w-140;

        textView.setWidth(dispW);


        // The three running states NORMAL, KINETIC and BATTERY_SAFE get the power-on panel, whose
        // controls turn the device off. Every other state, including OFF and CHARGING, gets the
        // power-off panel.
        if ((common.bleList.get(index).getSteteMode() == StateMode.NORMAL) ||
                (common.bleList.get(index).getSteteMode() == StateMode.KINETIC) ||
                (common.bleList.get(index).getSteteMode() == StateMode.BATTERY_SAFE )) {

            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.layout_power_onDevice);
            // Only one of the two power panels is in this container at a time; removeAllViews
            // drops whichever one was inflated before.
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.test_sub_on, viewGroup);

            ImageView imag;
            imag = (ImageView) findViewById(R.id.imageView_powerOn);
            // The long press is the actual power action. If remote power switching is disabled for
            // the devices, it shows an explanatory dialog; otherwise it asks Common to advertise a
            // turn-off for this device. Returning true consumes the long press, so no click
            // follows on release.
            imag.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                        AlertDialog alertDialog=new AlertDialog.Builder(common.getContext())
                                .setTitle(R.string.remote_power_control_disabled)
                                .setMessage(R.string.allow_remote_power_control_to_operate)
                                .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
                                    // The OK button needs no code, because AlertDialog dismisses
                                    // itself after any of its buttons is clicked.
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                    }
                                })
                                .show();
                    }
                    else {
                        common.advertiseTurnOff(common.bleList.get(index));
                    }
                    return true;
                }
            });
            // A plain tap does not switch the power. The first tap stores DOUBLE_CLICK in
            // common.lastAppEvent. The next tap while that value is still stored shows the
            // custom_dialog7 hint, unless power switching is disabled, and then clears the value.
            // This state lives on Common and is shared with the other power-button handlers, and
            // this handler checks no time between the taps.
            imag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View dialogButton;
                    if (common.lastAppEvent==AppEvent.DOUBLE_CLICK) {
                        if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index)) == false) {
                            Context mContext = v.getContext();
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog7, (ViewGroup)
                                    ((DeviceActivity) mContext).findViewById(R.id.layout_root));
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                    .setView(layout);
                            // show() creates and displays the dialog at once. The returned
                            // instance is kept so that the layout's own OK button can dismiss it.
                            final AlertDialog tap_hold = builder.show();
                            Window window = tap_hold.getWindow();
                            // A transparent window background lets the custom layout's own shape
                            // show instead of the default dialog frame.
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            dialogButton = layout.findViewById(R.id.ok);
                            dialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tap_hold.dismiss();
                                }
                            });
                        }
                        // Cleared whether or not the hint appeared, so the next tap starts a new
                        // pair.
                        common.lastAppEvent = null;
                    }
                    else {
                        common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                }
            });

            // Icon priority: disabled power switching wins, with a gray icon at half alpha.
            // Otherwise individual mode gets its own icon. Otherwise the panel's default icon
            // stays.
            if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))){
                imag = (ImageView) findViewById(R.id.imageView_powerOn);
                imag.setImageResource(R.drawable.poweron_g);
                findViewById(R.id.imageView_powerOn).setAlpha(0.5f);
            }
            else if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                imag = (ImageView) findViewById(R.id.imageView_powerOn);
                imag.setImageResource(R.drawable.home_on_individual);
            }
            // HL lamp modes cycle through the device's own list of enabled modes; other types use
            // Common's nextLampMode.
            if (common.bleList.get(index).getDeviceType() == DeviceType.HL) {

                TextView textViewLampMode = (TextView) findViewById(R.id.textView_lampMode);

                // When the isDB_HI flag is set, HI is shown whatever getLampModeHL returns.
                if (common.bleList.get(index).isDB_HI() == true) {
                    textViewLampMode.setText(LampModeHL.HI.getStringId());
                }
                else {
                    textViewLampMode.setText(common.bleList.get(index).getLampModeHL().getStringId());
                }

                findViewById(R.id.lamp_mode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the mode that nextLampModeHL picks from the enabled-mode list for
                        // the current device. This handler does not update the text on screen.
                        common.advertiseChangeLampMode(common.bleList.get(index), common.nextLampModeHL(common.bleList.get(index), getLmapModeHLList(common.bleList.get(index))));
                    }
                });
                // When remote power switching is disabled, the lamp button is greyed out and
                // disabled, but its listener stays attached.
                if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))){
                    findViewById(R.id.lamp_mode).setEnabled(false);
                    findViewById(R.id.lamp_mode).setAlpha(0.5f);
                }
            }
            else {
                TextView textViewLampMode = (TextView) findViewById(R.id.textView_lampMode);
                textViewLampMode.setText(common.bleList.get(index).getLampMode().getStringId());

                findViewById(R.id.lamp_mode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Non-HL devices step through nextLampMode, which takes no mode list.
                        common.advertiseChangeLampMode(common.bleList.get(index), common.nextLampMode(common.bleList.get(index)));
                    }
                });

                if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))){
                    findViewById(R.id.lamp_mode).setEnabled(false);
                    findViewById(R.id.lamp_mode).setAlpha(0.5f);
                }
            }
        } else {
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.layout_power_onDevice);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            // Power-off panel: its long press turns the device on, mirroring the power-on panel's
            // turn-off.
            View setView = layoutInflater.inflate(R.layout.test_sub_off, viewGroup);

            ImageView imag;

            findViewById(R.id.imageView_powerOff).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                        AlertDialog alertDialog=new AlertDialog.Builder(common.getContext())
                                .setTitle(R.string.remote_power_control_disabled)
                                .setMessage(R.string.allow_remote_power_control_to_operate)
                                .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                    }
                                })
                                .show();
                    }
                    else {
                        common.advertiseTurnOn(common.bleList.get(index));
                    }
                    return true;
                }
            });

            // Same two-tap hint logic as the power-on button, sharing common.lastAppEvent with it.
            findViewById(R.id.imageView_powerOff).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View dialogButton;
                    if (common.lastAppEvent==AppEvent.DOUBLE_CLICK) {
                        if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index)) == false) {

                            Context mContext = v.getContext();
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog7, (ViewGroup)
                                    ((DeviceActivity) mContext).findViewById(R.id.layout_root));
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                    .setView(layout);
                            final AlertDialog tap_hold = builder.show();
                            Window window = tap_hold.getWindow();
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            dialogButton = layout.findViewById(R.id.ok);
                            dialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tap_hold.dismiss();
                                }
                            });
                        }
                        common.lastAppEvent = null;
                    }
                    else {
                        common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                }
            });

            if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                imag = (ImageView) findViewById(R.id.imageView_powerOff);
                imag.setImageResource(R.drawable.power_off);
                findViewById(R.id.imageView_powerOff).setAlpha(0.5f);
            }
            else if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                imag = (ImageView) findViewById(R.id.imageView_powerOff);
                imag.setImageResource(R.drawable.home_individual);
            }

            // OFF hides the find-me button and dims the power button. CHARGING shows the charging
            // state and disables both power and find-me. Any other state that reaches this branch
            // gets a working find-me button.
            if (common.bleList.get(index).getSteteMode() == StateMode.OFF) {
                findViewById(R.id.imageView_findMe).setVisibility(View.INVISIBLE);
                findViewById(R.id.imageView_powerOff).setAlpha(0.5f);
            } else if (common.bleList.get(index).getSteteMode() == StateMode.CHARGING) {
                imag = (ImageView) findViewById(R.id.charging);
                imag.setImageResource(R.drawable.lightning_green);
                TextView tv = (TextView) findViewById(R.id.batteryIndicate);
                // The battery text turns green while charging; the battery switch further down can
                // still turn it red at 0 or 10 %.
                tv.setTextColor(Color.parseColor("#4cd964"));
                tv = (TextView) findViewById(R.id.textCharging);
                // The fully-charged text is shown only when both bits 0x02 and 0x04 of the status
                // are set. For example, status 0x06 or 0x0E qualifies, while 0x04 alone gives the
                // charging text.
                if((common.bleList.get(index).getDeviceStatus() & 0x06)==0x06) {
                    tv.setText(R.string.fully_charged);
                }
                else{
                    tv.setText(R.string.charging);
                }

                imag = (ImageView) findViewById(R.id.imageView_powerOff);
                imag.setImageResource(R.drawable.poweron_g);
                imag.setAlpha(0.5f);
                // A disabled view does not fire its click or long-click listeners, so power and
                // find-me cannot be used while the device charges.
                imag.setEnabled(false);
                imag = (ImageView) findViewById(R.id.imageView_findMe);
                imag.setAlpha(0.5f);
                imag.setEnabled(false);
            } else {
                imag = (ImageView) findViewById(R.id.charging);
                imag.setImageResource(R.drawable.lightning_gray);

                TextView tv = (TextView) findViewById(R.id.batteryIndicate);
                tv.setTextColor(Color.parseColor("#808080"));
                tv = (TextView) findViewById(R.id.textCharging);
                tv.setText("");


                findViewById(R.id.imageView_findMe).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_findMe).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Find me advertises for this device, shows the active icon, and schedules
                        // a stop with a Handler created on the UI thread that runs the click.
                        common.advertiseFindMe(common.bleList.get(index));
                        ImageView imag;
                        imag = (ImageView) findViewById(R.id.imageView_findMe);
                        imag.setImageResource(R.drawable.findme_on);
                        // Each tap schedules its own stop, and a later tap does not cancel an
                        // earlier one, so advertising stops 10 s after the first pending tap.
                        // onPause also stops advertising.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                common.stopAdvertise();
                                ImageView imag = (ImageView) findViewById(R.id.imageView_findMe);
                                imag.setImageResource(R.drawable.findme);
                            }
                        }, 10 * 1000);

                        Animation anim;
                        anim = new AlphaAnimation(1.0f, 0.2f);
                        anim.setDuration(1000);
                        anim.setRepeatMode(Animation.RESTART);
                        // A repeat count of 10 means 11 plays of 1 s each, so the blinking lasts
                        // about 11 s, a little past the 10 s stop.
                        anim.setRepeatCount(10);
                        findViewById(R.id.imageView_findMe).startAnimation(anim);

                    }
                });
                // Disabled power switching also disables and dims find-me.
                if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                    findViewById(R.id.imageView_findMe).setEnabled(false);
                    findViewById(R.id.imageView_findMe).setAlpha(0.5f);
                }

            }
        }

        // Connection row: OFF dims the device picture and shows the string from getReceiveDateMin
        // in place of the connected text. Otherwise the check icon colour follows the same
        // priority as the power icon: gray, then orange for individual mode, else blue.
        ImageView imag = (ImageView) findViewById(R.id.imageView_connected);
        textView = (TextView) findViewById(R.id.textConnected);
        if (common.bleList.get(index).getSteteMode() == StateMode.OFF) {
            imageView.setAlpha(0.5f);

            textView.setText(common.bleList.get(index).getReceiveDateMin());

        } else {
            if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                imag.setImageResource(R.drawable.check_gray);
            } else {
                if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                    imag.setImageResource(R.drawable.check_orange);
                } else {
                    imag.setImageResource(R.drawable.check_blue);
                }
            }

            textView.setText(R.string.connected);
        }


        // SL and TL get the switch panels here; HL gets no panel from this method.
        if (common.bleList.get(index).getDeviceType() == DeviceType.SL) {
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.inclued_layout1);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.inclued_layout3, viewGroup);


            Switch switch_handle;
            switch_handle = (Switch) findViewById(R.id.switch_modeSync);
            // When isNotOtherSyncDevicePairing is true, the mode-sync switch is disabled and gets
            // neither a checked state nor a listener here.
            if (common.isNotOtherSyncDevicePairing(common.bleList.get(index))) {
                switch_handle.setEnabled(false);
            } else {
                switch_handle.setEnabled(true);
                // The checked state is set before the listener is attached, so restoring it sends
                // nothing to the device.
                if ((common.bleList.get(index).getDeviceOption() & 0x20) == 0x20)
                    switch_handle.setChecked(true);
                else
                    switch_handle.setChecked(false);

                switch_handle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        int option;

                        // Checking sets bit 0x20. Unchecking masks with 0x1F, which clears 0x20
                        // and every bit above it. Example: option 0x11 becomes 0x31 when checked,
                        // and 0x31 becomes 0x11 when unchecked.
                        if (b == true)
                            option = common.bleList.get(index).getDeviceOption() | 0x20;
                        else
                            option = common.bleList.get(index).getDeviceOption() & 0x1F;

                        common.advertiseUpdateDeviceOption(common.bleList.get(index), option);

                    }
                });
            }

            viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
            viewGroup.removeAllViews();
            layoutInflater = getLayoutInflater();
            setView = layoutInflater.inflate(R.layout.inclued_layout4, viewGroup);


            switch_handle = (Switch) findViewById(R.id.switch_kinetic);
            // On SL the second switch carries the kinetic-sync label and controls bit 0x10.
            switch_handle.setText(R.string.kinetic_sync);
            if ((common.bleList.get(index).getDeviceOption() & 0x10) == 0x10)
                switch_handle.setChecked(true);
            else
                switch_handle.setChecked(false);

            switch_handle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int option;

                    // Unchecking masks with 0x2F, which clears 0x10, keeps 0x20 and the low four
                    // bits, and drops bits from 0x40 up. Example: 0x31 becomes 0x21.
                    if (b == true)
                        option = common.bleList.get(index).getDeviceOption() | 0x10;
                    else {
                        option = common.bleList.get(index).getDeviceOption() & 0x2F;
                    }
                    common.advertiseUpdateDeviceOption(common.bleList.get(index), option);

                }
            });

            // OFF disables both switches whatever was set above. Otherwise mode sync follows
            // pairing again, and kinetic sync is enabled only if Common reports some kinetic
            // device.
            if (common.bleList.get(index).getSteteMode() == StateMode.OFF) {
                switch_handle = (Switch) findViewById(R.id.switch_modeSync);
                switch_handle.setEnabled(false);
                switch_handle = (Switch) findViewById(R.id.switch_kinetic);
                switch_handle.setEnabled(false);
            } else {
                switch_handle = (Switch) findViewById(R.id.switch_modeSync);

                if (common.isNotOtherSyncDevicePairing(common.bleList.get(index))) {
                    switch_handle.setEnabled(false);
                } else {
                    switch_handle.setEnabled(true);
                }

                switch_handle = (Switch) findViewById(R.id.switch_kinetic);


                if (common.isNotExistKineticDevice()) {
                    switch_handle.setEnabled(false);
                } else {
                    switch_handle.setEnabled(true);
                }
            }

        }
        else if (common.bleList.get(index).getDeviceType() == DeviceType.TL) {

            // TL handles mode sync the same way as SL, but its second switch controls bit 0x01.
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.inclued_layout1);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.inclued_layout3, viewGroup);


            Switch switch_handle;
            switch_handle = (Switch) findViewById(R.id.switch_modeSync);
            if (common.isNotOtherSyncDevicePairing(common.bleList.get(index))) {
                switch_handle.setEnabled(false);
            } else {
                switch_handle.setEnabled(true);
                if ((common.bleList.get(index).getDeviceOption() & 0x20) == 0x20)
                    switch_handle.setChecked(true);
                else
                    switch_handle.setChecked(false);

                switch_handle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        int option;

                        if (b == true)
                            option = common.bleList.get(index).getDeviceOption() | 0x20;
                        else
                            option = common.bleList.get(index).getDeviceOption() & 0x1F;

                        common.advertiseUpdateDeviceOption(common.bleList.get(index), option);

                    }
                });
            }

            viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
            viewGroup.removeAllViews();
            layoutInflater = getLayoutInflater();
            setView = layoutInflater.inflate(R.layout.inclued_layout4, viewGroup);

            switch_handle = (Switch) findViewById(R.id.switch_kinetic);


            // On TL the second switch carries the plain kinetic label.
            switch_handle.setText(R.string.kinetic);
            if ((common.bleList.get(index).getDeviceOption() & 0x01) == 0x01)
                switch_handle.setChecked(true);
            else
                switch_handle.setChecked(false);

            switch_handle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    int option;

                    if (b == true)
                        option = common.bleList.get(index).getDeviceOption() | 0x01;
                    else {

                        // Unchecking masks with 0x3E, which clears 0x01, keeps 0x02 through 0x20,
                        // and drops 0x40 and above. Example: 0x21 becomes 0x20.
                        option = common.bleList.get(index).getDeviceOption() & 0x3E;
                    }
                    common.advertiseUpdateDeviceOption(common.bleList.get(index), option);

                }
            });

            // TL's kinetic switch is not tied to isNotExistKineticDevice; only OFF disables it
            // here.
            if (common.bleList.get(index).getSteteMode() == StateMode.OFF) {
                switch_handle = (Switch) findViewById(R.id.switch_modeSync);
                switch_handle.setEnabled(false);
                switch_handle = (Switch) findViewById(R.id.switch_kinetic);
                switch_handle.setEnabled(false);
            } else {
                switch_handle = (Switch) findViewById(R.id.switch_modeSync);

                if (common.isNotOtherSyncDevicePairing(common.bleList.get(index))) {
                    switch_handle.setEnabled(false);
                } else {
                    switch_handle.setEnabled(true);
                }

            }
        }


        DeviceType deviceType = common.bleList.get(index).getDeviceType();
        StateMode state = common.bleList.get(index).getSteteMode();
        // Only the low three channel bits choose the saved name, so the number runs from 0 to 7.
        // Example: channel 0x0B gives 3 and the key "device_name_3". Channels that differ only in
        // bits above 0x04 share a name.
        int number=common.bleList.get(index).getDeviceChannel() & 0x07;

        textView = (TextView) findViewById(R.id.textView_name);


        // If nothing is saved, the name falls back to a fixed default for each type. The picture
        // is the "on" image in the three running states and the "0" image otherwise. A type other
        // than SL, TL and HL gets the SL pictures and keeps the layout's name text.
        switch (deviceType) {
            case SL:
                textView.setText(sharedPreferences.getString("device_name_" + number, "SYNC WEARABLE"));
                if ((state == StateMode.NORMAL) || (state == StateMode.KINETIC)|| (state == StateMode.BATTERY_SAFE)) {
                    imageView.setImageResource(R.drawable.sl_on);
                } else {
                    imageView.setImageResource(R.drawable.sl_0);

                }
                break;
            case TL:
                textView.setText(sharedPreferences.getString("device_name_" + number, "SYNC KINETIC"));
                if ((state == StateMode.NORMAL) || (state == StateMode.KINETIC)|| (state == StateMode.BATTERY_SAFE)) {
                    imageView.setImageResource(R.drawable.tl_on);
                } else {
                    imageView.setImageResource(R.drawable.tl_0);

                }
                break;
            case HL:
                textView.setText(sharedPreferences.getString("device_name_" + number, "SYNC CORE"));
                if ((state == StateMode.NORMAL) || (state == StateMode.KINETIC)|| (state == StateMode.BATTERY_SAFE)) {
                    imageView.setImageResource(R.drawable.hl_on);
                } else {
                    imageView.setImageResource(R.drawable.hl_0);

                }
                break;
            default:
                if ((state == StateMode.NORMAL) || (state == StateMode.KINETIC)|| (state == StateMode.BATTERY_SAFE)) {
                    imageView.setImageResource(R.drawable.sl_on);
                } else {
                    imageView.setImageResource(R.drawable.sl_0);
                }
                break;
        }

        TextView tvLevel = (TextView) findViewById(R.id.batteryIndicate);
        ImageView ivBar = (ImageView) findViewById(R.id.batteryBar);
        // The battery figure is compared with the last reported level. While charging the higher
        // of the two is shown, otherwise the lower, so the number does not fall during charging or
        // rise during discharge. Example: charging with current 40 and last 50 shows 50; not
        // charging with current 60 and last 50 also shows 50.
        int indicate = common.bleList.get(index).getBatteryIngicate();
        if (common.bleList.get(index).getSteteMode() == StateMode.CHARGING) {
            if (common.bleList.get(index).getLastBatteryIndicate() > indicate) {
                indicate = common.bleList.get(index).getLastBatteryIndicate();
            }
        } else {
            if (common.bleList.get(index).getLastBatteryIndicate() < indicate) {
                indicate = common.bleList.get(index).getLastBatteryIndicate();
            }
        }
        if (common.bleList.get(index).getSteteMode() != StateMode.CHARGING) {
            // Only exact multiples of 10 from 0 to 100 have a bar image. Any other value leaves
            // the layout's bar unchanged, although the text still shows that value. At 0 and 10
            // the text turns red.
            switch (indicate) {
                case 0:
                    ivBar.setImageResource(R.drawable.line0_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 10:
                    ivBar.setImageResource(R.drawable.line10_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 20:
                    ivBar.setImageResource(R.drawable.line20_d_group2);
                    break;
                case 30:
                    ivBar.setImageResource(R.drawable.line30_d);
                    break;
                case 40:
                    ivBar.setImageResource(R.drawable.line40_d);
                    break;
                case 50:
                    ivBar.setImageResource(R.drawable.line50_d);
                    break;
                case 60:
                    ivBar.setImageResource(R.drawable.line60_d);
                    break;
                case 70:
                    ivBar.setImageResource(R.drawable.line70_d);
                    break;
                case 80:
                    ivBar.setImageResource(R.drawable.line80_d_2);
                    break;
                case 90:
                    ivBar.setImageResource(R.drawable.line90_d);
                    break;
                case 100:
                    ivBar.setImageResource(R.drawable.line100_d);
                    break;
            }
        } else {
            // While charging, levels from 20 up use the bar images without the "_d" suffix. Levels
            // 0 and 10 share the discharge images and the red text.
            switch (indicate) {
                case 0:
                    ivBar.setImageResource(R.drawable.line0_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 10:
                    ivBar.setImageResource(R.drawable.line10_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 20:
                    ivBar.setImageResource(R.drawable.line20);
                    break;
                case 30:
                    ivBar.setImageResource(R.drawable.line30);
                    break;
                case 40:
                    ivBar.setImageResource(R.drawable.line40);
                    break;
                case 50:
                    ivBar.setImageResource(R.drawable.line50);
                    break;
                case 60:
                    ivBar.setImageResource(R.drawable.line60);
                    break;
                case 70:
                    ivBar.setImageResource(R.drawable.line70);
                    break;
                case 80:
                    ivBar.setImageResource(R.drawable.line80);
                    break;
                case 90:
                    ivBar.setImageResource(R.drawable.line90);
                    break;
                case 100:
                    ivBar.setImageResource(R.drawable.line100);
                    break;
            }
        }
        // The number followed by a percent sign, so 70 shows as "70%".
        tvLevel.setText(indicate + "%");
        if(common.isExistFirmwareUpdate(common.bleList.get(index),key) == true){
            findViewById(R.id.imageView_firmware).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.imageView_firmware).setVisibility(View.INVISIBLE);
        }

        // Footer buttons: app settings, the device list in MainActivity, and this device's
        // settings, which receive the current index as their "position" extra.
        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, DeviceSettingActivity.class);
                // index is read when the button is clicked, so after a swipe the settings screen
                // opens for the device shown at that moment.
                intent.putExtra("position",index);
                startActivity(intent);
            }
        });
    }


    /**
     * Redraws the screen in place for the device at index after a swipe, without calling
     * setContentView. Because the views still show the previous device, it resets the charging
     * icon and text, picture alpha, check-icon visibility and battery text colour. It rebuilds
     * both include panels for every type and registers the app-setting and setting listeners
     * again. The device-list and back buttons keep the listeners set earlier.
     */
    public void changeDisplay() {

        SharedPreferences sharedPreferences = getSharedPreferences("DataSave", Context.MODE_PRIVATE);

        ImageView imag;
        ImageView imageView = (ImageView) findViewById(R.id.selectedDevice);
        ImageView imageConnected = (ImageView) findViewById(R.id.imageView_connected);
        TextView textConnected = (TextView) findViewById(R.id.textConnected);
        TextView tv = (TextView) findViewById(R.id.textView_name);


        TextView textView = (TextView) findViewById(R.id.listIndicator);
        textView.setText(common.getPageIndicator());

        if ((common.bleList.get(index).getSteteMode() == StateMode.NORMAL) ||
                (common.bleList.get(index).getSteteMode() == StateMode.KINETIC) ||
                (common.bleList.get(index).getSteteMode() == StateMode.BATTERY_SAFE )) {

            // The previous device may have been charging, so the charging icon and text return to
            // their idle look before the power-on panel is drawn.
            imag = (ImageView) findViewById(R.id.charging);
            imag.setImageResource(R.drawable.lightning_gray);
            TextView tvStatus = (TextView) findViewById(R.id.textCharging);
            tvStatus.setText("");

            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.layout_power_onDevice);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.test_sub_on, viewGroup);

            imag = (ImageView) findViewById(R.id.imageView_powerOn);
            imag.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                        AlertDialog alertDialog=new AlertDialog.Builder(common.getContext())
                                .setTitle(R.string.remote_power_control_disabled)
                                .setMessage(R.string.allow_remote_power_control_to_operate)
                                .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                    }
                                })
                                .show();
                    }
                    else {
                        common.advertiseTurnOff(common.bleList.get(index));
                    }
                    return true;
                }
            });

            imag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View dialogButton;
                    if (common.lastAppEvent==AppEvent.DOUBLE_CLICK) {
                        if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index)) == false) {
                            Context mContext = v.getContext();
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog7, (ViewGroup)
                                    ((DeviceActivity) mContext).findViewById(R.id.layout_root));
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                    .setView(layout);
                            final AlertDialog tap_hold = builder.show();
                            Window window = tap_hold.getWindow();
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            dialogButton = layout.findViewById(R.id.ok);
                            dialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tap_hold.dismiss();
                                }
                            });
                        }
                        common.lastAppEvent = null;
                    }
                    else {
                        common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                }
            });

            // Same icon priority as in deviceDisplay; the panel has just been inflated, so its
            // default icon applies when neither condition holds.
            if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                imag = (ImageView) findViewById(R.id.imageView_powerOn);
                imag.setImageResource(R.drawable.poweron_g);
                findViewById(R.id.imageView_powerOn).setAlpha(0.5f);
            }
            else if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                imag = (ImageView) findViewById(R.id.imageView_powerOn);
                imag.setImageResource(R.drawable.home_on_individual);
            }

            TextView textViewLampMode = (TextView) findViewById(R.id.textView_lampMode);

            if (common.bleList.get(index).getDeviceType() == DeviceType.HL) {
                if (common.bleList.get(index).isDB_HI() == true) {
                    textViewLampMode.setText(LampModeHL.HI.getStringId());
                }
                else{
                    textViewLampMode.setText(common.bleList.get(index).getLampModeHL().getStringId());
                }

                findViewById(R.id.lamp_mode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        common.advertiseChangeLampMode(common.bleList.get(index), common.nextLampModeHL(common.bleList.get(index), getLmapModeHLList(common.bleList.get(index))));
                    }
                });


                if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))){
                    findViewById(R.id.lamp_mode).setEnabled(false);
                    findViewById(R.id.lamp_mode).setAlpha(0.5f);
                }
            }
            else{
                textViewLampMode.setText(common.bleList.get(index).getLampMode().getStringId());

                findViewById(R.id.lamp_mode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        common.advertiseChangeLampMode(common.bleList.get(index), common.nextLampMode(common.bleList.get(index)));
                    }
                });


                if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))){
                    findViewById(R.id.lamp_mode).setEnabled(false);
                    findViewById(R.id.lamp_mode).setAlpha(0.5f);
                }

            }

        } else {
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.layout_power_onDevice);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.test_sub_off, viewGroup);

            findViewById(R.id.imageView_powerOff).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                        AlertDialog alertDialog=new AlertDialog.Builder(common.getContext())
                                .setTitle(R.string.remote_power_control_disabled)
                                .setMessage(R.string.allow_remote_power_control_to_operate)
                                .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                    }
                                })
                                .show();
                    }else {
                        common.advertiseTurnOn(common.bleList.get(index));
                    }
                    return true;
                }
            });

            findViewById(R.id.imageView_powerOff).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View dialogButton;
                    if (common.lastAppEvent==AppEvent.DOUBLE_CLICK) {
                        if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index)) == false) {
                            Context mContext = v.getContext();
                            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.custom_dialog7, (ViewGroup)
                                    ((DeviceActivity) mContext).findViewById(R.id.layout_root));
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                                    .setView(layout);
                            final AlertDialog tap_hold = builder.show();
                            Window window = tap_hold.getWindow();
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            dialogButton = layout.findViewById(R.id.ok);
                            dialogButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tap_hold.dismiss();
                                }
                            });
                        }
                        common.lastAppEvent = null;
                    }
                    else {
                        common.lastAppEvent = AppEvent.DOUBLE_CLICK;
                    }
                }
            });

            if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                imag = (ImageView) findViewById(R.id.imageView_powerOff);
                imag.setImageResource(R.drawable.power_off);
                findViewById(R.id.imageView_powerOff).setAlpha(0.5f);
            }
            else if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                imag = (ImageView) findViewById(R.id.imageView_powerOff);
                imag.setImageResource(R.drawable.home_individual);
            }
            // The charging icon and text are reset here as well, because this in-place redraw may
            // follow a charging device.
            if (common.bleList.get(index).getSteteMode() == StateMode.OFF) {
                imag = (ImageView) findViewById(R.id.charging);
                imag.setImageResource(R.drawable.lightning_gray);
                TextView tvStatus = (TextView) findViewById(R.id.textCharging);
                tvStatus.setText("");

                findViewById(R.id.imageView_findMe).setVisibility(View.INVISIBLE);
                findViewById(R.id.imageView_powerOff).setAlpha(0.5f);
            } else if (common.bleList.get(index).getSteteMode() == StateMode.CHARGING) {
                imag = (ImageView) findViewById(R.id.charging);
                imag.setImageResource(R.drawable.lightning_green);
                TextView tvStatus = (TextView) findViewById(R.id.textCharging);
                if((common.bleList.get(index).getDeviceStatus() & 0x06)==0x06) {
                    tvStatus.setText(R.string.fully_charged);
                }
                else{
                    tvStatus.setText(R.string.charging);
                }
                imag = (ImageView) findViewById(R.id.imageView_powerOff);
                imag.setImageResource(R.drawable.poweron_g);
                imag.setAlpha(0.5f);
                imag.setEnabled(false);
                imag = (ImageView) findViewById(R.id.imageView_findMe);
                imag.setAlpha(0.5f);
                imag.setEnabled(false);
            } else {
                imag = (ImageView) findViewById(R.id.charging);
                imag.setImageResource(R.drawable.lightning_gray);

                TextView tvStatus = (TextView) findViewById(R.id.batteryIndicate);
                tvStatus.setTextColor(Color.parseColor("#808080"));
                tvStatus = (TextView) findViewById(R.id.textCharging);
                tvStatus.setText("");

                findViewById(R.id.imageView_findMe).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_findMe).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        common.advertiseFindMe(common.bleList.get(index));
                        ImageView imag;
                        imag = (ImageView) findViewById(R.id.imageView_findMe);
                        imag.setImageResource(R.drawable.findme_on);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                common.stopAdvertise();
                                ImageView imag = (ImageView) findViewById(R.id.imageView_findMe);
                                imag.setImageResource(R.drawable.findme);
                            }
                        }, 10 * 1000);

                        Animation anim;
                        anim = new AlphaAnimation(1.0f, 0.2f);
                        anim.setDuration(1000);
                        anim.setRepeatMode(Animation.RESTART);
                        anim.setRepeatCount(10);
                        findViewById(R.id.imageView_findMe).startAnimation(anim);

                    }
                });
                if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                    findViewById(R.id.imageView_findMe).setEnabled(false);
                    findViewById(R.id.imageView_findMe).setAlpha(0.5f);
                }

            }
        }

        DeviceType deviceType = common.bleList.get(index).getDeviceType();
        // Both include panels are rebuilt for every type, because the previous device may have
        // shown the other set. For HL the mode list text is built the same way as in onResume.
        if (deviceType == DeviceType.HL) {
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.inclued_layout1);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.inclued_layout1, viewGroup);

            List<LampModeHL> list = getLmapModeHLList(common.bleList.get(index));

            TextView t = (TextView) findViewById(R.id.mode_rotating);

            t.setText(getString(R.string.two_mode_rotating).replace("*", String.valueOf(list.size())));

            viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
            viewGroup.removeAllViews();
            layoutInflater = getLayoutInflater();
            setView = layoutInflater.inflate(R.layout.inclued_layout2, viewGroup);

            StringBuffer sf = new StringBuffer("");

            for (int i = 0; i < list.size(); i++) {
                if (list.size() <= 3)
                {
                    if (i > 0) {
                        sf.append(" | ");
                    }

                    sf.append(getString(list.get(i).getStringId()));

                    continue;
                }
                if (list.size() == 4) {
                    if ((i == 1) || (i == 3)) {
                        sf.append(" | ");
                    }

                    sf.append(getString(list.get(i).getStringId()));

                    if (i == 1) {
                        sf.append("\n");
                    }
                } else {
                    if ((i == 1) || (i == 2) || (i == 4)) {
                        sf.append(" | ");
                    }

                    sf.append(getString(list.get(i).getStringId()));

                    if (i == 2) {
                        sf.append("\n");
                    }

                }
            }

            t = (TextView) findViewById(R.id.mode_list);
            t.setText(sf.toString());

        }
        else{
            // Every type other than HL gets the switch panels. The second panel uses SL's bit 0x10
            // only for SL, and TL's bit 0x01 for every other type.
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.inclued_layout1);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            View setView = layoutInflater.inflate(R.layout.inclued_layout3, viewGroup);

            Switch switch_handle;
            switch_handle = (Switch) findViewById(R.id.switch_modeSync);
            // Unlike deviceDisplay, the checked state is restored even for an OFF device, which
            // then shows its saved bit on a disabled switch. The state is set before any listener
            // exists, so nothing is sent.
            if ((common.bleList.get(index).getDeviceOption() & 0x20) == 0x20)
                switch_handle.setChecked(true);
            else
                switch_handle.setChecked(false);

            // The listener is attached whenever the device is not OFF, even when the switch is
            // disabled because there is no pairing partner.
            if (common.bleList.get(index).getSteteMode() != StateMode.OFF)
            {
                if (common.isNotOtherSyncDevicePairing(common.bleList.get(index)))
                    switch_handle.setEnabled(false);
                else
                    switch_handle.setEnabled(true);

                switch_handle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        int option;

                        if (b == true)
                            option = common.bleList.get(index).getDeviceOption() | 0x20;
                        else
                            option = common.bleList.get(index).getDeviceOption() & 0x1F;

                        common.advertiseUpdateDeviceOption(common.bleList.get(index), option);
                        }
                });
            }
            else{
                switch_handle.setEnabled(false);
            }

            if (deviceType == DeviceType.SL) {
                viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
                viewGroup.removeAllViews();
                layoutInflater = getLayoutInflater();
                setView = layoutInflater.inflate(R.layout.inclued_layout4, viewGroup);

                 switch_handle = (Switch) findViewById(R.id.switch_kinetic);

                switch_handle.setText(R.string.kinetic_sync);
                if ((common.bleList.get(index).getDeviceOption() & 0x10) == 0x10) {
                    switch_handle.setChecked(true);
                }
                else{
                    switch_handle.setChecked(false);
                }

                // For an OFF device the switch shows its bit but stays disabled, with no listener.
                if (common.bleList.get(index).getSteteMode() != StateMode.OFF)
                {
                    switch_handle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            int option;

                            if (b == true)
                                option = common.bleList.get(index).getDeviceOption() | 0x10;
                            else {
                                option = common.bleList.get(index).getDeviceOption() & 0x2F;
                            }

                            common.advertiseUpdateDeviceOption(common.bleList.get(index), option);

                            }
                    });

                    // Kinetic sync is enabled only when Common reports some kinetic device, as in
                    // deviceDisplay.
                    if (common.isNotExistKineticDevice())
                        switch_handle.setEnabled(false);
                    else
                        switch_handle.setEnabled(true);
                }
                else{
                    switch_handle.setEnabled(false);
                }

            }
            else{
                viewGroup = (LinearLayout) findViewById(R.id.inclued_layout2);
                viewGroup.removeAllViews();
                layoutInflater = getLayoutInflater();
                setView = layoutInflater.inflate(R.layout.inclued_layout4, viewGroup);

                switch_handle = (Switch) findViewById(R.id.switch_kinetic);

                switch_handle.setText(R.string.kinetic);
                if ((common.bleList.get(index).getDeviceOption() & 0x01) == 0x01) {
                    switch_handle.setChecked(true);
                }
                else{
                    switch_handle.setChecked(false);
                }

                if (common.bleList.get(index).getSteteMode() != StateMode.OFF)
                {
                    switch_handle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            int option;

                            if (b == true)
                                option = common.bleList.get(index).getDeviceOption() | 0x01;
                            else {
                                option = common.bleList.get(index).getDeviceOption() & 0x3E;
                            }

                            common.advertiseUpdateDeviceOption(common.bleList.get(index), option);

                                }
                    });
                }
                else{
                    switch_handle.setEnabled(false);
                }
            }
        }

        StateMode state = common.bleList.get(index).getSteteMode();
        int number=common.bleList.get(index).getDeviceChannel() & 0x07;

        // Unlike deviceDisplay, each case also sets the picture alpha, the check icon and its
        // visibility, and the status text. OFF dims the picture, hides the check icon and shows
        // getReceiveDateMin. Every other state shows a full-alpha picture, the coloured check icon
        // and the connected text.
        switch (deviceType) {
            case SL:
                tv.setText(sharedPreferences.getString("device_name_" + number, "SYNC WEARABLE"));
                if ((state == StateMode.NORMAL) || (state == StateMode.KINETIC)|| (state == StateMode.BATTERY_SAFE)) {
                    imageView.setImageResource(R.drawable.sl_on);
                    // In the SL case, individual mode also sets the power-on icon again, which the
                    // power panel code above has already done.
                    if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                        imageConnected.setImageResource(R.drawable.check_gray);
                    } else {
                        if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                            imag = (ImageView) findViewById(R.id.imageView_powerOn);
                            imag.setImageResource(R.drawable.home_on_individual);
                            imageConnected.setImageResource(R.drawable.check_orange);
                        } else {
                            imageConnected.setImageResource(R.drawable.check_blue);
                        }
                    }
                    imageView.setAlpha(1.0f);
                    textConnected.setText(R.string.connected);
                    imageConnected.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageResource(R.drawable.sl_0);
                    if (state == StateMode.OFF) {
                        imageView.setAlpha(0.5f);
                        imageConnected.setVisibility(View.INVISIBLE);
                        textConnected.setText(common.bleList.get(index).getReceiveDateMin());
                    } else{
                        if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                            imageConnected.setImageResource(R.drawable.check_gray);
                        } else {
                            if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                                imageConnected.setImageResource(R.drawable.check_orange);
                            } else {
                                imageConnected.setImageResource(R.drawable.check_blue);
                            }
                        }
                        imageView.setAlpha(1.0f);
                        textConnected.setText(R.string.connected);
                        imageConnected.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case TL:
                tv.setText(sharedPreferences.getString("device_name_" + number, "SYNC KINETIC"));
                if ((state == StateMode.NORMAL) || (state == StateMode.KINETIC) || (state == StateMode.BATTERY_SAFE)) {
                    imageView.setImageResource(R.drawable.tl_on);
                    if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                        imageConnected.setImageResource(R.drawable.check_gray);
                    }
                    else {
                        if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                            imageConnected.setImageResource(R.drawable.check_orange);
                        }
                        else {
                            imageConnected.setImageResource(R.drawable.check_blue);
                        }
                    }
                    imageView.setAlpha(1.0f);
                    textConnected.setText(R.string.connected);
                    imageConnected.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageResource(R.drawable.tl_0);
                    if (state == StateMode.OFF) {
                        imageView.setAlpha(0.5f);
                        imageConnected.setVisibility(View.INVISIBLE);

                        textConnected.setText(common.bleList.get(index).getReceiveDateMin());
                    }
                    else{
                        if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                            imageConnected.setImageResource(R.drawable.check_gray);
                        }
                        else {
                            if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                                imageConnected.setImageResource(R.drawable.check_orange);
                            }
                            else {
                                imageConnected.setImageResource(R.drawable.check_blue);
                            }
                        }
                        imageView.setAlpha(1.0f);
                        textConnected.setText(R.string.connected);
                        imageConnected.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case HL:
                tv.setText(sharedPreferences.getString("device_name_" + number, "SYNC CORE"));
                if ((state == StateMode.NORMAL) || (state == StateMode.KINETIC) || (state == StateMode.BATTERY_SAFE)) {
                    imageView.setImageResource(R.drawable.hl_on);
                    if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                        imageConnected.setImageResource(R.drawable.check_gray);
                    }
                    else {
                        if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                            imageConnected.setImageResource(R.drawable.check_orange);
                        }
                        else {
                            imageConnected.setImageResource(R.drawable.check_blue);
                        }
                    }
                    imageView.setAlpha(1.0f);

                    textConnected.setText(R.string.connected);
                    imageConnected.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageResource(R.drawable.hl_0);
                    if (state == StateMode.OFF) {
                        imageView.setAlpha(0.5f);
                        imageConnected.setVisibility(View.INVISIBLE);
                        textConnected.setText(common.bleList.get(index).getReceiveDateMin());
                    }
                    else{
                        if (common.isAllDevicesPowerSwitchDisable(common.bleList.get(index))) {
                            imageConnected.setImageResource(R.drawable.check_gray);
                        }
                        else {
                            if (common.isIndivisualModeEnable(common.bleList.get(index))) {
                                imageConnected.setImageResource(R.drawable.check_orange);
                            }
                            else {
                                imageConnected.setImageResource(R.drawable.check_blue);
                            }
                        }
                        imageView.setAlpha(1.0f);
                        textConnected.setText(R.string.connected);
                        imageConnected.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        TextView tvLevel = (TextView) findViewById(R.id.batteryIndicate);
        ImageView ivBar = (ImageView) findViewById(R.id.batteryBar);
        int indicate = common.bleList.get(index).getBatteryIngicate();
        if (common.bleList.get(index).getSteteMode() == StateMode.CHARGING) {
            if (common.bleList.get(index).getLastBatteryIndicate() > indicate) {
                indicate = common.bleList.get(index).getLastBatteryIndicate();
            }
        } else {
            if (common.bleList.get(index).getLastBatteryIndicate() < indicate) {
                indicate = common.bleList.get(index).getLastBatteryIndicate();
            }
        }
        // The colour is reset to gray first because the view keeps the previous device's colour.
        // Red at 0 and 10 % and green while charging are applied on top of it.
        tvLevel.setTextColor(Color.parseColor("#808080"));
        if (common.bleList.get(index).getSteteMode() != StateMode.CHARGING) {
            switch (indicate) {
                case 0:
                    ivBar.setImageResource(R.drawable.line0_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 10:
                    ivBar.setImageResource(R.drawable.line10_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 20:
                    ivBar.setImageResource(R.drawable.line20_d_group2);
                    break;
                case 30:
                    ivBar.setImageResource(R.drawable.line30_d);
                    break;
                case 40:
                    ivBar.setImageResource(R.drawable.line40_d);
                    break;
                case 50:
                    ivBar.setImageResource(R.drawable.line50_d);
                    break;
                case 60:
                    ivBar.setImageResource(R.drawable.line60_d);
                    break;
                case 70:
                    ivBar.setImageResource(R.drawable.line70_d);
                    break;
                case 80:
                    ivBar.setImageResource(R.drawable.line80_d_2);
                    break;
                case 90:
                    ivBar.setImageResource(R.drawable.line90_d);
                    break;
                case 100:
                    ivBar.setImageResource(R.drawable.line100_d);
                    break;
            }
        } else {
            switch (indicate) {
                case 0:
                    ivBar.setImageResource(R.drawable.line0_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 10:
                    ivBar.setImageResource(R.drawable.line10_d_group2);
                    tvLevel.setTextColor(Color.RED);
                    break;
                case 20:
                    ivBar.setImageResource(R.drawable.line20);
                    break;
                case 30:
                    ivBar.setImageResource(R.drawable.line30);
                    break;
                case 40:
                    ivBar.setImageResource(R.drawable.line40);
                    break;
                case 50:
                    ivBar.setImageResource(R.drawable.line50);
                    break;
                case 60:
                    ivBar.setImageResource(R.drawable.line60);
                    break;
                case 70:
                    ivBar.setImageResource(R.drawable.line70);
                    break;
                case 80:
                    ivBar.setImageResource(R.drawable.line80);
                    break;
                case 90:
                    ivBar.setImageResource(R.drawable.line90);
                    break;
                case 100:
                    ivBar.setImageResource(R.drawable.line100);
                    break;
            }
        }
        if(common.isExistFirmwareUpdate(common.bleList.get(index),key) == true){
            findViewById(R.id.imageView_firmware).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.imageView_firmware).setVisibility(View.INVISIBLE);
        }
        tvLevel.setText(indicate + "%");

        // Green is applied after the switch, so it wins only above 10 %; at 0 or 10 % the red set
        // above stays.
        if (common.bleList.get(index).getSteteMode() == StateMode.CHARGING) {
            if (indicate > 10) {
                tvLevel.setTextColor(Color.parseColor("#4cd964"));
            }
        }


        findViewById(R.id.app_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, AppSettingActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, DeviceSettingActivity.class);
                intent.putExtra("position",index);
                startActivity(intent);
            }
        });


    }

    // Horizontal swipe on the device image switches to the previous/next device
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Handles the whole drag gesture on the device picture. It always returns true, which
        // keeps the gesture's MOVE and UP events coming to this listener.
        int eventaction = event.getAction();

        final CustomImageView view = cImageView;
        // Raw coordinates are relative to the screen, so they do not jump as the picture moves
        // under the finger.
        int curDx = (int) event.getRawX();
        int curDy = (int)event.getRawY();

        switch (eventaction) {
            case MotionEvent.ACTION_DOWN:
                // Only the left edge is recorded; vertical movement plays no part.
                baseDx = view.getLeft();
                break;
            case MotionEvent.ACTION_MOVE:

                // performClick is called on each MOVE event, not on UP.
                v.performClick();
                // Moves the picture by the finger's horizontal change since the previous event,
                // keeping its top and size. Example: left 100, preDx 500 and curDx 530 give a new
                // left of 130.
                int left = view.getLeft() + (curDx - preDx);
                int top = view.getTop();
                int right = left + view.getWidth();
                int bottom = top + view.getHeight();
                view.layout(left, top, right, bottom);
                break;
            case MotionEvent.ACTION_UP:

                // With two or more devices, a drag to the right of more than 400 px selects the
                // previous device, wrapping from the first to the last. A drag to the left of more
                // than 250 px selects the next device, wrapping from the last to the first.
                // Example: start left 100 and release at 550 gives 450 > 400, so index 0 of 3
                // becomes 2. Smaller drags keep the index but still redraw.
                if (common.bleList.size()>1)
                {
                    if (view.getLeft() - baseDx > 400) {
                        if (index > 0)
                            index--;
                        else
                            index = common.bleList.size() - 1;
                    } else {
                            if ((baseDx - view.getLeft()) > 250) {
                                if (index == common.bleList.size()-1)
                                    index = 0;
                                else
                                    index++;
                            }
                    }
                    // Common's copy of the index is updated before the redraw.
                    common.index=index;
                    // onResume redraws from the "position" extra, so it follows the swipe.
                    getIntent().putExtra("position", index);
                    // changeDisplay redraws in place; in this branch the picture is not moved back
                    // to baseDx.
                    changeDisplay();

                }
                else
                {
                    // With one device or none there is nothing to page to, so the picture snaps
                    // back to where the drag began.
                    left = baseDx;
                    top = view.getTop();
                    right = left + view.getWidth();
                    bottom = top + view.getHeight();
                    view.layout(left, top, right, bottom);
                }

                break;
        }

        // Stored for every action, including DOWN, so the first MOVE is measured from the
        // touch-down point.
        preDx = curDx;
        preDy = curDy;

        return true;
    }

    /**
     * Counts unread notices for the current language in the app-private file infoList.json, parsed
     * with Gson into InfoList. A missing file gives 0. An empty file makes Gson return null, which
     * becomes an empty InfoList.
     */
    private int getBadgeCount(){
        // getLanguage gives a language code such as "en", which is compared as it is with each
        // notice's language.
        String language=Locale.getDefault().getLanguage();

        Gson gson = new Gson();
        InfoList todos;

        FileInputStream fis=null;
        try {
            fis = common.getContext().openFileInput("infoList.json");
            if (fis == null) {
                return 0;
            }
            StringBuilder builder = new StringBuilder();
            try {
                String text;
                // Lines are joined without their line breaks, which JSON does not need between
                // tokens.
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                while ((text = reader.readLine()) != null) {
                    builder.append(text);
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            todos = gson.fromJson(builder.toString(), InfoList.class);
            if (todos == null) todos = new InfoList();
        } catch (FileNotFoundException e) {
            return 0;
        }

        int cnt=0;
        List<Information> list=todos.getInformations();
        // An entry counts only when its language equals the current one and its status is exactly
        // "notRead"; entries with null fields never count.
        for(Information n : list){
            String s=n.getLaugage();
            String t=n.getStatus();
            if(s!=null) {
                if (s.equals(language)) {
                    if(t!=null) {
                        if(t.equals("notRead")) {
                            cnt++;
                        }
                    }
                }
            }
        }
        return cnt;
    }

    /**
     * Shows the custom_dialog5 dialog on a transparent window background; its OK button dismisses
     * it. Taking a single View is the form Android requires for a click handler named in layout
     * XML.
     */
    public void checkFirmware(View view){

        View dialogButton;

        Context mContext = view.getContext();
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog5, (ViewGroup)
                ((DeviceActivity) mContext).findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setView(layout);
        final AlertDialog dialog = builder.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialogButton = layout.findViewById(R.id.ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Multiplies dp by the display density and adds 0.5 before the int cast, which rounds positive
     * values to the nearest pixel. Example: 11 dp at density 1.5 gives 16.5 + 0.5 = 17.0, so 17
     * px.
     */
    public static int convertDpToPx(Context context, int dp){
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Turns the device's lampOptHL bits into the list of enabled HL lamp modes: 0x01 HI, 0x02 MID,
     * 0x04 LOW, 0x08 HYPER_CONST, 0x10 FLASH, always in that order. Example: 0x15 gives HI, LOW,
     * FLASH, and 0 gives an empty list. Bits from 0x20 up are ignored. The list feeds both the
     * mode text and nextLampModeHL.
     */
    public static ArrayList<LampModeHL> getLmapModeHLList(SmartLight smartLight)
    {
        ArrayList<LampModeHL> list = new ArrayList<>();

        int lampOptHL=smartLight.getLampOptHL();

        if ((lampOptHL & 0x01) == 0x01)
            list.add(LampModeHL.HI);
        if ((lampOptHL & 0x02) == 0x02)
            list.add(LampModeHL.MID);
        if ((lampOptHL & 0x04) == 0x04)
            list.add(LampModeHL.LOW);
        if ((lampOptHL & 0x08) == 0x08)
            list.add(LampModeHL.HYPER_CONST);
        if ((lampOptHL & 0x10) == 0x10)
            list.add(LampModeHL.FLASH);

        return list;
    }

    // アクティビティのライフサイクル
    @Override
    protected void onStart() {
        // Stops the service that onPause starts with startAlerm1Service each time the screen
        // becomes visible again.
        super.onStart();

        common.stopAlerm1Service();
    }

    @Override
    public void onPause() {
        // Leaving the foreground starts the Alerm1 service and stops any advertising. This also
        // ends a find-me started here before its 10 s timer runs out.
        super.onPause();
        common.startAlerm1Service();
        common.stopAdvertise();
    }

    @Override
    public void onDestroy() {
        // Stops the Alerm1, Alerm2, GetJson and CheckDeviceOff services and advertising. onPause
        // always runs before onDestroy, so the Alerm1 service it started is stopped again here.
        super.onDestroy();
        common.stopAlerm1Service();
        common.stopAlerm2Service();
        common.stopGetJsonService();
        common.stopAdvertise();
        common.stopCheckDeviceOffService();

    }
}
