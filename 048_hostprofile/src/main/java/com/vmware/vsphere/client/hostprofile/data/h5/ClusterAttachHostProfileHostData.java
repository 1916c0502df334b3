/*
 * Maps a ClusterComputeResource query to the host profiles read from its rootFolderHostProfiles
 * property and to the summary of the profile already associated with the cluster.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.AssociatedHostProfileSummaryData;

@QueryBinding(value="ClusterComputeResource")
public class ClusterAttachHostProfileHostData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/rootFolderHostProfiles")
   public HostProfileData[] compatibleHostProfileData;

   @Property("ClusterComputeResource/associatedHostProfileSummary")
   public AssociatedHostProfileSummaryData associatedHostProfileSummaryData;

   /**
    * Returns the associated profile reference taken from the summary, or null when the summary
    * property came back null.
    */
   public ManagedObjectReference getAssociatedHostProfile() {
      return associatedHostProfileSummaryData != null ? associatedHostProfileSummaryData.profile : null;
   }
}
