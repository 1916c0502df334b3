/*
 * Host-level firmware summary: BIOS vendor and version, motherboard model, and BMC vendor,
 * firmware and IPMI version.
 */
package com.vmware.vsphere.client.h5.host.config;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class HostSystemFirmwareDetailsItem {
   public String biosManufacturer;
   public String biosVersion;
   public String motherboardModel;
   public String bmcManufacturer;
   public String bmcFirmwareVersion;
   public String ipmiVersion;
}
