package com.vmware.vsphere.client.h5.host.model.hostprofile;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Holds information for host profile object.
 */
@QueryBinding("HostProfile")
public class HostProfileData extends IdentifiableQueryBinding {

   /**
    * Host profile name.
    */
   @Property("HostProfile/name")
   public String name;

   /**
    * Host profile description.
    */
   @Property("HostProfile/config.annotation")
   public String description;

}
