/*
 * Maps a DistributedVirtualPortgroup query result to its name and key, each filled from the
 * annotated property path.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("DistributedVirtualPortgroup")
public class DistributedPortgroupInfo extends IdentifiableQueryBinding {
   @Property("DistributedVirtualPortgroup/name")
   public String name;

   /**
    * Filled from the portgroup's key property, which is separate from its name.
    */
   @Property("DistributedVirtualPortgroup/key")
   public String key;
}
