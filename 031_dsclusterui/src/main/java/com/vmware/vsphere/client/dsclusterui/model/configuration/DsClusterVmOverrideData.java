package com.vmware.vsphere.client.dsclusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Exposes the StoragePod vmOverrides property, typed as the VmOverridesListItemData rows that
 * DsVmOverridesUtil builds.
 */
@QueryBinding("StoragePod")
public class DsClusterVmOverrideData extends IdentifiableQueryBinding {
   
   /**
    * Exposing the property containing the children of the Datastore Cluster
    * where localized vm override should be imposed.
    */
   @Property("StoragePod/vmOverrides")
   public VmOverridesListItemData[] vmOverrides;
}
