// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vcint.vlcm;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ClusterWorkflowManager extends ManagedObject {
   ManagedObjectReference executeClusterHostSeedingWorkflow(ClusterHostSeedingWorkflowSpec clusterHostSeedingWorkflowSpec);
}
