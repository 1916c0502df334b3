/*
 * Query binding over a host profile that reads its name, and its config annotation as the
 * description.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("HostProfile")
public class HostProfileData extends IdentifiableQueryBinding {

   @Property("HostProfile/name")
   public String name;

   @Property("HostProfile/config.annotation")
   public String description;

}
