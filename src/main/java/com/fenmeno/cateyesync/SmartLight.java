/*
 * Decodes a fixed-position status string from a light into typed fields, and turns its battery
 * reading into a charge indicator from 0 to 100 in steps of 10. init slices the string at the
 * index constants. Each character carries one byte offset by the code of '0'; getHexStr and
 * printHexBinary remove that offset and render it as hex, and hexStringToInt16 turns the hex back
 * into a signed int for the myEnum lookups. getBatteryIngicate first calls
 * getBatteryVoltageByLevel, which picks a level-to-voltage table by device type, state and lamp
 * mode, and then grades that voltage against threshold tables chosen the same way. Callers supply
 * lastLampMode and lastLampModeHL as fallback modes, and one charging case writes 90 into
 * lastBatteryIndicate.
 */
package com.fenmeno.cateyesync;

import android.util.Log;

import com.fenmeno.cateyesync.myEnum.AppEvent;
import com.fenmeno.cateyesync.myEnum.DeviceType;
import com.fenmeno.cateyesync.myEnum.LampMode;
import com.fenmeno.cateyesync.myEnum.LampModeHL;
import com.fenmeno.cateyesync.myEnum.LeaderCmd;
import com.fenmeno.cateyesync.myEnum.StateMode;

import java.nio.ByteBuffer;

/**
 * Instances are mutable: each init call overwrites every parsed field from a new string, while the
 * dates, the first flag and the last* fields keep whatever callers set until they set them again.
 */
public class SmartLight {
	/**
	 * The device ID occupies characters 3 to 6; END values are exclusive substring bounds, so four
	 * characters become eight hex digits.
	 */
	public static final int BEGIN_DEVICE_ID = 3;
	public static final int END_DEVICE_ID = 7;
	/**
	 * The group ID starts where the device ID ends and stops at the device-type position, so
	 * characters 7 to 9 become six hex digits.
	 */
	private static final int BEGIN_GROUP_ID = 7;
	private static final int END_GROUP_ID = 10;
	/**
	 * Each IDX_ constant names one character that sendDataToInt reads as a single signed byte;
	 * positions 21 to 26 are not read by init.
	 */
	private static final int IDX_DEVICE_TYPE = 10;
	private static final int IDX_LEADED_CMD = 11;
	private static final int IDX_STATE_MODE = 12;
	/**
	 * init decodes this one byte three ways: whole for LampMode, its low nibble for LampModeHL,
	 * and bit 0x20 for isDB_HI.
	 */
	private static final int IDX_LAMP_MODE = 13;
	private static final int IDX_DEVICE_CHANNEL = 14;
	private static final int IDX_BATTERY_LEVEL = 15;
	private static final int IDX_DEVICE_OPT = 16;
	/**
	 * getBatteryIngicate tests bits 0x06 of the value read here to choose between 90 and 100 at
	 * the top of a charge.
	 */
	private static final int IDX_DEVICE_STATUS = 17;
	private static final int IDX_HL_LAMP_OPT = 18;
	private static final int IDX_FW_VER = 19;
	private static final int IDX_ACK = 20;
	/**
	 * The XOR field spans characters 27 and 28, so the input needs at least 29 characters or
	 * substring throws StringIndexOutOfBoundsException during init.
	 */
	private static final int BEGIN_XOR = 27;
	private static final int END_XOR = 29;

	/**
	 * Raw string passed to the last init call, or whatever setLastData stored after it.
	 */
	private String lastData;

	private String deviceId;
	/**
	 * Six uppercase hex digits built from characters 7 to 9, kept as a string rather than a
	 * number.
	 */
	private String gropuId;

	private DeviceType deviceType;
	private LampMode lampMode;
	private LampModeHL lampModeHL;


	private LeaderCmd leaderCmd;
	/**
	 * Together with the device type, this state chooses between the charging table and the
	 * per-lamp-mode tables in both battery methods.
	 */
	private StateMode steteMode;

	/**
	 * Set from bit 0x20 of the lamp-mode byte; for HL devices in the NORMAL, KINETIC, BATTERY_SAFE
	 * and OFF states it forces the HI tables.
	 */
	private boolean isDB_HI = false;

	private boolean isFirst = false;

	private int deviceChannel = 0;
	/**
	 * Signed byte from position 15, so it lies in -128..127; the voltage tables compare it against
	 * bands that mostly fall between 30 and 50.
	 */
	private int batteryLevel = 0;
	private int deviceOption = 0;
	private int deviceStatus = 0;
	private int lampOptHL = 0;
	private int fwVer = 0;
	/**
	 * Holds the value of character 27 only, because hexStringToInt16 returns just the first
	 * decoded byte of the two-character field.
	 */
	private int xor = 0;

	/**
	 * Looked up from the byte at the ack position, the last single character init reads.
	 */
	private AppEvent appEvent;

	/**
	 * Plain strings set by callers; init does not touch them, and only getReceiveDateMin derives
	 * anything from receiveDate.
	 */
	private String paringDate;
	private String receiveDate;
	/**
	 * getBatteryIngicate writes 90 here when a charging device reaches the top voltage band
	 * without both status bits 0x06 set; otherwise only setLastBatteryIndicate changes it.
	 */
	private int lastBatteryIndicate;
	/**
	 * Fallback for TL and other non-HL devices: both battery methods use it when the state is none
	 * of NORMAL, KINETIC, BATTERY_SAFE, OFF or CHARGING, and they use HI when it is null. init
	 * never sets it.
	 */
	private LampMode lastLampMode;
	/**
	 * The same fallback role for HL devices, read through getlastLampModeHL.
	 */
	private LampModeHL lastLampModeHL;

