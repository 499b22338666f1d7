// Replacement of the maker's IPMI library (not to be had): the OEM NTP settings commands (netFn 0x30,
// 0x1A-0x1C) and the time-zone lists, which come from the JDK's zone data.
package com.velvera.ipmi;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.TreeSet;

public class IPMIOEMWebSettingCommand extends IPMICommand {
    private static final int OEM = 0x30;

    public IPMIOEMWebSettingCommand(IPMIInterface ipmiInterface) { super(ipmiInterface); }

    /** which: 0 settings (legacy: enable, 5 offset characters, DST; indexed: enable, 1-based zone
     *  index, reserved, auto DST), 1 primary server, 2 secondary server (ASCII). */
    public byte[] getNTPDateTime(byte which) throws IPMIException {
        return send(OEM, 0x1A, which);
    }

    public void setNTPDateTime(byte which, byte[] data) throws IPMIException {
        byte[] request = new byte[data.length + 1];
        request[0] = which;
        System.arraycopy(data, 0, request, 1, data.length);
        send(OEM, 0x1B, request);
    }

    /** Writes the settings in the indexed layout. */
    public void setNewNTPSettings(byte[] data) throws IPMIException {
        send(OEM, 0x1C, data);
    }

    /** The legacy settings reply has 7 bytes; the indexed one has 4. */
    public static boolean isNTPLegacyResponse(byte[] data) {
        return data != null && data.length >= 7;
    }

    /** Zone names (at most 255, as the OEM index is one byte); OEM zone index n is entry n-1. The
     *  uncorrected list has the same order but keeps the older spelling of renamed zones. */
    public static ArrayList<String> getNTPTimeZoneNameArrayList(boolean corrected) {
        return new ArrayList<>(corrected ? Zones.NAMES : Zones.OLD_NAMES);
    }

    /** Whether each zone of the name list (same order) observes daylight saving time. */
    public static ArrayList<Boolean> getNTPTimeZoneSupportAutoList(boolean corrected) {
        return new ArrayList<>(Zones.AUTO_DST);
    }

    /** Every standard offset in use, ascending, as "+0800" / "-0530". */
    public static ArrayList<String> getNTPTimeZoneList() {
        return new ArrayList<>(Zones.OFFSETS);
    }

