/*
 * Validates IPv4 addresses, IPv6 addresses and domain names with regular expressions. The IPv6
 * check first removes an optional prefix length. It then turns an embedded IPv4 tail into two
 * plain groups and counts the hex groups on each side of "::".
 */
package EvriVex;

/** Checks of addresses and host names typed in the settings forms. */
public class NetworkSettingUtility {
	/**
	 * One decimal octet from 0 to 255 with no leading zero: 25x, 2[0-4]x, 1xx, or one or two
	 * digits where a two-digit value does not start with 0.
	 */
	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	/**
	 * One label of 1 to 63 characters that starts and ends with a letter or digit.
	 */
	private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";

	public static boolean isValidIPv4(String s) {
		return s != null && s.matches(OCTET + "(\\." + OCTET + "){3}");
	}

	/** withPrefix: a "/length" suffix (0..128) is allowed. */
	public static boolean isValidIPv6(String s, boolean withPrefix) {
		if (s == null) return false;
		int slash = s.indexOf('/');
		if (withPrefix && slash >= 0) {
			String len = s.substring(slash + 1);
			// The prefix must be 1 to 3 digits and at most 128. Without withPrefix a slash is kept
			// and later fails the hex-group check.
			if (!len.matches("\\d{1,3}") || Integer.parseInt(len) > 128) return false;
			s = s.substring(0, slash);
		}
		int last = s.lastIndexOf(':');
		if (last < 0) return false;
		if (s.indexOf('.') >= 0) {
			// an embedded IPv4 address takes the place of the last two groups
			if (!isValidIPv4(s.substring(last + 1))) return false;
			// The dotted tail after the last colon becomes "0:0", two groups in place of the IPv4
			// part, so the group count below still needs 8 (or at most 7 with "::").
			s = s.substring(0, last + 1) + "0:0";
		}
		// The -1 limit keeps empty ends, so "::" alone gives two empty halves. A second "::" gives
		// three or more pieces and is refused.
		String[] halves = s.split("::", -1);
		if (halves.length > 2) return false;
		int groups = 0;
		for (String half : halves) {
			if (half.isEmpty()) continue;
			for (String g : half.split(":", -1)) {
				if (!g.matches("[0-9A-Fa-f]{1,4}")) return false;
				groups++;
			}
		}
		// "::" stands for at least one elided group, so at most 7 written groups are allowed.
		// Without it exactly 8 are needed.
		return halves.length == 2 ? groups <= 7 : groups == 8;
	}

	/** Dot-separated labels of letters, digits and inner hyphens; the last label is not all digits. */
	public static boolean isValidDomainName(String s) {
		// An all-digit last label is refused, so a dotted quad is not accepted as a host name.
		return s != null && s.length() <= 253 && s.matches(LABEL + "(\\." + LABEL + ")*")
				&& !s.substring(s.lastIndexOf('.') + 1).matches("\\d+");
	}
}
