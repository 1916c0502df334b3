// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class MountInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public String path;
   public String accessMode;
   public String vmknicName;
   public Boolean accessible;
   public Boolean mounted;
   public String inaccessibleReason;

   public Boolean getAccessible() {
      return accessible;
   }

   public Boolean getMounted() {
      return mounted;
   }

   public String getInaccessibleReason() {
      return inaccessibleReason;
   }

   public enum AccessMode {
      readOnly, readWrite;
   }

   public enum InaccessibleReason {
      AllPathsDown_Start, AllPathsDown_Timeout, PermanentDeviceLoss;
   }
}
