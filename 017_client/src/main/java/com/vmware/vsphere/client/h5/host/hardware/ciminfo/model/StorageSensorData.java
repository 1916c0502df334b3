package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

/**
 * Class holding data for host storage sensors. Will be returned on remote call
 * towards server.
 */
public class StorageSensorData {

   public String name;
   /**
    * A status key and message pair rather than a HealthStatus constant.
    */
   public SensorStatus health;
   public String description;
}
