/*
 * Keeps the app-wide state for a set of Bluetooth LE lights and drives both directions of the
 * link. Commands go out by renaming the local adapter to a payload built from hex text and
 * advertising that name; state comes back by scanning for 29-character names that contain PREFIX
 * and parsing each one into a SmartLight. Three scan callbacks share the paired list bleList and
 * the SharedPreferences file "DataSave". Its per-channel keys (channels 1 to 7) hold each light's
 * last frame, dates, name, alert state and notification flags. The foreground callback picks its
 * work by the class name of the current context and redraws the matching activity, while the
 * service and emergency callbacks only update preferences and post notifications. A command first
 * sets lastAppEvent and the eventOpt_ flags, and the check* methods call stopAdvertise once a
 * scanned frame shows the light has taken the change.
 */
package com.fenmeno.cateyesync;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.cateyesync.myEnum.AppEvent;
import com.fenmeno.cateyesync.myEnum.DeviceType;
import com.fenmeno.cateyesync.myEnum.LampMode;
import com.fenmeno.cateyesync.myEnum.LampModeHL;
import com.fenmeno.cateyesync.myEnum.StateMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Common extends Application {

	/**
	 * Passed to setConnectable in makeAdvertiseSetting, so every advertisement this class starts
	 * is connectable.
	 */
	private static final boolean CONNECTABLE = true;
	/**
	 * A scanned name is treated as a light frame only when it contains this text. BLEinit and
	 * startAdvertise also refuse to save an adapter name containing it as baseName, because
	 * startAdvertise temporarily overwrites the adapter name with a command payload.
	 */
	private static final String PREFIX = "NWL";
	private static final int SDK_LOLLIPOP = 21;
	private static final String TAG = Common.class.getSimpleName();
	public static final String APP_VERSION = "1.0.13";
	public static final boolean isDevelop = false;

	/**
	 * Passed as the model key to isExistFirmwareUpdate, where it selects the top-level object in
	 * latest.json that holds the per-device-type versions.
	 */
	public static final String key = "067B";

	// タイマー 最大値
	public static final long OFF_TIMER = 1000 * 10;

	// 復旧判断 最大値
	public static final long RECOVERY_TIMER = 1000 * 6;

	/**
	 * Each id is used both to schedule and to cancel one periodic job, so the start and stop
	 * methods of a pair must keep using the same id. Distinct values keep one cancel from removing
	 * another job.
	 */
	public static final int JOB_ID_ALERM_1 = 1;
	public static final int JOB_ID_ALERM_2 = 2;
	public static final int JOB_ID_CHECK_DEVICE_OFF = 3;
	public static final int JOB_ID_GET_JSON = 4;

	/**
	 * The screen that scan results are drawn on. The foreground callback compares its class name
	 * with four activity names and casts it to the matching type, so it must be an instance of
	 * that activity whenever the name matches.
	 */
	private Context context;

	/**
	 * Written by the scroll listener installed in the MainActivity branch. The values follow
	 * AbsListView, where 0 is idle and 2 is a fling.
	 */
	public int scrollStatus = SCROLL_STATE_IDLE;
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_FLING = 2;

	private BluetoothLeScanner mBluetoothLeScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeAdvertiser advertiser;
	/**
	 * Background scan handler that only tracks battery warnings: for a paired light it posts a
	 * low-battery or full-charge notification once per change and records the last reported state
	 * per channel.
	 */
	private ScanCallback mScanCallbackForService = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			// A frame is accepted only if its advertised name is exactly 29 characters and
			// contains PREFIX; SmartLight.init then parses the fields from that name.
			String deviceMfg = result.getScanRecord().getDeviceName();
			if (deviceMfg != null && deviceMfg.length() == 29 && deviceMfg.contains(PREFIX)) {

				SmartLight target = new SmartLight();
				target.init(deviceMfg);

				SharedPreferences.Editor editor;
				SharedPreferences preferences = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
				editor = preferences.edit();
				// A light matches only when both group id and device id agree, so a light that has
				// been reset to another group is ignored here.
				for (SmartLight pairedLight : bleList) {
					if (pairedLight.getGropuId().equals(target.getGropuId())) {
						if (pairedLight.getDeviceId().equals(target.getDeviceId())) {
							// Masking with 7 keeps the low three bits, giving 0 to 7. For example,
							// channel byte 0x0D gives 5, so the key becomes batteryStatus_5.
							int channel = pairedLight.getDeviceChannel() & 7;

							// The stored value, defaulting to "normal", keeps a notification from
							// repeating on every frame; a notification is posted only when the
							// state changes to low or full.
							String batteryStatus = preferences.getString("batteryStatus_" + channel, "normal");
							// Bit 1 is tested first, so a status of 7 reports low even though bits
							// 2 and 4 are also set.
							if ((target.getDeviceStatus() & 1) == 1) {
								if (!batteryStatus.equals("low")) {
									showBatteryNotification(1, target);
									editor.putString("batteryStatus_" + channel, "low");
								}
							} else if ((target.getDeviceStatus() & 6) == 6) {
								if (!batteryStatus.equals("full")) {
									showBatteryNotification(2, target);
									editor.putString("batteryStatus_" + channel, "full");
								}
							} else {
								if (!batteryStatus.equals("normal")) {
									editor.putString("batteryStatus_" + channel, "normal");
								}
							}
						}
					}
				}
				// Applied once after the loop, so every channel change from this frame is written
				// together.
				editor.apply();
			}
		}
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
		}
		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}
	};

	/**
	 * Background handler for the emergency alert on TL lights. It keeps a per-channel state in
	 * "emergencyStatus_" (0 = none, 1 and 2 = active) and the time the alert started, and posts
	 * fall or recovery notifications as the status bits change.
	 */
	private ScanCallback mScanCallbackForEmergency = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Uses the same pattern as getNowDate, so the date stored under emergency_date_ can be
			// parsed back here.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			SharedPreferences.Editor editor;
			SharedPreferences preferences = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
			editor = preferences.edit();

			super.onScanResult(callbackType, result);
			String deviceMfg = result.getScanRecord().getDeviceName();
			if (deviceMfg != null && deviceMfg.length() == 29 && deviceMfg.contains(PREFIX)) {

				SmartLight target = new SmartLight();
				target.init(deviceMfg);

				// Kineticで緊急通報モードがONの場合
				if (target.getDeviceType() == DeviceType.TL) {
					if ((target.getDeviceOption() & 2) == 2) {

						// 緊急の連絡先がある場合のみ処理する
						if(!isNotExistContact(target)){
							// Alerts are evaluated only while the frame reports a lit state
							// (NORMAL, KINETIC or BATTERY_SAFE); frames in other states leave the
							// stored alert state unchanged.
							if (target.getSteteMode() == StateMode.NORMAL
									|| target.getSteteMode() == StateMode.KINETIC
									|| target.getSteteMode() == StateMode.BATTERY_SAFE) {

								for (SmartLight pairedLight : bleList) {
									if (pairedLight.getGropuId().equals(target.getGropuId())) {
										if (pairedLight.getDeviceId().equals(target.getDeviceId())) {
											int iErgStatus = 0;
											// The channel is taken from the scanned frame here,
											// while the battery callback uses the paired entry;
											// both must agree for the per-channel keys to line up.
											int channel = target.getDeviceChannel() & 7;
											if ((target.getDeviceStatus() & 0x18) != 24 && (target.getDeviceStatus() & 0x10) != 16) {
												target.getDeviceStatus();
											}

											// アラートのステータスよみ込み
											int sensitivityPos = preferences.getInt("sensitivityPos_" + channel, 0);
											int iTime = preferences.getInt("timerPos_" + channel, 0);
											// Read with the default 0, so a channel that has never
											// alerted is treated as state 0 and only the outer if
											// below can start an alert.
											int alert4LastStatus = preferences.getInt("emergencyStatus_" + channel, iErgStatus);

											// Taken together the three tests equal (status & 0x18)
											// != 0. For example, status 0x08 enters this block,
											// but with sensitivityPos 0 it still counts as no
											// alert, because 0x08 & 0x18 is not 24.
											if ((target.getDeviceStatus() & 8) == 8 ||
													(target.getDeviceStatus() & 0x10) == 16 ||
													(target.getDeviceStatus() & 0x18) == 24) {

												// 前回発報からの経過時間
												String dtEmergenecy_date = preferences.getString("emergency_date_" + channel, "");
												Long emergencyTime = 0L;

												if (dtEmergenecy_date.length() != 0) {
													try {
														java.util.Date d = sdf.parse(dtEmergenecy_date);
														emergencyTime = d.getTime();
														Long nowTime = new Date().getTime();
														emergencyTime = nowTime - emergencyTime;

													} catch (ParseException e) {
														e.printStackTrace();
													}
												}

												// In state 1 the alert ends, with a recovery
												// notification and a cleared date, as soon as the
												// frame stops meeting the condition for the selected
												// sensitivity; while it still meets it nothing is
												// written.
												if (preferences.getInt("emergencyStatus_" + channel, 0) == 1) {

													// 倒れたのみ
													if (sensitivityPos == 0) { // 倒れたを検知
														// 倒れ条件：継続
														if ((target.getDeviceStatus() & 0x18) == 24) {
															// 何もしない
														} else {
															editor.putInt("emergencyStatus_" + channel, 0);
															editor.putString("emergency_date_" + channel, "");

															showBikeFalRecoverylNotification();
														}
													} else if (sensitivityPos == 1) { // 復帰を検知
														// 復帰条件：終了
														if ((target.getDeviceStatus() & 0x10) != 16 && (target.getDeviceStatus() & 0x18) != 24) {
															editor.putInt("emergencyStatus_" + channel, 0);
															editor.putString("emergency_date_" + channel, "");

															showBikeFalRecoverylNotification();
														}
													} else { // 両方を検知
														// 復帰条件：終了
														if ((target.getDeviceStatus() & 8) != 8 && (target.getDeviceStatus() & 0x10) != 16 && (target.getDeviceStatus() & 0x18) != 24) {
															editor.putInt("emergencyStatus_" + channel, 0);
															editor.putString("emergency_date_" + channel, "");

															showBikeFalRecoverylNotification();
														}
													}
												} else if (preferences.getInt("emergencyStatus_" + channel, 0) == 2) {

													// 1000 × 60 × 5 = 300000 ms. Past that time a
													// state-2 alert either drops to state 1 (the
													// condition still holds) or ends with a recovery
													// notification; within it the alert only ends when
													// the condition clears.
													if (emergencyTime > 1000 * 60 * 5L) { // 5分
														// 時間外: 復帰条件を外すと終了します
														if (sensitivityPos == 0) {
															// 倒れたのみ
															if ((target.getDeviceStatus() & 0x18) == 24) {
																editor.putInt("emergencyStatus_" + channel, 1);
															} else {
																editor.putInt("emergencyStatus_" + channel, 0);
																editor.putString("emergency_date_" + channel, "");

																showBikeFalRecoverylNotification();
															}

														} else if (sensitivityPos == 1) {
															// 復帰のみ
															if ((target.getDeviceStatus() & 0x10) == 16 || (target.getDeviceStatus() & 0x18) == 24) {
																editor.putInt("emergencyStatus_" + channel, 1);
															} else {
																editor.putInt("emergencyStatus_" + channel, 0);
																editor.putString("emergency_date_" + channel, "");

																showBikeFalRecoverylNotification();
															}
														} else {
															// 倒れたと復帰どちらも
															if ((target.getDeviceStatus() & 8) == 8 || (target.getDeviceStatus() & 0x10) == 16 || (target.getDeviceStatus() & 0x18) == 24) {
																editor.putInt("emergencyStatus_" + channel, 1);
															} else {
																editor.putInt("emergencyStatus_" + channel, 0);
																editor.putString("emergency_date_" + channel, "");

																showBikeFalRecoverylNotification();
															}
														}
													} else {
														//復帰可能期間

														if (sensitivityPos == 0) {
															// 倒れたのみ
															if ((target.getDeviceStatus() & 0x18) != 24) {
																editor.putInt("emergencyStatus_" + channel, 0);
																editor.putString("emergency_date_" + channel, "");

																showBikeFalRecoverylNotification();
															}
														} else if (sensitivityPos == 1) {
															// 復帰のみ
															if ((target.getDeviceStatus() & 0x10) != 16 && (target.getDeviceStatus() & 0x18) != 24) {
																editor.putInt("emergencyStatus_" + channel, 0);
																editor.putString("emergency_date_" + channel, "");

																showBikeFalRecoverylNotification();
															}

														} else {
															// 両方
															if ((target.getDeviceStatus() & 8) != 8 && (target.getDeviceStatus() & 0x10) != 16 && (target.getDeviceStatus() & 0x18) != 24) {
																editor.putInt("emergencyStatus_" + channel, 0);
																editor.putString("emergency_date_" + channel, "");

																showBikeFalRecoverylNotification();
															}
														}
													}
												} else {
													// With no active alert, a frame that meets the
													// condition sets state 1, stamps the current time
													// and posts the fall notification. Later frames find
													// state 1 and take the branch above, so the
													// notification is not repeated.
													if (sensitivityPos == 0) { // 倒れたを検知を選択 '0'
														// 倒れたのみ
														if ((target.getDeviceStatus() & 0x18) == 24) {
															editor.putInt("emergencyStatus_" + channel, 1);
															editor.putString("emergency_date_" + channel, getNowDate());

															showBikeFallNotification(iTime);
														} else {
															// 何もしない
														}
													} else if (sensitivityPos == 1) { // 復帰を検知を選択 '1'
														// 復帰のみ
														if ((target.getDeviceStatus() & 0x10) == 16 || (target.getDeviceStatus() & 0x18) == 24) {
															editor.putInt("emergencyStatus_" + channel, 1);
															editor.putString("emergency_date_" + channel, getNowDate());

															showBikeFallNotification(iTime);
														} else {
															// 何もしない
														}
													} else { // 両方を選択 '2'
														// 両方
														if ((target.getDeviceStatus() & 8) == 8 || (target.getDeviceStatus() & 0x10) == 16 || (target.getDeviceStatus() & 0x18) == 24) {
															editor.putInt("emergencyStatus_" + channel, 1);
															editor.putString("emergency_date_" + channel, getNowDate());

															showBikeFallNotification(iTime);
														} else {
															// 何もしない
														}

													}
												}
											} else if (alert4LastStatus == 1 || alert4LastStatus == 2) {
												// アラートの発火がないので復帰させる
												editor.putInt("emergencyStatus_" + channel, 0);
												editor.putString("emergency_date_" + channel, "");

												showBikeFalRecoverylNotification();
											}
										}
									}
								}

								// The editor is applied only inside the lit-state branch; frames
								// that fail the earlier checks write nothing.
								editor.apply();
							}
						}
					}
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}
	};

	/**
	 * Foreground scan handler shared by all screens. It first refreshes paired lights and pending
	 * unpair requests, then redraws whichever activity context currently holds, based on its class
	 * name.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			String deviceMfg = result.getScanRecord().getDeviceName();

			if (deviceMfg != null && deviceMfg.length() == 29 && deviceMfg.contains(PREFIX)) {
				// When no screen has set a context, the base context is used. In that case none of
				// the four class-name branches below match, and only the shared bookkeeping runs.
				if (context == null) {
					if (getContext() != null) {
						context = getContext();
					} else {
						context = getBaseContext();
					}
				}
				// This editor collects the receive dates from the first pass; it is applied before
				// any screen branch runs.
				SharedPreferences.Editor editor = context.getSharedPreferences("DataSave", MODE_PRIVATE).edit();
				SmartLight target = new SmartLight();
				target.init(deviceMfg);
				// The receive time is stamped when the frame arrives and copied to the matching
				// entry. checkDeviceOff later compares it with OFF_TIMER.
				target.setReceiveDate(getNowDate());

				// Created lazily so a scan that starts before firstDisplay doesn't fail on the
				// loop below.
				if (bleList == null) {
					bleList = new ArrayList<SmartLight>();
				}

				// First pass over every paired light with the same device id and group id: record
				// when it was last heard and remember its lamp mode while it is lit.
				for (SmartLight pairedLight : bleList) {
					if (pairedLight.getDeviceId().equals(target.getDeviceId())) {
						if (pairedLight.getGropuId().equals(target.getGropuId())) {

							// receiveDateの更新
							pairedLight.setReceiveDate(target.getReceiveDate());
							// The channel comes from the stored entry, so the date lands under the
							// same key that firstDisplay and updateSmartartLight use.
							editor.putString("receive_date_" + (pairedLight.getDeviceChannel() & 7), target.getReceiveDate());

							// 点灯中ならLastLampModeを更新
							if (pairedLight.getSteteMode() == StateMode.NORMAL
									|| pairedLight.getSteteMode() == StateMode.KINETIC
									|| pairedLight.getSteteMode() == StateMode.BATTERY_SAFE) {
								// For HL lights the DB_HI flag overrides the reported lamp mode,
								// so the remembered mode is HI whenever that flag is set.
								if (pairedLight.getDeviceType() == DeviceType.HL) {
									if (target.isDB_HI()) {
										pairedLight.setLastLampModeHL(LampModeHL.HI);
									} else {
										pairedLight.setLastLampModeHL(target.getLampModeHL());
									}
								} else {
									pairedLight.setLastLampMode(target.getLampMode());
								}
							}

							// While a turn-off-all run is active the automatic option reset is
							// skipped, so no option advertisement replaces the one
							// TurnOffAllService is sending.
							if (!eventOpt_isTurnOffAll) {
								int iDevceOption = target.getDeviceOption();
								boolean bAdvertise = false;

								if (target.getDeviceType() == DeviceType.HL) {
									if ((iDevceOption & 16) == 16) {
										// OFFにする
										iDevceOption = (iDevceOption & 47);
										bAdvertise = true;
									}
								} else if (target.getDeviceType() == DeviceType.TL) {
									if ((iDevceOption & 2) == 2) {
										// OFFにする
										iDevceOption = (iDevceOption & 61);
										bAdvertise = true;
									}
								}
								if ((iDevceOption & 4) == 4) {
									// OFFにする
									iDevceOption = (iDevceOption & 59);
									bAdvertise = true;
								}
								if (bAdvertise) {
									// One advertisement carries all the cleared bits together. It
									// sets lastAppEvent to UPDATE_OPTION_SETTING, which later
									// frames use to confirm the change.
									advertiseUpdateDeviceOption(target, iDevceOption);
								}
							}
						}
					}
				}

				// After deleteDevice, each frame from the deleted light is checked. While its
				// group is unchanged the unpair request is advertised again. Once the same device
				// id shows up with a different group, the pending list and event are cleared.
				if (lastAppEvent == AppEvent.UNPAIR_DEVICE) {
					if (unPairingList != null) {
						boolean bRemove = false;
						for (SmartLight unPairingDevice : unPairingList) {
							if (unPairingDevice.getDeviceId().equals(target.getDeviceId())) {
								if (unPairingDevice.getGropuId().equals(target.getGropuId())) {
									advertiseUnparing(target);
								} else {
									bRemove = true;
								}
							}
						}
						if (bRemove) {
							unPairingList = null;
							lastAppEvent = null;
						}
					}
				}

				// Applied before the screen branches, which open their own editors on the same
				// file.
				editor.apply();

				// Main list screen: it applies reported changes to the paired entries, drops
				// lights that report the reset group "000000", and redraws the list and the
				// all-lights power button.
				if (context.getClass().getName().equals("com.fenmeno.cateyesync.MainActivity")) {
					SharedPreferences.Editor editor2;
					SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
					editor2 = preferences.edit();
					// A second parse of the same frame, so the updates below compare against
					// untouched values and not the object changed by the first pass.
					SmartLight target2 = new SmartLight();
					target2.init(deviceMfg);
					target2.setReceiveDate(getNowDate());

					boolean bList = false;
					for (SmartLight pairedLight : bleList) {
						if (pairedLight.getDeviceId().equals(target2.getDeviceId())) {

							// A paired light that now reports group "000000" has been reset on the
							// device side. Its channel keys are removed, count goes down by one
							// (never below 0), and the entry is marked for removal when the list
							// is rebuilt.
							if (target2.getGropuId().equals("000000") && !pairedLight.getGropuId().equals("000000")) {
								int channel = pairedLight.getDeviceChannel() & 7;
								pairedLight.setGropuId("000000");

								editor2.remove("boolDeviceChannel_" + channel);
								editor2.remove("lastData_" + channel);
								editor2.remove("paring_date_" + channel);
								editor2.remove("receive_date_" + channel);
								editor2.remove("device_name_" + channel);
								editor2.remove("batteryStatus_" + channel);
								editor2.remove("sleepStatus_" + channel);
								editor2.remove("contact_" + channel);
								editor2.remove("timerPos_" + channel);
								editor2.remove("sensitivityPos_" + channel);
								editor2.remove("battery_level_" + channel);

								int count = preferences.getInt("count", 0);
								if (count > 0) {
									count--;
									editor2.putInt("count", count);
								}
								bList = true;

							} else if ((target2.getGropuId().equals("000000") || !pairedLight.getGropuId().equals("000000"))
									&& target2.getGropuId().equals(pairedLight.getGropuId())
									&& target2.getDeviceId().equals(pairedLight.getDeviceId())) {

								// Only frames whose raw data, battery indication, status or
								// firmware version differ from the stored entry are processed. A
								// frame that repeats the stored data leaves the entry and
								// preferences as they are.
								if (!target2.getLastData().equals(pairedLight.getLastData())
										|| pairedLight.getBatteryIngicate() != target2.getBatteryIngicate()
										|| pairedLight.getDeviceStatus() != target2.getDeviceStatus()
										|| pairedLight.getFwVer() != target2.getFwVer()) {
									// The negated checks are joined with &&, so evaluation stops
									// at the first one that finds and applies a change. checkFwVer
									// runs only when state, status, battery and option all match,
									// and the later checks are not applied on this frame.
									int channel = pairedLight.getDeviceChannel() & 7;
									int lastFwVer = pairedLight.getFwVer();
									int newFwVer = target2.getFwVer();

									// StateModeの最終更新
									if (!checkStateMode(pairedLight, target2)
											&& !checkDeviceStatus(pairedLight, target2)
											&& !checkBatteryLevel(pairedLight, target2)
											&& !checkDeviceOption(pairedLight, target2)) {
										checkFwVer(pairedLight, target2);
									}

									// 最後に受信したデータUpdate
									pairedLight.setLastData(target2.getLastData());
									editor2.putString("lastData_" + channel, target2.getLastData());

									pairedLight.setReceiveDate(target2.getReceiveDate());
									editor2.putString("receive_date_" + channel, target2.getReceiveDate());
								}
							}
						}
					}

					// Writes the removals and updates above; the list rebuild that follows works
					// only in memory.
					editor2.apply();

					// 配列再構成
					if (bList) {
						// Keeps every entry whose group is not "000000", which drops the entries
						// reset in the loop above. For example, two paired lights with one reset
						// leave a one-entry list.
						ArrayList<SmartLight> listTmp = new ArrayList<>();
						for (SmartLight pairedLight : bleList) {
							if (!pairedLight.getGropuId().equals("000000")) {
								listTmp.add(pairedLight);
							}
						}
						bleList = listTmp;
					}

					// With at least one light left, the adapter is fed the list and the power
					// button is rebound to match the current lit count.
					if (bleList.size() > 0) {
						adapter.setBleList(bleList);
						// The listener only records the scroll state in scrollStatus; it is
						// replaced with a fresh one on every matching frame.
						listView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
								scrollStatus = scrollState;
							}
							@Override
							public void onScroll(AbsListView view, int first, int count, int total) {
							}
						});

						adapter.notifyDataSetChanged();

						// The power button offers turn-off-all when at least one light is lit
						// (NORMAL, KINETIC or BATTERY_SAFE) and turn-on-all otherwise.
						ImageView powerOn = ((MainActivity) context).findViewById(R.id.powerOn);
						int iCnt = 0;
						for (SmartLight pairedLight : bleList) {
							if (pairedLight.getSteteMode() == StateMode.NORMAL
									|| pairedLight.getSteteMode() == StateMode.KINETIC
									|| pairedLight.getSteteMode() == StateMode.BATTERY_SAFE) {
								iCnt++;
							}
						}
						if (iCnt > 0) {
							powerOn.setImageResource(R.drawable.poweron_g);
							powerOn.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									// The flag stops the option reset above and changes the stop
									// rule in checkStateMode. After 5000 ms the handler clears it
									// and stops the service, whether or not the lights answered.
									eventOpt_isTurnOffAll = true;
									Intent intent = new Intent(getBaseContext(), TurnOffAllService.class);
									startService(intent);
									final Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (eventOpt_isTurnOffAll) {
												eventOpt_isTurnOffAll = false;
											}
											stopService(intent);
										}
									}, 1000 * 5L);
									return true;
								}
							});

							powerOn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A plain tap uses lastAppEvent as tap state: the first tap
									// stores DOUBLE_CLICK, and the second shows the custom_dialog7
									// hint and clears it. Either way it replaces whatever command
									// event was pending.
									if (lastAppEvent == AppEvent.DOUBLE_CLICK) {
										Context context = v.getContext();
										LayoutInflater inflator = (LayoutInflater) context
												.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										View layout = inflator.inflate(R.layout.custom_dialog7, (ViewGroup) ((MainActivity) context).findViewById(R.id.layout_root));
										final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
										tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

										// 表示するViewを取得
										View ok = layout.findViewById(R.id.ok);
										ok.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												tap_hold.dismiss();
											}
										});
										lastAppEvent = null;
									} else {
										lastAppEvent = AppEvent.DOUBLE_CLICK;
									}
								}
							});
						} else {
							// With nothing lit, the same button starts TurnOnAllService for 5000
							// ms and sets eventOpt_isTurnOnAll, which checkStateMode uses to
							// decide when to stop advertising.
							powerOn.setImageResource(R.drawable.power_off);
							powerOn.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									eventOpt_isTurnOnAll = true;
									Intent intent = new Intent(getBaseContext(), TurnOnAllService.class);
									startService(intent);
									final Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (eventOpt_isTurnOnAll) {
												eventOpt_isTurnOnAll = false;
											}
											stopService(intent);
										}
									}, 1000 * 5L);
									return true;
								}
							});

							powerOn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (lastAppEvent == AppEvent.DOUBLE_CLICK) {
										Context context = v.getContext();
										LayoutInflater inflator = (LayoutInflater) context
												.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										View layout = inflator.inflate(R.layout.custom_dialog7, (ViewGroup) ((MainActivity) context).findViewById(R.id.layout_root));
										final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
										tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

										// 表示するViewを取得
										View ok = layout.findViewById(R.id.ok);
										ok.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												tap_hold.dismiss();
											}
										});
										lastAppEvent = null;
									} else {
										lastAppEvent = AppEvent.DOUBLE_CLICK;
									}
								}
							});
						}

					} else {

						// bleListの表示数が０になる場合は空の画面に遷移
						if (bList && bleList.size() == 0) {
							// Runs only when this frame's rebuild removed the last entry. The list
							// area is replaced by the empty layout, whose addDevice button opens
							// AddActivity.
							LinearLayout lLayout = ((MainActivity) context).findViewById(R.id.linearLayout2);
							lLayout.removeAllViews();
							((MainActivity) context).getLayoutInflater().inflate(R.layout.test_nolistview, lLayout);

							View button = ((MainActivity) context).findViewById(R.id.addDevice);
							button.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, AddActivity.class);
									context.startActivity(intent);
								}
							});
						}
					}

				} else if (context.getClass().getName().equals("com.fenmeno.cateyesync.AddActivity")) {

					/**************************
					 * ペアリングリクエストの受信
					 **************************/
					if (lastAppEvent == AppEvent.PARING_REQUEST) {

						// While a pairing request is pending, each frame is tested as the reply
						// from the device the request was sent to.
						SmartLight target2 = new SmartLight();
						target2.init(deviceMfg);

						if (pairingList == null) {
							pairingList = new ArrayList<SmartLight>();
						}

						// 最小限のチェック
						boolean bTurget = false;
						// A reply counts when the device id equals pairingDeviceID, the device is
						// not already in this session's pairingList, it reports HI (either
						// lamp-mode kind), and it now carries the group id stored in preferences.
						if (pairingDeviceID.equals(target2.getDeviceId())) {
							if (!isContainsDeviceInList(target2, pairingList)) {
								if (target2.getLampMode() == LampMode.HI || target2.getLampModeHL() == LampModeHL.HI) {

									SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
									String groupId = preferences.getString("groupId", "");

									if (target2.getGropuId().equals(groupId)) {
										bTurget = true;
									}
								}
							}
						}

						// On acceptance the request advertisement stops at once and the event is
						// cleared, so later frames from the same device don't repeat this branch.
						if (bTurget) {
							stopAdvertise();
							lastAppEvent = null;
							dialog.dismiss();

							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View view = inflater.inflate(R.layout.custom_dialog2, (ViewGroup) ((AddActivity) context).findViewById(R.id.layout_root));
							final AlertDialog completeDialog = new AlertDialog.Builder(context).setView(view).show();
							completeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

							// チェックする
							TextView txtView = (TextView) pairentView.findViewById(R.id.add);
							// Marks the row of the device that was tapped, using the view saved by
							// advertiseParingRequest.
							txtView.setText(Character.toString((char) 0x2713));

							// 既に登録されてないか最終Check
							if (!isContainsDeviceInList(target2, bleList)) {

								// CH初期設定
								addSmartartLight(target2);

								// アドバタイズ開始
								int iDevceOption = target2.getDeviceOption();
								// The new light is sent its reported option with the same bits
								// cleared as in the first pass: 47 for HL, 61 for TL, then 59 for
								// every type.
								if (target2.getDeviceType() == DeviceType.HL) {
									iDevceOption = (iDevceOption & 47);
								} else if (target2.getDeviceType() == DeviceType.TL) {
									iDevceOption = (iDevceOption & 61);
								}

								// 個別モードをOFFにする
								iDevceOption = (iDevceOption & 59);

								advertiseUpdateDeviceOption(target2, iDevceOption);

								// ペアリングリストに登録
								pairingList.add(target2);

								// Only HL lights get the second dialog (custom_dialog3), shown
								// 1200 ms after the completion dialog; for other types that dialog
								// is just dismissed after the delay.
								final boolean f_flag = (target2.getDeviceType() == DeviceType.HL) ? true : false;

								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {

										if (f_flag) {
											LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
											View view = inflater.inflate(R.layout.custom_dialog3, (ViewGroup) ((AddActivity) context).findViewById(R.id.layout_root));
											completeDialog.dismiss();

											final AlertDialog completeHLDialog = new AlertDialog.Builder(context).setView(view).show();
											completeHLDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

											// 表示するViewを取得
											View ok = view.findViewById(R.id.ok);
											ok.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													completeHLDialog.dismiss();
												}
											});

										} else {
											completeDialog.dismiss();
										}
									}
								}, 1200L);
							}
						}
					} else if (AppEvent.PARING_CANCEL == lastAppEvent) {

						// A pending cancel ends when a frame reports the same app event.
						// Advertising then stops and lastAppEvent is cleared.
						SmartLight target2 = new SmartLight();
						target2.init(deviceMfg);

						if (lastAppEvent == target2.getAppEvent()) {
							lastAppEvent = null;
							stopAdvertise();
						}

					} else {
						if (lastAppEvent != null && (AppEvent.PARING_CANCEL == lastAppEvent
								|| AppEvent.PARING_REQUEST == lastAppEvent)) {

							listView = (ListView) ((AddActivity) context).findViewById(R.id.listView);
							resultAdapter = new SearchResultAdapter(context);

							if (!isContainsDeviceId(result, resultList)) {
								SmartLight newData = new SmartLight();
								newData.init(deviceMfg);

								if(newData.getGropuId().equals("000000")) {
									if (!isPairedInThisTurn(newData, pairingList)) {
										resultList.add(newData);
										sortMyData(resultList);
										resultAdapter.setResultList(resultList);
										listView.setAdapter(resultAdapter);
									}
								}
							}

						} else {

							// Without a pending pairing event, each frame feeds the search list.
							// Known device ids refresh their entry through isContainsDeviceId, and
							// new devices are added only if they report group "000000", were not
							// paired in this session and are not DUMMY.
							listView = (ListView) ((AddActivity) context).findViewById(R.id.listView);
							resultAdapter = new SearchResultAdapter(context);

							// The search list exists only after scanNewDevice. Before that, a
							// frame with Bluetooth enabled starts a new search, which creates the
							// lists and restarts the low-latency scan.
							if (resultList != null) {
								if (!isContainsDeviceId(result, resultList)) {
									SmartLight newData = new SmartLight();
									newData.init(deviceMfg);
									if(newData.getGropuId().equals("000000")) {
										if (!isPairedInThisTurn(newData, pairingList)
												&& newData.getDeviceType() != DeviceType.DUMMY) {
											resultList.add(newData);
											sortMyData(resultList);
											resultAdapter.setResultList(resultList);
											listView.setAdapter(resultAdapter);
										}
									}
								}
							} else if (btEnable) {
								scanNewDevice();
							}
						}
					}
				} else if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceActivity")) {

					// Detail screen for bleList[index]. Only frames from that one light (same
					// group and device id) are used, and the switches and power controls are
					// rebound whenever one of the checks reports a change.
					final SmartLight targetSmartLight = bleList.get(index);
					final Switch sw_ic_mode_sync = ((DeviceActivity) context).findViewById(R.id.switch_modeSync);
					final Switch sw_ic_kinetic = ((DeviceActivity) context).findViewById(R.id.switch_kinetic);

					// 待ち構え
					target = new SmartLight();
					target.init(deviceMfg);
					target.setReceiveDate(getNowDate());

					// Frames from other lights are ignored here, so the detail screen changes only
					// for the light it shows.
					if (targetSmartLight.getGropuId().equals(target.getGropuId())) {
						if (targetSmartLight.getDeviceId().equals(target.getDeviceId())) {

							// 変化があれば処理する
							if (!targetSmartLight.getLastData().equals(target.getLastData())
									|| targetSmartLight.getBatteryIngicate() != target.getBatteryIngicate()
									|| targetSmartLight.getFwVer() != target.getFwVer()) {

								// Joined with ||, so evaluation stops at the first check that
								// returns true. Only that one aspect is copied to the stored entry
								// on this frame, and the UI below is redrawn from that partly
								// updated entry.
								if (checkStateMode(targetSmartLight, target)
										|| checkLampMode(targetSmartLight, target)
										|| checkDeviceOption(targetSmartLight, target)
										|| checkDeviceStatus(targetSmartLight, target)
										|| checkBatteryLevel(targetSmartLight, target)
										|| checkSettingHLOption(targetSmartLight, target)
										|| checkFwVer(targetSmartLight, target)) {

								// The mode sync switch exists for every type except HL. It sets
								// bit 32 when checked and clears it with mask 31 (binary 011111)
								// when unchecked; the flag it sets lets checkDeviceOption confirm
								// the change.
								if (targetSmartLight.getDeviceType() != DeviceType.HL) {
									sw_ic_mode_sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

											int iDevceOption = 0;
											if (isChecked) {
												if (targetSmartLight.getDeviceType() == DeviceType.SL) {
													iDevceOption = targetSmartLight.getDeviceOption() | 32;
												} else {
													iDevceOption = targetSmartLight.getDeviceOption() | 32;
												}
												eventOpt_isModeSync = true;
											} else {
												if (targetSmartLight.getDeviceType() == DeviceType.SL) {
													iDevceOption = targetSmartLight.getDeviceOption() & 31;
												} else {
													iDevceOption = targetSmartLight.getDeviceOption() & 31;
												}
												eventOpt_isModeSync = false;
											}

											advertiseUpdateDeviceOption(targetSmartLight, iDevceOption);
										}
									});
								}

								// For SL lights the kinetic switch controls bit 16, cleared with
								// mask 47 (binary 101111). For example, option 0x30 unchecked
								// becomes 0x20.
								if (targetSmartLight.getDeviceType() == DeviceType.SL) {
									sw_ic_kinetic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

											int iDevceOption = 0;
											if (isChecked) {
												if (targetSmartLight.getDeviceType() == DeviceType.SL) {
													iDevceOption = targetSmartLight.getDeviceOption() | 16;
												} else {
													iDevceOption = targetSmartLight.getDeviceOption() | 16;
												}
												eventOpt_isKineticSync = true;
											} else {
												if (targetSmartLight.getDeviceType() == DeviceType.SL) {
													iDevceOption = targetSmartLight.getDeviceOption() & 47;
												} else {
													iDevceOption = targetSmartLight.getDeviceOption() & 47;
												}
												eventOpt_isKineticSync = false;
											}

											advertiseUpdateDeviceOption(targetSmartLight, iDevceOption);
										}
									});

								} else if (targetSmartLight.getDeviceType() == DeviceType.TL) {
									// For TL lights the same switch controls bit 1, cleared with
									// mask 62 (binary 111110), and the flag it sets is
									// eventOpt_isKineticFunc instead.
									sw_ic_kinetic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											int iDevceOption = 0;
											if (isChecked) {
												if (targetSmartLight.getDeviceType() == DeviceType.SL) {
													iDevceOption = targetSmartLight.getDeviceOption() | 1;
												} else {
													iDevceOption = targetSmartLight.getDeviceOption() | 1;
												}
												eventOpt_isKineticFunc = true;
											} else {
												if (targetSmartLight.getDeviceType() == DeviceType.SL) {
													iDevceOption = targetSmartLight.getDeviceOption() & 62;
												} else {
													iDevceOption = targetSmartLight.getDeviceOption() & 62;
												}
												eventOpt_isKineticFunc = false;
											}

											advertiseUpdateDeviceOption(targetSmartLight, iDevceOption);
										}
									});
								} else {
									// HL lights show their enabled modes instead of the switches.
									// The count replaces "*" in the two_mode_rotating text, and
									// the names are laid out by count.
									ArrayList<LampModeHL> selectLampMode = getLmapModeHLList(targetSmartLight);

									TextView modeRotating = ((DeviceActivity) context).findViewById(R.id.mode_rotating);
									modeRotating.setText(getString(R.string.two_mode_rotating).replace("*", String.valueOf(selectLampMode.size())));

									// Up to three modes go on one line joined by " | ". Four
									// become "A | B\nC | D", and five become "A | B | C\nD | E".
									StringBuffer sbMode = new StringBuffer("");
									for (int i = 0; i < selectLampMode.size(); i++) {
										if (selectLampMode.size() <= 3) {
											if (i > 0) {
												sbMode.append(" | ");
											}
											sbMode.append(getString(selectLampMode.get(i).getStringId()));
										} else if (selectLampMode.size() == 4) {
											if (i == 1 || i == 3) {
												sbMode.append(" | ");
											}
											sbMode.append(getString(selectLampMode.get(i).getStringId()));
											if (i == 1) {
												sbMode.append("\n");
											}
										} else {
											if (i == 1 || i == 2 || i == 4) {
												sbMode.append(" | ");
											}
											sbMode.append(getString(selectLampMode.get(i).getStringId()));
											if (i == 2) {
												sbMode.append("\n");
											}
										}
									}
									TextView modeList = ((DeviceActivity) context).findViewById(R.id.mode_list);
									modeList.setText(sbMode.toString());
								}

								/**************
								 * 動作モード
								 **************/
								if (targetSmartLight.getSteteMode() == StateMode.NORMAL
										|| targetSmartLight.getSteteMode() == StateMode.KINETIC
										|| targetSmartLight.getSteteMode() == StateMode.BATTERY_SAFE) {

									// デバイス:選択されたもの
									DeviceType dType = targetSmartLight.getDeviceType();
									// Lit states show the lit device image and the on-layout, with
									// power, lamp-mode and firmware indicators bound to the
									// current entry.
									ImageView imageview = ((DeviceActivity) context).findViewById(R.id.selectedDevice);
									switch (dType) {
										case SL:
											imageview.setImageResource(R.drawable.sl_on);
											break;
										case TL:
											imageview.setImageResource(R.drawable.tl_on);
											break;
										case HL:
											imageview.setImageResource(R.drawable.hl_on);
											break;
									}

									// The power area is rebuilt from test_sub_on on each redraw,
									// so listeners must be attached after this inflate and not
									// before.
									LinearLayout lLayout = ((DeviceActivity) context).findViewById(R.id.layout_power_onDevice);
									lLayout.removeAllViews();
									((DeviceActivity) context).getLayoutInflater().inflate(R.layout.test_sub_on, lLayout);

									((DeviceActivity) context).findViewById(R.id.imageView_powerOn).setOnLongClickListener(new View.OnLongClickListener() {
										@Override
										public boolean onLongClick(View v) {
											// A long press turns the light off unless it is an HL
											// light without option bit 8, in which case a dialog
											// explains that remote power control is off.
											if (isAllDevicesPowerSwitchDisable(bleList.get(index))) {
												new AlertDialog.Builder(context)
														.setTitle(R.string.remote_power_control_disabled)
														.setMessage(R.string.allow_remote_power_control_to_operate)
														.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														})
														.show();
											} else {
												advertiseTurnOff(bleList.get(index));
											}

											return true;
										}
									});

									((DeviceActivity) context).findViewById(R.id.imageView_powerOn).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											// The same double-tap scheme as on the main screen,
											// except that the hint dialog is skipped for lights
											// with remote power disabled; the tap state is still
											// cleared.
											if (lastAppEvent == AppEvent.DOUBLE_CLICK) {
												if (!isAllDevicesPowerSwitchDisable(bleList.get(index))) {
													Context context = v.getContext();
													LayoutInflater inflator = (LayoutInflater) context
															.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
													View layout = inflator.inflate(R.layout.custom_dialog7, (ViewGroup) ((DeviceActivity) context).findViewById(R.id.layout_root));
													final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
													tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

													// 表示するViewを取得
													View ok = layout.findViewById(R.id.ok);
													ok.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															tap_hold.dismiss();
														}
													});
												}
												lastAppEvent = null;

											} else {
												lastAppEvent = AppEvent.DOUBLE_CLICK;
											}
										}
									});

									// The button image shows the power permission first (grey and
									// half transparent when remote power is off) and the
									// individual mode (option bit 4) second.
									if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
                                        ImageView imageViewPowerOn = ((DeviceActivity) context).findViewById(R.id.imageView_powerOn);
                                        imageViewPowerOn.setImageResource(R.drawable.poweron_g);
                                        imageViewPowerOn = ((DeviceActivity) context).findViewById(R.id.imageView_powerOn);
                                        imageViewPowerOn.setAlpha(0.5f);
									} else if (isIndivisualModeEnable(targetSmartLight)) {
                                        ImageView imageViewPowerOn = ((DeviceActivity) context).findViewById(R.id.imageView_powerOn);
                                        imageViewPowerOn.setImageResource(R.drawable.home_on_individual);
									}

									// Shows the firmware marker when latest.json lists a newer
									// version for this model key and device type.
									if (isExistFirmwareUpdate(targetSmartLight, Common.key)) {
										View imageViewFirm = ((DeviceActivity) context).findViewById(R.id.imageView_firmware);
										imageViewFirm.setVisibility(View.VISIBLE);
									} else {
										View imageViewFirm = ((DeviceActivity) context).findViewById(R.id.imageView_firmware);
										imageViewFirm.setVisibility(View.INVISIBLE);
									}

									/****************
									 * ランプモード
									 ****************/
									final TextView tvLampMode = ((DeviceActivity) context).findViewById(R.id.textView_lampMode);
									// HL lights show HI when DB_HI is set, and otherwise their
									// reported HL lamp mode. The lamp-mode button steps through
									// the modes enabled in the light's option bits.
									if (targetSmartLight.getDeviceType() == DeviceType.HL) {
										if (targetSmartLight.getLampModeHL() != null) {
											if (targetSmartLight.isDB_HI()) {
												tvLampMode.setText(LampModeHL.HI.getStringId());
											} else {
												tvLampMode.setText(targetSmartLight.getLampModeHL().getStringId());
											}
										}

										imageview.setAlpha(1.0f);
										ImageView imageConnected = ((DeviceActivity) context).findViewById(R.id.imageView_connected);
										imageConnected.setVisibility(View.VISIBLE);

										int res = R.drawable.check_blue;
										if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
											res = R.drawable.check_gray;
										} else if (isIndivisualModeEnable(targetSmartLight)) {
											res = R.drawable.check_orange;
										}
										imageConnected.setImageResource(res);

										TextView tvConnected = ((DeviceActivity) context).findViewById(R.id.textConnected);
										tvConnected.setText(R.string.connected);

										((DeviceActivity) context).findViewById(R.id.imageView_lampMode).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// The next mode is computed from the current entry
												// at tap time, not from this frame, so it follows
												// whatever state the latest check stored.
												LampModeHL nextLampMode = nextLampModeHL(bleList.get(index), getLmapModeHLList(bleList.get(index)));
												advertiseChangeLampMode(bleList.get(index), nextLampMode);
											}
										});

										if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
											((DeviceActivity) context).findViewById(R.id.imageView_lampMode).setAlpha(0.5f);
											((DeviceActivity) context).findViewById(R.id.imageView_lampMode).setEnabled(false);
										}

									} else {
										tvLampMode.setText(targetSmartLight.getLampMode().getStringId());

										((DeviceActivity) context).findViewById(R.id.lamp_mode).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Non-HL lights step through the fixed cycle in
												// nextLampMode; this listener is set on lamp_mode,
												// while the dimming below applies to
												// imageView_lampMode.
												LampMode nextLampMode = nextLampMode(bleList.get(index));
												advertiseChangeLampMode(bleList.get(index), nextLampMode);
											}
										});

										if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
											((DeviceActivity) context).findViewById(R.id.imageView_lampMode).setAlpha(0.5f);
											((DeviceActivity) context).findViewById(R.id.imageView_lampMode).setEnabled(false);
										}

										// Mode sync is disabled when no other non-HL light is
										// paired, since there would be nothing to sync with.
										if (isNotOtherSyncDevicePairing(targetSmartLight)) {
											sw_ic_mode_sync.setEnabled(false);
										} else {
											sw_ic_mode_sync.setEnabled(true);
										}

										imageview.setAlpha(1.0f);
										ImageView imageConnected = ((DeviceActivity) context).findViewById(R.id.imageView_connected);
										imageConnected.setVisibility(View.VISIBLE);

										int res = R.drawable.check_blue;
										if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
											res = R.drawable.check_gray;
										} else if (isIndivisualModeEnable(targetSmartLight)) {
											res = R.drawable.check_orange;
										}
										imageConnected.setImageResource(res);

										TextView tvConnected = ((DeviceActivity) context).findViewById(R.id.textConnected);
										tvConnected.setText(R.string.connected);

										// The SL kinetic switch is enabled only when some TL light
										// has option bit 1 set; TL lights always get an enabled
										// switch.
										if (targetSmartLight.getDeviceType() == DeviceType.SL) {
											if (isNotExistKineticDevice()) {
												sw_ic_kinetic.setEnabled(false);
											} else {
												sw_ic_kinetic.setEnabled(true);
											}
										} else {
											sw_ic_kinetic.setEnabled(true);
										}
									}

									ImageView imageBattery = ((DeviceActivity) context).findViewById(R.id.charging);
									imageBattery.setImageResource(R.drawable.lightning_gray);
									TextView tvBatteryIndicate = ((DeviceActivity) context).findViewById(R.id.batteryIndicate);
									tvBatteryIndicate.setTextColor(Color.parseColor("#808080"));

									TextView tvCharging = ((DeviceActivity) context).findViewById(R.id.textCharging);
									tvCharging.setText("");

									TextView tvIndicate = ((DeviceActivity) context).findViewById(R.id.batteryIndicate);
									ImageView img = ((DeviceActivity) context).findViewById(R.id.batteryBar);
									// The shown percentage moves in only one direction: while
									// charging it is the larger of the last and current values,
									// and otherwise the smaller. For example, last 60 and frame 70
									// on battery still shows 60.
									int iBattery = targetSmartLight.getBatteryIngicate();
									if (targetSmartLight.getSteteMode() == StateMode.CHARGING) {
										if (targetSmartLight.getLastBatteryIndicate() > iBattery) {
											iBattery = targetSmartLight.getLastBatteryIndicate();
										}
									} else {
										if (targetSmartLight.getLastBatteryIndicate() < iBattery) {
											iBattery = targetSmartLight.getLastBatteryIndicate();
										}
									}

									tvIndicate.setText(String.valueOf(iBattery) + "%");
									// Only exact multiples of 10 change the bar image and colour;
									// any other value updates the text but leaves the previous
									// image in place.
									switch (iBattery) {
										case 0:
											img.setImageResource(R.drawable.line0_d_group2);
											tvIndicate.setTextColor(Color.RED);
											break;
										case 10:
											img.setImageResource(R.drawable.line10_d_group2);
											tvIndicate.setTextColor(Color.RED);
											break;
										case 20:
											img.setImageResource(R.drawable.line20_d_group2);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 30:
											img.setImageResource(R.drawable.line30_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 40:
											img.setImageResource(R.drawable.line40_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 50:
											img.setImageResource(R.drawable.line50_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 60:
											img.setImageResource(R.drawable.line60_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 70:
											img.setImageResource(R.drawable.line70_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 80:
											img.setImageResource(R.drawable.line80_d_2);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 90:
											img.setImageResource(R.drawable.line90_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 100:
											img.setImageResource(R.drawable.line100_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
									}
									/********************
									 * 動作モード ここまで
									 ********************/

								} else if (targetSmartLight.getSteteMode() == StateMode.STANDBY) {

									/************
									 * 待機モード
									 ************/

									// デバイス
									DeviceType dType = targetSmartLight.getDeviceType();
									ImageView imageview = ((DeviceActivity) context).findViewById(R.id.selectedDevice);
									// change picture
									if (lastAppEvent == target.getAppEvent()) {
										stopAdvertise();
									}
									switch (dType) {
										case SL:
											imageview.setImageResource(R.drawable.sl_0);
											break;
										case TL:
											imageview.setImageResource(R.drawable.tl_0);
											break;
										case HL:
											imageview.setImageResource(R.drawable.hl_0);
											break;
									}

									LinearLayout lLayout = ((DeviceActivity) context).findViewById(R.id.layout_power_onDevice);
									lLayout.removeAllViews();
									((DeviceActivity) context).getLayoutInflater().inflate(R.layout.test_sub_off, lLayout);

									((DeviceActivity) context).findViewById(R.id.imageView_powerOff).setOnLongClickListener(new View.OnLongClickListener() {
										@Override
										public boolean onLongClick(View v) {
											if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
												new AlertDialog.Builder(context)
														.setTitle(R.string.remote_power_control_disabled)
														.setMessage(R.string.allow_remote_power_control_to_operate)
														.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														})
														.show();
											} else {
												// The long press here sends turn-on, the mirror of
												// the lit layout; it is refused the same way for HL
												// lights without option bit 8.
												advertiseTurnOn(bleList.get(index));
											}

											return true;
										}
									});
									((DeviceActivity) context).findViewById(R.id.imageView_powerOff).setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (lastAppEvent == AppEvent.DOUBLE_CLICK) {
												if (!isAllDevicesPowerSwitchDisable(bleList.get(index))) {
													Context context = v.getContext();
													LayoutInflater inflator = (LayoutInflater) context
															.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
													View layout = inflator.inflate(R.layout.custom_dialog7, (ViewGroup) ((DeviceActivity) context).findViewById(R.id.layout_root));
													final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
													tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

													// 表示するViewを取得
													View ok = layout.findViewById(R.id.ok);
													ok.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															tap_hold.dismiss();
														}
													});
												}
												lastAppEvent = null;
											} else {
												lastAppEvent = AppEvent.DOUBLE_CLICK;
											}
										}
									});

									if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
                                        ImageView imageViewPowerOff = ((DeviceActivity) context).findViewById(R.id.imageView_powerOff);
                                        imageViewPowerOff.setImageResource(R.drawable.power_off);
                                        imageViewPowerOff = ((DeviceActivity) context).findViewById(R.id.imageView_powerOff);
                                        imageViewPowerOff.setAlpha(0.5f);
									} else if (isIndivisualModeEnable(targetSmartLight)) {
                                        ImageView imageViewPowerOff = ((DeviceActivity) context).findViewById(R.id.imageView_powerOff);
                                        imageViewPowerOff.setImageResource(R.drawable.home_individual);
									}

									if (isExistFirmwareUpdate(targetSmartLight, Common.key)) {
										View imageViewFirm = ((DeviceActivity) context).findViewById(R.id.imageView_firmware);
										imageViewFirm.setVisibility(View.VISIBLE);
									} else {
										View imageViewFirm = ((DeviceActivity) context).findViewById(R.id.imageView_firmware);
										imageViewFirm.setVisibility(View.INVISIBLE);
									}

									final ImageView findMe = ((DeviceActivity) context).findViewById(R.id.imageView_findMe);
									findMe.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Find Me advertises once and blinks the icon 11 times
											// (10 repeats of 1000 ms). Advertising is stopped
											// after 10000 ms whatever the light answered.
											findMe.setImageResource(R.drawable.findme_on);
											advertiseFindMe(bleList.get(index));

											AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
											alphaAnimation.setDuration(1000);
											alphaAnimation.setRepeatMode(Animation.RESTART);
											alphaAnimation.setRepeatCount(10);
											findMe.startAnimation(alphaAnimation);
											final Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													stopAdvertise();
												}
											}, 1000 * 10L);
										}
									});

									if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
										findMe.setAlpha(0.5f);
										findMe.setEnabled(false);
									}

									ImageView imageBattery = ((DeviceActivity) context).findViewById(R.id.charging);
									imageBattery.setImageResource(R.drawable.lightning_gray);
									TextView tvBatteryIndicate = ((DeviceActivity) context).findViewById(R.id.batteryIndicate);
									tvBatteryIndicate.setTextColor(Color.parseColor("#808080"));
									TextView tvCharging = ((DeviceActivity) context).findViewById(R.id.textCharging);
									tvCharging.setText("");

									TextView tvIndicate = ((DeviceActivity) context).findViewById(R.id.batteryIndicate);
									ImageView img = ((DeviceActivity) context).findViewById(R.id.batteryBar);
									int iBattery = targetSmartLight.getBatteryIngicate();
									if (targetSmartLight.getSteteMode() == StateMode.CHARGING) {
										if (targetSmartLight.getLastBatteryIndicate() > iBattery) {
											iBattery = targetSmartLight.getLastBatteryIndicate();
										}
									} else {
										if (targetSmartLight.getLastBatteryIndicate() < iBattery) {
											iBattery = targetSmartLight.getLastBatteryIndicate();
										}
									}
									tvIndicate.setText(String.valueOf(iBattery) + "%");
									switch (iBattery) {
										case 0:
											img.setImageResource(R.drawable.line0_d_group2);
											tvIndicate.setTextColor(Color.RED);
											break;
										case 10:
											img.setImageResource(R.drawable.line10_d_group2);
											tvIndicate.setTextColor(Color.RED);
											break;
										case 20:
											img.setImageResource(R.drawable.line20_d_group2);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 30:
											img.setImageResource(R.drawable.line30_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 40:
											img.setImageResource(R.drawable.line40_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 50:
											img.setImageResource(R.drawable.line50_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 60:
											img.setImageResource(R.drawable.line60_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 70:
											img.setImageResource(R.drawable.line70_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 80:
											img.setImageResource(R.drawable.line80_d_2);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 90:
											img.setImageResource(R.drawable.line90_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
										case 100:
											img.setImageResource(R.drawable.line100_d);
											tvIndicate.setTextColor(Color.parseColor("#808080"));
											break;
									}

									imageview.setAlpha(1.0f);
									ImageView imageConnected = ((DeviceActivity) context).findViewById(R.id.imageView_connected);
									imageConnected.setVisibility(View.VISIBLE);
									int res = R.drawable.check_blue;

									if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
										res = R.drawable.check_gray;
									} else if (isIndivisualModeEnable(targetSmartLight)) {
										res = R.drawable.check_orange;
									}
									imageConnected.setImageResource(res);

									TextView tvConnected = ((DeviceActivity) context).findViewById(R.id.textConnected);
									tvConnected.setText(R.string.connected);

									findMe.setVisibility(View.VISIBLE);
									findMe.setAlpha(1.0f);
									findMe.setEnabled(true);

									if (targetSmartLight.getDeviceType() != DeviceType.HL) {
										if (isNotOtherSyncDevicePairing(targetSmartLight)) {
											sw_ic_mode_sync.setEnabled(false);
										} else {
											sw_ic_mode_sync.setEnabled(true);
										}

										if (targetSmartLight.getDeviceType() == DeviceType.SL) {
											if (isNotExistKineticDevice()) {
												sw_ic_kinetic.setEnabled(false);
											} else {
												sw_ic_kinetic.setEnabled(true);
											}
										} else {
											sw_ic_kinetic.setEnabled(true);
										}
									}

								} else if (targetSmartLight.getSteteMode() == StateMode.CHARGING) {

									// デバイス
									DeviceType dType = targetSmartLight.getDeviceType();
									ImageView imageview = ((DeviceActivity) context).findViewById(R.id.selectedDevice);
									switch (dType) {
										case SL:
											imageview.setImageResource(R.drawable.sl_0);
											break;
										case TL:
											imageview.setImageResource(R.drawable.tl_0);
											break;
										case HL:
											imageview.setImageResource(R.drawable.hl_0);
											break;
									}

									LinearLayout lLayout = ((DeviceActivity) context).findViewById(R.id.layout_power_onDevice);
									lLayout.removeAllViews();
									((DeviceActivity) context).getLayoutInflater().inflate(R.layout.test_sub_off, lLayout);

									ImageView imageBattery = ((DeviceActivity) context).findViewById(R.id.charging);
									imageBattery.setImageResource(R.drawable.lightning_green);
									TextView tvCharging = ((DeviceActivity) context).findViewById(R.id.textCharging);
									// While charging, both status bits 2 and 4 set show "fully
									// charged"; any other combination shows "charging".
									if ((targetSmartLight.getDeviceStatus() & 6) == 6) {
										tvCharging.setText(R.string.fully_charged);
									} else {
										tvCharging.setText(R.string.charging);
									}

									if (isExistFirmwareUpdate(targetSmartLight, Common.key)) {
										View imageViewFirm = ((DeviceActivity) context).findViewById(R.id.imageView_firmware);
										imageViewFirm.setVisibility(View.VISIBLE);
									} else {
										View imageViewFirm = ((DeviceActivity) context).findViewById(R.id.imageView_firmware);
										imageViewFirm.setVisibility(View.INVISIBLE);
									}

									// Power and Find Me are dimmed and disabled while charging, so
									// no command can be sent from this layout.
									ImageView imagePowerOff = ((DeviceActivity) context).findViewById(R.id.imageView_powerOff);
									imagePowerOff.setImageResource(R.drawable.poweron_g);
									imagePowerOff = ((DeviceActivity) context).findViewById(R.id.imageView_powerOff);
									imagePowerOff.setAlpha(0.5f);
									imagePowerOff.setEnabled(false);

									imagePowerOff = ((DeviceActivity) context).findViewById(R.id.imageView_findMe);
									imagePowerOff.setAlpha(0.5f);
									imagePowerOff.setEnabled(false);

									ImageView img = ((DeviceActivity) context).findViewById(R.id.batteryBar);
									TextView tvIndicate = ((DeviceActivity) context).findViewById(R.id.batteryIndicate);
									int iBattery = targetSmartLight.getBatteryIngicate();
									if (targetSmartLight.getSteteMode() == StateMode.CHARGING) {
										if (targetSmartLight.getLastBatteryIndicate() > iBattery) {
											iBattery = targetSmartLight.getLastBatteryIndicate();
										}
									} else {
										if (targetSmartLight.getLastBatteryIndicate() < iBattery) {
											iBattery = targetSmartLight.getLastBatteryIndicate();
										}
									}
									tvIndicate.setText(String.valueOf(iBattery) + "%");
									switch (iBattery) {
										case 0:
											img.setImageResource(R.drawable.line0_d_group2);
											tvIndicate.setTextColor(Color.RED);
											break;
										case 10:
											img.setImageResource(R.drawable.line10_d_group2);
											tvIndicate.setTextColor(Color.RED);
											break;
										// While charging, levels from 20 to 100 use the plain bar
										// images and green text; 0 and 10 stay red as in the other
										// layouts.
										case 20:
											img.setImageResource(R.drawable.line20);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 30:
											img.setImageResource(R.drawable.line30);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 40:
											img.setImageResource(R.drawable.line40);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 50:
											img.setImageResource(R.drawable.line50);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 60:
											img.setImageResource(R.drawable.line60);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 70:
											img.setImageResource(R.drawable.line70);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 80:
											img.setImageResource(R.drawable.line80);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 90:
											img.setImageResource(R.drawable.line90);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
										case 100:
											img.setImageResource(R.drawable.line100);
											tvIndicate.setTextColor(Color.parseColor("#4cd964"));
											break;
									}

									imageview.setAlpha(1.0f);
									ImageView imageConnected = ((DeviceActivity) context).findViewById(R.id.imageView_connected);
									imageConnected.setVisibility(View.VISIBLE);

									int res = R.drawable.check_blue;
									if (isAllDevicesPowerSwitchDisable(targetSmartLight)) {
										res = R.drawable.check_gray;
									} else if (isIndivisualModeEnable(targetSmartLight)) {
										res = R.drawable.check_orange;
									}
									imageConnected.setImageResource(res);

									TextView tvConnected = ((DeviceActivity) context).findViewById(R.id.textConnected);
									tvConnected.setText(R.string.connected);
								}
								}
								// The raw frame and receive time are stored for every changed
								// frame, even when the checks found no change to redraw, so the
								// next identical frame is not processed again.
								targetSmartLight.setLastData(target.getLastData());
								targetSmartLight.setReceiveDate(target.getReceiveDate());
								if (targetSmartLight.getDeviceId().equals(target.getDeviceId())) {
									updateSmartartLight(target);
								}
							}
						}
					}
				} else if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
					// Settings screen for bleList[index]. Every check runs here, so switches
					// dimmed while a change is pending return to full opacity when the light
					// confirms it.
					if (bleList.size() > 0) {
						// The index is clamped to the last entry, so a list that shrank while this
						// screen was open still gives a valid light. For example, size 2 with
						// index 3 becomes 1.
						if (bleList.size() <= index) {
							index = bleList.size() - 1;
						}

						final SmartLight targetSmartLight = bleList.get(index);
						target = new SmartLight();
						target.init(deviceMfg);
						target.setReceiveDate(getNowDate());

						if (targetSmartLight.getGropuId().equals(target.getGropuId())) {
							if (targetSmartLight.getDeviceId().equals(target.getDeviceId())) {
								if (!targetSmartLight.getLastData().equals(target.getLastData())) {

									// Unlike the || chain on the detail screen, all four checks
									// run on each changed frame, so several aspects can be applied
									// from one frame.
									checkSettingHLOption(targetSmartLight, target);
									checkSettingDeviceOption(targetSmartLight, target);
									checkStateMode(targetSmartLight, target);
									// The version text for the light's type is refreshed only when
									// checkFwVer has stored a new firmware version.
									if (checkFwVer(targetSmartLight, target)) {
										if (targetSmartLight.getDeviceType() == DeviceType.HL) {
											TextView version = (TextView) ((DeviceSettingActivity) context).findViewById(R.id.version_hl);
											version.setText("" + target.getFwVer());
										} else if (targetSmartLight.getDeviceType() == DeviceType.TL) {
											TextView version = (TextView) ((DeviceSettingActivity) context).findViewById(R.id.version_tl);
											version.setText("" + target.getFwVer());
										} else {
											TextView version = (TextView) ((DeviceSettingActivity) context).findViewById(R.id.version_sl);
											version.setText("" + target.getFwVer());
										}
									}

									// 最後に受信したデータUpdate
									targetSmartLight.setLastData(target.getLastData());
									targetSmartLight.setReceiveDate(target.getReceiveDate());
									if (targetSmartLight.getDeviceId().equals(target.getDeviceId())) {
										updateSmartartLight(target);
									}
								}
							}
						}
					} else {
						// With no paired lights left, the settings screen is left for
						// MainActivity, started as a new task from the application context.
						Intent intent = new Intent(context, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
		}
	};
	/**
	 * Start success and failure are only passed to the base class. An advertisement that fails to
	 * start is noticed only because no confirming frame arrives.
	 */
	private AdvertiseCallback advertiseCallBack = new AdvertiseCallback() {
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			super.onStartSuccess(settingsInEffect);
		}

		@Override
		public void onStartFailure(int errorCode) {
			super.onStartFailure(errorCode);

		}
	};
	/**
	 * The adapter's own name, restored by stopAdvertise after each command. It is saved under
	 * "prefBaseName" so it survives while the adapter carries a payload name.
	 */
	String baseName;
	/**
	 * True only after BLEinit finds LE support, an adapter and Bluetooth switched on. The
	 * AddActivity branch checks it before starting a new search.
	 */
	boolean btEnable;
	CustomAdapter adapter;
	SearchResultAdapter resultAdapter;
	/**
	 * Paired lights in display order (sortMyData), rebuilt from preferences by firstDisplay. The
	 * detail and settings screens address one entry through index.
	 */
	ArrayList<SmartLight> bleList;
	/**
	 * Search results on AddActivity, created by scanNewDevice. While it is null, frames trigger a
	 * new search instead of being listed.
	 */
	ArrayList<SmartLight> resultList;
	/**
	 * Lights paired during the current search, so they are neither listed again nor paired twice.
	 */
	ArrayList<SmartLight> pairingList;
	/**
	 * Set by deleteDevice when the deleted light was reachable. The foreground callback keeps
	 * re-sending the unpair request until the light shows another group.
	 */
	ArrayList<SmartLight> unPairingList;
	/**
	 * Row view passed to advertiseParingRequest; its add text is changed when pairing completes.
	 */
	View pairentView;
	Dialog dialog;
	/**
	 * Position in bleList of the light shown on the detail and settings screens; getPageIndicator
	 * marks it.
	 */
	int index;
	/**
	 * The last command sent, or DOUBLE_CLICK for tap tracking. Frames compare against it to decide
	 * when a command is confirmed and advertising can stop.
	 */
	AppEvent lastAppEvent;
	boolean visibleLocationDialog = true;
	/**
	 * The values the user asked for in the last option change; advertiseUpdateHLLampOption builds
	 * its bits from the HL flags, and the check* methods compare confirmed bits against all of
	 * them.
	 */
	boolean eventOpt_isHL_HIGH;
	boolean eventOpt_isHL_MIDDLE;
	boolean eventOpt_isHL_LOW;
	boolean eventOpt_isHL_HYPERCONST;
	boolean eventOpt_isHL_FLASH;
	boolean eventOpt_isModeSync;
	boolean eventOpt_isKineticSync;
	boolean eventOpt_isKineticFunc;
	boolean eventOpt_isEmergencyAlert;
	boolean eventOpt_isIndivisualMode;
	boolean eventOpt_isPowerSync;
	boolean eventOpt_isTurnOffAll;
	boolean eventOpt_isTurnOnAll;
	/**
	 * The mode asked for by the last advertiseChangeLampMode call; checkLampMode stops advertising
	 * once a frame reports it.
	 */
	LampModeHL targetLampModeHL;
	LampMode targetLampMode;
	/**
	 * Set together with their preferences by updateAppSettingLightsSleep and
	 * updateAppSettingLightsBattery.
	 */
	boolean isLightsSleep;
	boolean isLightsBattery;
	ListView listView;

	/**
	 * Sets up Bluetooth through BLEinit. The scan and advertise methods use mBluetoothAdapter,
	 * which is set only there.
	 */
	public void init() {
		BLEinit();
	}

	public void SetContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Checks LE support, fetches the adapter once, records the adapter's own name as baseName and
	 * sets btEnable. Later calls reuse the adapter and only refresh the scanner and btEnable.
	 */
	public void BLEinit() {
		btEnable = false;
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		// Runs only on the first call, so the base name is read and saved once per process.
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();

			if (getBaseContext() != null) {
				SharedPreferences.Editor editor;
				SharedPreferences preferences = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
				editor = preferences.edit();
				String prefBaseName = preferences.getString("prefBaseName", "");

				// A name containing PREFIX is a payload left over from advertising, so the saved
				// name is kept instead. A new name without it replaces the saved one, which is
				// written back to preferences.
				if (mBluetoothAdapter.getName() != null) {
					if (!mBluetoothAdapter.getName().contains(PREFIX)) {
						if (!mBluetoothAdapter.getName().equals(prefBaseName)) {
							baseName = mBluetoothAdapter.getName();
							editor.putString("prefBaseName", baseName);
							editor.apply();
						} else {
							baseName = prefBaseName;
						}
					} else {
						baseName = prefBaseName;
					}
				} else {
					baseName = prefBaseName;
				}
			}

			if (mBluetoothAdapter == null) {
				Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
				return;
			}
		}


		String fw = mBluetoothAdapter.getName();
		// The scanner is fetched again on every call; each start method also fetches it afresh
		// before scanning.
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		// btEnable follows the adapter's current on/off state, so calling BLEinit again after
		// Bluetooth is switched on sets it to true.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			btEnable = true;
		} else {
			btEnable = false;
		}
	}

	/**
	 * True when the adapter can run several LE advertisements; startAdvertise sends nothing on
	 * adapters where this is false.
	 */
	public boolean isMultiple() {
		return mBluetoothAdapter.isMultipleAdvertisementSupported();
	}

	/**
	 * Builds the main list when preferences record at least one paired light. On the first call
	 * (empty bleList) the list is loaded from channels 1 to 7, sorted and counted; h is the screen
	 * height in dp.
	 */
	public void firstDisplay(float h) {

		SharedPreferences.Editor editor;
		SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		editor = preferences.edit();
		int count = preferences.getInt("count", 0);
		if (count > 0) {
			LinearLayout lLayout = ((MainActivity) context).findViewById(R.id.linearLayout2);
			lLayout.removeAllViews();
			((MainActivity) context).getLayoutInflater().inflate(R.layout.test_listview, lLayout);

			listView = ((MainActivity) context).findViewById(R.id.listView);
			adapter = new CustomAdapter(context);

			if (bleList.size() == 0) {
				bleList = new ArrayList<SmartLight>();
				// Each set boolDeviceChannel_i flag with a non-empty lastData_i becomes one entry,
				// restored with its pairing and receive dates.
				for (int i = 1; i <= 7; i++) {
					SmartLight smartLight = new SmartLight();
					boolean res = preferences.getBoolean("boolDeviceChannel_" + i, false);
					if (res) {
						String strTmp = preferences.getString("lastData_" + i, "");
						if (strTmp.length() != 0) {
							smartLight.init(strTmp);

							String strDate = preferences.getString("paring_date_" + i, "");
							smartLight.setParingDate(strDate);

							strDate = preferences.getString("receive_date_" + i, "");
							smartLight.setReceiveDate(strDate);

							if (smartLight.getReceiveDate() != null) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
								try {
									Long periodTime = sdf.parse(smartLight.getReceiveDate()).getTime();
									Long nowTime = new Date().getTime();
									// A light not heard for more than OFF_TIMER starts as OFF.
									if ((nowTime - periodTime) > OFF_TIMER && smartLight.getSteteMode() != StateMode.OFF) {
										smartLight.setSteteMode(StateMode.OFF);
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}

							// A battery indication of 0 is taken as never set: the entry is
							// flagged first, so checkBatteryLevel accepts the next reading in
							// either direction.
							if (smartLight.getLastBatteryIndicate() == 0) {
								smartLight.setFirst(true);
								smartLight.setLastBatteryIndicate(smartLight.getBatteryIngicate());
							}
							bleList.add(smartLight);
						}

					} else {
						// Unused channels get their data and dates blanked, so a stale frame is
						// not loaded later.
						editor.putString("lastData_" + i, "");
						editor.putString("paring_date_" + i, "");
						editor.putString("receive_date_" + i, "");
					}
				}
				// The count is rewritten from the loaded entries, which corrects a stored count
				// that no longer matches the channel flags.
				sortMyData(bleList);
				editor.putInt("count", bleList.size());
			}
			editor.apply();

			adapter.setBleList(bleList);
			listView.setAdapter(adapter);
			// The list gets the screen height minus 206 dp of fixed layout, both converted to
			// pixels. For example, h = 640 leaves 434 dp.
			int listHeight = CustomAdapter.convertDpToPx(context, (int) h) - CustomAdapter.convertDpToPx(context, 206);
			CustomAdapter.setListViewHeight(listView, listHeight);
		}
	}

	/**
	 * Fresh lists mean devices found in an earlier search show up again and the paired-this-turn
	 * filter starts empty.
	 */
	public void scanNewDevice() {

		// リスト初期化
		resultList = new ArrayList<SmartLight>();
		pairingList = new ArrayList<SmartLight>();

		startScanByBleScanner();
	}

	/**
	 * Balanced mode with no filter; every frame goes to the emergency callback, which filters by
	 * name itself.
	 */
	public void startScanByBleScannerForEmergency() {
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		ScanSettings setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
		if (mBluetoothLeScanner != null) {
			mBluetoothLeScanner.startScan(null, setting, mScanCallbackForEmergency);
		}
	}

	public void startScanByBleScannerForService() {
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		ScanSettings setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
		if (mBluetoothLeScanner != null) {
			mBluetoothLeScanner.startScan(null, setting, mScanCallbackForService);
		}
	}

	/**
	 * batt 1 gives the low message and 2 the full message; other values give an empty text. The
	 * title is the stored channel name, or a default per device type.
	 */
	public void showBatteryNotification(int batt, SmartLight target){

		SharedPreferences preferences = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
		String strTitle = "";
		switch (target.getDeviceType()) {
			case SL:
				strTitle = preferences.getString("device_name_" + (target.getDeviceChannel() & 7), "SYNC WEARABLE");
				break;
			case TL:
				strTitle = preferences.getString("device_name_" + (target.getDeviceChannel() & 7), "SYNC KINETIC");
				break;
			case HL:
				strTitle = preferences.getString("device_name_" + (target.getDeviceChannel() & 7), "SYNC CORE");
				break;
		}

		String strMsg = "";
		switch (batt) {
			case 1:
				strMsg = getString(R.string.battery_power_low);
				break;
			case 2:
				strMsg = getString(R.string.battery_full_charge);
				break;
		}
		// From Android O a channel is needed; creating "channel_4" again on every call is allowed
		// by the platform. Id 1 is shared with showBikeFallNotification, so one replaces the
		// other.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "channel_4";
			String channelName = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
			bigTextStyle.setBigContentTitle(strTitle);
			bigTextStyle.bigText(strMsg);

			notificationManager.createNotificationChannel(channel);
			notificationManager.notify(1,
					new Notification.Builder(this, channelId)
							.setSmallIcon(R.drawable.appicon_notification)
							.setAutoCancel(true)
							.setStyle(bigTextStyle)
							.build());
		} else {
			// Older versions post through the support compat classes under the same id 1.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.appicon_notification)
					.setContentTitle(strTitle)
					.setContentText(strMsg);

			Notification notification = builder.build();
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
			notificationManager.notify(1, notification);
		}
	}

	/**
	 * Posts the sleep message under id 2, which showBikeFalRecoverylNotification also uses, so the
	 * two replace each other.
	 */
	public void showSleepNotification(final SmartLight target) {

		SharedPreferences preferences = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
		String strTitle = "";
		switch (target.getDeviceType()) {
			case SL:
				strTitle = preferences.getString("device_name_" + (target.getDeviceChannel() & 7), "SYNC WEARABLE");
				break;
			case TL:
				strTitle = preferences.getString("device_name_" + (target.getDeviceChannel() & 7), "SYNC KINETIC");
				break;
			case HL:
				strTitle = preferences.getString("device_name_" + (target.getDeviceChannel() & 7), "SYNC CORE");
				break;
		}

		String strMsg = getString(R.string.light_in_sleep_mode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "channel_1";
			String channelName = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
			bigTextStyle.setBigContentTitle(strTitle);
			bigTextStyle.bigText(strMsg);

			notificationManager.createNotificationChannel(channel);
			notificationManager.notify(2,
					new Notification.Builder(this, channelId)
							.setSmallIcon(R.drawable.appicon_notification)
							.setAutoCancel(true)
							.setStyle(bigTextStyle)
							.build());
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(Common.this)
					.setSmallIcon(R.drawable.appicon_notification)
					.setAutoCancel(true);
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.setBigContentTitle(strTitle);
			bigStyle.bigText(strMsg);
			builder.setStyle(bigStyle);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(2, builder.build());
		}
	}

	/**
	 * Posts the sleep notification once when a paired light becomes OFF and clears the per-channel
	 * flag when it comes back. A light that stays OFF is not reported again.
	 */
	public void checkSleep() {
		SharedPreferences.Editor editor2;
		SharedPreferences preferences = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
		editor2 = preferences.edit();

		for (SmartLight pairedLight : bleList) {
			int channel = pairedLight.getDeviceChannel() & 7;
			boolean bFlag = preferences.getBoolean("sleepStatus_"+channel, false);
			if(pairedLight.getSteteMode() == (StateMode.OFF)){
				if(!bFlag) {
					editor2.putBoolean("sleepStatus_" + channel, true);
					showSleepNotification(pairedLight);
				}
			}else{
				if(bFlag) {
					editor2.putBoolean("sleepStatus_" + channel, false);
				}
			}
		}

		editor2.apply();
	}

	/**
	 * Uses the scanner fetched by the last start call, so a start method must have run first.
	 */
	public void stopScanDevicesForService() {
		mBluetoothLeScanner.stopScan(mScanCallbackForService);
	}

	public void stopScanDevicesForEmergency() {
		mBluetoothLeScanner.stopScan(mScanCallbackForEmergency);
	}

	/**
	 * Low-latency scan with no filter for the foreground callback. startAdvertise calls this after
	 * each command so that confirming frames arrive quickly.
	 */
	public void startScanByBleScanner() {
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		ScanSettings setting = null;

		setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

		mBluetoothLeScanner.startScan(null, setting, mScanCallback);
	}

	public void stopScanDevices() {
		mBluetoothLeScanner.stopScan(mScanCallback);
	}

	/**
	 * Matches on the frame's device id. On a match it re-inits the listed entry from
	 * this frame, so the list shows current data.
	 */
	private boolean isContainsDeviceId(ScanResult result, ArrayList<SmartLight> resList) {
		// The device id is cut from the raw name with SmartLight's range constants, so no full
		// parse is needed for entries that are already listed.
		String deviceMfg = result.getScanRecord().getDeviceName();
		String valDeviceId = SmartLight.getHexStr(deviceMfg, SmartLight.BEGIN_DEVICE_ID, SmartLight.END_DEVICE_ID);
		for (SmartLight t : resList) {
			if (t.getDeviceId().equals(valDeviceId)) {
				t.init(deviceMfg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches on device id alone; group is ignored, so a light is found even if it has joined
	 * another group.
	 */
	private boolean isContainsDeviceInList(SmartLight target, ArrayList<SmartLight> list) {
		for (SmartLight t : list) {
			if (t.getDeviceId().equals(target.getDeviceId())) {
				return true;
			}
		}
		return false;
	}

	/*********************** ライト点灯・消灯 *********************/
	public void advertiseTurnOn(SmartLight selectDevice) {
		// Each command is the fixed hex header, then the device id and group id converted with
		// hexStringToString, then a suffix that picks the action. Turn-on and turn-off differ only
		// in that suffix.
		lastAppEvent = AppEvent.LAMP_ON;
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("3131");
		startAdvertise(stb.toString());
	}

	/**
	 * Sets LAMP_OFF, which checkStateMode and the standby branch use to stop advertising once the
	 * light reports STANDBY.
	 */
	public void advertiseTurnOff(SmartLight selectDevice) {
		lastAppEvent = AppEvent.LAMP_OFF;
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("3130");
		startAdvertise(stb.toString());
	}

	/**
	 * Appends the lamp mode's code after "323", so the code must fit the payload digit for the
	 * light to read it. targetLampMode is kept so checkLampMode can confirm it.
	 */
	public void advertiseChangeLampMode(SmartLight selectDevice, LampMode targetLampMode) {
		lastAppEvent = AppEvent.CHANGE_LAMP;
		this.targetLampMode = targetLampMode;
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("323");
		stb.append(targetLampMode.getCode());
		startAdvertise(stb.toString());
	}

	/**
	 * The HL version of the above; it stores targetLampModeHL, which checkLampMode compares
	 * against for HL lights.
	 */
	public void advertiseChangeLampMode(SmartLight selectDevice, LampModeHL targetLampModeHL) {
		lastAppEvent = AppEvent.CHANGE_LAMP;
		this.targetLampModeHL = targetLampModeHL;
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("323");
		stb.append(targetLampModeHL.getCode());
		startAdvertise(stb.toString());
	}

	/**
	 * Sends a whole option byte. The value is given as hex text and then converted the same way as
	 * the ids.
	 */
	public void advertiseUpdateDeviceOption(SmartLight selectDevice, int deviceOption) {
		lastAppEvent = AppEvent.UPDATE_OPTION_SETTING;
		StringBuffer stb = new StringBuffer();
		String strOptionStatus = Integer.toHexString(deviceOption);
		// Padded to two hex digits: 5 becomes "05" and 47 becomes "2f". Values above 255 give
		// three digits.
		strOptionStatus = (strOptionStatus.length() < 2) ? "0" + strOptionStatus : strOptionStatus;

		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("34");
		stb.append(SmartLight.hexStringToString(strOptionStatus));
		startAdvertise(stb.toString());
	}

	/**
	 * Builds the HL lamp-option byte from the five eventOpt_isHL_ flags. Each enabled mode sets
	 * its own bit plus bit 32, and each disabled one clears only its own bit.
	 */
	public void advertiseUpdateHLLampOption(SmartLight selectDevice) {
		lastAppEvent = AppEvent.UPDATE_OPTION_SETTING_HL;

		int iLampOpt = selectDevice.getLampOptHL();
		// No mask clears bit 32, so once set it stays set. For example, starting at 0 with HIGH
		// and LOW on, the value goes 33, then 37, and the other masks leave 37 (hex "25").
		if (eventOpt_isHL_HIGH) {
			iLampOpt = iLampOpt | 01;
			iLampOpt = iLampOpt | 32;
		} else {
			iLampOpt = iLampOpt & 62;
		}
		if (eventOpt_isHL_MIDDLE) {
			iLampOpt = iLampOpt | 02;
			iLampOpt = iLampOpt | 32;
		} else {
			iLampOpt = iLampOpt & 61;
		}
		if (eventOpt_isHL_LOW) {
			iLampOpt = iLampOpt | 04;
			iLampOpt = iLampOpt | 32;
		} else {
			iLampOpt = iLampOpt & 59;
		}
		if (eventOpt_isHL_HYPERCONST) {
			iLampOpt = iLampOpt | 8;
			iLampOpt = iLampOpt | 32;
		} else {
			iLampOpt = iLampOpt & 55;
		}
		if (eventOpt_isHL_FLASH) {
			iLampOpt = iLampOpt | 16;
			iLampOpt = iLampOpt | 32;
		} else {
			iLampOpt = iLampOpt & 47;
		}

		// The byte is padded to two hex digits and converted the same way as the ids before the
		// check below.
		String strOptionStatus = Integer.toHexString(iLampOpt);
		strOptionStatus = (strOptionStatus.length() < 2) ? "0" + strOptionStatus : strOptionStatus;
		strOptionStatus = SmartLight.hexStringToString(strOptionStatus);

		// The request is not sent when the converted value equals either of these two strings;
		// lastAppEvent has still been set to UPDATE_OPTION_SETTING_HL.
		if (!strOptionStatus.equals("50") && !strOptionStatus.equals("30")) {
			StringBuffer stb = new StringBuffer();
			stb.append("4e574c");
			stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
			stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
			stb.append("35");
			stb.append(strOptionStatus);
			startAdvertise(stb.toString());
		}
	}

	/**
	 * The frame carries no extra data after the action suffix. The DeviceActivity handler stops
	 * advertising after 10000 ms.
	 */
	public void advertiseFindMe(SmartLight selectDevice) {
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("36");
		lastAppEvent = AppEvent.FIND_ME;
		startAdvertise(stb.toString());

	}

	/**
	 * Sets UNPAIR_DEVICE, which the foreground callback uses to keep re-sending this request while
	 * unPairingList holds the device.
	 */
	public void advertiseUnparing(SmartLight selectDevice) {
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("37");
		lastAppEvent = AppEvent.UNPAIR_DEVICE;
		startAdvertise(stb.toString());
	}

	/***********************
	 * ペアリング
	 ***************************/
	String pairingDeviceID;

	/**
	 * Sends the shared group id and a proposed channel to a found device. The dialog and row view
	 * are kept so the AddActivity branch can close the dialog and mark the row when the light
	 * answers.
	 */
	public void advertiseParingRequest(SmartLight selectDevice, AlertDialog dialog, View child) {

		this.pairentView = child;

		SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		String groupId = preferences.getString("groupId", "");
		this.dialog = dialog;

		// A group id is created once and then reused for every pairing. getFixGroupId always
		// returns six characters, so the loop ends on its first pass.
		if (groupId.length() != 6) {
			// 作成
			while (true) {
				// nextInt(262143) + 1 gives 1 to 262143.
				groupId = getFixGroupId(new Random().nextInt(262143) + 1);
				if (groupId.length() == 6) {
					break;
				}
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("groupId", groupId);
			editor.apply();
		}

		// The same channel is computed again in addSmartartLight; both read the same flags, so the
		// two match as long as no channel is added or removed in between.
		int iCh = getNextDeviceChannel(selectDevice, preferences);
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("41");
		stb.append(SmartLight.hexStringToString(groupId));
		// The channel digit follows the fixed "3" nibble, so channel 5 appends "35" and channel 1
		// appends "31".
		stb.append("3");
		stb.append(iCh);
		lastAppEvent = AppEvent.PARING_REQUEST;
		startAdvertise(stb.toString());

		// Saved after sending so the AddActivity branch can tell which device's reply completes
		// pairing.
		pairingDeviceID = selectDevice.getDeviceId();
	}

	/**
	 * Sets PARING_CANCEL, which the AddActivity branch clears when a frame reports the same event.
	 */
	public void advertiseParingCancel(SmartLight selectDevice) {
		StringBuffer stb = new StringBuffer();
		stb.append("4e574c");
		stb.append(SmartLight.hexStringToString(selectDevice.getDeviceId()));
		stb.append(SmartLight.hexStringToString(selectDevice.getGropuId()));
		stb.append("42");
		lastAppEvent = AppEvent.PARING_CANCEL;
		startAdvertise(stb.toString());
	}

	/**
	 * Sends a command by setting the adapter name to the decoded bytes of strData and advertising
	 * that name. Advertising is restarted each time, and the foreground scan is restarted to catch
	 * the reply.
	 */
	public void startAdvertise(String strData) {
		String otherStr = "";
		// The current name is saved as baseName unless it is still a payload, so stopAdvertise can
		// restore the user's name.
		if (!mBluetoothAdapter.getName().contains(PREFIX)) {
			baseName = mBluetoothAdapter.getName();
		}

		// On adapters without multiple advertisement nothing is sent, and the event set by the
		// caller stays pending.
		if (mBluetoothAdapter.isMultipleAdvertisementSupported()) {
			stopAdvertise();

			// new String uses the platform default charset; hexStringToByteArray gives one byte
			// per hex pair.
			otherStr = new String(hexStringToByteArray(strData));
			mBluetoothAdapter.setName(otherStr);

			// If the adapter already reports the new name, advertising starts at once; otherwise
			// the code waits for the rename to take effect.
			if (otherStr.equals(mBluetoothAdapter.getName())) {
				Log.i(TAG, "setName do.. ");
				advertiser = getAdvertiser(mBluetoothAdapter);
				advertiser.startAdvertising(makeAdvertiseSetting(), makeAdvertiseData(), advertiseCallBack);
				startScanByBleScanner();
			} else {
				Log.i(TAG, "setName wait.. ");
				int iWait = 0;
				// Polls up to 11 times, 200 ms apart (about 2.2 s), on the calling thread. After
				// that it advertises even if the name still differs, and any exception is only
				// printed.
				while (!otherStr.equals(mBluetoothAdapter.getName()) && iWait <= 10) {
					iWait++;
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.i(TAG, "setName retry.. :" + iWait);
				try {
					Log.i(TAG, "setName retry => do.. ");
					advertiser = getAdvertiser(mBluetoothAdapter);
					advertiser.startAdvertising(makeAdvertiseSetting(), makeAdvertiseData(), advertiseCallBack);
					startScanByBleScanner();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stops the current advertisement and puts the adapter's saved name back. Calling it with
	 * nothing running only restores the name.
	 */
	public void stopAdvertise() {
		if (advertiser != null) {
			advertiser.stopAdvertising(advertiseCallBack);
			advertiser = null;
		}
		if (mBluetoothAdapter != null) {
			if (baseName != null) {
				mBluetoothAdapter.setName(baseName);
			}
		}
	}

	private BluetoothLeAdvertiser getAdvertiser(BluetoothAdapter adapter) {
		return adapter.getBluetoothLeAdvertiser();
	}

	/**
	 * Low latency at high power, so lights pick up the command quickly. The advertisement is
	 * connectable and stops by itself after 60000 ms.
	 */
	private AdvertiseSettings makeAdvertiseSetting() {
		AdvertiseSettings.Builder build = new AdvertiseSettings.Builder();
		build.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		build.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		build.setConnectable(CONNECTABLE);
		build.setTimeout(60000);
		return build.build();
	}

	/**
	 * Only the device name is advertised, and it carries the whole command payload set by
	 * startAdvertise.
	 */
	private AdvertiseData makeAdvertiseData() {
		AdvertiseData.Builder build = new AdvertiseData.Builder();
		build.setIncludeDeviceName(true);
		return build.build();
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first. For example, "0a1f" gives
	 * {0x0A, 0x1F}, and "ff" gives (byte) 240 + 15, which is -1 or 0xFF.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0, j = 0; j < s.length(); i++, j++) {
			// Each step reads two characters: j is advanced once inside the loop and once by the
			// loop header.
			b[i] = (byte) (Character.digit(s.charAt(j), 16) << 4);
			b[i] += (byte) (Character.digit(s.charAt(++j), 16));
		}
		return b;
	}

	/**
	 * Stores a newly paired light under the channel chosen by getNextDeviceChannel, adds it to
	 * bleList in sorted order and gives it a default name from its type.
	 */
	public void addSmartartLight(SmartLight selectLight) {

		SharedPreferences.Editor editor;
		SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		editor = preferences.edit();

		// The count is taken from the channel flags before this light is added, then written as
		// iCnt + 1.
		int iCnt = 0;
		for (int i = 1; i <= 7; i++) {
			boolean res = preferences.getBoolean("boolDeviceChannel_" + i, false);
			if (res) {
				iCnt++;
			}
		}
		int iCh = getNextDeviceChannel(selectLight, preferences);

		editor.putString("lastData_" + iCh, selectLight.getLastData());
		editor.putString("paring_date_" + iCh, getNowDate());
		editor.putString("receive_date_" + iCh, getNowDate());
		// The current battery indication becomes the baseline, so checkBatteryLevel starts from it
		// instead of 0.
		selectLight.setLastBatteryIndicate(selectLight.getBatteryIngicate());
		//初期値を登録
		bleList.add(selectLight);
		sortMyData(bleList);
		editor.putBoolean("boolDeviceChannel_" + iCh, true);
		editor.putInt("count", iCnt + 1);

		String strTitle = "";
		strTitle = (selectLight.getDeviceType() == DeviceType.HL) ? "CORE" :
				(selectLight.getDeviceType() == DeviceType.TL) ? "KINETIC" : "WEARABLE";
		// Gives "SYNC CORE" for HL, "SYNC KINETIC" for TL and "SYNC WEARABLE" for any other type,
		// the same defaults the notifications fall back to.
		editor.putString("device_name_" + iCh, "SYNC " + strTitle);
		editor.apply();
	}

	/**
	 * Returns the first free channel: TL lights search upward from 1, and every other type
	 * searches downward from 7. For example, with 1 and 7 taken, TL gets 2 and the others get 6.
	 */
	public int getNextDeviceChannel(SmartLight target, SharedPreferences preferences) {
		int iCh;
		// When all seven channels are taken, TL gets 1 and the other types get 7, which reuses an
		// occupied channel.
		if (target.getDeviceType() == DeviceType.TL) {
			iCh = 1;
			for (int i = 1; i <= 7; i++) {
				boolean res = preferences.getBoolean("boolDeviceChannel_" + i, false);
				if (!res) {
					iCh = i;
					break;
				}
			}
		} else {
			// Other types start at 7 so they fill channels from the top while TL fills from the
			// bottom.
			iCh = 7;
			for (int i = 7; i >= 1; i--) {
				boolean res = preferences.getBoolean("boolDeviceChannel_" + i, false);
				if (!res) {
					iCh = i;
					break;
				}
			}
		}
		return iCh;
	}


	/**
	 * Persists the light's raw frame and receive time under the channel the light itself reports
	 * (masked to 0 to 7), not a channel looked up in bleList.
	 */
	public void updateSmartartLight(SmartLight selectLight) {

		SharedPreferences.Editor editor;
		SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		editor = preferences.edit();

		// update保存
		int iCh = selectLight.getDeviceChannel() & 7;
		editor.putString("lastData_" + iCh, selectLight.getLastData());
		editor.putString("receive_date_" + iCh, selectLight.getReceiveDate());
		editor.apply();
	}

	/**
	 * Updates the in-memory flag and its preference together, so both stay the same.
	 */
	public void updateAppSettingLightsBattery(boolean b) {
		SharedPreferences.Editor editor;
		SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		editor = preferences.edit();
		isLightsBattery = b;
		editor.putBoolean("isLightsBattery", b);
		editor.apply();
	}

	/**
	 * Same pattern as the battery setting, for isLightsSleep.
	 */
	public void updateAppSettingLightsSleep(boolean b) {
		SharedPreferences.Editor editor;
		SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		editor = preferences.edit();
		isLightsSleep = b;
		editor.putBoolean("isLightsSleep", b);
		editor.apply();
	}

	/*********************
	 * ライトモード変更
	 *********************/
	public static LampMode nextLampMode(SmartLight target) {
		// Fixed cycle FLASH, RAPID, GROUP, DAYTIME, HI, LOW and back to FLASH. OFF maps to itself,
		// so a light that is off is sent no new mode.
		LampMode nowLampMode = target.getLampMode();
		LampMode nextMode = LampMode.OFF;
		switch (nowLampMode) {
			case OFF:
				nextMode = LampMode.OFF;
				break;
			case FLASH:
				nextMode = LampMode.RAPID;
				break;
			case RAPID:
				nextMode = LampMode.GROUP;
				break;
			case GROUP:
				nextMode = LampMode.DAYTIME;
				break;
			case DAYTIME:
				nextMode = LampMode.HI;
				break;
			case HI:
				nextMode = LampMode.LOW;
				break;
			case LOW:
				nextMode = LampMode.FLASH;
				break;
		}
		return nextMode;
	}

	/**
	 * Steps the current HL mode within the enabled list from getLmapModeHLList. With one entry the
	 * mode stays; otherwise it moves to the first entry with a higher code, or wraps once it is on
	 * the last entry.
	 */
	public static LampModeHL nextLampModeHL(SmartLight target, ArrayList<LampModeHL> selectLampMode) {
		LampModeHL nowLampMode = target.getLampModeHL();
		if (selectLampMode.size() == 1) {
			return nowLampMode;
		} else if (selectLampMode.get(selectLampMode.size() - 1) == nowLampMode) {
			// Wrap case: returns the first listed mode whose code is lower than the current one,
			// which is the first list entry when the list is in rising code order.
			for (LampModeHL mode : selectLampMode) {
				if (nowLampMode.getCode() > mode.getCode()) {
					return mode;
				}
			}
		} else {
			// Returns the first listed mode with a higher code. A current mode that is not in the
			// list still finds its successor this way.
			for (LampModeHL mode : selectLampMode) {
				if (nowLampMode.getCode() < mode.getCode()) {
					return mode;
				}
			}
		}
		return nowLampMode;
	}

	/**
	 * Returns true and copies the reported state when it differs. Before that it decides whether
	 * the pending command is confirmed and advertising can stop.
	 */
	private boolean checkStateMode(SmartLight pairedLight, SmartLight target) {
		if (pairedLight.getSteteMode() != target.getSteteMode()) {

			// Turn-off-all is done when every paired light is OFF or STANDBY. For example, with
			// three lights, advertising stops only once all three report one of those states.
			if (eventOpt_isTurnOffAll) {
				int iCntStateOff = 0;
				for (SmartLight light : bleList) {
					if (StateMode.OFF == light.getSteteMode() || StateMode.STANDBY == light.getSteteMode()) {
						iCntStateOff++;
					}
				}
				if (iCntStateOff == bleList.size()) {
					stopAdvertise();
				}
			} else if (eventOpt_isTurnOnAll) {
				// Turn-on-all is done when no light is in another state than OFF, NORMAL, KINETIC
				// or BATTERY_SAFE, so a single light still in STANDBY keeps the command going.
				int iCntStateOff = 0;
				for (SmartLight light : bleList) {
					if ((StateMode.OFF == light.getSteteMode())
							|| (StateMode.NORMAL == light.getSteteMode())
							|| (StateMode.KINETIC == light.getSteteMode())
							|| (StateMode.BATTERY_SAFE == light.getSteteMode())) {
						iCntStateOff++;
					}
				}
				if (iCntStateOff == bleList.size()) {
					stopAdvertise();
				}
			} else {

				// A single on or off is confirmed when the frame's app event equals the pending
				// one and the new state fits it: a lit state for LAMP_ON, STANDBY for LAMP_OFF.
				if (AppEvent.LAMP_ON == lastAppEvent) {

					if (target.getAppEvent() == lastAppEvent) {
						if ((StateMode.NORMAL == target.getSteteMode())
								|| (StateMode.KINETIC == target.getSteteMode())
								|| (StateMode.BATTERY_SAFE == target.getSteteMode())) {

							stopAdvertise();
						}
					}

				} else if (AppEvent.LAMP_OFF == lastAppEvent) {

					if (target.getAppEvent() == lastAppEvent) {
						if ((StateMode.STANDBY == target.getSteteMode())) {
							stopAdvertise();
						}
					}
				}
			}

			// The state is stored whether or not the command was confirmed, so the screen always
			// shows what the light reports.
			pairedLight.setSteteMode(target.getSteteMode());
			return true;
		}
		return false;
	}

	/**
	 * Returns true and copies the lamp mode when it changed, stopping the advertisement if the
	 * frame confirms the mode asked for by advertiseChangeLampMode.
	 */
	private boolean checkLampMode(SmartLight pairedLight, SmartLight target) {

		// For HL lights a change of the DB_HI flag alone also counts, and both the mode and the
		// flag are copied.
		if (pairedLight.getDeviceType() == DeviceType.HL) {
			if (pairedLight.getLampModeHL() != target.getLampModeHL()
					|| pairedLight.isDB_HI() != target.isDB_HI()) {

				// Confirmation needs three things: the pending event is CHANGE_LAMP, the frame
				// reports the same event, and the frame reports targetLampModeHL.
				if (AppEvent.CHANGE_LAMP == lastAppEvent) {

					if (target.getAppEvent() == lastAppEvent) {
						if (target.getLampModeHL() == targetLampModeHL) {
							stopAdvertise();
						}
					}
				}

				pairedLight.setLampModeHL(target.getLampModeHL());
				pairedLight.setDB_HI(target.isDB_HI());
				return true;
			}

		} else {
			// Non-HL lights compare only LampMode and confirm against targetLampMode.
			if (pairedLight.getLampMode() != target.getLampMode()) {

				if (AppEvent.CHANGE_LAMP == lastAppEvent) {

					if (target.getAppEvent() == lastAppEvent) {

						if (target.getLampMode() == targetLampMode) {
							stopAdvertise();
						}
					}
				}

				pairedLight.setLampMode(target.getLampMode());

				return true;
			}
		}
		return false;
	}

	/**
	 * Copies a changed firmware version and returns true; callers use the result to refresh
	 * version displays.
	 */
	private boolean checkFwVer(SmartLight pairedLight, SmartLight target) {
		if (pairedLight.getFwVer() != target.getFwVer()) {

			pairedLight.setFwVer(target.getFwVer());

			return true;
		}
		return false;
	}

	/**
	 * Returns true and copies the option byte when it changed. Only the first changed bit among
	 * 32, 1 and 16 is matched against its eventOpt_ flag to confirm a pending option update.
	 */
	private boolean checkDeviceOption(SmartLight pairedLight, SmartLight target) {
		if (pairedLight.getDeviceOption() != target.getDeviceOption()) {

			// Confirmation happens when the new bit state equals the flag set by the switch. For
			// example, eventOpt_isModeSync true and a frame with bit 32 set stops the
			// advertisement.
			if ((pairedLight.getDeviceOption() & 32) != (target.getDeviceOption() & 32)) {

				if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

					if (eventOpt_isModeSync && (target.getDeviceOption() & 32) == 32) {
						stopAdvertise();
					} else if (!eventOpt_isModeSync && (target.getDeviceOption() & 32) != 32) {
						stopAdvertise();
					}
				}
			} else {
				// Bit 1 is checked only when bit 32 did not change, so two bits changing in one
				// frame confirm only the higher-priority one.
				if ((pairedLight.getDeviceOption() & 01) != (target.getDeviceOption() & 01)) {

					if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

						if (eventOpt_isKineticFunc && (target.getDeviceOption() & 01) == 01) {
							stopAdvertise();
						} else if (!eventOpt_isKineticFunc && (target.getDeviceOption() & 01) != 01) {
							stopAdvertise();
						}
					}
				} else {
					if ((pairedLight.getDeviceOption() & 16) != (target.getDeviceOption() & 16)) {
						if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {
							if (eventOpt_isKineticSync && (target.getDeviceOption() & 16) == 16) {
								stopAdvertise();
							} else if (!eventOpt_isKineticSync && (target.getDeviceOption() & 16) != 16) {
								stopAdvertise();
							}
						}
					}
				}
			}

			// Separately, advertising stops when an HL light clears bit 16 or a TL light clears
			// bit 2, which is the reset that the foreground callback sends for those bits.
			if (target.getDeviceType() == DeviceType.HL && (pairedLight.getDeviceOption() & 16) == 16) {
				if ((target.getDeviceOption() & 16) != 16) {
					stopAdvertise();
				}
			} else if (target.getDeviceType() == DeviceType.TL && (pairedLight.getDeviceOption() & 2) == 2) {
				if ((target.getDeviceOption() & 2) != 2) {
					stopAdvertise();
				}
			}

			// Likewise, a light whose bit 4 goes from set to clear stops the advertisement,
			// matching the reset of bit 4 for every type.
			if ((target.getDeviceOption() & 4) != 4 && (pairedLight.getDeviceOption() & 4) == 4) {
				stopAdvertise();
			}

			// The whole byte is copied, so bits that were not tested above are stored too.
			pairedLight.setDeviceOption(target.getDeviceOption());
			return true;
		}
		return false;
	}

	/**
	 * Copies a changed status byte, logs the change and returns true; the screens then read the
	 * stored status bits.
	 */
	private boolean checkDeviceStatus(SmartLight pairedLight, SmartLight target) {
		if (pairedLight.getDeviceStatus() != target.getDeviceStatus()) {

			if ((pairedLight.getDeviceStatus() & 1) != (target.getDeviceStatus() & 1)) {
				if (target.getDeviceStatus() == 1) {

				} else {

				}
			}

			if ((pairedLight.getDeviceStatus() & 6) != (target.getDeviceStatus() & 6)) {
				if ((target.getDeviceStatus() & 6) == 2) {

				} else if ((target.getDeviceStatus() & 6) == 0) {

				} else {

				}
			}

			if ((pairedLight.getDeviceStatus() & 24) != (target.getDeviceStatus() & 24)) {
				if ((target.getDeviceStatus() & 24) == 8) {

				} else if ((target.getDeviceStatus() & 24) == 16) {

				} else if ((target.getDeviceStatus() & 24) == 24) {

				} else if ((target.getDeviceStatus() & 24) == 0) {

				}
			}

			if ((pairedLight.getDeviceStatus() & 32) != (target.getDeviceStatus() & 32)) {
				if ((target.getDeviceStatus() & 32) == 32) {

				} else if ((target.getDeviceStatus() & 32) == 0) {

				}
			}

			pairedLight.setDeviceStatus(target.getDeviceStatus());

			Log.d(TAG, "Change DeviceStatus");
			return true;
		}
		return false;
	}

	/**
	 * Applies a battery reading only in the direction the light should be moving. While charging
	 * only rises are taken, otherwise only drops; the first reading after loading or pairing is
	 * always taken.
	 */
	private boolean checkBatteryLevel(SmartLight pairedLight, SmartLight target) {

		if (pairedLight.getSteteMode() == StateMode.CHARGING) {

			// For example, when charging with last 60, a frame of 70 is stored and returns true,
			// while a frame of 50 is ignored unless the entry is still flagged first.
			if (pairedLight.getLastBatteryIndicate() < target.getBatteryIngicate()) {
				pairedLight.setBatteryLevel(target.getBatteryLevel());
				pairedLight.setLastBatteryIndicate(target.getBatteryIngicate());
				return true;
			} else if (pairedLight.isFirst()) {
				pairedLight.setFirst(false);
				pairedLight.setBatteryLevel(target.getBatteryLevel());
				pairedLight.setLastBatteryIndicate(target.getBatteryIngicate());
				return true;
			}

		} else {
			// Discharge
			if (pairedLight.getLastBatteryIndicate() > target.getBatteryIngicate()) {
				pairedLight.setBatteryLevel(target.getBatteryLevel());
				pairedLight.setLastBatteryIndicate(target.getBatteryIngicate());
				return true;
			} else if (pairedLight.isFirst()) {
				pairedLight.setFirst(false);
				pairedLight.setBatteryLevel(target.getBatteryLevel());
				pairedLight.setLastBatteryIndicate(target.getBatteryIngicate());
				return true;
			}
		}
		return false;
	}

	/**
	 * SettingActivity
	 ***********************************/
	private boolean checkSettingDeviceOption(SmartLight targetSmartLight, SmartLight target) {

		// Settings-screen variant of checkDeviceOption. Each type has its own order of bits (TL:
		// 32, 1, 2, 4), and the switch for the confirmed bit gets full opacity back.
		if (targetSmartLight.getDeviceType() == DeviceType.TL) {
			if (targetSmartLight.getDeviceOption() != target.getDeviceOption()) {

				// Only the first changed bit in this order is matched against its flag, so a frame
				// that changes two bits restores only one switch.
				if ((targetSmartLight.getDeviceOption() & 32) != (target.getDeviceOption() & 32)) {

					if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

						if (eventOpt_isModeSync && (target.getDeviceOption() & 32) == 32) {
							stopAdvertise();
							((DeviceSettingActivity) context).findViewById(R.id.switch_modeSync).setAlpha(1.0f);
						} else if (!eventOpt_isModeSync && (target.getDeviceOption() & 32) != 32) {
							stopAdvertise();
							((DeviceSettingActivity) context).findViewById(R.id.switch_modeSync).setAlpha(1.0f);
						}
					}
				} else {
					if ((targetSmartLight.getDeviceOption() & 01) != (target.getDeviceOption() & 01)) {

						if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

							if (eventOpt_isKineticFunc && (target.getDeviceOption() & 01) == 01) {
								stopAdvertise();
								((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_func).setAlpha(1.0f);
							} else if (!eventOpt_isKineticFunc && (target.getDeviceOption() & 01) != 01) {
								stopAdvertise();
								((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_func).setAlpha(1.0f);
							}
						}
					} else {
						if ((targetSmartLight.getDeviceOption() & 02) != (target.getDeviceOption() & 02)) {

							if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

								if (eventOpt_isEmergencyAlert && (target.getDeviceOption() & 02) == 02) {
									stopAdvertise();
									((DeviceSettingActivity) context).findViewById(R.id.switch_emergency_alert).setAlpha(1.0f);
								} else if (!eventOpt_isEmergencyAlert && (target.getDeviceOption() & 02) != 02) {
									stopAdvertise();
									((DeviceSettingActivity) context).findViewById(R.id.switch_emergency_alert).setAlpha(1.0f);
								}
							}
						} else {
							if ((targetSmartLight.getDeviceOption() & 4) != (target.getDeviceOption() & 4)) {

								if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

									if (eventOpt_isIndivisualMode && (target.getDeviceOption() & 04) == 04) {
										stopAdvertise();
										((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_indivisual_mode).setAlpha(1.0f);
									} else if (!eventOpt_isIndivisualMode && (target.getDeviceOption() & 04) != 04) {
										stopAdvertise();
										((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_indivisual_mode).setAlpha(1.0f);
									}
								}
							}
						}
					}
				}

				targetSmartLight.setDeviceOption(target.getDeviceOption());
				return true;
			}
		} else if (targetSmartLight.getDeviceType() == DeviceType.SL) {
			// SL lights check bits 32, 16 and 4, using the mode sync, kinetic sync and individual
			// mode switches.
			if (targetSmartLight.getDeviceOption() != target.getDeviceOption()) {

				if ((targetSmartLight.getDeviceOption() & 32) != (target.getDeviceOption() & 32)) {

					if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

						if (eventOpt_isModeSync && (target.getDeviceOption() & 32) == 32) {
							stopAdvertise();
							((DeviceSettingActivity) context).findViewById(R.id.switch_modeSync).setAlpha(1.0f);
						} else if (!eventOpt_isModeSync && (target.getDeviceOption() & 32) != 32) {
							stopAdvertise();
							((DeviceSettingActivity) context).findViewById(R.id.switch_modeSync).setAlpha(1.0f);
						}
					}
				} else {
					if ((targetSmartLight.getDeviceOption() & 16) != (target.getDeviceOption() & 16)) {
						if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

							if (eventOpt_isKineticSync && (target.getDeviceOption() & 16) == 16) {
								stopAdvertise();
								((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_sync).setAlpha(1.0f);
							} else if (!eventOpt_isKineticSync && (target.getDeviceOption() & 16) != 16) {
								stopAdvertise();
								((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_sync).setAlpha(1.0f);
							}
						}
					} else {
						if ((targetSmartLight.getDeviceOption() & 4) != (target.getDeviceOption() & 4)) {
							if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {
								if (eventOpt_isIndivisualMode
										&& (target.getDeviceOption() & 4) == 4) {

									stopAdvertise();
									((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_indivisual_mode).setAlpha(1.0f);
								} else if (!eventOpt_isIndivisualMode
										&& (target.getDeviceOption() & 4) != 4) {

									stopAdvertise();
									((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_indivisual_mode).setAlpha(1.0f);
								}
							}
						}
					}
				}

				targetSmartLight.setDeviceOption(target.getDeviceOption());
				return true;
			}

		} else if (targetSmartLight.getDeviceType() == DeviceType.HL) {
			// HL
			if (targetSmartLight.getDeviceOption() != target.getDeviceOption()) {
				// HL lights check bits 16, 4 and 8; bit 8 is the remote power setting confirmed
				// through switch_allow_remote_power.
				if ((targetSmartLight.getDeviceOption() & 16) != (target.getDeviceOption() & 16)) {

					if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

						if (eventOpt_isKineticSync && (target.getDeviceOption() & 16) == 16) {
							stopAdvertise();
							((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_sync).setAlpha(1.0f);
						} else if (!eventOpt_isKineticSync && (target.getDeviceOption() & 16) != 16) {
							stopAdvertise();
							((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_sync).setAlpha(1.0f);
						}
					}
				} else {
					if ((targetSmartLight.getDeviceOption() & 4) != (target.getDeviceOption() & 4)) {

						if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

							if (eventOpt_isIndivisualMode && (target.getDeviceOption() & 04) == 04) {
								stopAdvertise();
								((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_indivisual_mode).setAlpha(1.0f);
							} else if (!eventOpt_isIndivisualMode && (target.getDeviceOption() & 04) != 04) {
								stopAdvertise();
								((DeviceSettingActivity) context).findViewById(R.id.switch_kinetic_indivisual_mode).setAlpha(1.0f);
							}
						}
					} else {
						if ((targetSmartLight.getDeviceOption() & 8) != (target.getDeviceOption() & 8)) {

							if (AppEvent.UPDATE_OPTION_SETTING == lastAppEvent) {

								if (eventOpt_isPowerSync && (target.getDeviceOption() & 8) == 8) {
									stopAdvertise();
									((DeviceSettingActivity) context).findViewById(R.id.switch_allow_remote_power).setAlpha(1.0f);
								} else if (!eventOpt_isPowerSync && (target.getDeviceOption() & 8) != 8) {
									stopAdvertise();
									((DeviceSettingActivity) context).findViewById(R.id.switch_allow_remote_power).setAlpha(1.0f);
								}
							}
						}
					}
				}

				targetSmartLight.setDeviceOption(target.getDeviceOption());
				return true;
			}
		}
		return false;
	}

	/**
	 * When the HL lamp options change, restores the opacity of each mode switch whose bit now
	 * matches its flag, copies the options and sends them again from the flags.
	 */
	private boolean checkSettingHLOption(SmartLight targetSmartLight, SmartLight target) {
		if (targetSmartLight.getLampOptHL() != target.getLampOptHL()) {
			if (AppEvent.UPDATE_OPTION_SETTING_HL == lastAppEvent) {

				if (eventOpt_isHL_HIGH && (target.getLampOptHL() & 01) == 01) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_high).setAlpha(1.0f);
					}
				} else if (!eventOpt_isHL_HIGH && (target.getLampOptHL() & 01) != 01) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_high).setAlpha(1.0f);
					}
				}
			}
			if (AppEvent.UPDATE_OPTION_SETTING_HL == lastAppEvent) {

				if (eventOpt_isHL_MIDDLE && (target.getLampOptHL() & 02) == 02) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_middle).setAlpha(1.0f);
					}
				} else if (!eventOpt_isHL_MIDDLE && (target.getLampOptHL() & 02) != 02) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_middle).setAlpha(1.0f);
					}
				}
			}
			if (AppEvent.UPDATE_OPTION_SETTING_HL == lastAppEvent) {

				if (eventOpt_isHL_LOW && (target.getLampOptHL() & 04) == 04) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_low).setAlpha(1.0f);
					}
				} else if (!eventOpt_isHL_LOW && (target.getLampOptHL() & 04) != 04) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_low).setAlpha(1.0f);
					}
				}
			}
			if (AppEvent.UPDATE_OPTION_SETTING_HL == lastAppEvent) {

				if (eventOpt_isHL_HYPERCONST && (target.getLampOptHL() & 8) == 8) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_daytime).setAlpha(1.0f);
					}
				} else if (!eventOpt_isHL_HYPERCONST && (target.getLampOptHL() & 8) != 8) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_daytime).setAlpha(1.0f);
					}
				}
			}
			if (AppEvent.UPDATE_OPTION_SETTING_HL == lastAppEvent) {

				if (eventOpt_isHL_FLASH && (target.getLampOptHL() & 16) == 16) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_flash).setAlpha(1.0f);
					}
				} else if (!eventOpt_isHL_FLASH && (target.getLampOptHL() & 16) != 16) {
					if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceSettingActivity")) {
						((DeviceSettingActivity) context).findViewById(R.id.switch_hl_mode_flash).setAlpha(1.0f);
					}
				}
			}
			// The advertisement is rebuilt from the eventOpt_isHL_ flags and not from the frame,
			// so the light is sent the values the user chose.
			targetSmartLight.setLampOptHL(target.getLampOptHL());
			advertiseUpdateHLLampOption(targetSmartLight);
			return true;
		}
		return false;
	}

	/**
	 * Forgets a paired light: clears all its channel keys, lowers count (never below 0), removes
	 * it from bleList, starts unpairing if it is reachable, then returns to MainActivity.
	 */
	public void deleteDevice(SmartLight target) {

		SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		editor = sharedPreferences.edit();


		// The channel the light reports picks the keys, so they match those written by
		// addSmartartLight only when the light holds the channel it was paired on.
		int channel = target.getDeviceChannel() & 7;
		editor.remove("boolDeviceChannel_" + channel);
		editor.remove("lastData_" + channel);
		editor.remove("paring_date_" + channel);
		editor.remove("receive_date_" + channel);
		editor.remove("device_name_" + channel);
		editor.remove("batteryStatus_" + channel);
		editor.remove("sleepStatus_" + channel);
		editor.remove("contact_" + channel);
		editor.remove("timerPos_" + channel);
		editor.remove("sensitivityPos_" + channel);
		editor.remove("battery_level_" + channel);

		// カウント減らす
		int count = sharedPreferences.getInt("count", 0);
		if (count > 0) {
			count--;
			editor.putInt("count", count);
		}
		editor.apply();

		// Removed by object identity through equals, so the caller must pass the entry from
		// bleList itself.
		bleList.remove(target);

		// A light that is OFF can't hear the request, so it is only forgotten locally and no
		// unpair request is queued.
		if (target.getSteteMode() != StateMode.OFF) {
			advertiseUnparing(target);
			unPairingList = new ArrayList<SmartLight>();
			unPairingList.add(target);
		} else {
			unPairingList = null;
		}

		// Started from the application context with FLAG_ACTIVITY_NEW_TASK, which is required when
		// starting an activity from outside an activity.
		Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Sorts in place and returns the same list. Higher type codes come first, and within one type
	 * the newer pairing date comes first.
	 */
	private static ArrayList<SmartLight> sortMyData(ArrayList<SmartLight> result) {
		Collections.sort(result, new Comparator<SmartLight>() {
			@Override
			public int compare(SmartLight data1, SmartLight data2) {
				// For example, types with codes 3 and 1 sort as 3 then 1, whatever their pairing
				// dates.
				if (data1.getDeviceType().getCode() > data2.getDeviceType().getCode()) {
					return -1;
				} else if (data1.getDeviceType().getCode() < data2.getDeviceType().getCode()) {
					return 1;
				} else {
					// If either date is missing or unparsable (0), the two count as equal, so
					// their order is left as Collections.sort's stable merge keeps it.
					Long time1 = getPairingDate(data1);
					Long time2 = getPairingDate(data2);
					if (time1 != 0 && time2 != 0) {
						if (getPairingDate(data1) > getPairingDate(data2)) {
							return -1;
						} else if (time1 < time2) {
							return 1;
						} else {
							return 0;
						}
					} else {
						return 0;
					}
				}
			}
		});
		return result;
	}

	/**
	 * Second-resolution local time in the pattern every date key uses, so values written here can
	 * be parsed by the other date readers.
	 */
	public static String getNowDate() {
		final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		final java.util.Date date = new java.util.Date(System.currentTimeMillis());
		return sdf.format(date);
	}

	/**
	 * Returns the pairing time in epoch milliseconds, or 0 when the date is null or unparsable,
	 * which sortMyData treats as unknown.
	 */
	public static Long getPairingDate(SmartLight target) {
		Long time = 0L;
		if (target.getParingDate() != null) {
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			try {
				java.util.Date d = sdf.parse(target.getParingDate());
				time = d.getTime();

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * Marks each paired light not heard for more than OFF_TIMER (10000 ms) as OFF, redraws the
	 * detail screen as off when it is showing, and refreshes the main power button if any light
	 * changed.
	 */
	public void checkDeviceOff() {


		boolean bFullBatteryOff = false;
		// 受信した機器の最終受信時間より１０秒以上あると　接続OFF
		if (bleList != null && bleList.size() != 0) {
			// Lights already OFF are skipped, so each light triggers the redraw only once when it
			// goes quiet.
			for (SmartLight pairedLight : bleList) {

				if (pairedLight.getReceiveDate() != null) {
					java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
					try {
						java.util.Date d = sdf.parse(pairedLight.getReceiveDate());
						Long periodTime = d.getTime();
						Long nowTime = new Date().getTime();

						// For example, a receive time 12 s ago gives 12000 > 10000, so the light
						// becomes OFF; one 9 s ago stays as it was.
						if ((nowTime - periodTime) > (Common.OFF_TIMER)) {
							if (pairedLight.getSteteMode() == StateMode.OFF) {
							} else {
								bFullBatteryOff = true;

								pairedLight.setSteteMode(StateMode.OFF);

								// The detail screen is switched to the off-layout: dim device
								// image, hidden Find Me and connected marks, and switches disabled
								// except on HL lights.
								if (context.getClass().getName().equals("com.fenmeno.cateyesync.DeviceActivity")) {
									LinearLayout lLayout = ((DeviceActivity) context).findViewById(R.id.layout_power_onDevice);
									lLayout.removeAllViews();
									((DeviceActivity) context).getLayoutInflater().inflate(R.layout.test_sub_off, lLayout);

									Switch sw_ic_mode_sync = ((DeviceActivity) context).findViewById(R.id.switch_modeSync);
									Switch sw_ic_kinetic = ((DeviceActivity) context).findViewById(R.id.switch_kinetic);


									ImageView imageview = ((DeviceActivity) context).findViewById(R.id.selectedDevice);
									imageview.setAlpha(0.5f);
									if (pairedLight.getDeviceType() == DeviceType.SL) {
										imageview.setImageResource(R.drawable.sl_0);
									} else if (pairedLight.getDeviceType() == DeviceType.TL) {
										imageview.setImageResource(R.drawable.tl_0);
									} else {
										imageview.setImageResource(R.drawable.hl_0);
									}

									View findMe = ((DeviceActivity) context).findViewById(R.id.imageView_findMe);
									findMe.setVisibility(View.INVISIBLE);

									if (pairedLight.getDeviceType() != DeviceType.HL) {
										sw_ic_kinetic.setEnabled(false);
										sw_ic_mode_sync.setEnabled(false);
									}

									ImageView imageViewCheck = ((DeviceActivity) context).findViewById(R.id.imageView_connected);
									TextView tvBatteryOff = ((DeviceActivity) context).findViewById(R.id.textConnected);

									ImageView imageBattery = ((DeviceActivity) context).findViewById(R.id.imageView_powerOff);

									// The off button keeps the power permission or individual mode
									// image, and is then dimmed in either case.
									if (isAllDevicesPowerSwitchDisable(pairedLight)) {
										imageBattery.setImageResource(R.drawable.power_off);
									} else if (isIndivisualModeEnable(pairedLight)) {
										imageBattery.setImageResource(R.drawable.home_individual);
									}

									imageBattery.setAlpha(0.5f);
									imageViewCheck.setVisibility(View.INVISIBLE);

									// The connected label is replaced with the light's last
									// receive time as formatted by getReceiveDateMin.
									tvBatteryOff.setText(pairedLight.getReceiveDateMin());

									imageBattery.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (lastAppEvent == AppEvent.DOUBLE_CLICK) {
												Context context = v.getContext();
												LayoutInflater inflator = (LayoutInflater) context
														.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
												View layout = inflator.inflate(R.layout.custom_dialog7, (ViewGroup) ((DeviceActivity) context).findViewById(R.id.layout_root));
												final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
												tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

												// 表示するViewを取得
												View ok = layout.findViewById(R.id.ok);
												ok.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														tap_hold.dismiss();
													}
												});
												lastAppEvent = null;
											} else {
												lastAppEvent = AppEvent.DOUBLE_CLICK;
											}
										}
									});
								}
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

			// Only when some light just went OFF is the main screen redrawn, with the same
			// power-button rules as the foreground callback.
			if (bFullBatteryOff) {
				if (context.getClass().getName().equals("com.fenmeno.cateyesync.MainActivity")) {

					adapter.setBleList(bleList);
					adapter.notifyDataSetChanged();

					ImageView powerOn = ((MainActivity) context).findViewById(R.id.powerOn);
					int iCnt = 0;
					for (SmartLight pairedLight : bleList) {
						if (pairedLight.getSteteMode() == StateMode.NORMAL
								|| pairedLight.getSteteMode() == StateMode.KINETIC
								|| pairedLight.getSteteMode() == StateMode.BATTERY_SAFE) {
							iCnt++;
						}
					}
					if (iCnt > 0) {
						powerOn.setImageResource(R.drawable.poweron_g);
						powerOn.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								eventOpt_isTurnOffAll = true;
								Intent intent = new Intent(getBaseContext(), TurnOffAllService.class);
								startService(intent);
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (eventOpt_isTurnOffAll) {
											eventOpt_isTurnOffAll = false;
										}
										stopService(intent);
									}
								}, 1000 * 5L);
								return true;
							}
						});

						powerOn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (lastAppEvent == AppEvent.DOUBLE_CLICK) {
									Context context = v.getContext();
									LayoutInflater inflator = (LayoutInflater) context
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View layout = inflator.inflate(R.layout.custom_dialog7, (ViewGroup) ((MainActivity) context).findViewById(R.id.layout_root));
									final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
									tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

									// 表示するViewを取得
									View ok = layout.findViewById(R.id.ok);
									ok.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											tap_hold.dismiss();
										}
									});
									lastAppEvent = null;
								} else {
									lastAppEvent = AppEvent.DOUBLE_CLICK;
								}
							}
						});

					} else {
						powerOn.setImageResource(R.drawable.power_off);
						powerOn.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								eventOpt_isTurnOnAll = true;
								Intent intent = new Intent(getBaseContext(), TurnOnAllService.class);
								startService(intent);
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (eventOpt_isTurnOnAll) {
											eventOpt_isTurnOnAll = false;
										}
										stopService(intent);
									}
								}, 1000 * 5L);
								return true;

							}
						});

						powerOn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (lastAppEvent == AppEvent.DOUBLE_CLICK) {
									Context context = v.getContext();
									LayoutInflater inflator = (LayoutInflater) context
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View layout = inflator.inflate(R.layout.custom_dialog7, (ViewGroup) ((MainActivity) context).findViewById(R.id.layout_root));
									final AlertDialog tap_hold = new AlertDialog.Builder(context).setView(layout).show();
									tap_hold.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

									// 表示するViewを取得
									View ok = layout.findViewById(R.id.ok);
									ok.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											tap_hold.dismiss();
										}
									});
									lastAppEvent = null;
								} else {
									lastAppEvent = AppEvent.DOUBLE_CLICK;
								}
							}
						});
					}
				}
			}


		}
	}

	/**
	 * Lists the HL modes enabled in the lamp-option bits, in the fixed order HI, MID, LOW,
	 * HYPER_CONST, FLASH. For example, options 37 (bits 1, 4 and 32) give [HI, LOW].
	 */
	public static ArrayList<LampModeHL> getLmapModeHLList(SmartLight target) {
		ArrayList<LampModeHL> list = new ArrayList<>();

		int iOpt = target.getLampOptHL();
		if ((iOpt & 1) == 1) {
			list.add(LampModeHL.HI);
		}
		if ((iOpt & 2) == 2) {
			list.add(LampModeHL.MID);
		}
		if ((iOpt & 4) == 4) {
			list.add(LampModeHL.LOW);
		}
		if ((iOpt & 8) == 8) {
			list.add(LampModeHL.HYPER_CONST);
		}
		if ((iOpt & 16) == 16) {
			list.add(LampModeHL.FLASH);
		}

		return list;
	}

	/**
	 * Formats three parts of val as two lowercase hex digits each, then upper-cases the result, so
	 * it is always six characters.
	 */
	private String getFixGroupId(int val) {

		// val & 63 gives 0 to 63. For example, val 5000 gives 8, so "08".
		int iv0 = val & 63;
		int iv1 = (val / 4096) & 63;
		// For val below 262144, the range used by advertiseParingRequest, this is 0, so the id
		// ends in "00". For example, val 5000 gives "080100".
		int iv2 = val / 262144;

		String sb0 = String.format("%02x", iv0);
		String sb1 = String.format("%02x", iv1);
		String sb2 = String.format("%02x", iv2);

		return (sb0 + sb1 + sb2).toUpperCase();
	}

	/**
	 * One marker per paired light, the current one (index + 1) different from the others,
	 * separated by two wide spaces. With three lights and index 1 it is other, current, other.
	 */
	public String getPageIndicator() {
		StringBuffer sb = new StringBuffer();
		int iMax = bleList.size();
		int iCurrent = index + 1;
		for (int i = 1; i <= iMax; i++) {
			if (iCurrent == i) {
				sb.append("\u25cf");
			} else {
				sb.append("\u3007");
			}
			if (i != iMax) {
				sb.append("\u3000\u3000");
			}
		}
		return sb.toString();
	}

	/**
	 * Starts the service now and also schedules it as a periodic job every 15 minutes (900000 ms,
	 * the shortest period JobScheduler allows). On Android O and later it is started as a
	 * foreground service.
	 */
	public void startAlerm1Service(){
		ComponentName srvComponent = new ComponentName(this, ExampleJobService.class);
		Intent startServiceIntent = new Intent(getBaseContext(), ExampleJobService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(startServiceIntent);
		} else {
			startService(startServiceIntent);
		}

		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_ALERM_1, srvComponent);
		// Scheduling with the same id replaces any earlier job with that id instead of adding a
		// second one.
		builder.setPeriodic(1000 * 60 * 15);
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(builder.build());
	}

	/**
	 * Stops the running service and cancels the periodic job with the matching id.
	 */
	public void stopAlerm1Service(){
		Intent stopServiceIntent = new Intent(getBaseContext(), ExampleJobService.class);
		stopService(stopServiceIntent);

		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.cancel(JOB_ID_ALERM_1);
	}

	/**
	 * Same pattern for the emergency job, but always started with startService, even on Android O
	 * and later.
	 */
	public void startAlerm2Service(){
		ComponentName srvComponent = new ComponentName(this, EmergencyJobService.class);
		Intent startServiceIntent = new Intent(getBaseContext(), EmergencyJobService.class);
		startService(startServiceIntent);

		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_ALERM_2, srvComponent);
		builder.setPeriodic(1000 * 60 * 15);
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(builder.build());

	}

	/**
	 * Cancels only JOB_ID_ALERM_2, leaving the other jobs scheduled.
	 */
	public void stopAlerm2Service(){
		Intent stopServiceIntent = new Intent(getBaseContext(), EmergencyJobService.class);
		stopService(stopServiceIntent);

		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.cancel(JOB_ID_ALERM_2);
	}

	/**
	 * Same pattern for the job that checks for lights that have gone quiet.
	 */
	public void startCheckDeviceOffService(){
		ComponentName srvComponent = new ComponentName(this, CheckDeviceJobService.class);
		Intent startServiceIntent = new Intent(getBaseContext(), CheckDeviceJobService.class);
		startService(startServiceIntent);

		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_CHECK_DEVICE_OFF, srvComponent);
		builder.setPeriodic(1000 * 60 * 15);
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(builder.build());
	}

	public void stopCheckDeviceOffService(){
		Intent stopServiceIntent = new Intent(getBaseContext(), CheckDeviceJobService.class);
		stopService(stopServiceIntent);

		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.cancel(JOB_ID_CHECK_DEVICE_OFF);
	}

	/**
	 * Same pattern for the job under JOB_ID_GET_JSON.
	 */
	public void startGetJsonService(){
		ComponentName srvComponent = new ComponentName(this, GetJsonJobService.class);
		Intent startServiceIntent = new Intent(getBaseContext(), GetJsonJobService.class);
		startService(startServiceIntent);

		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID_GET_JSON, srvComponent);
		builder.setPeriodic(1000 * 60 * 15);
		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.schedule(builder.build());
	}

	public void stopGetJsonService(){
		Intent stopServiceIntent = new Intent(getBaseContext(), GetJsonJobService.class);
		stopService(stopServiceIntent);

		JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.cancel(JOB_ID_GET_JSON);
	}

	/**
	 * A light counts as unreachable exactly when its state is OFF.
	 */
	public boolean isNotConnected(SmartLight light) {
		return (light.getSteteMode() == StateMode.OFF);
	}

	/**
	 * True when no non-HL light other than target is paired, meaning HL lights are ignored. For
	 * example, an SL plus a TL gives false for either one.
	 */
	public boolean isNotOtherSyncDevicePairing(SmartLight target) {
		for (SmartLight pairedLight : bleList) {
			if (pairedLight.getDeviceType() != DeviceType.HL) {
				if (!pairedLight.getDeviceId().equals(target.getDeviceId())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True unless some paired TL light has option bit 1 set; the SL kinetic switch is disabled in
	 * that case.
	 */
	public boolean isNotExistKineticDevice() {
		for (SmartLight pairedLight : bleList) {
			if (pairedLight.getDeviceType() == DeviceType.TL) {
				if ((pairedLight.getDeviceOption() & 1) == 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True when no contact JSON, or an empty one, is stored for the light's channel.
	 */
	public boolean isNotExistContact(SmartLight target) {
		SharedPreferences preferences = context.getSharedPreferences("DataSave", MODE_PRIVATE);
		int channel = target.getDeviceChannel() & 7;
		String json = preferences.getString("contact_" + channel, "");
		return json.length() <= 0;
	}

	/**
	 * Reads latest.json from the app's private files and compares the version under modelNamne,
	 * then the lower-cased device type, with the light's firmware. A missing file returns false.
	 */
	public boolean isExistFirmwareUpdate(SmartLight target, String modelNamne) {

		StringBuilder sbJson = new StringBuilder();
		try {
			// The whole file is joined into one string without line breaks, which JSON parsing
			// doesn't need.
			FileInputStream fis = openFileInput("latest.json");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String readBuf;
			while ((readBuf = br.readLine()) != null) {
				sbJson.append(readBuf);
			}
			br.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}

		int iLatestFwVer = 0;
		try {
			// The device type value is lower-cased to form the second key, so the JSON keys must
			// be lower case.
			String valType = target.getDeviceType().getValue().toLowerCase();

			JSONObject rootJson = new JSONObject(sbJson.toString());
			// A missing key or invalid JSON is caught below and leaves the latest version at 0, so
			// no update is reported.
			iLatestFwVer = Integer.parseInt(rootJson.getJSONObject(modelNamne).getJSONObject(valType).getString("version"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// An update exists only when the listed version is strictly greater; equal versions give
		// false.
		return (iLatestFwVer > target.getFwVer()) ? true : false;
	}

	/**
	 * Individual mode is option bit 4; the screens show the individual-mode images and orange
	 * checks when it is set.
	 */
	public boolean isIndivisualModeEnable(SmartLight target) {
		return (target.getDeviceOption() & 04) == 04;
	}

	/**
	 * Only HL lights can block remote power, when option bit 8 is clear; every other type always
	 * returns false.
	 */
	public boolean isAllDevicesPowerSwitchDisable(SmartLight target) {
		if (target.getDeviceType() == DeviceType.HL) {
			return (target.getDeviceOption() & 8) != 8;
		} else {
			return false;
		}
	}

	/**
	 * Tests bits of the current HL lamp mode's code and not of the enabled-mode options; non-HL
	 * lights always give false.
	 */
	public boolean isHLLampModeHiEnable(SmartLight target) {
		return target.getDeviceType() == DeviceType.HL && (target.getLampModeHL().getCode() & 1) == 1;
	}

	public boolean isHLLampModeMidEnable(SmartLight target) {
		return target.getDeviceType() == DeviceType.HL && (target.getLampModeHL().getCode() & 2) == 2;
	}

	public boolean isHLLampModeLowEnable(SmartLight target) {
		return target.getDeviceType() == DeviceType.HL && (target.getLampModeHL().getCode() & 4) == 4;
	}

	public boolean isHLLampModeHyperConstEnable(SmartLight target) {
		return target.getDeviceType() == DeviceType.HL && (target.getLampModeHL().getCode() & 8) == 8;
	}

	///////////NOTIFICATION
	public void showBikeFallNotification(int time) {

		// timerPos 0, 1 and 2 select the message; any other value posts the notification with
		// empty text.
		String str = "";
		switch (time) {
			case 0:
				str = getString(R.string.emergency_message);
				break;
			case 1:
				str = getString(R.string.emergency_message_5);
				break;
			case 2:
				str = getString(R.string.emergency_message_10);
				break;
		}

		// Shares id 1 with the battery notification, so either one replaces the other in the
		// shade.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			String channelId = "channel_1";
			String channelName = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			notificationManager.createNotificationChannel(channel);
			notificationManager.notify(1,
					new Notification.Builder(this, channelId)
							.setSmallIcon(R.drawable.appicon_notification)
							.setContentTitle(getString(R.string.bike_fall_detected))
							.setContentText(str)
							.build());
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.appicon_notification)
					.setContentTitle(getString(R.string.bike_fall_detected))
					.setContentText(str);

			Notification notification = builder.build();
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
			notificationManager.notify(1, notification);
		}

	}

	/**
	 * Posts the recovery notice under id 2, the id the sleep notification also uses.
	 */
	public void showBikeFalRecoverylNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			String channelId = "channel_2";
			String channelName = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			notificationManager.createNotificationChannel(channel);
			notificationManager.notify(2,
					new Notification.Builder(this, channelId)
							.setSmallIcon(R.drawable.appicon_notification)
							.setContentTitle(getString(R.string.recoverd_from_bike))
							.setContentText(getString(R.string.bike_return_normal))
							.build());
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.appicon_notification)
					.setContentTitle(getString(R.string.recoverd_from_bike))
					.setContentText(getString(R.string.bike_return_normal));

			Notification notification = builder.build();
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
			notificationManager.notify(2, notification);
		}
	}

	/**
	 * Posts under id 3, which no other notification in this class uses.
	 */
	public void showEmergenecyAlertSentNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			String channelId = "channel_3";
			String channelName = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			notificationManager.createNotificationChannel(channel);
			notificationManager.notify(3,
					new Notification.Builder(this, channelId)
							.setSmallIcon(R.drawable.appicon_notification)
							.setContentTitle(getString(R.string.emergency_alert_sent))
							.setContentText(getString(R.string.detected_accident))
							.build());
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
					.setSmallIcon(R.drawable.appicon_notification)
					.setContentTitle(getString(R.string.emergency_alert_sent))
					.setContentText(getString(R.string.detected_accident));

			Notification notification = builder.build();
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
			notificationManager.notify(3, notification);
		}
	}

	/**
	 * A null list (no search started) means nothing was paired this turn. Matching is by device id
	 * only.
	 */
	private boolean isPairedInThisTurn(SmartLight target, ArrayList<SmartLight> pairedList) {
		if (pairedList == null) {
			return false;
		}

		for (SmartLight devce : pairedList) {
			if(target.getDeviceId().equals(devce.getDeviceId())){
				return true;
			}
		}
		return false;
	}

	public static void LogOutputsharedData(SharedPreferences preferences) {
		for (int i = 1; i < 8; i++) {
		}
	}
}
