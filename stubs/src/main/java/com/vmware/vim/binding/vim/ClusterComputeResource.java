// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.cluster.ConfigSpecEx;
import com.vmware.vim.binding.vim.cluster.DasAdmissionControlInfo;
import com.vmware.vim.binding.vim.cluster.DasAdvancedRuntimeInfo;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.cluster.PlacementResult;
import com.vmware.vim.binding.vim.cluster.PlacementSpec;
import com.vmware.vim.binding.vim.cluster.ResourceUsageSummary;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

@com.vmware.vim.binding.vmodl.wsdlName("ClusterComputeResource")
public interface ClusterComputeResource extends ComputeResource {
   ManagedObjectReference[] getSystemVMsRestrictedDatastores();
   com.vmware.vim.binding.vim.cluster.ConfigInfo getConfiguration();
   HCIConfigInfo getHciConfig();
   com.vmware.vim.binding.vim.cluster.Recommendation[] getRecommendation();
   com.vmware.vim.binding.vim.cluster.DrsFaults[] getDrsFault();
   com.vmware.vim.binding.vim.cluster.ActionHistory[] getActionHistory();
   ManagedObjectReference evcManager();
   ManagedObjectReference moveHostInto(ManagedObjectReference host, ManagedObjectReference resourcePool);
   ManagedObjectReference moveInto(ManagedObjectReference[] host);
   ManagedObjectReference reconfigureEx(ConfigSpecEx spec, boolean modify);
   void applyRecommendation(String key);
   void cancelRecommendation(String key);
   void refreshRecommendation();
   DasAdvancedRuntimeInfo retrieveDasAdvancedRuntimeInfo();
   DasCheckResult checkReconfigureDas(DasConfigInfo dasConfig, boolean modify);
   ResourceUsageSummary getResourceUsage();
   ManagedObjectReference addHost(ConnectSpec spec, boolean asConnected, ManagedObjectReference resourcePool, String license);
   ManagedObjectReference addHostWithAdminDisabled(ConnectSpec spec, boolean asConnected, ManagedObjectReference resourcePool, String license);
   PlacementResult placeVm(PlacementSpec placementSpec);
   RuleInfo[] findRulesForVm(ManagedObjectReference vm);
   FtCompatibilityResult queryCompatibilityForFaultTolerance(ManagedObjectReference vm);
   FtCompatibleHostResult[] queryFaultToleranceCompatibleHosts(ManagedObjectReference vm, FaultToleranceConfigSpec configSpec);
   FtCompatibleDatastoresResult queryFaultToleranceCompatibleDatastores(ManagedObjectReference vm, FaultToleranceConfigSpec configSpec);
   FtConfigSpecVerificationResult verifyFaultToleranceConfigSpec(ManagedObjectReference vm, ManagedObjectReference host, FaultToleranceConfigSpec configSpec);
   public enum ClusterType {
      autonomousCluster;
   }
   public static class DasAdmissionResult extends DataObject {
      public DasAdvancedRuntimeInfo advancedInfo;
      public DasAdvancedRuntimeInfo getAdvancedInfo() {
         return advancedInfo;
      }
   }
   public static class DasCheckResult extends DataObject {
      public DasAdmissionResult admission;
      public DasAdmissionResult getAdmission() {
         return admission;
      }
   }
   public static class FtCompatibilityResult extends DataObject {
      public ManagedObjectReference vm;
      public MethodFault[] errors;
   }
   public static class FtCompatibleDatastoresResult extends DataObject {
      public ManagedObjectReference[] compatibleFtMetadataDatastores;
      public ManagedObjectReference[] compatibleFtSecondaryConfigDatastores;
      public ManagedObjectReference[] compatibleFtSecondaryDiskDatastores;
   }
   public static class FtCompatibleHostResult extends DataObject {
      public ManagedObjectReference host;
      public MethodFault[] errors;
      public MethodFault[] warnings;
   }
   public static class FtConfigSpecVerificationResult extends DataObject {
      public MethodFault[] errors;
   }
   public static class HCIConfigInfo extends DataObject {
      public String workflowState;
   }
   /**
    * This stub defines only done and in_progress, unlike the vSphere API enum, which also has
    * invalid.
    */
   public enum HCIWorkflowState {
      done, in_progress;
   }
   public static class Summary extends ComputeResource.Summary {
      public String currentEVCModeKey;
      public String currentEVCGraphicsModeKey;
      public DasAdmissionControlInfo admissionControlInfo;
      public int numVmotions;
      public Integer targetBalance;
      public Integer currentBalance;
      public Integer drsScore;
      public int[] numVmsPerDrsScoreBucket;
      public String vcsHealthStatus;
   }
   /**
    * Only nonhealthy is defined in this stub, unlike the vSphere API enum, which also has healthy
    * and degraded.
    */
   public enum VcsHealthStatus {
      nonhealthy;
   }
}
