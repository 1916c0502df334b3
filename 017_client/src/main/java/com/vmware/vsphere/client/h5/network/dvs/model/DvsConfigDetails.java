/*
 * Carries a switch's configuration values to the client as a plain data object, with public fields
 * and no behavior. Most fields share names with the query binding's switch properties, but
 * uplinkPorts is a count, while that binding exposes uplink port names as an array.
 */
package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.network.DvsCapability;

@Dto
public class DvsConfigDetails {
   public String name;
   public String productVendor;
   public String productVersion;
   public String productBuildNumber;
   public String contactName;
   public String contact;
   public String linkDiscoveryProtocolType;
   public String linkDiscoveryProtocolOperation;
   public String description;
   public String multicastFilteringMode;
   public int maxMtu;
   public int defaultProxySwitchMaxNumPorts;
   public DvsCapability dvsCapabilities;
   public int numberOfPorts;
   public int uplinkPorts;
   public boolean networkResourceManagementEnabled;
   public boolean networkResourceManagementSupported;
   public boolean multicastSnoopingSupported;
   public String networkOffloadSpecId;
}
