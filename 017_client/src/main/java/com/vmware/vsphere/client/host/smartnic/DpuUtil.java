package com.vmware.vsphere.client.host.smartnic;

import com.vmware.vim.binding.vcint.DPUInfo;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides functionality over DPUInfo
 */
public class DpuUtil {

   /**
    * Retrieves the managed DPU from an array of DPUs
    */
   public static DPUInfo findManagedDpu(DPUInfo[] dpus) {
      // A null or empty array, or no managed entry, yields null.
      if (ArrayUtils.isNotEmpty(dpus)) {
         String managedDpuState = DPUInfo.ManagementState.managed.toString();

         for (DPUInfo dpu : dpus) {
            // Null entries are skipped, the state match ignores case, and the first match wins.
            if (dpu != null && managedDpuState.equalsIgnoreCase(dpu.managementState)) {
               return dpu;
            }
         }
      }

      return null;
   }
}
