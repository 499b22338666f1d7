// Replacement of the maker's IPMI library (not to be had): byte and date text helpers.
package com.velvera.ipmi;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class ByteUtility {
    /** How the BMC sends the BIOS date (OEM 0x17), the BIOS's month/day/year form: "11/20/2023". */
    public static final DateTimeFormatter BIOS_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /** How dates are shown: "2023/11/20". */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    public static String byteToHex(byte b) { return String.format("%02X", b); }

    /** The firmware build date as the BMC sends it (OEM 0x15, "2024-03-15") in the shown form. */
    public static String transferDateFormat(String date) { return convert(date, DateTimeFormatter.ISO_LOCAL_DATE); }

    /** The BIOS date as the BMC sends it ("11/20/2023") in the shown form. */
    public static String transferDateFormatFromBiosFormat(String date) { return convert(date, BIOS_DATE); }

    /** Text that is no such date is shown as it came, without padding. */
    private static String convert(String date, DateTimeFormatter from) {
        String text = date.trim();
        try {
            return LocalDate.parse(text, from).format(SHOWN);
        } catch (DateTimeParseException e) {
            return text;
        }
    }
}
