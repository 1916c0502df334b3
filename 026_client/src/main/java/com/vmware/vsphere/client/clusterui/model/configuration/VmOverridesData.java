/*
 * Reads the cluster's vmOverrides property as an array of per-VM override entries through the data
 * service.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("ClusterComputeResource")
public class VmOverridesData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/vmOverrides")
   public VmOverrideListItemData[] vmOverrides;
}
