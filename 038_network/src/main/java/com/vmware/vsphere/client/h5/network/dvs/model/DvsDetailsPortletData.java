package com.vmware.vsphere.client.h5.network.dvs.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Used for getting the statistics information of DVS
 *
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsDetailsPortletData extends IdentifiableQueryBinding{

   /**
    * The number of the port groups.
    */
   @Property("AnyDistributedVirtualSwitch/numberOfAccessiblePortgroups")
   public int numPortgroups;

   /**
    * The number of hosts associated with this dvs.
    */
   @Property("AnyDistributedVirtualSwitch/summary/hostMember/length")
   public int numHosts;

   /**
    * The number of virtual machines associated with this dvs.
    */
   @Property("AnyDistributedVirtualSwitch/allNormalVMOrPrimaryFTVM/length")
   public int numVms;

   /**
    * The number of ports in this distributed virtual switch.
    */
   @Property("AnyDistributedVirtualSwitch/summary/numPorts")
   public int numPorts;
}
