/*
 * Shared base holding a host profile's name and annotation, extended by the bindings that build
 * edit-dialog profile trees.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;

public class EditHostProfileData extends IdentifiableQueryBinding {
   @Property("HostProfile/name")
   public String name;

   @Property("HostProfile/annotation")
   public String annotation;
}