	/**
	 * Parses the whole string in one pass, each field read independently by position. lastData is
	 * stored before any substring runs, and a string that is too short throws partway through,
	 * leaving the fields parsed before the failing position already updated and the rest from the
	 * previous call.
	 */
	public void init(String hex_str) {
		setLastData(hex_str);

		// Example: if characters 3 to 6 are "1234", each code minus '0' gives 1, 2, 3, 4, so the
		// ID is "01020304".
		setDeviceId(getHexStr(hex_str, BEGIN_DEVICE_ID, END_DEVICE_ID));
		setGropuId(getHexStr(hex_str,BEGIN_GROUP_ID,END_GROUP_ID));
		// Each single-position field goes through sendDataToInt and then a static lookup on its
		// enum, which receives the signed byte value.
		setDeviceType(DeviceType.getDeviceType(sendDataToInt(hex_str,IDX_DEVICE_TYPE)));
		setLeaderCmd(LeaderCmd.getLeaderCmd(sendDataToInt(hex_str,IDX_LEADED_CMD)));
		setSteteMode(StateMode.getStateMode(sendDataToInt(hex_str,IDX_STATE_MODE)));
		setLampMode(LampMode.getLampMode(sendDataToInt(hex_str,IDX_LAMP_MODE)));
		// Masking works on the signed int; a lamp byte of 0x23 gives LampMode the value 35,
		// LampModeHL the value 3, and isDB_HI true because 0x23 & 0x20 is 0x20.
		setLampModeHL(LampModeHL.getLampModeHL(sendDataToInt(hex_str,IDX_LAMP_MODE) & 0x0f));
		setDB_HI((sendDataToInt(hex_str,IDX_LAMP_MODE) & 0x20) == 0x20);
		setAppEvent(AppEvent.getAppEvent(sendDataToInt(hex_str,IDX_ACK)));
		setDeviceChannel(sendDataToInt(hex_str,IDX_DEVICE_CHANNEL));

		setBatteryLevel(sendDataToInt(hex_str,IDX_BATTERY_LEVEL));
		setDeviceOption(sendDataToInt(hex_str,IDX_DEVICE_OPT));
		setDeviceStatus(sendDataToInt(hex_str,IDX_DEVICE_STATUS));
		setLampOptHL(sendDataToInt(hex_str,IDX_HL_LAMP_OPT));
		setFwVer(sendDataToInt(hex_str,IDX_FW_VER));
		// The two-index overload renders characters 27 and 28 as four hex digits, but
		// hexStringToInt16 keeps only the first byte, so character 27 alone decides xor.
		setXor(sendDataToInt(hex_str,BEGIN_XOR,END_XOR));
	}


	/**
	 * Reads one character as a byte: getHexStr strips the '0' offset into two hex digits, and
	 * hexStringToInt16 turns them back into a signed int, so '5' gives 5 and '/' gives -1.
	 */
	private static int sendDataToInt(String hex_str,int idx) {
		return hexStringToInt16(getHexStr(hex_str,idx));
	}
	/**
	 * Range form; only the first character of the range affects the result, because
	 * hexStringToInt16 returns the first decoded byte.
	 */
	private static int sendDataToInt(String hex_str,int idx1, int idx2) {
		return hexStringToInt16(getHexStr(hex_str,idx1,idx2));
	}

	/**
	 * Decodes hex digit pairs into bytes and returns the first byte as a signed value: "05" gives
	 * 5, "FF" gives -1 and "0102" gives 1. An empty string leaves the buffer empty and get()
	 * throws BufferUnderflowException; an odd length throws StringIndexOutOfBoundsException when
	 * it reaches for the missing second digit.
	 */
	public static int hexStringToInt16(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Character.digit returns -1 for a non-hex character, and that -1 is folded into the
			// byte rather than rejected.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		// ByteBuffer.get reads position 0, and widening the byte to int sign-extends it, so values
		// 0x80 to 0xFF come back negative.
		return ByteBuffer.wrap(data).get();
	}

	/**
	 * Public so that callers can render any slice the same way init renders the IDs; idx2 is
	 * exclusive.
	 */
	public static String getHexStr(String str, int idx1, int idx2) {
		// String.getBytes uses the platform default charset, so an ASCII character becomes one
		// byte, while a character outside ASCII can become several bytes, each printed as its own
		// pair.
		return printHexBinary(str.substring(idx1,idx2).getBytes());
	}

	/**
	 * Variant that prints the raw character codes without removing the '0' offset, so "5" becomes
	 * "35" instead of "05".
	 */
	private static String getHexStr2(String str, int idx1, int idx2) {
		return printHexBinary2(str.substring(idx1,idx2).getBytes());
	}

	/**
	 * Shorthand for a one-character slice, giving exactly two hex digits for an ASCII character.
	 */
	private static String getHexStr(String str, int idx) {
		return getHexStr(str,idx, idx + 1);
	}

	private static String getHexStr2(String str, int idx) {
		return getHexStr2(str,idx, idx + 1);
	}

