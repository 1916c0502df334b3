// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NvmeDiscoveryLog extends DataObject {
   private static final long serialVersionUID = 1L;

   public NvmeDiscoveryLog.Entry[] entry;

   public NvmeDiscoveryLog.Entry[] getEntry() {
      return entry;
   }

   public static class Entry extends DataObject {
      private static final long serialVersionUID = 1L;

      public String subnqn;
      public String subsystemType;
      public NvmeTransportParameters transportParameters;
      public int controllerId;
      public boolean connected;
   }

   /**
    * Holds only nvm here, while the vSphere API also defines discovery.
    */
   public enum SubsystemType {
      nvm;
   }
}
