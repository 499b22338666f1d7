/*
 * Holds the time zone list shown to the user together with flags for daylight saving and
 * country-based zones, plus the selected index. Items are compact strings, and getItemIndex,
 * getItemValue and getDispalyFormat convert between them, their positions and colon-separated
 * display text. In country mode, numeric input is read as a one-based position instead of matched
 * as text.
 */
package EvriVex;

import java.util.ArrayList;

/**
 * Helper class to store time zone items
 */
public class NTPTimeZoneItems {
	private ArrayList<String> timezoneItems = new ArrayList<String>();

	private ArrayList<Boolean> timezoneSupportList = new ArrayList<Boolean>();
	private final String PREFIX = "UTC";
	private boolean isAutoDstSupported = false;
	private boolean isAutoDstEnabled = false;
	private boolean isTimezoneCountrySupported = false;
	private boolean isDaylightSavingTimeReadOnly = false;
	private int seletectedIndex;

	public void setSupportList(ArrayList<Boolean> value) {
		// Keeps the caller's list itself, so later changes by the caller show through here.
		this.timezoneSupportList = value;
	}

	public void setItems(ArrayList<String> items) {
		// Copies the elements into this object's own list, so the caller can reuse its list.
		timezoneItems.clear();
		timezoneItems.addAll(items);
	}

	public void setAutoDstSupported(boolean value) {
		isAutoDstSupported = value;
	}

	public void setCurrentItemAutoDstEnabled(boolean value) {
		isAutoDstEnabled = value;
	}

	public void setTimezoneCountrySupported(boolean value) {
		this.isTimezoneCountrySupported = value;
	}

	public void setDaylightSavingTimeReadOnly(boolean value) {
		isDaylightSavingTimeReadOnly = value;
	}

	public void setCurrentTimezoneIndex(int value) {
		seletectedIndex = value;
	}

	public ArrayList<Boolean> getSupportList() {
		return timezoneSupportList;
	}
	
	public ArrayList<String> getItems() {
		return timezoneItems;
	}

	public int getItemIndex(String value) {
		if (value == null || value.length() <= 0)
			return -1;
		else if (isTimezoneCountrySupported) {
			int timezoneLocatedIdx = 0; // map 1 -> 0
			// A numeric value is one-based, so "3" gives index 2; any other text is looked up as
			// it stands.
			try { timezoneLocatedIdx = Integer.parseInt(value) - 1; }
			catch (NumberFormatException exp) { timezoneLocatedIdx = timezoneItems.indexOf(value); }
			return timezoneLocatedIdx;
		}
		else {
			// Drops the first colon so "+05:30" matches a stored "+0530"; the result is -1 when
			// nothing matches.
			value = value.replaceFirst(":", "");
			return timezoneItems.indexOf(value);
		}
	}

	public String getItemValue(int index, boolean withMiddle) {
		if (0 <= index && index < timezoneItems.size()) {
			if (withMiddle) {
				String value = timezoneItems.get(index);
				// Assumes at least five characters: "+0530" becomes "+05:30".
				return value.substring(0, 3) + ":" + value.substring(3, 5);
			}
			else
				return timezoneItems.get(index);
		}
		else
			return null;
	}

	// for display
	public String getDispalyFormat(String value) {
		// Outside country mode, "+0530" shows as "UTC+05:30" and null shows as an empty string; in
		// country mode the value passes through unchanged, null included.
		if (!isTimezoneCountrySupported)
			return (null != value ? PREFIX + value.substring(0, 3) + ":" + value.substring(3, 5) : "");
		else
			return value;
	}
	
	public int getCurrentTimezoneIndex() {
		return seletectedIndex;
	}

	public boolean isTimezoneCountrySupported() {
		return isTimezoneCountrySupported;
	}

	public boolean isDaylightSavingTimeReadOnly() {
		return isDaylightSavingTimeReadOnly;
	}

	public boolean isAutoDstSupported() {
		return isAutoDstSupported;
	}

	public boolean isCurrentItemAutoDstEnabled() {
		return isAutoDstEnabled;
	}

	public boolean isTimezoneSetup() {
		// True once any items have been set.
		return (timezoneItems.size() > 0);
	}
}
