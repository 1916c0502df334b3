package com.vmware.vsphere.client.h5.storage.data.datastore;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Used to check whether VMkernel network adapter binding is supported for a host.
 */
@QueryBinding("HostSystem")
public class VmknicBindingCapabilityData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String hostName;

   /**
    * Boxed, so it can be null when the host gives no value for the capability.
    */
   @Property("HostSystem/capability/vmknicBindingSupported")
   public Boolean isVmknicBindingSupported;
}
