package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Base query binding of a host system for the NIC models
 */
@QueryBinding("HostSystem")
public class DvsHostNicModel extends IdentifiableQueryBinding {

   /**
    * Host name, inherited by DvsHostPnicModel and DvsHostVnicModel together with the identity from
    * IdentifiableQueryBinding.
    */
   @Property("HostSystem/name")
   public String name;


}
