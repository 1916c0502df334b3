/*
 * Query binding, also marked as a DTO, that loads for one cluster the host profiles found under
 * the root folder and a summary of the host profile attached to the cluster.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.hostprofile.data.AssociatedHostProfileSummaryData;

@Dto
@QueryBinding("ClusterComputeResource")
public class ClusterAttachHostProfileHostData extends IdentifiableQueryBinding {
   @Property("ClusterComputeResource/rootFolderHostProfiles")
   public HostProfileData[] compatibleHostProfileData;

   @Property("ClusterComputeResource/associatedHostProfileSummary")
   public AssociatedHostProfileSummaryData associatedHostProfileSummaryData;

   /**
    * Gives the profile reference from the summary, or null when no summary was loaded, so callers
    * can read the attached profile without checking the summary first.
    */
   public ManagedObjectReference getAssociatedHostProfile(){
      return
         (associatedHostProfileSummaryData != null)
            ? associatedHostProfileSummaryData.profile: null;
   }

}
