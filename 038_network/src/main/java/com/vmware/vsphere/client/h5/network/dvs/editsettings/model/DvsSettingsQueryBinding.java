/*
 * Maps switch properties to public fields, each @Property naming the path read when the binding is
 * fetched for one switch reference. The paths cover config, capability and top-level values of any
 * distributed switch type. getSettingsData copies these values and replaces missing ones with
 * defaults.
 */
package com.vmware.vsphere.client.h5.network.dvs.editsettings.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.LinkDiscoveryProtocolConfig;

/**
 * Settings data for dvs.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsSettingsQueryBinding extends IdentifiableQueryBinding {
   @Property("AnyDistributedVirtualSwitch/config/name")
   public String name;

   @Property("AnyDistributedVirtualSwitch/config/description")
   public String description;

   @Property("AnyDistributedVirtualSwitch/config/configVersion")
   public String configVersion;

   @Property("AnyDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;

   /**
    * Added to the number of uplink names to give the maximum uplink count.
    */
   @Property("AnyDistributedVirtualSwitch/availableUplinkCount")
   public int availableUplinkCount;

   @Property("AnyDistributedVirtualSwitch/config/networkResourceManagementEnabled")
   public boolean isNiocEnabled;

   /**
    * A null capability is treated as NIOC not supported, leaving the enabled flag unused.
    */
   @Property(
         "AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementCapability")
   public DistributedVirtualSwitch.NetworkResourceManagementCapability niocCapability;

   @Property(
   "AnyDistributedVirtualSwitch/capability/featuresSupported/mtuCapability")
   public VmwareDistributedVirtualSwitch.MtuCapability mtuCapability;

   /**
    * Primitive int, so an unreported value reads as 0, which the provider replaces with 1500.
    */
   @Property("AnyDistributedVirtualSwitch/config/maxMtu")
   public int maxMtu;

   @Property("AnyDistributedVirtualSwitch/config/multicastFilteringMode")
   public String multicastFilteringMode;

   @Property(
         "AnyDistributedVirtualSwitch/capability/featuresSupported/multicastSnoopingSupported")
   public boolean multicastSnoopingSupported;

   @Property(
         "AnyDistributedVirtualSwitch/capability/featuresSupported/lldpSupported")
   public boolean lldpSupported;

   @Property(
         "AnyDistributedVirtualSwitch/config/linkDiscoveryProtocolConfig")
   public LinkDiscoveryProtocolConfig linkDiscoveryProtocolConfig;

   @Property("AnyDistributedVirtualSwitch/config/contact")
   public DistributedVirtualSwitch.ContactInfo contact;
   
   /**
    * The switch's productInfo, passed as the spec when querying supported network offload specs.
    */
   @Property("AnyDistributedVirtualSwitch/config/productInfo")
   public ProductSpec currentSwitchSpec;

   /**
    * Offload specs are queried only when this is non-null and reports network offload support.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/dpuCapability")
   public VmwareDistributedVirtualSwitch.DpuFeatureCapability dpuCapability;

   @Property("AnyDistributedVirtualSwitch/config/networkOffloadSpecId")
   public String networkOffloadSpecId;

   /**
    * The _length path yields the number of hosts; Integer allows null, which the provider turns
    * into 0.
    */
   @Property("AnyDistributedVirtualSwitch/config/host/_length")
   public Integer hostsCount;
}
