package com.vmware.vsphere.client.common.sms.spec;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

/**
 * Specification data structure used for querying the source replication groups.
 */
public class SourceGroupQuerySpec {

   public ReplicationGroupId[] replicationGroupIds;
}
