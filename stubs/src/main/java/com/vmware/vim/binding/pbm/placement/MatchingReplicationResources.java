// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class MatchingReplicationResources extends MatchingResources {
   public ReplicationGroupId[] replicationGroup;
}
