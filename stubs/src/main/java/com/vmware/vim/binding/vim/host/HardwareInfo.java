// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class HardwareInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public SystemInfo systemInfo;
   public CpuPowerManagementInfo cpuPowerManagementInfo;
   public CpuInfo cpuInfo;
   public BIOSInfo biosInfo;
   public long memorySize;
   public PciDevice[] pciDevice;
   public PersistentMemoryInfo persistentMemoryInfo;
   public SgxInfo sgxInfo;
   public String memoryTieringType;
}