    private static final class Zones {
        /** A city for every offset in use and the main cities; the JDK's zone data gives the rest. */
        static final String CITIES = "UTC Etc/GMT+12 Africa/Abidjan Africa/Accra Africa/Addis_Ababa Africa/Algiers "
            + "Africa/Cairo Africa/Casablanca Africa/Johannesburg Africa/Khartoum Africa/Kinshasa Africa/Lagos Africa/Maputo "
            + "Africa/Nairobi Africa/Tripoli Africa/Tunis Africa/Windhoek America/Adak America/Anchorage "
            + "America/Argentina/Buenos_Aires America/Asuncion America/Bogota America/Caracas America/Cayenne "
            + "America/Chicago America/Chihuahua America/Costa_Rica America/Denver America/Detroit America/Edmonton "
            + "America/Guatemala America/Halifax America/Havana America/Jamaica America/La_Paz America/Lima "
            + "America/Los_Angeles America/Manaus America/Mexico_City America/Miquelon America/Montevideo America/New_York "
            + "America/Noronha America/Nuuk America/Panama America/Paramaribo America/Phoenix America/Puerto_Rico "
            + "America/Regina America/Santiago America/Santo_Domingo America/Sao_Paulo America/Scoresbysund "
            + "America/St_Johns America/Tijuana America/Toronto America/Vancouver America/Winnipeg Asia/Almaty "
            + "Asia/Amman Asia/Baghdad Asia/Baku Asia/Bangkok Asia/Beirut Asia/Colombo Asia/Damascus Asia/Dhaka "
            + "Asia/Dubai Asia/Ho_Chi_Minh Asia/Hong_Kong Asia/Irkutsk Asia/Jakarta Asia/Jerusalem Asia/Kabul "
            + "Asia/Kamchatka Asia/Karachi Asia/Kathmandu Asia/Kolkata Asia/Krasnoyarsk Asia/Kuala_Lumpur Asia/Kuwait "
            + "Asia/Magadan Asia/Manila Asia/Novosibirsk Asia/Omsk Asia/Pyongyang Asia/Riyadh Asia/Seoul Asia/Shanghai "
            + "Asia/Singapore Asia/Taipei Asia/Tashkent Asia/Tbilisi Asia/Tehran Asia/Tokyo Asia/Ulaanbaatar "
            + "Asia/Vladivostok Asia/Yakutsk Asia/Yangon Asia/Yekaterinburg Asia/Yerevan Atlantic/Azores "
            + "Atlantic/Canary Atlantic/Cape_Verde Atlantic/Reykjavik Atlantic/South_Georgia Australia/Adelaide "
            + "Australia/Brisbane Australia/Darwin Australia/Eucla Australia/Hobart Australia/Lord_Howe "
            + "Australia/Melbourne Australia/Perth Australia/Sydney Europe/Amsterdam Europe/Athens Europe/Belgrade "
            + "Europe/Berlin Europe/Brussels Europe/Bucharest Europe/Budapest Europe/Chisinau Europe/Copenhagen "
            + "Europe/Dublin Europe/Helsinki Europe/Istanbul Europe/Kyiv Europe/Lisbon Europe/London Europe/Madrid "
            + "Europe/Minsk Europe/Moscow Europe/Oslo Europe/Paris Europe/Prague Europe/Riga Europe/Rome Europe/Samara "
            + "Europe/Sofia Europe/Stockholm Europe/Vienna Europe/Warsaw Europe/Zurich Indian/Chagos Indian/Maldives "
            + "Indian/Mauritius Pacific/Apia Pacific/Auckland Pacific/Chatham Pacific/Easter Pacific/Fiji "
            + "Pacific/Galapagos Pacific/Gambier Pacific/Guam Pacific/Honolulu Pacific/Kanton Pacific/Kiritimati "
            + "Pacific/Marquesas Pacific/Norfolk Pacific/Noumea Pacific/Pago_Pago Pacific/Pitcairn "
            + "Pacific/Port_Moresby Pacific/Tarawa Pacific/Tongatapu";
        /** Renamed zones: {current name, older name}. */
        static final String[][] RENAMED = {
            {"Asia/Kolkata", "Asia/Calcutta"}, {"Asia/Kathmandu", "Asia/Katmandu"}, {"Asia/Yangon", "Asia/Rangoon"},
            {"Asia/Ho_Chi_Minh", "Asia/Saigon"}, {"Asia/Ulaanbaatar", "Asia/Ulan_Bator"}, {"Europe/Kyiv", "Europe/Kiev"},
            {"America/Nuuk", "America/Godthab"}, {"Pacific/Kanton", "Pacific/Enderbury"},
        };
        static final ArrayList<String> NAMES = new ArrayList<>();
        static final ArrayList<String> OLD_NAMES = new ArrayList<>();
        static final ArrayList<Boolean> AUTO_DST = new ArrayList<>();
        static final ArrayList<String> OFFSETS = new ArrayList<>();

        static {
            for (String name : CITIES.split(" ")) {
                if (ZoneId.getAvailableZoneIds().contains(name)) {
                    String old = name;
                    for (String[] r : RENAMED) {
                        old = r[0].equals(name) && ZoneId.getAvailableZoneIds().contains(r[1]) ? r[1] : old;
                    }
                    NAMES.add(name);
                    OLD_NAMES.add(old);
                    AUTO_DST.add(!ZoneId.of(name).getRules().getTransitionRules().isEmpty());
                }
            }
            TreeSet<Integer> offsets = new TreeSet<>();
            for (String id : ZoneId.getAvailableZoneIds()) {
                offsets.add(ZoneId.of(id).getRules().getStandardOffset(Instant.now()).getTotalSeconds());
            }
            for (int s : offsets) {
                int m = Math.abs(s) / 60;
                OFFSETS.add(String.format("%c%02d%02d", s < 0 ? '-' : '+', m / 60, m % 60));
            }
        }
    }
}
