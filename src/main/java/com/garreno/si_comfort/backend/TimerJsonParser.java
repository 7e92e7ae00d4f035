package com.garreno.si_comfort.backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to inject the values from a JSONArray into a device's timer lists
 */
abstract class TimerJsonParser {

	/**
	 * Applies a JSON array of timers to a device.
	 *
	 * @param device The device to modify
	 * @param navDataIsChained Whether the timers are to be applied as chained timers
	 * @param jsonArray The data to apply
	 * @throws JSONException If the timer data is malformed
	 */
	static void applyTimers(Device device, boolean navDataIsChained, JSONArray jsonArray) throws JSONException {
		// Devices with alternate timers always take this path into their alternate list, whatever
		// navDataIsChained says.
		if (!navDataIsChained || device.usesAlternateTimers()) {
			List targetList = device.usesAlternateTimers() ? device.getEntries() : device.getTimers();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				// timer_id is 1-based. An id of 0 or one beyond the list size throws
				// IndexOutOfBoundsException. The existing timer object is updated in place.
				BaseTimer targetTimer = (BaseTimer) targetList.get(obj.getInt("timer_id") - 1);
				readTimer(targetTimer, obj);
			}
		} else {
			applyChainedTimers(device, jsonArray);
		}
	}

	static void applyChainedTimers(Device device, JSONArray timerJson) throws JSONException {

		for (int i = 0; i < timerJson.length(); i++) {
			JSONObject obj = timerJson.getJSONObject(i);
			BaseTimer targetTimer = (BaseTimer) device.getTimers().get(obj.getInt("timer_id") - 1);
			readTimer(targetTimer, obj);

			// An hour above 24 marks the timer as not chained. Otherwise the chained flag already
			// on the stored slot is kept.
			if (targetTimer.getPoweronHour() > 24) {
				targetTimer.setChained(false);
			} else {
				targetTimer.setChained(((BaseTimer) device.getTimers().get(targetTimer.getId() - 1)).isChained());
			}

			// readTimer set the id from the same timer_id, so this writes back to the slot the
			// timer came from.
			device.getTimers().set(targetTimer.getId() - 1, targetTimer);
		}
	}


	/**
	 * Parses timer data from a json representation.
	 *
	 * @param targetTimer Timer to fill with the parsed values
	 * @param timerJSON JSON data of the timer
	 * @throws JSONException If the timer data is malformed
	 */
	static void readTimer(BaseTimer targetTimer, JSONObject timerJSON) throws JSONException {
		// A missing timer_id gives id 0, and a missing enabled flag gives true. poweron_time and
		// poweron_weekday are required and throw if absent.
		targetTimer.setId(timerJSON.optInt("timer_id", 0));
		targetTimer.setEnabled(timerJSON.optBoolean("enabled", true));

		JSONObject poweronObj = timerJSON.getJSONObject("poweron_time");
		int powerOnHour = poweronObj.getInt("hour");
		int powerOnMin = poweronObj.getInt("minute");
		targetTimer.setPoweronTime(powerOnHour, powerOnMin);

		// The has... checks guard the setters, which throw on timers without the feature.
		if (targetTimer.hasDuration()) {
			JSONObject durationObj = timerJSON.getJSONObject("duration");
			targetTimer.setDuration(durationObj.getInt("hour"), durationObj.getInt("minute"));
		}

		targetTimer.setPoweronWeekday(timerJSON.getInt("poweron_weekday"));

		if (targetTimer.hasFan()) {
			targetTimer.setFanPower(timerJSON.getInt("fanpower"));

			// Fan mode names map to numeric codes; an unknown name gives 0.
			switch (timerJSON.getString("fanmode")) {
				case "NORMAL":
					targetTimer.setFanMode(7);
					break;
				case "IN":
					targetTimer.setFanMode(1);
					break;
				case "OUT":
					targetTimer.setFanMode(2);
					break;
				case "OFF":
					targetTimer.setFanMode(6);
					break;
				case "AUTO":
					targetTimer.setFanMode(5);
					break;
				case "IN_OUT":
					targetTimer.setFanMode(3);
					break;
				case "IN_OUT_WRG":
					targetTimer.setFanMode(4);
					break;
				default:
					targetTimer.setFanMode(0);
					break;
			}
		}

		if (targetTimer.hasButtonAction()) {
			targetTimer.setButtonAction(timerJSON.getInt("timer_action"));
			// A timer with a button action is always marked as chained.
			targetTimer.setChained(true);
		}
	}
}
