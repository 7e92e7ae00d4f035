/*
 * Records one calibration step for a given serial and window type, with a creation timestamp. It
 * can be passed between Android components as a Parcelable. The string constants name calibration
 * events, and codeOf maps each name to a numeric code.
 */
package com.garreno.si_comfort.backend;

import android.os.Parcel;
import android.os.Parcelable;

public class CalibrationStep implements Parcelable {
	/**
	 * Rebuilds instances through the Parcel constructor.
	 */
	public static final Creator<CalibrationStep> CREATOR = new Creator<CalibrationStep>() {
		@Override
		public CalibrationStep createFromParcel(Parcel source) {
			return new CalibrationStep(source);
		}

		@Override
		public CalibrationStep[] newArray(int size) {
			return new CalibrationStep[size];
		}
	};

	public final static String HANDLE_0 = "HANDLE_0";
	public final static String HANDLE_90 = "HANDLE_90";
	public final static String HANDLE_180 = "HANDLE_180";
	public final static String SASH_CLOSE = "SASH_CLOSE";
	public final static String CALIBRATION_FAILED = "CALIBRATION_FAILED";
	public final static String CALIBRATION_SUCCESS = "CALIBRATION_SUCCESS";
	public final static String CALIBRATION_SUCCESS_SILENT = "CALIBRATION_SUCCESS_SILENT";
	public final static String CALIBRATION_TIMEOUT = "CALIBRATION_TIMEOUT";
	public static final String WEAK_SIGNAL = "WEAK_SIGNAL";

	private int step;

	private String serial;

	private int windowType;

	private final long timestamp;

	public int getStep() {
		return step;
	}

	public String getSerial() {
		return serial;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getWindowType() {
		return windowType;
	}

	public void setWindowType(int windowType) {
		this.windowType = windowType;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: int, string, int, long.
	 * Changing one side without the other corrupts every field after the mismatch.
	 */
	protected CalibrationStep(Parcel in) {
		step =in.readInt();
		serial = in.readString();
		windowType = in.readInt();
		timestamp = in.readLong();
	}

	public CalibrationStep(String serial, int windowType, int step) {
		this.step = step;
		this.serial = serial;
		this.windowType = windowType;
		// System.nanoTime has an arbitrary origin. The timestamp is therefore only meaningful when
		// compared with other nanoTime values from the same running process. It is carried through
		// the parcel unchanged.
		timestamp = System.nanoTime();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "CalibrationStep{" +
				"currentStep=" + "0x" + Integer.toHexString(step) +
				",serial='" + serial + '\'' +
				",windowType=" + windowType +
				",timeStamp=" + timestamp + "ns" +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(step);
		dest.writeString(serial);
		dest.writeInt(windowType);
		dest.writeLong(timestamp);
	}

	/**
	 * Converts an event string to its corresponding event code.
	 * @param eventName Event state name
	 * @return int representation
	 */
	static int codeOf(String eventName) {
		// Switching on a null string throws NullPointerException. CALIBRATION_FAILED and any
		// unknown name both yield 0x40.
		switch (eventName) {
			case HANDLE_0:
				return 0x01;
			case HANDLE_90:
				return 0x02;
			case HANDLE_180:
				return 0x03;
			case SASH_CLOSE:
				return 0x0A;
			case CALIBRATION_SUCCESS:
				return 0x00;
			case CALIBRATION_SUCCESS_SILENT:
				return 0x10;
			case CALIBRATION_TIMEOUT:
				return 0x41;
			case WEAK_SIGNAL:
				return 0x30;
			case CALIBRATION_FAILED:
			default:
				return 0x40;
		}
	}
}
