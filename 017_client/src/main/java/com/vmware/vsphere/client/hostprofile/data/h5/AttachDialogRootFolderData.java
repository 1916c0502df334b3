/*
 * Query binding for a Folder that uses two nested queries, reusing the cluster and host bindings,
 * to load the clusters reached by its allClusters relationship and the hosts reached by its host
 * relationship.
 */
package com.vmware.vsphere.client.hostprofile.data.h5;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

@QueryBinding("Folder")
public class AttachDialogRootFolderData extends IdentifiableQueryBinding {

   @NestedQueryBinding
   @Relationship("Folder/allClusters")
   public AttachDialogClusterData[] clusters;

   @NestedQueryBinding
   @Relationship("Folder/host")
   public AttachDialogHostData[] hosts;
}
