/*
 * Started service that runs a task every second. While Common.eventOpt_isTurnOffAll is set, the
 * task advertises a turn-off to each light in Common.bleList that is in NORMAL, KINETIC or
 * BATTERY_SAFE state and not excluded by isAllDevicesPowerSwitchDisable. When pairingList exists,
 * only lights matching an entry by both group id and device id are targeted; otherwise every
 * eligible light is. Ticks keep re-sending until one finds nothing to turn off; that tick then
 * clears the flag, stops advertising and drops pairingList. The timer runs until the service is
 * destroyed.
 */
package com.fenmeno.cateyesync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenmeno.cateyesync.myEnum.AppEvent;
import com.fenmeno.cateyesync.myEnum.StateMode;

import java.util.Timer;
import java.util.TimerTask;

public class TurnOffAllService extends Service {

    private final static String TAG =  TurnOffAllService.class.getSimpleName();

    // インスタンス参照：Application
    private Common common;
    private Timer timer;

    // コンストラクタ.
    public TurnOffAllService() {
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
                common.init();

                if(common.eventOpt_isTurnOffAll) {
                    // すべてのSyncLightを一斉消灯（設定した人だけ消灯）
                    int turnOffCount = 0;
                    for (SmartLight smartLight : common.bleList){
                        if(common.isAllDevicesPowerSwitchDisable(smartLight)) continue;
                        if(smartLight.getSteteMode() == StateMode.NORMAL
                                || smartLight.getSteteMode() == StateMode.KINETIC
                                || smartLight.getSteteMode() == StateMode.BATTERY_SAFE){
                            if(common.pairingList != null){
                                // ペアリングリストが存在すれば変化対象
                                for (SmartLight pairing : common.pairingList){
                                    // Every matching pairing entry counts, so a device listed
                                    // twice in pairingList is advertised and counted twice.
                                    if(pairing.getGropuId().equals(smartLight.getGropuId()) && pairing.getDeviceId().equals(smartLight.getDeviceId())) {
                                        common.lastAppEvent = AppEvent.LAMP_OFF;
                                        common.advertiseTurnOff(smartLight);
                                        turnOffCount = turnOffCount + 1;
                                    }
                                }
                            }else{
                                // ペアリングリストが存在しなければ無条件変化対象
                                common.lastAppEvent = AppEvent.LAMP_OFF;
                                common.advertiseTurnOff(smartLight);
                                turnOffCount = turnOffCount + 1;
                            }

                        }
                    }

                    // A tick that targets no light ends the event. Setting pairingList to null
                    // also means the next turn-off event, if it starts without a new list, targets
                    // all eligible lights.
                    if (turnOffCount == 0) {
                        common.eventOpt_isTurnOffAll = false;
                        common.stopAdvertise();

                        if(common.pairingList != null) common.pairingList = null;
                    }
                }
            }
        };

        // Timerオブジェクトを生成
        if (timer != null) timer.cancel();
        timer = new Timer();

        // Timerを設定
        timer.scheduleAtFixedRate(task, 0, 1000);

        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, and since the intent is not read, a null intent is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

}
