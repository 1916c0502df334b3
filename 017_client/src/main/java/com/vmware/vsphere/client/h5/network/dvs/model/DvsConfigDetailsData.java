/*
 * Declares which properties of a distributed virtual switch the data query reads. Each @Property
 * path names a switch attribute, and that attribute's value fills the matching public field; the
 * switch identity comes from IdentifiableQueryBinding. The class holds no logic, and consumers
 * read the fields directly.
 */
package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.LinkDiscoveryProtocolConfig;
import com.vmware.vsphere.client.modules.api.network.DvsCapability;

/**
 * Data for the Distributed Virtual Switch
 */
@SuppressWarnings("deprecation")
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsConfigDetailsData extends IdentifiableQueryBinding {
   @Property("AnyDistributedVirtualSwitch/config/productInfo")
   public ProductSpec productInfo;

   @Property("AnyDistributedVirtualSwitch/config/contact")
   public DistributedVirtualSwitch.ContactInfo contactInfo;

   @Property("AnyDistributedVirtualSwitch/config/linkDiscoveryProtocolConfig")
   public LinkDiscoveryProtocolConfig linkDiscoveryProtocolConfig;

   @Property("AnyDistributedVirtualSwitch/config/name")
   public String name;
   
   @Property("AnyDistributedVirtualSwitch/config/description")
   public String description;

   @Property("AnyDistributedVirtualSwitch/config/multicastFilteringMode")
   public String multicastFilteringMode;

   /**
    * Primitive ints and booleans here fall back to 0 and false if the query never sets them, so
    * they cannot tell an unset value from a real zero or false.
    */
   @Property("AnyDistributedVirtualSwitch/config/maxMtu")
   public int maxMtu;

   @Property("AnyDistributedVirtualSwitch/config/defaultProxySwitchMaxNumPorts")
   public int defaultProxySwitchMaxNumPorts;

   /**
    * Read from the switch itself rather than from its config, unlike most paths here.
    */
   @Property("AnyDistributedVirtualSwitch/dvsCapability")
   public DvsCapability dvsCapability;

   @Property("AnyDistributedVirtualSwitch/config/numPorts")
   public int numberOfPorts;

   /**
    * Holds uplink port names, not a count; a count of uplinks is this array's length.
    */
   @Property("AnyDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;

   @Property("AnyDistributedVirtualSwitch/config/networkResourceManagementEnabled")
   public boolean networkResourceManagementEnabled;

   /**
    * Read from featuresSupported directly, whereas DvsSummaryData reads the same flag under
    * networkResourceManagementCapability.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementSupported")
   public boolean networkResourceManagementSupported;

   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/multicastSnoopingSupported")
   public boolean multicastSnoopingSupported;

   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/dpuCapability")
   public VmwareDistributedVirtualSwitch.DpuFeatureCapability dpuCapability;

   @Property("AnyDistributedVirtualSwitch/config/networkOffloadSpecId")
   public String networkOffloadSpecId;
}
