// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.vmodl.DynamicData;

public class ReplicationSpec extends DynamicData {
   public ReplicationGroupId replicationGroupId;

   public ReplicationGroupId getReplicationGroupId() {
      return replicationGroupId;
   }
}
