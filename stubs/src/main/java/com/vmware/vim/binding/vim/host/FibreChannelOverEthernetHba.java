// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class FibreChannelOverEthernetHba extends FibreChannelHba {
   private static final long serialVersionUID = 1L;

   public String underlyingNic;
   public FibreChannelOverEthernetHba.LinkInfo linkInfo;
   public boolean markedForRemoval;

   public static class LinkInfo extends DataObject {
      private static final long serialVersionUID = 1L;

      public String vnportMac;
      public String fcfMac;
      public int vlanId;
   }
}
