// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.optional;

public class FileInfo extends DynamicData {
   public String vmPathName;
   public String logDirectory;
   public String snapshotDirectory;
   public String suspendDirectory;

   @optional
   public String getVmPathName() {
      return vmPathName;
   }

   @optional
   public String getLogDirectory() {
      return logDirectory;
   }

   @optional
   public String getSnapshotDirectory() {
      return snapshotDirectory;
   }

   @optional
   public String getSuspendDirectory() {
      return suspendDirectory;
   }
}