	/**
	 * Renders each byte after subtracting the code of '0', as two uppercase digits per byte.
	 */
	private static String printHexBinary(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Subtracting '0' turns the transmitted character back into its byte value: '5' gives
			// 5, 'A' gives 17 and '/' gives -1.
			int v = bytes[j] - '0';
			// The shift and both masks take the low eight bits of v in two's complement, so -1
			// prints as FF rather than as a negative number.
			hexChars[j * 2] = hexArray[(v >> 4) & 0x0f];
			hexChars[j * 2 + 1] = hexArray[v & 0x0f];
		}
		return new String(hexChars);
	}

	/**
	 * Same loop as printHexBinary without the subtraction; a negative byte still prints as its low
	 * eight bits.
	 */
	private static String printHexBinary2(byte[] bytes) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] ;
			hexChars[j * 2] = hexArray[(v >> 4) & 0x0f];
			hexChars[j * 2 + 1] = hexArray[v & 0x0f];
		}
		return new String(hexChars);
	}

	/**
	 * Reverses printHexBinary's offset: each hex pair is parsed, the code of '0' is added back,
	 * and the resulting byte is printed as hex again. So "05" becomes "35", and "FF" sums to 303,
	 * which wraps to 0x2F and gives "2F". Odd-length input throws StringIndexOutOfBoundsException,
	 * as in hexStringToInt16.
	 */
	public static String hexStringToString(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Adding '0' before the cast lets the sum exceed 255; the byte cast keeps only its low
			// eight bits.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16) + '0');
		}
		// This second half is the same rendering loop as printHexBinary2.
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[data.length * 2];
		for ( int j = 0; j < data.length; j++ ) {
			int v = data[j] ;
			hexChars[j * 2] = hexArray[(v >> 4) & 0x0f];
			hexChars[j * 2 + 1] = hexArray[v & 0x0f];
		}
		return new String(hexChars);
	}

	public String getLastData() {
		return lastData;
	}

	/**
	 * Only stores the string; it does not re-parse it, so the decoded fields keep the values from
	 * the last init.
	 */
	public void setLastData(String idx) {
		this.lastData = idx;
	}

	public String getDeviceId() {
		return deviceId;
	}

	private void setDeviceId(String idx) {
		this.deviceId = idx;
	}

	public String getGropuId() {
		return gropuId;
	}

	public void setGropuId(String idx) {
		this.gropuId = idx;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType idx) {
		this.deviceType = idx;
	}

	public StateMode getSteteMode() {
		return steteMode;
	}

	public void setSteteMode(StateMode idx) {
		this.steteMode = idx;
	}

	public LampMode getLampMode() {
		return lampMode;
	}

	public void setLampMode(LampMode idx) {
		this.lampMode = idx;
	}

	public LampModeHL getLampModeHL() {
		return lampModeHL;
	}

	public void setLampModeHL(LampModeHL idx) {
		this.lampModeHL = idx;
	}

	private void setLeaderCmd (LeaderCmd idx) {
		this.leaderCmd = idx;
	}

	public int getDeviceChannel() {
		return deviceChannel;
	}

	private void setDeviceChannel (int idx) {
		this.deviceChannel = idx;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel (int idx) {
		this.batteryLevel = idx;
	}

	public int getDeviceOption() {
		return deviceOption;
	}

	public void setDeviceOption (int idx) {
		this.deviceOption = idx;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus (int idx) {
		this.deviceStatus = idx;
	}

	public int getLampOptHL() {
		return lampOptHL;
	}

	public void setLampOptHL (int idx) {
		this.lampOptHL = idx;
	}

	public int getFwVer() {
		return fwVer;
	}

	public void setFwVer (int idx) {
		this.fwVer = idx;
	}

	public AppEvent getAppEvent() {
		return appEvent;
	}

	private void setAppEvent (AppEvent idx) {
		this.appEvent = idx;
	}

	private void setXor (int idx) {
		this.xor = idx;
	}

	public void setParingDate(String idx){
		paringDate = idx;
	}

	public String getParingDate(){
		return paringDate;
	}

	public void setReceiveDate(String idx){
		receiveDate = idx;
	}

	public String getReceiveDate(){
		return receiveDate;
	}

	/**
	 * Drops the last three characters of receiveDate, so a 10-character value keeps its first 7;
	 * it throws if receiveDate is null or shorter than three characters.
	 */
	public String getReceiveDateMin(){
		return receiveDate.substring(0, receiveDate.length() - 3);
	}

	public int getLastBatteryIndicate(){
		return lastBatteryIndicate;
	}

	public void setLastBatteryIndicate(int $idx){
		lastBatteryIndicate = $idx;
	}

	public LampMode getLastLampMode(){
		return lastLampMode;
	}

	/**
	 * init never touches this value; only callers set the fallback mode that the battery methods
	 * use outside the listed states.
	 */
	public void setLastLampMode(LampMode idx){
		lastLampMode = idx;
	}

	public LampModeHL getlastLampModeHL(){
		return lastLampModeHL;
	}

	public void setLastLampModeHL(LampModeHL idx){
		lastLampModeHL = idx;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public void setFirst(boolean first) {
		isFirst = first;
	}

	public boolean isDB_HI() {
		return isDB_HI;
	}

	/**
	 * Public setter; a value set here lasts until the next init recomputes it from the lamp-mode
	 * byte.
	 */
	public void setDB_HI(boolean DB_HI) {
		isDB_HI = DB_HI;
	}

	/**
	 * Maps the raw batteryLevel to a voltage purely by lookup. The device type picks one of three
	 * families (HL, TL, everything else), CHARGING picks that family's charging table, and
	 * otherwise the lamp mode picks a table. Each table is an ascending chain of inclusive bands
	 * over the level, ending in an else for anything above the last band. getBatteryIngicate is
	 * its only caller and grades the result with thresholds keyed the same way.
	 */
	private double getBatteryVoltageByLevel() {
		double val = 0;
		DeviceType device = getDeviceType();
		int batterylevel = getBatteryLevel();
		LampModeHL hl_mode = getLampModeHL();
		// HL devices switch on LampModeHL instead of LampMode, and they are the only family where
		// isDB_HI matters.
		if(device == DeviceType.HL) {
			// outside the running states the last known lamp mode (or HI) is used
			if (getSteteMode() == StateMode.NORMAL || getSteteMode() == StateMode.KINETIC ||
					getSteteMode() == StateMode.BATTERY_SAFE || getSteteMode() == StateMode.OFF) {
				// In the four listed states the mode parsed by init is kept unless bit 0x20 was
				// set, in which case the HI table applies even if the low nibble names another
				// mode.
				if (isDB_HI()) {
					hl_mode = LampModeHL.HI;
				}
			} else if (getlastLampModeHL() != null)
				hl_mode = getlastLampModeHL();
			else
				hl_mode = LampModeHL.HI;

			// The charging table ignores hl_mode entirely; level 45, for example, gives 3.85
			// whatever the lamp mode.
			if (getSteteMode() == StateMode.CHARGING) {
				if (batterylevel >= 0 && batterylevel <= 37) {
					val = 3.0;
				} else if (batterylevel <= 39 && batterylevel >= 38) {
					val = 3.5;
				} else if(batterylevel <= 40 && batterylevel >= 40){
					val = 3.6;
				} else if(batterylevel <= 41 && batterylevel >= 41){
					val = 3.65;
				} else if(batterylevel <= 42 && batterylevel >= 42){
					val = 3.7;
				} else if(batterylevel <= 44 && batterylevel >= 43){
					val = 3.75;
				} else if(batterylevel <= 46 && batterylevel >= 45){
					val = 3.85;
				} else if(batterylevel <= 47 && batterylevel >= 47){
					val = 3.95;
				} else if(batterylevel <= 48 && batterylevel >= 48){
					val = 4.0;
				} else if(batterylevel <= 50 && batterylevel >= 49){
					val = 4.05;
				} else {
					val = 4.15;
				}
			} else {
				// A mode without a case here falls to default and yields 0 volts.
				switch (hl_mode) {
					case HI:
						// In the HI table, levels 0 to 33 give the floor of 3.0, level 42 gives
						// 3.7, and anything above 49 gives the ceiling of 4.1.
						if (batterylevel <= 33 && batterylevel >= 0) {
							val = 3.0;
						} else if (batterylevel <= 35 && batterylevel >= 34) {
							val = 3.3;
						} else if (batterylevel <= 36 && batterylevel >= 36) {
							val = 3.4;
						} else if (batterylevel <= 37 && batterylevel >= 37) {
							val = 3.45;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 41 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 42 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 44 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 49 && batterylevel >= 45) {
							val = 3.85;
						} else {
							val = 4.1;
						}
						break;
					// MID matches HI in its lowest bands but differs higher up: levels 44 to 46
					// give 3.8 and 47 to 49 give 3.95.
					case MID:
						if (batterylevel <= 33 && batterylevel >= 0) {
							val = 3.0;
						} else if (batterylevel <= 35 && batterylevel >= 34) {
							val = 3.3;
						} else if (batterylevel <= 37 && batterylevel >= 36) {
							val = 3.4;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 46 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 49 && batterylevel >= 47) {
							val = 3.95;
						} else {
							val = 4.1;
						}
						break;
					// FLASH and HYPER_CONST keep 3.0 only up to level 31, and levels 32 to 36 give
					// 3.2, a value the HI and MID tables do not use.
					case FLASH:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 3.0;
						} else if (batterylevel <= 36 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 37 && batterylevel >= 37) {
							val = 3.45;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 42 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 44 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 47 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					case HYPER_CONST:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 3.0;
						} else if (batterylevel <= 36 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 37 && batterylevel >= 37) {
							val = 3.45;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 44 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 47 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					case LOW:
						if (batterylevel <= 33 && batterylevel >= 0) {
							val = 3.0;
						} else if (batterylevel <= 36 && batterylevel >= 34) {
							val = 3.3;
						} else if (batterylevel <= 37 && batterylevel >= 37) {
							val = 3.45;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 44 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 47 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					// getBatteryIngicate has no case for such a mode either and reports 0 for it.
					default:
						val = 0;
						break;
				}
			}
		} else if(device == DeviceType.TL){
			// TL and other devices start from the full LampMode parsed by init, not from the HL
			// nibble.
			LampMode lampMode;
		    lampMode = getLampMode();
			// For TL charging, levels 0 to 39 give 2.95; from 40 the bands climb to 4.05 at 49 to
			// 50, and higher levels give 4.15.
			if (getSteteMode() == StateMode.CHARGING) {
				if (batterylevel >= 0 && batterylevel <= 39) {
					val = 2.95;
				} else if(batterylevel <= 41 && batterylevel >= 40){
					val = 3.6;
				} else if(batterylevel <= 42 && batterylevel >= 42){
					val = 3.7;
				} else if(batterylevel <= 43 && batterylevel >= 43){
					val = 3.75;
				} else if(batterylevel <= 44 && batterylevel >= 44){
					val = 3.8;
				} else if(batterylevel <= 45 && batterylevel >= 45){
					val = 3.85;
				} else if(batterylevel <= 46 && batterylevel >= 46){
					val = 3.9;
				} else if(batterylevel <= 47 && batterylevel >= 47){
					val = 3.95;
				} else if(batterylevel <= 48 && batterylevel >= 48){
					val = 4.0;
				} else if(batterylevel <= 50 && batterylevel >= 49){
					val = 4.05;
				} else {
					val = 4.15;
				}
			} else {
				// The empty branch keeps the parsed lampMode in these four states; unlike the HL
				// branch, isDB_HI plays no part.
				if (getSteteMode() == StateMode.NORMAL || getSteteMode() == StateMode.KINETIC ||
						getSteteMode() == StateMode.BATTERY_SAFE || getSteteMode() == StateMode.OFF) {
				} else if (getLastLampMode() != null) {
					lampMode = getLastLampMode();
				} else {
					lampMode = LampMode.HI;
				}
				// Example in HI: level 44 gives 3.8, which getBatteryIngicate grades as 60, and
				// levels up to 34 give the floor of 2.95.
				switch (lampMode) {
					case HI:
						if (batterylevel <= 34 && batterylevel >= 0) {
							val = 2.95;
						} else if (batterylevel <= 38 && batterylevel >= 35) {
							val = 3.35;
						} else if (batterylevel <= 40 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 42 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 43 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 44 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 45 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 47 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					case LOW:
						if (batterylevel <= 34 && batterylevel >= 0) {
							val = 2.95;
						} else if (batterylevel <= 39 && batterylevel >= 35) {
							val = 3.35;
						} else if (batterylevel <= 41 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 42 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 43 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 44 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 45 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 46 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 48 && batterylevel >= 47) {
							val = 3.95;
						} else if (batterylevel <= 49 && batterylevel >= 49) {
							val = 4.05;
						} else {
							val = 4.1;
						}
						break;
					case FLASH:
						if (batterylevel <= 34 && batterylevel >= 0) {
							val = 2.95;
						} else if (batterylevel <= 37 && batterylevel >= 35) {
							val = 3.35;
						} else if (batterylevel <= 39 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 41 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 43 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 44 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 46 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 47 && batterylevel >= 47) {
							val = 3.95;
						} else if (batterylevel <= 48 && batterylevel >= 48) {
							val = 4.0;
						} else if (batterylevel <= 49 && batterylevel >= 49) {
							val = 4.05;
						} else {
							val = 4.1;
						}
						break;
					// RAPID, GROUP and DAYTIME appear only in the TL and other-device tables,
					// since the HL switch works on LampModeHL.
					case RAPID:
						if (batterylevel <= 34 && batterylevel >= 0) {
							val = 2.95;
						} else if (batterylevel <= 39 && batterylevel >= 35) {
							val = 3.35;
						} else if (batterylevel <= 41 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 42 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 43 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 44 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 45 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 47 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 48 && batterylevel >= 48) {
							val = 4.0;
						} else if (batterylevel <= 49 && batterylevel >= 49) {
							val = 4.05;
						} else {
							val = 4.1;
						}
						break;
					case GROUP:
						if (batterylevel <= 34 && batterylevel >= 0) {
							val = 2.95;
						} else if (batterylevel <= 38 && batterylevel >= 35) {
							val = 3.35;
						} else if (batterylevel <= 40 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 42 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 44 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 45 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 46 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 48 && batterylevel >= 47) {
							val = 3.95;
						} else if (batterylevel <= 49 && batterylevel >= 49) {
							val = 4.05;
						} else {
							val = 4.1;
						}
						break;
					case DAYTIME:
						if (batterylevel <= 34 && batterylevel >= 0) {
							val = 2.95;
						} else if (batterylevel <= 38 && batterylevel >= 35) {
							val = 3.35;
						} else if (batterylevel <= 40 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 42 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 44 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 45 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 46 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 48 && batterylevel >= 47) {
							val = 3.95;
						} else if (batterylevel <= 49 && batterylevel >= 49) {
							val = 4.05;
						} else {
							val = 4.1;
						}
						break;
					// As in the HL branch, a mode without a case gives 0 volts.
					default:
						val = 0;
						break;
				}
			}
		} else {
			// Any device type other than HL or TL lands here, including a null type, since both
			// equality checks fail; these tables run lower, with a floor of 2.7.
			LampMode lampMode;
		    lampMode = getLampMode();
			if (getSteteMode() == StateMode.CHARGING) {
				// In charging, levels 0 to 36 give 2.7 and levels 37 to 38 give 3.45.
				if (batterylevel >= 0 && batterylevel <= 36) {
					val = 2.7;
				} else if(batterylevel <= 38 && batterylevel >= 37){
					val = 3.45;
				} else if(batterylevel <= 40 && batterylevel >= 39){
					val = 3.55;
				} else if(batterylevel <= 41 && batterylevel >= 41){
					val = 3.65;
				} else if(batterylevel <= 42 && batterylevel >= 42){
					val = 3.7;
				} else if(batterylevel <= 44 && batterylevel >= 43){
					val = 3.75;
				} else if(batterylevel <= 46 && batterylevel >= 45){
					val = 3.85;
				} else if(batterylevel <= 47 && batterylevel >= 47){
					val = 3.95;
				} else if(batterylevel <= 48 && batterylevel >= 48){
					val = 4.0;
				} else if(batterylevel <= 50 && batterylevel >= 49){
					val = 4.05;
				} else {
					val = 4.15;
				}
			} else {
				// Same mode rule as the TL branch: keep the parsed lampMode in these four states,
				// otherwise use the mode last set by a caller, otherwise HI.
				if (getSteteMode() == StateMode.NORMAL || getSteteMode() == StateMode.KINETIC ||
						getSteteMode() == StateMode.BATTERY_SAFE || getSteteMode() == StateMode.OFF) {

				} else if (getLastLampMode() != null) {
					lampMode = getLastLampMode();
				} else {
					lampMode = LampMode.HI;
				}
				// Example in HI: level 45 sits in the 44 to 46 band and gives 3.8, which
				// getBatteryIngicate grades as 80.
				switch (lampMode) {
					case HI:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 2.7;
						} else if (batterylevel <= 36 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 37 && batterylevel >= 37) {
							val = 3.45;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 46 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 49 && batterylevel >= 47) {
							val = 3.95;
						} else {
							val = 4.1;
						}
						break;
					case LOW:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 2.7;
						} else if (batterylevel <= 36 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 37 && batterylevel >= 37) {
							val = 3.45;
						} else if (batterylevel <= 39 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 45 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 47 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					case FLASH:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 2.7;
						} else if (batterylevel <= 33 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 36 && batterylevel >= 34) {
							val = 3.3;
						} else if (batterylevel <= 38 && batterylevel >= 37) {
							val = 3.45;
						} else if (batterylevel <= 40 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 45 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 47 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					case RAPID:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 2.7;
						} else if (batterylevel <= 37 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 45 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 47 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					case GROUP:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 2.7;
						} else if (batterylevel <= 37 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 38 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 39 && batterylevel >= 39) {
							val = 3.55;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 42 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 44 && batterylevel >= 43) {
							val = 3.75;
						} else if (batterylevel <= 46 && batterylevel >= 45) {
							val = 3.85;
						} else if (batterylevel <= 49 && batterylevel >= 47) {
							val = 3.95;
						} else {
							val = 4.1;
						}
						break;
					case DAYTIME:
						if (batterylevel <= 31 && batterylevel >= 0) {
							val = 2.7;
						} else if (batterylevel <= 35 && batterylevel >= 32) {
							val = 3.2;
						} else if (batterylevel <= 37 && batterylevel >= 36) {
							val = 3.4;
						} else if (batterylevel <= 39 && batterylevel >= 38) {
							val = 3.5;
						} else if (batterylevel <= 40 && batterylevel >= 40) {
							val = 3.6;
						} else if (batterylevel <= 41 && batterylevel >= 41) {
							val = 3.65;
						} else if (batterylevel <= 43 && batterylevel >= 42) {
							val = 3.7;
						} else if (batterylevel <= 45 && batterylevel >= 44) {
							val = 3.8;
						} else if (batterylevel <= 47 && batterylevel >= 46) {
							val = 3.9;
						} else if (batterylevel <= 49 && batterylevel >= 48) {
							val = 4.0;
						} else {
							val = 4.1;
						}
						break;
					default:
						val = 0;
						break;
				}
			}
		}
		// Every path assigns one of the literal voltages above or 0, which is what lets
		// getBatteryIngicate compare against exact bounds.
		return val;
	}

	/**
	 * Converts the looked-up voltage into a charge indicator. It repeats the device-type, state
	 * and lamp-mode selection of getBatteryVoltageByLevel, so that both methods pick tables from
	 * the same family. A change to the mode rule in one method must be copied to the other, or a
	 * voltage from one mode's table will be graded against another mode's bands. Each device
	 * family logs the voltage under its own tag.
	 */
	public int getBatteryIngicate() {
		double batteryvoltage;
		DeviceType device;
		int val = 0;
		// The voltage is computed before any mode choice here, so the local reassignments of
		// lampModeHL and lampMode below do not affect it.
		batteryvoltage = getBatteryVoltageByLevel();
		device = getDeviceType();

		if(device == DeviceType.HL) {
			LampModeHL lampModeHL;
			lampModeHL = getLampModeHL();
			// The HL charging bands start at 3.5 for 10; level 45, for example, gives 3.85, which
			// falls in 3.85 to 3.95 and reports 60.
			if (getSteteMode() == StateMode.CHARGING) {
				if (3.5 > batteryvoltage) {
					val = 0;
				} else if (3.6 > batteryvoltage && batteryvoltage >= 3.5) {
					val = 10;
				} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
					val = 20;
				} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
					val = 30;
				} else if (3.75 > batteryvoltage && batteryvoltage >= 3.7) {
					val = 40;
				} else if (3.85 > batteryvoltage && batteryvoltage >= 3.75) {
					val = 50;
				} else if (3.95 > batteryvoltage && batteryvoltage >= 3.85) {
					val = 60;
				} else if (4.00 > batteryvoltage && batteryvoltage >= 3.95) {
					val = 70;
				} else if (4.05 > batteryvoltage && batteryvoltage >= 4.00) {
					val = 80;
				} else if (4.15 > batteryvoltage && batteryvoltage >= 4.05) {
					val = 90;
				} else {
					// A voltage of 4.15 or more can only come from the top charging band. Both
					// status bits 0x06 must be set for 100, so a status of 0x06 or 0x07 gives 100
					// while 0x04 gives 90.
					if ((getDeviceStatus() & 0x06) == 0x06) {
						val = 100;
					} else {
						val = 90;
						// This path records 90 in lastBatteryIndicate; the 100 path and all other
						// bands leave it unchanged.
						setLastBatteryIndicate(90);
					}
				}
			} else {

				// Must match the HL mode rule in getBatteryVoltageByLevel, including the isDB_HI
				// override, so that the voltage is graded on the table it came from.
				if (getSteteMode() == StateMode.NORMAL || getSteteMode() == StateMode.KINETIC ||
						getSteteMode() == StateMode.BATTERY_SAFE || getSteteMode() == StateMode.OFF) {
					if (isDB_HI()) {
						lampModeHL = LampModeHL.HI;
					}
				} else if (getlastLampModeHL() != null) {
					lampModeHL = getlastLampModeHL();
				} else {
					lampModeHL = LampModeHL.HI;
				}
				// Each voltage row of the HL tables maps to one band here; in HI, for example, 3.7
				// from level 42 falls in 3.7 to 3.75 and gives 70.
				switch (lampModeHL) {
					case HI:
						// The bounds use the same literals as the voltage tables, so a voltage
						// exactly equal to a bound, such as 3.3, compares equal and takes the
						// higher band.
						if (3.3 > batteryvoltage) {
							val = 0;
						} else if (3.4 > batteryvoltage && batteryvoltage >= 3.3) {
							val = 10;
						} else if (3.45 > batteryvoltage && batteryvoltage >= 3.4) {
							val = 20;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.45) {
							val = 30;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 40;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 50;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 60;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 70;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case MID:
						if (3.3 > batteryvoltage) {
							val = 0;
						} else if (3.4 > batteryvoltage && batteryvoltage >= 3.3) {
							val = 10;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.4) {
							val = 20;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 30;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 40;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 50;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 60;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 70;
						} else if (3.95 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 3.95) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case FLASH:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.45 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.45) {
							val = 20;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 30;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 40;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 50;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 60;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case HYPER_CONST:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.45 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.45) {
							val = 20;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 30;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 40;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 50;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 60;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case LOW:
						if (3.3 > batteryvoltage) {
							val = 0;
						} else if (3.45 > batteryvoltage && batteryvoltage >= 3.3) {
							val = 10;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.45) {
							val = 20;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 30;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 40;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 50;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 60;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					// An unlisted mode reports 0, as it also got 0 volts from the voltage method.
					default:
						val = 0;
						break;
				}
			}
			// Logged at debug level after either the charging or the mode path.
			Log.d("HL Real-Voltage", ""+batteryvoltage);
		} else if(device == DeviceType.TL){
			// TL uses the full LampMode and never looks at isDB_HI.
			LampMode lampMode;
			lampMode = getLampMode();
			// In TL charging, level 44 gives 3.8, which falls in 3.8 to 3.85 and reports 40;
			// levels up to 39 give 2.95 and report 0.
			if (getSteteMode() == StateMode.CHARGING) {
				if (3.6 > batteryvoltage) {
					val = 0;
				} else if (3.7 > batteryvoltage && batteryvoltage >= 3.6) {
					val = 10;
				} else if (3.75 > batteryvoltage && batteryvoltage >= 3.7) {
					val = 20;
				} else if (3.8 > batteryvoltage && batteryvoltage >= 3.75) {
					val = 30;
				} else if (3.85 > batteryvoltage && batteryvoltage >= 3.8) {
					val = 40;
				} else if (3.9 > batteryvoltage && batteryvoltage >= 3.85) {
					val = 50;
				} else if (3.95 > batteryvoltage && batteryvoltage >= 3.9) {
					val = 60;
				} else if (4.0 > batteryvoltage && batteryvoltage >= 3.95) {
					val = 70;
				} else if (4.05 > batteryvoltage && batteryvoltage >= 4.0) {
					val = 80;
				} else if (4.15 > batteryvoltage && batteryvoltage >= 4.05) {
					val = 90;
				} else {
					// Same 0x06 check as the HL branch; only the 4.15 reading from levels above 50
					// reaches it.
					if ((getDeviceStatus() & 0x06) == 0x06) {
						val = 100;
					} else {
						val = 90;
						setLastBatteryIndicate(90);
					}
				}
			} else {

				// Mirrors the TL mode rule in getBatteryVoltageByLevel; the empty branch keeps the
				// parsed lampMode.
				if (getSteteMode() == StateMode.NORMAL || getSteteMode() == StateMode.KINETIC ||
						getSteteMode() == StateMode.BATTERY_SAFE || getSteteMode() == StateMode.OFF) {
				} else if (getLastLampMode() != null) {
					lampMode = getLastLampMode();
				} else {
					lampMode = LampMode.HI;
				}
				// The TL bands start at 3.35; in HI, for example, level 46 gives 3.9, which falls
				// in 3.9 to 4.0 and reports 80.
				switch (lampMode) {
					case HI:
						if (3.35 > batteryvoltage) {
							val = 0;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.35) {
							val = 10;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 20;
						} else if (3.70 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 30;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.70) {
							val = 40;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 50;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 60;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case LOW:
						if (3.35 > batteryvoltage) {
							val = 0;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.35) {
							val = 10;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 20;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.70) {
							val = 30;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 40;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 50;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 60;
						} else if (3.95 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 70;
						} else if (4.05 > batteryvoltage && batteryvoltage >= 3.95) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.05) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case RAPID:
						if (3.35 > batteryvoltage) {
							val = 0;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.35) {
							val = 10;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 20;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 30;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 40;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 50;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 60;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 70;
						} else if (4.05 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.05) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case FLASH:
						if (3.35 > batteryvoltage) {
							val = 0;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.35) {
							val = 10;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 20;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 30;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 40;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 50;
						} else if (3.95 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 60;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.95) {
							val = 70;
						} else if (4.05 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.05) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case GROUP:
						if (3.35 > batteryvoltage) {
							val = 0;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.35) {
							val = 10;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 20;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 30;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 40;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 50;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 60;
						} else if (3.95 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 70;
						} else if (4.05 > batteryvoltage && batteryvoltage >= 3.95) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.05) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case DAYTIME:
						if (3.35 > batteryvoltage) {
							val = 0;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.35) {
							val = 10;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 20;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 30;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 40;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 50;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 60;
						} else if (3.95 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 70;
						} else if (4.05 > batteryvoltage && batteryvoltage >= 3.95) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.05) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					default:
						val = 0;
						break;
				}
			}
			// Logged under the TL tag after either path.
			Log.d("TL Real-Voltage", ""+batteryvoltage);
		} else {
			// Any other device type, or a null one, is graded here with the lower-voltage family
			// from getBatteryVoltageByLevel.
			LampMode lampMode;
			lampMode = getLampMode();
			// In charging, level 37 gives 3.45, which is exactly the bound for 10; levels up to 36
			// give 2.7 and report 0.
			if (getSteteMode() == StateMode.CHARGING) {
				if (3.45 > batteryvoltage) {
					val = 0;
				} else if (3.55 > batteryvoltage && batteryvoltage >= 3.45) {
					val = 10;
				} else if (3.65 > batteryvoltage && batteryvoltage >= 3.55) {
					val = 20;
				} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
					val = 30;
				} else if (3.75 > batteryvoltage && batteryvoltage >= 3.7) {
					val = 40;
				} else if (3.85 > batteryvoltage && batteryvoltage >= 3.75) {
					val = 50;
				} else if (3.95 > batteryvoltage && batteryvoltage >= 3.85) {
					val = 60;
				} else if (4.0 > batteryvoltage && batteryvoltage >= 3.95) {
					val = 70;
				} else if (4.05 > batteryvoltage && batteryvoltage >= 4.0) {
					val = 80;
				} else if (4.15 > batteryvoltage && batteryvoltage >= 4.05) {
					val = 90;
				} else {
					// Same 0x06 check as the other families; only a reading of 4.15 gets here.
					if ((getDeviceStatus() & 0x06) == 0x06) {
						val = 100;
					} else {
						val = 90;
						setLastBatteryIndicate(90);
					}
				}
			} else {

				// Mirrors the mode rule for other devices in getBatteryVoltageByLevel.
				if (getSteteMode() == StateMode.NORMAL || getSteteMode() == StateMode.KINETIC ||
						getSteteMode() == StateMode.BATTERY_SAFE || getSteteMode() == StateMode.OFF) {
				} else if (getLastLampMode() != null) {
					lampMode = getLastLampMode();
				} else {
					lampMode = LampMode.HI;
				}
				// These bands start at 3.2; in DAYTIME, for example, level 36 gives 3.4, which
				// falls in 3.4 to 3.5 and reports 20.
				switch (lampMode) {
					case HI:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.45 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.45) {
							val = 20;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 30;
						} else if (3.60 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 40;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 50;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 60;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 70;
						} else if (3.95 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 3.95) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case LOW:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.45 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.45) {
							val = 20;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 30;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 40;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 50;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 60;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case FLASH:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.3 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.45 > batteryvoltage && batteryvoltage >= 3.3) {
							val = 20;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.45) {
							val = 30;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 40;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 50;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 60;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case RAPID:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 20;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 30;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 40;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 50;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 60;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case GROUP:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.55 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 20;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.55) {
							val = 30;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 40;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 50;
						} else if (3.75 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 60;
						} else if (3.85 > batteryvoltage && batteryvoltage >= 3.75) {
							val = 70;
						} else if (3.95 > batteryvoltage && batteryvoltage >= 3.85) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 3.95) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					case DAYTIME:
						if (3.2 > batteryvoltage) {
							val = 0;
						} else if (3.4 > batteryvoltage && batteryvoltage >= 3.2) {
							val = 10;
						} else if (3.5 > batteryvoltage && batteryvoltage >= 3.4) {
							val = 20;
						} else if (3.6 > batteryvoltage && batteryvoltage >= 3.5) {
							val = 30;
						} else if (3.65 > batteryvoltage && batteryvoltage >= 3.6) {
							val = 40;
						} else if (3.7 > batteryvoltage && batteryvoltage >= 3.65) {
							val = 50;
						} else if (3.8 > batteryvoltage && batteryvoltage >= 3.7) {
							val = 60;
						} else if (3.9 > batteryvoltage && batteryvoltage >= 3.8) {
							val = 70;
						} else if (4.0 > batteryvoltage && batteryvoltage >= 3.9) {
							val = 80;
						} else if (4.1 > batteryvoltage && batteryvoltage >= 4.0) {
							val = 90;
						} else {
							val = 100;
						}
						break;
					default:
						val = 0;
						break;
				}
			}
			// Logged under its own tag for devices outside HL and TL.
			Log.d("SL Real-Voltage", ""+batteryvoltage);
		}
		// Every assignment above is a multiple of 10 from 0 to 100, so no path returns a value
		// between those steps.
		return val;
	}
}
