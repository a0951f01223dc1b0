/*
 * Started service that runs a task every second. While Common.eventOpt_isTurnOnAll is set, the
 * task advertises a turn-on to each light in Common.bleList that is in STANDBY state, skipping
 * lights excluded by the power-switch check or in individual mode. The first tick that finds no
 * STANDBY light clears the flag and stops advertising. Unlike the turn-off service, this service
 * does not consult pairingList.
 */
package com.fenmeno.cateyesync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenmeno.cateyesync.myEnum.AppEvent;
import com.fenmeno.cateyesync.myEnum.StateMode;

import java.util.Timer;
import java.util.TimerTask;

public class TurnOnAllService extends Service {

    // インスタンス参照：Application
    private Common common;
    private Timer timer;

    // コンストラクタ.
    public TurnOnAllService() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // TimerTaskを生成
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // Application共通クラス
                common = (Common) getApplication();
                // Common is fetched and initialised again on every tick, on the Timer thread.
                common.init();

                if(common.eventOpt_isTurnOnAll) {
                    // すべてのSyncLightを一斉点灯（最後に点灯した色）
                    int turnOnCount = 0;
                    for (SmartLight smartLight : common.bleList){
                        if(common.isAllDevicesPowerSwitchDisable(smartLight)) continue;
                        // Lights in individual mode are left out of the all-on event, even when
                        // they are in STANDBY.
                        if(common.isIndivisualModeEnable(smartLight)) continue;

                        if(smartLight.getSteteMode() == StateMode.STANDBY) {
                            common.lastAppEvent = AppEvent.LAMP_ON;
                            common.advertiseTurnOn(smartLight);
                            turnOnCount = turnOnCount + 1;
                        }
                    }

                    // Ticks repeat the turn-on advertisement until no targeted light reports
                    // STANDBY, which ends the event.
                    if (turnOnCount == 0) {
                        common.eventOpt_isTurnOnAll = false;
                        common.stopAdvertise();
                    }
                }
            }
        };

        // Timerオブジェクトを生成
        if (timer != null) timer.cancel();
        timer = new Timer();

        // Timerを設定
        timer.scheduleAtFixedRate(task, 0, 1000);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

}
