package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Provides basic information about a host profile.
 */
@QueryBinding("HostProfile")
public class HostProfileData extends IdentifiableQueryBinding {
   /**
    * Name of the host profile.
    */
   @Property("HostProfile/name")
   public String name;

   /**
    * Description of the host profile.
    */
   @Property("HostProfile/config.annotation")
   public String description;
}
