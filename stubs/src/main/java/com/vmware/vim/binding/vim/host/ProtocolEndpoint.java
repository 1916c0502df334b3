// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class ProtocolEndpoint extends DataObject {
   private static final long serialVersionUID = 1L;

   public String uuid;
   public String peType;
   public String deviceId;

   public String getUuid() {
      return uuid;
   }

   public enum PEType {
      nas;
   }
}
