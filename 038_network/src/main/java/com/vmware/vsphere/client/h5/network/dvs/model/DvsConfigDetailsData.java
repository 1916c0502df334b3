package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.host.LinkDiscoveryProtocolConfig;
import com.vmware.vsphere.client.modules.api.network.DvsCapability;

/**
 * Each field is filled from the property path in its annotation. DvsConfigDetails keeps an int
 * uplinkPorts, while this binding holds the uplink port names as an array.
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsConfigDetailsData extends IdentifiableQueryBinding {

   /**
    * DVS configuration spec product info data entities.
    */
   @Property("AnyDistributedVirtualSwitch/config/productInfo")
   public ProductSpec productInfo;

   /**
    * Name and description of contact.
    */
   @Property("AnyDistributedVirtualSwitch/config/contact")
   public DistributedVirtualSwitch.ContactInfo contactInfo;

   /**
    * The descriptor for link discovery protocol configuration. 
    */
   @Property("AnyDistributedVirtualSwitch/config/linkDiscoveryProtocolConfig")
   public LinkDiscoveryProtocolConfig linkDiscoveryProtocolConfig;
   
   /**
    * Name of DVS
    */
   @Property("AnyDistributedVirtualSwitch/config/name")
   public String name;
   
   /**
    * Description of DVS
    */
   @Property("AnyDistributedVirtualSwitch/config/description")
   public String description;
   
   /**
    * Multicast filtering mode
    */
   @Property("AnyDistributedVirtualSwitch/config/multicastFilteringMode")
   public String multicastFilteringMode;
   
   /**
    * Maximum transmission unit (MTU)
    */
   @Property("AnyDistributedVirtualSwitch/config/maxMtu")
   public int maxMtu;
   
   /**
    * Number of default ports of ProxySwitch 
    */
   @Property("AnyDistributedVirtualSwitch/config/defaultProxySwitchMaxNumPorts")
   public int defaultProxySwitchMaxNumPorts;
   
   /**
    * Capability of a DVS.
    */
   @Property("AnyDistributedVirtualSwitch/dvsCapability")
   public DvsCapability dvsCapability;
   
   /**
    * The number of ports of the distributed virtual switch.
    */
   @Property("AnyDistributedVirtualSwitch/config/numPorts")
   public int numberOfPorts;
   
   /**
    * The uplink port names.
    */
   @Property("AnyDistributedVirtualSwitch/config/uplinkPortPolicy/uplinkPortName")
   public String[] uplinkPortNames;
   
   /**
    * Whether this distributed virtual switch is network resource management enabled.
    */
   @Property("AnyDistributedVirtualSwitch/config/networkResourceManagementEnabled")
   public boolean networkResourceManagementEnabled;
   
   /**
    * This reads the flag directly under featuresSupported. DvsSummaryData reads a flag of the same
    * name under featuresSupported/networkResourceManagementCapability, so the two classes bind
    * different paths.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/networkResourceManagementSupported")
   public boolean networkResourceManagementSupported;

   /**
    * This is a primitive boolean, so it reads false whenever the binding leaves it unset.
    */
   @Property("AnyDistributedVirtualSwitch/capability/featuresSupported/multicastSnoopingSupported")
   public boolean multicastSnoopingSupported;
}
