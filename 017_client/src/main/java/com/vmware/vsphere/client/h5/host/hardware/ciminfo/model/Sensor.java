/*
 * Holds one sensor row for the UI and keeps its health as a HealthStatus, turning it on demand
 * into a status key plus text from CimMessageReader. setStatus parses a raw value through
 * HealthStatus.getHealthStatus, getStatus wraps the derived SensorStatus in a one-element list,
 * and hasAlert and hasWarning let callers count or group sensors.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UI model for host sensors data
 */
public class Sensor implements Cloneable {

   private static final Log logger = LogFactory.getLog(Sensor.class);
   
   public String id;
   public String sensorId;
   public String parentId;
   public String name;
   public String sensorType;
   public String reading;
   public List<SensorDetails> details;
   /**
    * Starts as NOT_DEFINED, whose empty key yields an empty message rather than a lookup.
    */
   public HealthStatus healthStatus = HealthStatus.HEALTH_STATUS_NOT_DEFINED;
   public Long timestamp;
   public Long selEntries;
   public List<SystemEventData> selEntriesList;
   public String rateUnits;
   public String fru;
   
   public List<SensorStatus> getStatus() {
      return Collections.singletonList(getSensorStatus(healthStatus));
   }
   
   public String getStatusMessage() {
      // Reads the message through getStatus, so in a SensorGroup the overridden version is used
      // and the first group entry's message is returned.
      return getSensorStatus(healthStatus) != null ? 
            this.getStatus().get(0).statusMessage : "";
   }
   public void setStatus(String value) {
      // Example: "10" gives WARNING, "20" gives ALERT through the numeric fallback, and "" gives
      // NOT_DEFINED.
      this.healthStatus = HealthStatus.getHealthStatus(value);
   }
   
   private SensorStatus getSensorStatus(HealthStatus healthStatus) {
      String statusKey = healthStatus.getStatusKey();
      return new SensorStatus(statusKey, getStatusMessage(statusKey));
   }
   
   private String getStatusMessage(String statusKey) {
      // An empty key returns an empty string, so NOT_DEFINED never triggers a message lookup.
      return StringUtils.isEmpty(statusKey) ? StringUtils.EMPTY : CimMessageReader
            .getMessage(statusKey);
   }

   @JsonIgnore
   public boolean hasAlert() {
      return HealthStatus.HEALTH_STATUS_ALERT == this.healthStatus;
   }

   @JsonIgnore
   public boolean hasWarning() {
      return HealthStatus.HEALTH_STATUS_WARNING == this.healthStatus;
   }

   @Override
   public Sensor clone() {
      Sensor sensor = null;

      try {
         // Object.clone makes a shallow copy, so the details and selEntriesList lists are shared
         // with the original, and changes to them show in both.
         sensor = (Sensor) super.clone();
         sensor.healthStatus = this.healthStatus;
      } catch (CloneNotSupportedException e) {
         logger.error("Cannot clone sensor", e);
      }

      return sensor;
   }

   @Override
   public String toString() {
      String info = new StringBuilder().append("Id: ").append(id).append("\n")
            .append("Parent id:").append(parentId).append("\n").append("Name: ")
            .append(name).append("\n").append("Sensor type: ")
            .append(sensorType).append("\n").append("Reading: ")
            .append(reading).toString();

      // A null list and an empty list both print "No details".
      if (details != null && !details.isEmpty()) {
         info += "\nHas details";

         for (SensorDetails detail : details) {
            info += detail.toString();
         }
      } else {
         info += "\nNo details";
      }
      info += "\n";
      return info;
   }

}
