/*
 * Maps a DistributedVirtualPortgroup query result to its key and a name, each filled from the
 * annotated property path.
 */
package com.vmware.vsphere.client.vm.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("DistributedVirtualPortgroup")
public class DvPortGroupViewData extends IdentifiableQueryBinding {
   @Property("DistributedVirtualPortgroup/key")
   public String key;
   /**
    * Read from config/name rather than the top-level name path used by DistributedPortgroupInfo.
    */
   @Property("DistributedVirtualPortgroup/config/name")
   public String name;
}
