/*
 * Identifiable query model of a distributed virtual portgroup. The annotations bind each field to
 * a portgroup property path, and the switch policy data is read through the portgroup's switch
 * relationship.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsPolicyData;

@QueryBinding("DistributedVirtualPortgroup")
public class DvPortgroupData extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/config/key")
   public String key;

   @Property("DistributedVirtualPortgroup/config/name")
   public String name;

   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public boolean isUplink;

   @Property("DistributedVirtualPortgroup/dvsUuid")
   public String switchUuid;

   /**
    * This is a nested binding: the switch reached from config/distributedVirtualSwitch is queried
    * as a whole DvsPolicyData object rather than as a single property.
    */
   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvsPolicyData dvsPolicyData;

   @Property("DistributedVirtualPortgroup/config/defaultPortConfig")
   public DistributedVirtualPort.Setting defaultPortConfig;
}
