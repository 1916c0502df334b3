// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.DataObject;

public class GroupInfo extends DataObject {
   public String name;
   public ReplicationGroupId groupId;
   public String getName() {
      return name;
   }
}
