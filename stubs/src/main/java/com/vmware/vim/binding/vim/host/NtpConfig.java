// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NtpConfig extends DataObject {
   private static final long serialVersionUID = 1L;

   public String[] server;

   public String[] getServer() {
      return server;
   }

   public void setServer(String[] server) {
      this.server = server;
   }
}
