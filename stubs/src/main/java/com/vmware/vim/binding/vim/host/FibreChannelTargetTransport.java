// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

public class FibreChannelTargetTransport extends TargetTransport {
   private static final long serialVersionUID = 1L;

   public long portWorldWideName;
   public long nodeWorldWideName;

   public long getPortWorldWideName() {
      return portWorldWideName;
   }

   public long getNodeWorldWideName() {
      return nodeWorldWideName;
   }
}
