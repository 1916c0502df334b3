/*
 * Contract for turning one sensor property node into display details.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.sensors.details;

import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.SensorDetails;

public interface SensorDetailsFactory {
   SensorDetails parseDetails();
}
