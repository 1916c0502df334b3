/*
 * Holds a replication group's id together with its source group info in one data object, so both
 * travel as a single value.
 */
package com.vmware.vsphere.client.common.spbm.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.core.model.data;

/**
 * Wrapper class for {@link ReplicationGroupId} and {@link SourceGroupInfo}.
 */
@data
public class ReplicationGroupInfo extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public ReplicationGroupId id;

   /**
    * Only this field carries the optional annotation; id does not.
    */
   @optional
   public SourceGroupInfo sourceGroupInfo;
}
