// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

@com.vmware.vim.binding.vmodl.wsdlName("ComputeResource")
public interface ComputeResource extends ManagedEntity {
   ManagedObjectReference getResourcePool();
   void getResourcePool(Future<ManagedObjectReference> result);
   ManagedObjectReference getEnvironmentBrowser();
   void getEnvironmentBrowser(Future<ManagedObjectReference> result);
   ConfigInfo getConfigurationEx();
   ManagedObjectReference[] getHost();
   void getHost(Future<ManagedObjectReference[]> result);
   ManagedObjectReference[] getDatastore();
   void getDatastore(Future<ManagedObjectReference[]> result);
   ManagedObjectReference[] getNetwork();
   void getNetwork(Future<ManagedObjectReference[]> result);
   Summary getSummary();
   Boolean getLifecycleManaged();
   ManagedObjectReference reconfigureEx(ConfigSpec spec, boolean modify);
   public static class ConfigInfo extends DataObject {
      public Boolean spbmEnabled;
      public String defaultHardwareVersionKey;
      public String vmSwapPlacement;
   }
   public static class ConfigSpec extends DataObject {
      public String vmSwapPlacement;
      public Boolean spbmEnabled;
      public String defaultHardwareVersionKey;
   }
   public static class Summary extends DataObject {
      public int totalCpu;
      public long totalMemory;
      public short numCpuCores;
      public int numHosts;
      public int numEffectiveHosts;
   }
}
