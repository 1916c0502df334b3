// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ResourceAllocationInfo;
import com.vmware.vim.binding.vim.encryption.CryptoKeyId;
import com.vmware.vim.binding.vim.ext.ManagedByInfo;
import com.vmware.vim.binding.vim.host.CpuIdInfo;
import com.vmware.vim.binding.vim.vApp.VmConfigInfo;
import com.vmware.vim.binding.vmodl.DynamicData;

public class ConfigInfo extends DynamicData {
   public String changeVersion;
   public String name;
   public String guestId;
   public String guestFullName;
   public String version;
   public String annotation;
   public FlagInfo flags;
   public ToolsConfigInfo tools;
   public ResourceAllocationInfo cpuAllocation;
   public ResourceAllocationInfo memoryAllocation;
   public Boolean nestedHVEnabled;
   public Boolean vPMCEnabled;
   public ScheduledHardwareUpgradeInfo scheduledHardwareUpgradeInfo;
   public ContentLibItemInfo contentLibItemInfo;
   public boolean template;
   public VirtualHardware hardware;
   public FileInfo files;
   public CryptoKeyId keyId;
   public FaultToleranceConfigInfo ftInfo;
   public DefaultPowerOpInfo defaultPowerOps;
   public VirtualNumaInfo numaInfo;
   public SgxInfo sgxInfo;
   public ManagedByInfo managedBy;
   public VmConfigInfo vAppConfig;
   public long[] npivNodeWorldWideName;
   public long[] npivPortWorldWideName;
   public AffinityInfo cpuAffinity;
   public AffinityInfo memoryAffinity;
   public CpuIdInfo[] cpuFeatureMask;

   public boolean isTemplate() {
      return template;
   }

   public VirtualHardware getHardware() {
      return hardware;
   }

   public CryptoKeyId getKeyId() {
      return keyId;
   }

   public FaultToleranceConfigInfo getFtInfo() {
      return ftInfo;
   }

   /**
    * The public enum also has an inherit constant, which this stub lacks.
    */
   public enum SwapPlacementType {
      hostLocal, vmDirectory;
   }
}
