package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enumeration for available sensor health statuses.
 */
public enum HealthStatus {
   /**
    * getHealthStatus matches these numeric strings exactly, so changing one changes which inputs
    * map to which constant.
    */
   HEALTH_STATUS_OK("5", "normal"), 
   HEALTH_STATUS_WARNING("10", "warning"), 
   HEALTH_STATUS_UNKNOWN("0", "unknown"), 
   HEALTH_STATUS_ALERT("15", "alert"), 
   /**
    * Reached only through the empty-input branch; its empty status key gives an empty message in
    * Sensor.
    */
   HEALTH_STATUS_NOT_DEFINED("", "");

   private static final Log _logger = LogFactory.getLog(HealthStatus.class);

   private String value;
   private String statusKey;
   /**
    * Unmatched numeric values at or above this, e.g. "20", are treated as alerts.
    */
   private static final int MIN_ALERT_LEVEL = 15;

   HealthStatus(String value, String statusKey) {
      this.value = value;
      this.statusKey = statusKey;
   }

   public String getStatusKey() {
      return statusKey;
   }

   /**
    * Tells whether the status is neither a warning nor an alert.
    */
   public boolean isNormal() {
      // UNKNOWN and NOT_DEFINED also count as normal here.
      return this != HEALTH_STATUS_WARNING && this != HEALTH_STATUS_ALERT;
   }

   /**
    * Get a status value. Should not be used to describe the status to the user.
    * For user descriptions use the {@link #getStatusKey()} method.
    * 
    * @see {@link #getStatusKey()}
    */
   public String getValue() {
      return value;
   }

   /**
    * Gets a {@link HealthStatus} by its value. An empty value gives
    * {@link #HEALTH_STATUS_NOT_DEFINED}, an unmatched numeric value of at least
    * {@link #MIN_ALERT_LEVEL} gives {@link #HEALTH_STATUS_ALERT}, and any other
    * unmatched value gives {@link #HEALTH_STATUS_UNKNOWN}.
    * 
    * @param value
    *           - status value in {@link String}
    * @return a {@link HealthStatus}, by any rate not null
    */
   public static HealthStatus getHealthStatus(String value) {
      if (StringUtils.isEmpty(value)) {
         return HEALTH_STATUS_NOT_DEFINED;
      } else {
         // Exact string match only, so "05" or " 5" fall through to the numeric check.
         for (HealthStatus status : HealthStatus.values()) {
            if (status.value.equals(value)) {
               return status;
            }
         }
         try {
            // "05" parses to 5, below the threshold, so it ends as UNKNOWN, not OK; values beyond
            // int range throw and are handled as non-numeric.
            int reading = Integer.parseInt(value);
            if (reading >= MIN_ALERT_LEVEL) {
               return HEALTH_STATUS_ALERT;
            }
         } catch (NumberFormatException e) {
            // Only non-numeric input is logged; numeric values below the threshold become UNKNOWN
            // without a log entry.
            _logger.warn("Unknown health status: " + value);
         }
      }
      return HEALTH_STATUS_UNKNOWN;
   }
}
