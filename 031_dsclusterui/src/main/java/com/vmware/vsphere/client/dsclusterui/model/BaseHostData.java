package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Represents a basic VC host system used for retrieving
 * cluster properties.
 */
@QueryBinding("HostSystem")
public class BaseHostData extends IdentifiableQueryBinding {
   /**
    * DsClusterConnectivityHostData declares its own datastores field, which hides this one within
    * that subclass.
    */
   @Property("HostSystem/datastore")
   public ManagedObjectReference[] datastores;
}
