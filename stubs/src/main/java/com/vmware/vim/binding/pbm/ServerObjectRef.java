// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.vmodl.DataObject;

public class ServerObjectRef extends DataObject {
   public String objectType;
   public String key;
   public String serverUuid;
   public String getKey() {
      return key;
   }
   public String getObjectType() {
      return objectType;
   }
   public String getServerUuid() {
      return serverUuid;
   }
   public enum ObjectType {
      datastore, virtualDiskId, virtualMachine, virtualMachineAndDisks;
   }
}
