/*
 * Watches lights that have the emergency option on and texts each light's saved contact once the
 * light has been in an emergency state for a chosen delay. Each job start asks for one location
 * fix, whose listener fills latitude and longitude. It also restarts a Timer that checks the
 * shared device list every 5 seconds. On each tick, the timer thread reads and writes per-channel
 * values in the "DataSave" preferences and passes any send to a Handler, so settingSms runs on the
 * thread that started the job. settingSms reads the stored position and adds a second message with
 * a map link when a fix is known.
 */
package com.fenmeno.cateyesync;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenmeno.cateyesync.myEnum.DeviceType;
import com.fenmeno.cateyesync.myEnum.StateMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class EmergencyJobService extends JobService {


    private Common common;

    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private Timer timer;
    private double latitude; // 緯度
    private double longitude; // 経度

    /**
     * Reset to false at the start of each timer tick and set to true by settingSms before it
     * sends. The timer checks it before posting a send.
     */
    boolean sendSmsFlg;

    @Override
    public  boolean onStartJob(JobParameters params) {
        common = (Common) this.getApplication();
        common.init();
        // From API 23 the location manager is fetched only when fine location has been granted at
        // runtime; without that grant, no position is requested by this start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            }

        }else{
            mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLocationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String strBestProvider = mLocationManager.getBestProvider(criteria, true);

            // With zero time and distance, the first fix arrives as soon as possible. The listener
            // then removes itself, so one position is kept per job start. A listener still waiting
            // is removed by the next start or at destroy. With every provider off, none is asked.
            if (mLocationListener != null) mLocationManager.removeUpdates(mLocationListener);
            if (strBestProvider != null) mLocationManager.requestLocationUpdates(strBestProvider, 0, 0, mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    setLatitude(location.getLatitude());
                    setLongitudo(location.getLongitude());
                    mLocationManager.removeUpdates(this);
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

            });
        }
        // Created on the thread that runs onStartJob, so the Runnables posted from the timer
        // thread run settingSms there rather than on the Timer's own thread.
        Handler handler = new Handler();
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

        @Override
        public void run() {
            // 周期的に処理したい内容
            sendSmsFlg = false;
            // Dates stored under "emergency_date_N" are parsed with this pattern; a date that
            // fails to parse counts as time 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
            SharedPreferences prefs = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // With no devices, the tick ends here and leaves both the preferences and the
            // emergency scan untouched.
            if (common.bleList == null || common.bleList.size() == 0) {
                return;
            }

            int emergencyEnableCount =0;
            for (SmartLight light : common.bleList) {
                // Only TL lights whose option has bit 2 set take part. Option 3 gives 3 & 2 = 2
                // and counts; option 1 gives 0 and falls to the reset branch below.
                if(light.getDeviceType()==DeviceType.TL && ((light.getDeviceOption()&2) == 2 )) {
                    // OFF is accepted here as well, so a light that is off keeps its countdown.
                    // The reset branch below leaves OFF out.
                    if((light.getSteteMode() == StateMode.NORMAL || light.getSteteMode() ==  StateMode.KINETIC || light.getSteteMode() == StateMode.BATTERY_SAFE || light.getSteteMode() == StateMode.OFF )){
                        emergencyEnableCount ++;
                        // The same low-three-bit channel number that DeviceNameSettingActivity
                        // uses selects this light's contact, name, delay choice, status and start
                        // date.
                        final int number = light.getDeviceChannel() & 7;
                        String contact = prefs.getString("contact_" + number, "");
                        final String deviceName = prefs.getString("device_name_" + number, "");

                        if (contact != null) {
                            // timerPos picks the delay. For emergencyStatus, 0 clears the stored
                            // date, 1 counts from it, and 2 is written after a send and is left
                            // alone by this loop.
                            int timerPos = prefs.getInt("timerPos_" + number, 0);
                            int emergencyStatus = prefs.getInt("emergencyStatus_" + number, 0);
                            String emergencyDate =  prefs.getString("emergency_date_" + number, "");

                            Long emergencyDateLong;
                            // An empty or unparsable date becomes 0. That makes diff equal to the
                            // whole current time, which is larger than the 11-minute limit below.
                            if(emergencyDate.length() != 0){
                                try {
                                    Date date = sdf.parse(emergencyDate);
                                    emergencyDateLong =  date.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    emergencyDateLong = 0L;
                                }
                            }else{
                                emergencyDateLong = 0L;
                            }
                            if (emergencyStatus == 0) {
                                if(!emergencyDate.isEmpty()){
                                    editor.putString("emergency_date_" + number, "");
                                }

                            }else if(emergencyStatus == 1){
                                if(!emergencyDate.isEmpty()){
                                    Date nowDate = new Date();
                                    Long date2Long = nowDate.getTime();
                                    Long diff = date2Long - emergencyDateLong;
                                    // 660000 ms is 11 minutes. Past that, the date is cleared, and
                                    // while the status stays 1 later ticks skip this light until a
                                    // new date is stored. For example, a date 6 minutes old gives
                                    // a diff of 360000, which sends with timerPos 0 or 1 but not
                                    // yet with 2 (600000).
                                    if(diff > 660000){
                                        editor.putString("emergency_date_" + number, "");
                                    }else {
                                        // The three cases differ only in their delay: 60000 ms (1
                                        // minute), 300000 ms (5 minutes) and 600000 ms (10
                                        // minutes). A timerPos outside 0 to 2 matches no case, so
                                        // nothing is sent.
                                        switch (timerPos) {
                                            case 0:
                                                if (diff > 60000 && !sendSmsFlg) {
                                                    //１分以上
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            settingSms(contact,deviceName);
                                                        }
                                                    });
                                                    // Moving to status 2 and writing the current date
                                                    // stops this light from sending again on later ticks
                                                    // for as long as the status stays 2.
                                                    editor.putInt("emergencyStatus_" + number, 2);
                                                    editor.putString("emergency_date_" + number, common.getNowDate());
                                                }

                                                break;
                                            case 1:
                                                if (diff > 300000 && !sendSmsFlg) {
                                                    //５分以上
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            settingSms(contact,deviceName);
                                                        }
                                                    });
                                                    editor.putInt("emergencyStatus_" + number, 2);
                                                    editor.putString("emergency_date_" + number, common.getNowDate());
                                                }

                                                break;
                                            case 2:
                                                if (diff > 600000 && !sendSmsFlg) {
                                                    //１０分以上
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            settingSms(contact,deviceName);
                                                        }
                                                    });
                                                    editor.putInt("emergencyStatus_" + number, 2);
                                                    editor.putString("emergency_date_" + number, common.getNowDate());
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(light.getDeviceType()==DeviceType.TL && ((light.getDeviceOption()&2) != 2)) {
                    if((light.getSteteMode() == StateMode.NORMAL || light.getSteteMode() ==  StateMode.KINETIC || light.getSteteMode() == StateMode.BATTERY_SAFE)){
                        int number = light.getDeviceChannel() & 7;
                        editor.putInt("emergencyStatus_" + number, 0);
                        editor.putString("emergency_date_" + number, "" );

                    }

                }
            }
            // All edits made during this tick are applied together once the loop is done.
            editor.apply();
            // The emergency scan runs while at least one light was counted above and Bluetooth is
            // on. It is stopped on a tick where none was counted.
            if(emergencyEnableCount > 0){
                if(common.btEnable) {
                    common.startScanByBleScannerForEmergency();
                }
            }else{
                if(common.btEnable) {
                    common.stopScanDevicesForEmergency();
                }
            }

        }

    }, 0, 5000);
        // Returning false reports the job as done. The Timer keeps running on its own thread until
        // the next start replaces it or the service is destroyed.
        return false;
}



    @Override
    public boolean onStopJob(JobParameters params) {
        // Passing false to jobFinished and returning false both ask the scheduler not to
        // reschedule this job.
        jobFinished(params, false);
        return false;
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer and removing a still-waiting listener stops the periodic check and
        // any pending location request.
        if (timer != null) timer.cancel();
        if (mLocationListener != null) mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Sends the emergency SMS only for a contact of exactly 11 characters; any other length or a
     * null contact only shows a toast.
     */
    public void settingSms(final String phone,String name) {
        long phoneNumber = 000000000000000000L;
        if (phone != null && phone.length() == 11) {
            String countryIso;
            TelephonyManager localTelephonyManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The network's country code is preferred. When it is empty, the default locale's
            // country is used to format the number.
            String str2 = localTelephonyManager.getNetworkCountryIso();
            if (TextUtils.isEmpty(str2)) {
                countryIso = Locale.getDefault().getCountry();
            } else {
                countryIso = str2;
            }
            String formatPhoneNumber = formatE164Number(countryIso.toUpperCase(), phone);
            // The leading '+' of the E.164 form is dropped so the rest parses as a long; sendSMS
            // adds it back.
            if (formatPhoneNumber.startsWith("+")) {
                formatPhoneNumber = formatPhoneNumber.substring(1, formatPhoneNumber.length());
            }
            try {
                phoneNumber = Long.parseLong(formatPhoneNumber);
            } catch (NumberFormatException e) {
                // An unparsable number is reported like one of the wrong length, and nothing is sent.
                Toast.makeText(getBaseContext(), "phoneが不正です。", Toast.LENGTH_LONG).show();
                return;
            }
            // The notification is shown and the flag is set before the first message goes out.
            common.showEmergenecyAlertSentNotification();
            sendSmsFlg = true;
            // The '*' in the string resource is replaced by the saved device name, which is empty
            // if no name was saved for this channel.
            sendSMS(phoneNumber, getString(R.string.emergence_detected).replace("*", name));
            // The map link goes out as a second SMS, and only once a fix has arrived: both fields
            // stay 0 until then. A zh locale uses a different map host.
            if(getLatitude() != 0 || getLongitudo() != 0) {
                String uri;
                if (Locale.getDefault().getLanguage().equals("zh")) {
                    uri = "http://maps.google.cn/?q=";
                }else{
                    uri = "http://maps.google.com/?q=";
                }
                uri += String.valueOf(getLatitude()) + "," + String.valueOf(getLongitudo());
                sendSMS(phoneNumber, uri);
            }

        } else {
            Toast.makeText(getBaseContext(), "phoneが不正です。", Toast.LENGTH_LONG).show();
        }
    }

    private void sendSMS(long phoneNumber, String message) {
        SmsManager manager = SmsManager.getDefault();
        // No sent or delivery intents are passed, so the result of the send is not reported back.
        manager.sendTextMessage("+" + phoneNumber, null, message, null, null);

    }

    /**
     * With an empty country code, or a number that is not valid for that country, the number is
     * returned unchanged.
     */
    private static String formatE164Number(String defaultCountryIso, String phoneNumber) {
        if (!(TextUtils.isEmpty(defaultCountryIso))) {
            String e164 = PhoneNumberUtils.formatNumberToE164(phoneNumber, defaultCountryIso);
            if (e164 != null) phoneNumber = e164;
        }
        return phoneNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitudo() {
        return longitude;
    }

    public void setLongitudo(double longitude) {
        this.longitude = longitude;
    }
}
