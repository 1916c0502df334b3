package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.vsphere.client.modules.api.network.DvsCapability;

/**
 * DVS configuration details model needed by the DVS general details tab
 *
 */
public class DvsConfigDetails {

   /** DVS Name **/
   public String name;

   /** Vendor name **/
   public String productVendor;

   /** DVS version **/
   public String productVersion;

   /** Build number **/
   public String productBuildNumber;

   /** Contact name **/
   public String contactName;

   /** Contact **/
   public String contact;

   /** Link discovery protocol type **/
   public String linkDiscoveryProtocolType;

   /*
    * Link discovery protocol operation.
    */
   public String linkDiscoveryProtocolOperation;

   /** User defined DVS description **/
   public String description;

   /** Multicast filtering mode **/
   public String multicastFilteringMode;

   /** Max MTU **/
   public int maxMtu;

   /** Proxy switch ports number **/
   public int defaultProxySwitchMaxNumPorts;

   /** DVS capabilities **/
   public DvsCapability dvsCapabilities;

   /** Number of ports of the DVS **/
   public int numberOfPorts;

   /** Uplink ports number **/
   public int uplinkPorts;

   /** Indicates whether NIOC is enabled or disabled on the DVS */
   public boolean networkResourceManagementEnabled;

   /** Indicates whether NIOC is supported on the DVS */
   public boolean networkResourceManagementSupported;

   /** Indicates whether Multicast Snooping is supported for the DVS */
   public boolean multicastSnoopingSupported;
}
