// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.replication;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ReplicationManager extends ManagedObject {
   QueryReplicationGroupResult[] queryReplicationGroups(ServerObjectRef[] entities);
}
