package com.vmware.vsphere.client.common.spbm.data;

import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * This class contains the ReplicationGroupId and the relevant GroupInfo of the HBR Replication
 * group
 */
@Dto
public class ReplicationGroupInfo {

   public ReplicationGroupId id;

   @optional
   public GroupInfo groupInfo;
}
