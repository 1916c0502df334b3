/*
 * Query-bound bean for a distributed portgroup. Each annotated field names the property path it is
 * read from. Together they cover the name, key, default port settings and the uplink, NSX and
 * offload flags, and the switch policy data is filled as a nested bean.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsPolicyData;

/**
 * {@link DvPortgroupData} is wrapper class that is used to get distributed virtual portgroup
 * related data.
 */
@QueryBinding("DistributedVirtualPortgroup")
public class DvPortgroupData extends IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/config/name")
   public String name;

   @Property("DistributedVirtualPortgroup/config/key")
   public String key;

   @Property("DistributedVirtualPortgroup/config/defaultPortConfig")
   public DistributedVirtualPort.Setting defaultPortConfig;

   /**
    * Filled by following the portgroup's switch relationship into a nested DvsPolicyData bean.
    */
   @NestedQueryBinding
   @Relationship("DistributedVirtualPortgroup/config/distributedVirtualSwitch")
   public DvsPolicyData dvsPolicyData;

   @Property("DistributedVirtualPortgroup/isUplinkPortgroup")
   public boolean isUplink;

   @Property("DistributedVirtualPortgroup/isNsxPortgroup")
   public boolean isNsxPortgroup;

   /**
    * Boxed Boolean, unlike the two primitive flags above, so a missing value stays null rather
    * than defaulting to false.
    */
   @Property("DistributedVirtualPortgroup/dvsNetworkOffloadsEnabled")
   public Boolean isDvsNetworkOffloadEnabled;
}
