// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.cluster;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Storage protection settings in public fields; the String fields are not checked against the
 * nested enums.
 */
public class VmComponentProtectionSettings extends DynamicData {
   public String vmStorageProtectionForAPD;
   public String vmStorageProtectionForPDL;
   public Integer vmTerminateDelayForAPDSec;
   public String vmReactionOnAPDCleared;

   public String getVmStorageProtectionForAPD() {
      return vmStorageProtectionForAPD;
   }

   public void setVmStorageProtectionForAPD(String vmStorageProtectionForAPD) {
      this.vmStorageProtectionForAPD = vmStorageProtectionForAPD;
   }

   public String getVmStorageProtectionForPDL() {
      return vmStorageProtectionForPDL;
   }

   public void setVmStorageProtectionForPDL(String vmStorageProtectionForPDL) {
      this.vmStorageProtectionForPDL = vmStorageProtectionForPDL;
   }

   public enum StorageVmReaction {
      clusterDefault, disabled, warning, restartConservative, restartAggressive;
   }

   public enum VmReactionOnAPDCleared {
      none, reset, useClusterDefault;
   }
}
