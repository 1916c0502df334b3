package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The DataObject provides portgroup and distributedVirtualSwitch data that is required
 * to provide defaults and validate data entered from the Add VNIC to DVPgroup wizard
 *
 */
@QueryBinding("DistributedVirtualPortgroup")
public class DvpgAddVnicsData extends IdentifiableQueryBinding {
   @Property("DistributedVirtualPortgroup/config/key")
   public String key;

   @Property("DistributedVirtualPortgroup/config/name")
   public String name;

   /**
    * Holds only the switch reference; the switch properties come through dvsData below.
    */
   @Property("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public ManagedObjectReference dvsRef;

   /**
    * Follows the same path as dvsRef, but as a nested query that loads the properties declared in
    * DvpgAddVnicsDvsData.
    */
   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvpgAddVnicsDvsData dvsData;
}
