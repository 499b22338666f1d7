/*
 * Base for the Redfish flash controls. It holds the login, request body, image file, IPMI config
 * and listener that a subclass works with. It offers checks for non-blank text, an existing image
 * file and a working Redfish login. Subclasses read the running and image versions, take the
 * options and run the flash.
 */
package EvriVex;

import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.redfish.BasicAuthClient;
import com.velvera.redfish.RedfishFlash;
import com.velvera.redfish.RedfishHttpUtils;

import java.io.File;

/** State and checks shared by the Redfish firmware-flash controls. */
public abstract class FlashRedFishBaseControl {
	protected String requestBody;
	protected FlashRedFishInterface listenser;
	protected String loginIP;
	protected String loginID;
	protected String loginPWD;
	protected IPMIInterfaceConfig interfaceConfig = new IPMIInterfaceConfig();
	protected RedfishFlash redfishFlash = new RedfishFlash();
	/** The image to flash; the panel sets it when a file is chosen. */
	protected File imageFile;

	public FlashRedFishBaseControl(FlashRedFishInterface listener) {
		listenser = listener;
	}

	protected boolean checkStringNotEmpty(String s) {
		// Text of only spaces counts as empty; for example, "  " gives false.
		return s != null && !s.trim().isEmpty();
	}

	/** True when the BMC accepts the login of interfaceConfig over Redfish. */
	protected boolean checkLogin() {
		// Only a 2xx answer to a GET of the manager resource counts as a working login; any
		// exception, such as an unreachable host, gives false.
		try {
			int code = new BasicAuthClient(interfaceConfig)
					.send_https_get("https://" + RedfishHttpUtils.getUrlIP(interfaceConfig.getIp()) + "/redfish/v1/Managers/1");
			return code >= 200 && code < 300;
		} catch (Exception e) {
			return false;
		}
	}

	protected boolean checkFileExists() {
		return imageFile != null && imageFile.isFile();
	}

	protected abstract void setConfiguration(boolean preserveCFG, boolean preserveSDR, boolean preserveSSL, boolean backupImage);

	protected abstract String getTargetVersion(String ip, String username, String password);

	protected abstract String getImageVersion(String ip, String filename) throws Exception;

	protected abstract void doFlashing();
}
