/*
 * Extends Sensor to summarise child sensors. Calling updateStatus for each child counts its
 * warnings and alerts, and getStatus then reports those counts instead of the group's own health.
 * With no counted warnings or alerts, it falls back to the group's own status, as Sensor does. The
 * counts only grow, since nothing resets them.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.reader.CimMessageReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Sensor with details (subsensors) for UI model
 */
public class SensorGroup extends Sensor {

   private int alertCount;
   private int warningCount;

   @Override
   public List<SensorStatus> getStatus() {
      List<SensorStatus> statuses = new ArrayList<>();
      if (alertCount == 0 && warningCount == 0) {
         statuses.add(getSensorStatus(healthStatus));
         return statuses;
      }
      
      // The alert entry is added before the warning entry, so when both exist the inherited
      // getStatusMessage reads the alert summary.
      if (alertCount > 0) {
         String alertStatus = getSensorStatus(HealthStatus.HEALTH_STATUS_ALERT).status;
         // Example: an alertCount of 3 uses the nAlerts message with "3", while exactly 1 uses the
         // singular oneAlert message.
         String statusMessage = getAlertsMessage(alertCount);
         SensorStatus alertStatusGroup = new SensorStatus(alertStatus, statusMessage);
         statuses.add(alertStatusGroup);
      }
      
      if (warningCount > 0) {
         String warningStatus = getSensorStatus(HealthStatus.HEALTH_STATUS_WARNING).status;
         String statusMessage = getWarningsMessage(warningCount);
         SensorStatus warningStatusGroup = new SensorStatus(warningStatus, statusMessage);
         statuses.add(warningStatusGroup);
      }
      return statuses;
   }
   
   /**
    * Duplicates Sensor's private helper, which this subclass cannot call.
    */
   private SensorStatus getSensorStatus(HealthStatus healthStatus) {
      String statusKey = healthStatus.getStatusKey();
      return new SensorStatus(statusKey, getStatusMessage(statusKey));
   }
   
   private String getStatusMessage(String statusKey) {
      return StringUtils.isEmpty(statusKey) ? StringUtils.EMPTY : CimMessageReader
            .getMessage(statusKey);
   }

   public void updateStatus(Sensor sensor) {
      // The else-if counts each child at most once. Normal, unknown and NOT_DEFINED children add
      // nothing.
      if (sensor.hasWarning()) {
         warningCount++;
      } else if (sensor.hasAlert()) {
         alertCount++;
      }
   }

   public int getWarningCount() {
      return warningCount;
   }

   public int getAlertCount() {
      return alertCount;
   }
   
   private String getWarningsMessage(int count) {
      if (count == 1) {
         return CimMessageReader.getMessage("oneWarning");
      }
      return CimMessageReader.getMessage("nWarnings", String.valueOf(count));
   }

   private String getAlertsMessage(int count) {
      if (count == 1) {
         return CimMessageReader.getMessage("oneAlert");
      }
      return CimMessageReader.getMessage("nAlerts", String.valueOf(count));
   }
}
