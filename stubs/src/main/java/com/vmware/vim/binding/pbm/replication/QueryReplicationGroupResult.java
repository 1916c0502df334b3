// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.replication;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;

public class QueryReplicationGroupResult extends DataObject {
   public ServerObjectRef object;
   public ReplicationGroupId replicationGroupId;
   public Exception fault;
}
