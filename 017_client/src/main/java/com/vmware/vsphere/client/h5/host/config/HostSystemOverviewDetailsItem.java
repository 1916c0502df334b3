/*
 * Host hardware overview grouped into base board, chassis and baseboard management controller
 * sections, with every value a string except the chassis list and IPv6 array.
 */
package com.vmware.vsphere.client.h5.host.config;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.model.ChassisData;

import java.util.List;

@Dto
public class HostSystemOverviewDetailsItem {
   // Base Board
   public String biosManufacturer;
   public String biosVersion;
   public String releaseDate;
   public String bootDevice;
   // Chassis
   public List<ChassisData> chassisData;
   public String assetTag;
   // Baseboard management controller (BMC)
   public String bmcManufacturer;
   public String bmcFirmwareVersion;
   public String ipmiVersion;
   public String ipv4Address;
   public String ipv4Gateway;
   public String ipv4Subnet;
   /**
    * An array holding several addresses, unlike the single-valued IPv4 fields above.
    */
   public String[] ipv6Addresses;
   public String macAddress;
}
