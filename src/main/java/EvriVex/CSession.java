/*
 * Holds one login's address, account, password, granted privilege and GUID. EvriVex.openSession
 * builds it, and the tabs read it to build their own connections.
 */
package EvriVex;

/** The logged-in BMC: address, account, highest privilege it granted and its system GUID. */
public class CSession {
	public String SIP;
	public String userID;
	public byte[] MaxLevel;
	public boolean isSMCRAKP;
	public byte[] guid;
	private final String password;

	public CSession(String ip, String user, String password, byte level, byte[] guid) {
		SIP = ip;
		userID = user;
		this.password = password;
		// The level is wrapped in a one-element array, so callers read MaxLevel[0]; for example, 4
		// means administrator.
		MaxLevel = new byte[] { level };
		this.guid = guid;
	}

	public String getPasswordStr() {
		return password;
	}
}
