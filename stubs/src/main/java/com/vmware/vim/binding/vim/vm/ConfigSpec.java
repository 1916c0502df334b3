// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.encryption.CryptoSpec;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.vApp.VmConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.optional;

/**
 * Holds only some of the public class's fields. The public spec also has guestId, version, uuid
 * and extraConfig, which this stub cannot set.
 */
public class ConfigSpec extends DynamicData {
   public String changeVersion;
   public String name;
   public String annotation;
   public FileInfo files;
   public Integer numCPUs;
   public Integer numCoresPerSocket;
   public Integer simultaneousThreads;
   public VirtualNuma virtualNuma;
   public Long memoryMB;
   public Boolean virtualICH7MPresent;
   public Boolean virtualSMCPresent;
   public DefaultPowerOpInfo powerOpInfo;
   public CpuIdInfoSpec[] cpuFeatureMask;
   public String npivWorldWideNameOp;
   public VcpuConfig[] vcpuConfig;
   public VmConfigSpec vAppConfig;
   public Boolean vAppConfigRemoved;
   public VirtualDeviceSpec[] deviceChange;
   public CryptoSpec crypto;
   public ProfileSpec[] vmProfile;
   public SgxInfo sgxInfo;

   @optional
   public String getChangeVersion() {
      return changeVersion;
   }

   @optional
   public String getName() {
      return name;
   }

   @optional
   public String getAnnotation() {
      return annotation;
   }

   @optional
   public FileInfo getFiles() {
      return files;
   }

   @optional
   public Integer getNumCPUs() {
      return numCPUs;
   }

   @optional
   public Integer getNumCoresPerSocket() {
      return numCoresPerSocket;
   }

   @optional
   public Integer getSimultaneousThreads() {
      return simultaneousThreads;
   }

   @optional
   public VirtualNuma getVirtualNuma() {
      return virtualNuma;
   }

   @optional
   public Long getMemoryMB() {
      return memoryMB;
   }

   @optional
   public Boolean getVirtualICH7MPresent() {
      return virtualICH7MPresent;
   }

   @optional
   public Boolean getVirtualSMCPresent() {
      return virtualSMCPresent;
   }

   @optional
   public DefaultPowerOpInfo getPowerOpInfo() {
      return powerOpInfo;
   }

   @optional
   public CpuIdInfoSpec[] getCpuFeatureMask() {
      return cpuFeatureMask;
   }

   @optional
   public String getNpivWorldWideNameOp() {
      return npivWorldWideNameOp;
   }

   @optional
   public VcpuConfig[] getVcpuConfig() {
      return vcpuConfig;
   }

   @optional
   public VmConfigSpec getVAppConfig() {
      return vAppConfig;
   }

   @optional
   public Boolean getVAppConfigRemoved() {
      return vAppConfigRemoved;
   }

   @optional
   public VirtualDeviceSpec[] getDeviceChange() {
      return deviceChange;
   }

   public void setDeviceChange(VirtualDeviceSpec[] deviceChange) {
      this.deviceChange = deviceChange;
   }

   @optional
   public CryptoSpec getCrypto() {
      return crypto;
   }

   @optional
   public ProfileSpec[] getVmProfile() {
      return vmProfile;
   }

   @optional
   public SgxInfo getSgxInfo() {
      return sgxInfo;
   }

   /**
    * Empty in this stub, whereas the public class has an info field holding one CPUID register
    * mask, so no mask can be set through this type here.
    */
   public static class CpuIdInfoSpec extends ArrayUpdateSpec {
   }
}
