/*
 * Firmware and driver details of one physical network adapter, all as strings.
 */
package com.vmware.vsphere.client.h5.host.config;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostPnicFirmwareDetailsItem {
   public String device;
   public String driver;
   public String driverVersion;
   public String firmwareVersion;
   public String deviceModel;
}
