package com.vmware.vsphere.client.common.spbm.data;

import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * This class contains the replication group info assigned to a VM.
 */
@Dto
public class ReplicationGroupAssignmentInfo {

   public String vmObjectId;

   public ReplicationGroupInfo replicationGroup;

   /**
    * The fault that occurred when the replication group info could not be retrieved.
    */
   @optional
   public Exception fault;
}
