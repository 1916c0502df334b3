/*
 * Binds query results for one distributed port group. Four fields are read directly from the port
 * group: its key, its name, its switch reference and its switch UUID. Two more fields, the switch
 * name and the switch's maximum MTU, are read from the switch that the port group's config points
 * to.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("DistributedVirtualPortgroup")
public class DvpgAddVnicsData extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/config/key")
   public String key;

   @Property("DistributedVirtualPortgroup/config/name")
   public String name;

   @Property("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public ManagedObjectReference dvsRef;

   @Property("DistributedVirtualPortgroup/dvsUuid")
   public String switchUuid;

   /**
    * The Relationship annotation follows the port group's switch reference, so the Property path
    * beneath it is read on the switch rather than on the port group.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/config/name")
   public String dvsName;

   /**
    * As a primitive int this field cannot hold null, so it stays 0 unless the query assigns a
    * value.
    */
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   @Property("AnyDistributedVirtualSwitch/config/maxMtu")
   public int dvsMaxMtu;
}
