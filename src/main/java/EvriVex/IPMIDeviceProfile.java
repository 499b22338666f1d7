/*
 * Plain store between the device tab's reads and its panels, with a getter and setter for each
 * detail. The fan mode and fan capability start at -1, meaning unknown.
 */
package EvriVex;

/**
 * What the device tab last read from the BMC. Two pool threads write it at once, so every field
 * is volatile; a null text means not read.
 */
public class IPMIDeviceProfile {
	/** One field for both setChassisPowerState and setPowerState. */
	private volatile boolean powerState;
	private volatile boolean uidState;
	/**
	 * Starts at -1, meaning unknown.
	 */
	private volatile int fanSpeedMode = -1;
	/**
	 * -1 (all bits set) means unknown; IPMIDeviceFanPanel lists no modes for it.
	 */
	private volatile byte fanSpeedCapability = -1;
	private volatile String bmcFwVersion, bmcFwBuildTime, ipmiVersion, redfishVersion, bmcModelName, boardModelName;
	/**
	 * Each text stays null until its read succeeds, and IPMIDeviceInfoPanel shows null as N/A.
	 */
	private volatile String bmcMacAddress, biosFwVersion, biosFwBuildTime, cpldVersion, bmcGUID;

	/** Forgets the device details and the power state (no session could be opened). */
	public synchronized void clearInfo() {
		powerState = false;
		bmcFwVersion = bmcFwBuildTime = ipmiVersion = redfishVersion = bmcModelName = boardModelName = null;
		bmcMacAddress = biosFwVersion = biosFwBuildTime = cpldVersion = bmcGUID = null;
	}

	/**
	 * Both setters write the same field, so whichever thread writes last decides the shown power
	 * state.
	 */
	public void setChassisPowerState(boolean on) { powerState = on; }
	public void setPowerState(boolean on) { powerState = on; }
	/**
	 * Read by IPMIDeviceInfoPanel for its On/Off power line.
	 */
	public boolean isPowerState() { return powerState; }
	public void setUidState(boolean lit) { uidState = lit; }
	public void setFanSpeedMode(int code) { fanSpeedMode = code; }
	public void setFanSpeedCapability(byte mask) { fanSpeedCapability = mask; }
	public byte getFanSpeedCapability() { return fanSpeedCapability; }

	public void setBmcFwVersion(String s) { bmcFwVersion = s; }
	public String getBmcFwVersion() { return bmcFwVersion; }
	public void setBmcFwBuildTime(String s) { bmcFwBuildTime = s; }
	public String getBmcFwBuildTime() { return bmcFwBuildTime; }
	public void setIpmiVersion(String s) { ipmiVersion = s; }
	public String getIpmiVersion() { return ipmiVersion; }
	public void setRedfishVersion(String s) { redfishVersion = s; }
	public String getRedfishVersion() { return redfishVersion; }
	public void setBmcModelName(String s) { bmcModelName = s; }
	public String getBmcModelName() { return bmcModelName; }
	public void setBoardModelName(String s) { boardModelName = s; }
	public String getBoardModelName() { return boardModelName; }
	public void setBmcMacAddress(String s) { bmcMacAddress = s; }
	public String getBmcMacAddress() { return bmcMacAddress; }
	public void setBiosFwVersion(String s) { biosFwVersion = s; }
	public String getBiosFwVersion() { return biosFwVersion; }
	public void setBiosFwBuildTime(String s) { biosFwBuildTime = s; }
	public String getBiosFwBuildTime() { return biosFwBuildTime; }
	public void setCpldVersion(String s) { cpldVersion = s; }
	public String getCpldVersion() { return cpldVersion; }
	public void setBmcGUID(String s) { bmcGUID = s; }
	public String getBmcGUID() { return bmcGUID; }
}
