/*
 * Query binding rooted at a HostProfile that uses two nested queries to load the hosts linked as
 * compatible hosts and the profile's root folder, whose own binding loads clusters and hosts in
 * turn.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("HostProfile")
public class AttachDialogData extends IdentifiableQueryBinding {

   @NestedQueryBinding
   @Relationship("HostProfile/compatibleHost")
   public AttachDialogHostData[] compatibleHosts;

   @NestedQueryBinding
   @Relationship("HostProfile/rootFolder")
   public AttachDialogRootFolderData rootFolder;
}
