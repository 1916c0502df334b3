/*
 * Firmware and driver details of one storage adapter; same fields as HostPnicFirmwareDetailsItem.
 */
package com.vmware.vsphere.client.h5.host.config;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostStorageAdapterFirmwareDetailsItem {
   public String device;
   public String driver;
   public String driverVersion;
   public String firmwareVersion;
   public String deviceModel;
}
