package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;

/**
 * Defines the host profile data.
 *
 */
public class HostProfileData extends IdentifiableQueryBinding {
   /**
    * The host profile name.
    */
   public String name;

   /**
    * The host profile description.
    */
   public String description;

}
