/*
 * Maps one HostSystem query result onto public fields: the host's name, its associated host
 * profile as a reference and as a name, and the cluster it belongs to. AttachDialogClusterData
 * holds an array of these for its member hosts.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding(value = "HostSystem")
public class AttachDialogHostData extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/associatedHostProfile")
   public ManagedObjectReference hostProfile;

   @Property("HostSystem/associatedHostProfileName")
   public String hostProfileName;

   @Property("HostSystem/cluster")
   public ManagedObjectReference cluster;
}
