/*
 * Maps a health reading given as a string to a fixed set of statuses, each carrying the message
 * key used for display. getHealthStatus first returns NOT_DEFINED for null or empty input, then
 * tries an exact code match, then treats any other integer of 15 or more as alert, and returns
 * unknown for everything else.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.vmware.vise.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enum that hold possible health statuses and their representing values.
 */
public enum HealthStatus {
    HEALTH_STATUS_OK("5", "normal"),
    HEALTH_STATUS_WARNING("10", "warning"),
    HEALTH_STATUS_UNKNOWN("0", "unknown"),
    HEALTH_STATUS_ALERT("15", "alert"),
    /**
     * The empty key makes Sensor skip the message lookup and show an empty message.
     */
    HEALTH_STATUS_NOT_DEFINED("", "");

    private String value;

    private String statusKey;

    private static final int MIN_ALERT_LEVEL = 15;

    private static final Log _logger = LogFactory.getLog(HealthStatus.class);

    HealthStatus(String value, String statusKey) {
        this.value = value;
        this.statusKey = statusKey;
    }

    public String getStatusKey() {
        return statusKey;
    }

    /**
     * True for OK, UNKNOWN and NOT_DEFINED; only WARNING and ALERT count as not normal.
     */
    public boolean isNormal() {
        return this != HEALTH_STATUS_WARNING && this != HEALTH_STATUS_ALERT;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Gets status enum by the given representing value
     *
     * @param value
     * @return status
     */
    public static HealthStatus getHealthStatus(String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            return HEALTH_STATUS_NOT_DEFINED;
        }
        // The exact match runs first, so "15" maps to ALERT here and "5" to OK; NOT_DEFINED's
        // empty code cannot match because empty input has already returned.
        for (HealthStatus status : HealthStatus.values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        try {
            int reading = Integer.parseInt(value);
            // Example: "20" gives ALERT, "7" gives UNKNOWN, and a non-numeric "abc" is logged and
            // also gives UNKNOWN.
            if (reading >= MIN_ALERT_LEVEL) {
                return HEALTH_STATUS_ALERT;
            }
        } catch (NumberFormatException e) {
            _logger.warn("Unknown health status: " + value);
        }
        return HEALTH_STATUS_UNKNOWN;
    }
}
