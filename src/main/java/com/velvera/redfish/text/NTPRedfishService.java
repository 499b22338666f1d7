/*
 * Each default method builds a new NTPConfigurationHelper from the config and passes one question
 * or change to it, so nothing is kept between calls here. An implementing class gets these Redfish
 * time-zone operations just by declaring the interface.
 */
package com.velvera.redfish.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIInterfaceConfig;

/** Time-zone reads and writes over Redfish, for classes that otherwise set NTP over IPMI. */
public interface NTPRedfishService {
    default void setNTPRedfishTimezone(IPMIInterfaceConfig config, String timezoneName) throws IPMIException {
        // A false result from the helper becomes an IPMIException that names the zone.
        if (!new NTPConfigurationHelper(config).setTimeZoneName(timezoneName)) {
            throw new IPMIException("Failed to set the time zone " + timezoneName + " over Redfish");
        }
    }

    /** 0 offset only, 1 offset plus automatic DST, 2 zone names. */
    default int getNTPRedfishTimezoneType(IPMIInterfaceConfig config) throws IPMIException {
        return new NTPConfigurationHelper(config).getTimeZoneType();
    }

    default boolean isNTPRedfishAutoDSTSupported(IPMIInterfaceConfig config) throws IPMIException {
        return new NTPConfigurationHelper(config).isAutoDstSupported();
    }

    /**
     * Unlike the other methods, this one declares no IPMIException.
     */
    default String getNTPRedfishTimezone(IPMIInterfaceConfig config) {
        return new NTPConfigurationHelper(config).getTimeZoneName();
    }

    default boolean isNTPRedfishAutoDSTEnabled(IPMIInterfaceConfig config) throws IPMIException {
        return new NTPConfigurationHelper(config).isAutoDstEnabled();
    }
}
