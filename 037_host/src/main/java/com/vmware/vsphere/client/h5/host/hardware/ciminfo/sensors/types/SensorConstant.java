package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.types;

/**
 * Interface for sensor constants.
 */
interface SensorConstant {
   /**
    * Gets the sensor constant's label.
    * 
    * @return returns label's string value
    */
   String getLabel();

   /**
    * Gets the sensor constant's actual value.
    * 
    * @return returns the value as string
    */
   String getValue();
}
