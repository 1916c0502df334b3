package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

/**
 * One entry of a host's system event log (IPMI SEL).
 */
public class SystemEventData {

   public final String id;
   public final String message;
   /**
    * Epoch milliseconds, or null when the entry's time is missing or unreadable.
    */
   public final Long timestamp;
   /**
    * The number of the sensor the event is about; 0 when it names none (and for entries read
    * from the CIM XML, which carry no sensor number).
    */
   public final long sensorNumber;

   public SystemEventData(String id, String message, Long timestamp) {
      this(id, message, timestamp, 0);
   }

   public SystemEventData(String id, String message, Long timestamp, long sensorNumber) {
      this.id = id;
      this.message = message;
      this.timestamp = timestamp;
      this.sensorNumber = sensorNumber;
   }
}
