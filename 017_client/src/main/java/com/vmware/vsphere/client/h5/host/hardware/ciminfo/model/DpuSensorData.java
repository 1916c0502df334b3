package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

/**
 * Class holding data for host DPU sensors. Will be returned on remote call
 * towards server.
 */
public class DpuSensorData {

   /**
    * All fields start null; status holds a status key and message pair, not the raw numeric value.
    */
   public String name;
   public SensorStatus status;
   public String reading;
   public Long timestamp;
}
