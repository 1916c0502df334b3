/*
 * Query binding for one HostSystem that loads the host's name, its attached host profile reference
 * and name, its cluster reference and the isHostPartOfCMEnabledCluster flag; the cluster,
 * root-folder and host-profile bindings reuse it for nested results.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class AttachDialogHostData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String name;
   @Property("HostSystem/associatedHostProfile")
   public ManagedObjectReference hostProfile;
   @Property("HostSystem/associatedHostProfileName")
   public String hostProfileName;
   @Property("HostSystem/cluster")
   public ManagedObjectReference cluster;
   @Property("HostSystem/isHostPartOfCMEnabledCluster")
   public Boolean isHostPartOfCMEnabledCluster;
}
