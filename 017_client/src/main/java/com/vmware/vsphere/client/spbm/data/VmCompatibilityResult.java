/*
 * Holds compatibility results for VM objects and an optional array of replication group info.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vsphere.client.common.spbm.data.ReplicationGroupInfo;

public class VmCompatibilityResult {
   public VmObjectCompatibilityResult[] compatibilityResults;
   @optional
   public ReplicationGroupInfo[] replicationGroupInfo;
}
