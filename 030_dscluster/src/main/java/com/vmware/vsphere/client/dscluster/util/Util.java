package com.vmware.vsphere.client.dscluster.util;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.storageDrs.ConfigSpec;
import com.vmware.vim.binding.vim.storageDrs.PodConfigInfo;
import com.vmware.vim.binding.vim.storageDrs.VirtualDiskAntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.dscluster.VmOverrideData;
import com.vmware.vsphere.client.dscluster.VmOverridesReconfigureSpec;
import com.vmware.vsphere.client.dscluster.validation.impl.DatastoreClusterValidator;
import com.vmware.vsphere.client.dscluster.validation.impl.SdrsRuleValidator;
import com.vmware.vsphere.client.storagedrs.rules.IntraVmAffinity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Various utility functions
 */
public class Util {
   public static final String VM_NAME = "name";
   public static final String STORAGE_MGR_CONFIGURE_SDRS_FOR_POD_TASK_NAME = "ConfigureStorageDrsForPod_Task";

   public static final String SDRS_CONFIG_POD_CONFIG_DEFAULT_INTRA_VM_AFFINITY = "podStorageDrsEntry.storageDrsConfig.podConfig.defaultIntraVmAffinity";
   public static final String SDRS_CONFIG_VM_CONFIG = "podStorageDrsEntry.storageDrsConfig.vmConfig";
   public static final String SDRS_CONFIG_POD_CONFIG_RULE = "podStorageDrsEntry.storageDrsConfig.podConfig.rule";

   private static final Log _logger = LogFactory
         .getLog(Util.class);

	private static final String DS_CLUSTER_SERVICE_STRINGS = "dsclusterservice";

	public static String getLocalizedString(String key, String... params) {
		// Strings come from the "dsclusterservice" bundle, loaded with this class's class loader.
		return ResourceUtil.getString(DS_CLUSTER_SERVICE_STRINGS, key, params,
				Util.class.getClassLoader());
	}

	/**
	 * Retrieves the StorageResourceManager from ServiceInstanceContent
	 *
	 * @return The StorageResourceManager or null on failure.
	 * @throws Exception
    */
   public static StorageResourceManager getStorageManager(
         ManagedObjectReference moRef) throws Exception {
      ServiceInstanceContent serviceContent =
         Util.getServiceInstanceContent(moRef);
      // A null content result is passed on as a null StorageResourceManager.
      if (serviceContent == null) {
         _logger.error("Could not retrieve ServiceInstanceContent");
         return null;
      }

      return (StorageResourceManager) ManagedObjectUtil
            .getManagedObject(serviceContent.getStorageResourceManager());
   }

   /**
    * Retrieves the ServiceInstanceContent
    *
    * @return The ServiceInstanceContent or null on failure.
    * @throws Exception
    */
   public static ServiceInstanceContent getServiceInstanceContent(
         ManagedObjectReference moRef) throws Exception {
      // Both failure paths log the problem and return null instead of throwing. The caller must
      // check the result.
      if (moRef == null) {
         _logger.error("Null moRef encountered.");
         return null;
      }

      VcService service;
      // The service is looked up by the server GUID carried in the reference. The returned content
      // therefore belongs to the vCenter that owns moRef.
      service = VimSessionUtil.getService(moRef.getServerGuid());
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         return null;
      }
      return service.getServiceInstanceContent();
   }

   /**
    * Returns the VmOverrides (VMs with actual configuration, not just default values)
    * from the passed vmConfigInfos array. If the vmConfigInfos is null or
    * empty array it returns an empty array.
    *
    * @param vmConfigInfos
    *           array of VmConfigInfo objects
    * @return
    * @throws IllegalArgumentException
    */
   public static VmConfigInfo[] getActualVmOverridesInfos(
         VmConfigInfo[] vmConfigInfos) {
      List<VmConfigInfo> actualVmOverrides = new LinkedList<>();
      // A null or empty input yields an empty array, never null. A null element in a non-empty
      // array throws through isVmOverride.
      if (vmConfigInfos == null || vmConfigInfos.length <= 0) {
         return actualVmOverrides.toArray(new VmConfigInfo[actualVmOverrides
               .size()]);
      }

      for (VmConfigInfo vmConfigInfo : vmConfigInfos) {
         if (isVmOverride(vmConfigInfo)) {
            actualVmOverrides.add(vmConfigInfo);
         }
      }
      return actualVmOverrides.toArray(new VmConfigInfo[actualVmOverrides
            .size()]);
   }

   /**
    * Returns true if the specified vmConfigInfo has actual configuration and is
    * not just default values. (Or null).
    *
    * @param vmConfigInfo
    * @return
    * @throws IllegalArgumentException
    *            if the vmConfigInfo is null
    */
   private static boolean isVmOverride(VmConfigInfo vmConfigInfo) {
      // With assertions disabled, a null still fails, because getSdrsAutomationLevel throws
      // IllegalArgumentException.
      assert vmConfigInfo != null;

      VmOverrideData.SdrsAutomationLevel automationLevel = getSdrsAutomationLevel(vmConfigInfo);
      IntraVmAffinity intraVmAffinity = getIntraVmAffinity(vmConfigInfo);
      // A VM counts as an override unless both the automation level and the intra-VM affinity
      // resolve to ClusterDefault.
      if (automationLevel
            .equals(VmOverrideData.SdrsAutomationLevel.ClusterDefault)
            && intraVmAffinity.equals(IntraVmAffinity.ClusterDefault)) {
         return false;
      }
      return true;
   }

   /**
    * Returns the corresponding SdrsAutomationLevel defined in VmOverrideData
    * class from the specified vmConfigInfo. This is SdrsAutomationLevel for the
    * specified VM.
    *
    * @param vmConfigInfo
    * @return
    */
   public static VmOverrideData.SdrsAutomationLevel getSdrsAutomationLevel(
         VmConfigInfo vmConfigInfo) {
      if (vmConfigInfo == null) {
         _logger.error("vmConfigInfo is null");
         throw new IllegalArgumentException("vmConfigInfo is null");
      }

      // An explicit enabled=false wins over any behavior value. When enabled is null or true and
      // behavior is null, the result is ClusterDefault. For example, {enabled=true, behavior=null}
      // gives ClusterDefault, and {enabled=false, behavior="automated"} gives Disabled.
      if (vmConfigInfo.enabled != null && !vmConfigInfo.enabled) {
         return VmOverrideData.SdrsAutomationLevel.Disabled;
      } else if (vmConfigInfo.behavior != null) {
         return getSdrsAutomationLevel(vmConfigInfo.behavior);
      }

      return VmOverrideData.SdrsAutomationLevel.ClusterDefault;
   }

   /**
    * Returns the corresponding SdrsAutomationLevel defined in VmOverrideData
    * class from the specified behavior string.
    *
    * @param behavior
    * @return
    */
   public static VmOverrideData.SdrsAutomationLevel getSdrsAutomationLevel(
         String behavior) {
      if (behavior == null) {
         _logger.error("behavior is null");
         throw new IllegalArgumentException("behavior is null");
      }

      // Only the names of Behavior.automated and Behavior.manual are accepted. Any other non-null
      // string throws IllegalArgumentException.
      if (behavior.equals(PodConfigInfo.Behavior.automated.name())) {
         return VmOverrideData.SdrsAutomationLevel.Automated;
      } else if (behavior.equals(PodConfigInfo.Behavior.manual.name())) {
         return VmOverrideData.SdrsAutomationLevel.Manual;
      } else {
         // Should never reach here.
         throw new IllegalArgumentException(
               getLocalizedString("error.unknownSdrsLevel"));
      }
   }

   /**
    * Returns the correspodning <code>IntraVmAffinity</code> defined in the
    * VmOverrideData class from the specified vmConfigInfo. This is the
    * IntraVmAffinity for the specified VM.
    *
    * @param vmConfigInfo
    * @return
    */
   public static IntraVmAffinity getIntraVmAffinity(VmConfigInfo vmConfigInfo) {
      if (vmConfigInfo == null) {
         _logger.error("vmConfigInfo is null");
         throw new IllegalArgumentException("vmConfigInfo is null");
      }

      return getIntraVmAffinity(vmConfigInfo.intraVmAffinity);
   }

   /**
    * Returns the Intravmaffinity for the given Boolean value
    *
    * @param intraVmAffinity
    * @return
    */
   public static IntraVmAffinity getIntraVmAffinity(
         Boolean intraVmAffinity) {
      // This is a tri-state mapping: null gives ClusterDefault, true gives KeepVmdksTogether, and
      // false gives DoNotKeepVmdksTogether.
      if (intraVmAffinity == null) {
         return IntraVmAffinity.ClusterDefault;
      }
      if (intraVmAffinity) {
         return IntraVmAffinity.KeepVmdksTogether;
      }
      return IntraVmAffinity.DoNotKeepVmdksTogether;
   }

   /**
    * Returns array of VM references from the specified vmConfigInfos
    *
    * @param vmConfigInfos
    * @return
    */
   public static ManagedObjectReference[] getVmRefsFromVmConfigInfos(
         VmConfigInfo[] vmConfigInfos) {
      if (vmConfigInfos == null) {
         _logger.error("vmConfigInfos array is null");
         throw new IllegalArgumentException("vmConfigInfos array is null");
      }

      if (vmConfigInfos.length == 0) {
         _logger.error("vmConfigInfos array is empty");
         throw new IllegalArgumentException("vmConfigInfos array is empty");
      }

      ManagedObjectReference[] vmRefs = new ManagedObjectReference[vmConfigInfos.length];

      int index = 0;
      // Output order matches input order, one reference per entry. A null element throws
      // NullPointerException.
      for (VmConfigInfo vmInfo : vmConfigInfos) {
         vmRefs[index] = vmInfo.vm;
         ++index;
      }
      return vmRefs;
   }

   /**
    * Build VmOverridesData from the specified vmConfigInfos and
    * vmProperties arrays. Note: vmConfigInfos should already be filtered so
    * only actual VmOverrides are included there (VMs with configuration other
    * than default values) and vmProperties should not contain any
    * <code>null</code> values
    *
    * @param vmConfigInfos
    * @param vmProperties
    * @return
    * @throws IllegalArgumentException
    *            if any array is null or empty
    */
   public static VmOverrideData[] buildVmOverridesData(
         VmConfigInfo[] vmConfigInfos, PropertyValue[] vmProperties) {
      if (vmConfigInfos == null) {
         _logger.error("vmConfigInfos array is null");
         throw new IllegalArgumentException("vmConfigInfos array is null");
      }

      if (vmProperties == null) {
         _logger.error("vmProperties array is null");
         throw new IllegalArgumentException("vmProperties array is null");
      }

      if (vmConfigInfos.length == 0) {
         _logger.error("vmConfigInfos array is empty");
         throw new IllegalArgumentException("vmConfigInfos array is empty");
      }

      if (vmProperties.length == 0) {
         _logger.error("vmProperties array is empty");
         throw new IllegalArgumentException("vmProperties array is empty");
      }

      // Entries are keyed by VM reference. If two config infos name the same VM, the later one
      // replaces the earlier one. The returned array follows the map's iteration order, not the
      // order of vmConfigInfos.
      Map<ManagedObjectReference, VmOverrideData> vmDataByMor = new HashMap<ManagedObjectReference, VmOverrideData>();

      // Initialize the objects
      VmOverrideData vmData;
      for (VmConfigInfo vmInfo : vmConfigInfos) {
         vmData = new VmOverrideData();
         vmData.vmSor = vmInfo.vm;
         vmDataByMor.put(vmData.vmSor, vmData);

         vmData.sdrsAutomationLevel = getSdrsAutomationLevel(vmInfo);
         vmData.intraVmAffinity = getIntraVmAffinity(vmInfo);
      }

      for (PropertyValue pv : vmProperties) {
         // Every property's resourceObject must be one of the VMs in vmConfigInfos. Otherwise
         // vmData is null here.
         vmData = vmDataByMor.get(pv.resourceObject);

         if (pv.propertyName.equals(VM_NAME)) {
            vmData.vmName = (String) pv.value;
         }
         if (pv.propertyName.equals("ftRole")) {
            // ftRole is read as an Integer. Only the value 1 marks the VM as primary, and any
            // other value sets isPrimary to false.
            vmData.isPrimary = ((Integer) pv.value == 1 ? true : false);
         }
      }

      Collection<VmOverrideData> vmsDataSet = vmDataByMor.values();
      return vmsDataSet.toArray(new VmOverrideData[vmsDataSet.size()]);
   }

   /**
    *
    * @param dataService
    *           The data service
    * @param datastoreClusterRef
    *           The moref of the DS cluster the override is added to
    * @param vmOverridesSpec
    *           The VmOverridesReconfigureSpec object that specifies the new
    *           VmOverrides data
    * @return config spec suited for Vim api based on the
    *         VmOverridesReconfigureSpec given as a parameter
    * @throws IllegalArgumentException
    * @throws Exception
    */
   public static ConfigSpec buildSdrsConfigSpecForVmOverrides(
         ManagedObjectReference datastoreClusterRef,
         DataService dataService,
         VmOverridesReconfigureSpec vmOverridesSpec) throws Exception {
      if (vmOverridesSpec == null) {
         _logger.error("vmOverridesSpec is null");
         throw new IllegalArgumentException("vmOverridesSpec is null");
      }

      // One helper is built per call and shared by every override in the spec. This avoids
      // querying the cluster's rules once per VM.
      SdrsRulesHelper sdrsIntraVmRuleHelper =
         new SdrsRulesHelperBuilder()
         .forDatastoreCluster(datastoreClusterRef)
         .includingEnabledRulesOnly()
         .build(dataService);

      // One VmConfigSpec is produced per override, in the same order as
      // vmOverridesSpec.vmOverrides.
      VmConfigSpec[] vmConfigSpecs = new VmConfigSpec[vmOverridesSpec.vmOverrides.length];
      int index = 0;
      for (VmOverrideData vmOverride : vmOverridesSpec.vmOverrides) {
         vmConfigSpecs[index++] = buildVmConfigSpecForVmOverride(
               vmOverride, vmOverridesSpec.operation, sdrsIntraVmRuleHelper);
      }
      ConfigSpec configSpec = new ConfigSpec();
      configSpec.vmConfigSpec = vmConfigSpecs;
      return configSpec;
   }

   /**
    * Returns VM config info for the given VM from the
    * StorageDrsConfig.getVmConfig
    *
    * @param propertiesResult
    * @param vm
    * @return specified VM config info
    */
   public static VmConfigInfo getVmConfigInfo(PropertyValue[] propertiesResult, ManagedObjectReference vm) {
      // Only the first property value is examined, and it must hold a VmConfigInfo array.
      // Otherwise null is returned.
      if (ArrayUtils.isEmpty(propertiesResult) || !(propertiesResult[0].value instanceof VmConfigInfo[])) {
         return null;
      }

      VmConfigInfo theVmConfigInfo = null;
      VmConfigInfo[] vmConfig = (VmConfigInfo[]) propertiesResult[0].value;

      for (VmConfigInfo vmConfigInfo : vmConfig) {
         // References are compared by their string form. Null entries are skipped, and the first
         // match is returned. Null means the VM has no config info.
         if (vmConfigInfo != null && ManagedObjectUtil.morefToString(vmConfigInfo.vm).equals(ManagedObjectUtil.morefToString(vm))) {
            theVmConfigInfo = vmConfigInfo;
            break;
         }
      }

      return theVmConfigInfo;
   }

   public static SdrsRuleValidator createSdrsRuleValidator(DataService dataService, ManagedObjectReference dsClusterRef, Collection<ManagedObjectReference> vms) throws Exception {
      // Only enabled rules are considered. Names are resolved for the given VMs so that validation
      // messages can show them.
      SdrsRulesHelper validatorHelper =
         new SdrsRulesHelperBuilder().forDatastoreCluster(dsClusterRef)
         .includingEnabledRulesOnly().buildAndResolveNamesForVms(dataService, vms);
      SdrsRuleValidator sdrsRuleValidator = new SdrsRuleValidator(validatorHelper);
      return sdrsRuleValidator;
   }

   /**
    * Builds VmConfigSpec suitable for Vim api based on the passed parameters.
    *
    * @param vmOverride
    *           Represents the new VM override
    * @param operation
    *           Operation to perform (Add, Edit, Remove)
    * @param sdrsIntraVmAffinityRuleHelper
    * @throws IllegalArgumentException
    * @return corresponding VmConfigSpec
    */
   private static VmConfigSpec buildVmConfigSpecForVmOverride(
         final VmOverrideData vmOverride,
         final VmOverridesReconfigureSpec.Operation operation,
         final SdrsRulesHelper sdrsIntraVmAffinityRuleHelper) {
      // Only the operation and the override's two levels are read from vmOverride. Everything else
      // in the spec comes from the VM's existing config info, when the helper has one. So the
      // anti-affinity rule and any other fields reach the server with their current values.
      assert vmOverride != null;

      VmConfigSpec vmConfigSpec = new VmConfigSpec();
      // The helper was built from enabled rules only. A null here means a fresh VmConfigInfo
      // carrying just the VM reference is sent.
      VmConfigInfo vmConfigInfo = sdrsIntraVmAffinityRuleHelper.getVmConfigInfo(vmOverride.vmSor);
      if (vmConfigInfo == null) {
         // This is a new VM override or the overriden vm info was removed.
         vmConfigInfo = new VmConfigInfo();
         vmConfigInfo.vm = vmOverride.vmSor;
      }
      vmConfigSpec.info = vmConfigInfo;
      if (operation == VmOverridesReconfigureSpec.Operation.Add) {
         vmConfigSpec.operation = ArrayUpdateSpec.Operation.add;
      } else if (operation == VmOverridesReconfigureSpec.Operation.Edit
            || operation == VmOverridesReconfigureSpec.Operation.Remove) {
         vmConfigSpec.operation = ArrayUpdateSpec.Operation.edit;
      }

      // Remove clears all three override fields, so the VM falls back to the cluster defaults. It
      // also disables any intra-VM anti-affinity rule. It returns before the automation and
      // affinity mappings below are applied.
      if (operation == VmOverridesReconfigureSpec.Operation.Remove) {
         vmConfigInfo.behavior = null;
         vmConfigInfo.enabled = null;
         vmConfigInfo.intraVmAffinity = null;
         disableIntraVmAntiAffinity(vmConfigInfo.intraVmAntiAffinity);
         return vmConfigSpec;
      }

      // Automated and Manual set enabled to true together with a behavior. Disabled sets enabled
      // to false with no behavior. ClusterDefault clears both. If the level matches none of these,
      // for example when it is null, the VM's existing behavior and enabled values are kept.
      if (vmOverride.sdrsAutomationLevel == VmOverrideData.SdrsAutomationLevel.Automated) {
         vmConfigInfo.behavior = PodConfigInfo.Behavior.automated.name();
         vmConfigInfo.enabled = true;
      } else if (vmOverride.sdrsAutomationLevel == VmOverrideData.SdrsAutomationLevel.Manual) {
         vmConfigInfo.behavior = PodConfigInfo.Behavior.manual.name();
         vmConfigInfo.enabled = true;
      } else if (vmOverride.sdrsAutomationLevel == VmOverrideData.SdrsAutomationLevel.Disabled) {
         vmConfigInfo.behavior = null;
         vmConfigInfo.enabled = false;
      } else if (vmOverride.sdrsAutomationLevel == VmOverrideData.SdrsAutomationLevel.ClusterDefault) {
         vmConfigInfo.behavior = null;
         vmConfigInfo.enabled = null;
      }

      // Only DoNotKeepVmdksTogether leaves the anti-affinity rule as it is. The other two values
      // disable it, because keeping disks together or using the cluster default conflicts with a
      // rule that spreads them.
      if (vmOverride.intraVmAffinity == IntraVmAffinity.ClusterDefault) {
         vmConfigInfo.intraVmAffinity = null;
          disableIntraVmAntiAffinity(vmConfigInfo.intraVmAntiAffinity);
      } else if (vmOverride.intraVmAffinity == IntraVmAffinity.KeepVmdksTogether) {
         vmConfigInfo.intraVmAffinity = true;
         disableIntraVmAntiAffinity(vmConfigInfo.intraVmAntiAffinity);
      } else if (vmOverride.intraVmAffinity == IntraVmAffinity.DoNotKeepVmdksTogether) {
         vmConfigInfo.intraVmAffinity = false;
      } else {
         // Should never reach here.
         throw new IllegalArgumentException (getLocalizedString("error.unknownIntraVmAffinity"));
      }
      return vmConfigSpec;
   }

   /**
    * Disables the given intra-vm anti-affinity rule, if any, so that it no
    * longer applies to the VM override.
    *
    * @param intraVmAntiAffinity
    */
   private static void disableIntraVmAntiAffinity(
         VirtualDiskAntiAffinityRuleSpec intraVmAntiAffinity) {
      if (intraVmAntiAffinity == null) {
         return;
      }

      // The rule is turned off, not removed, so it stays on the VmConfigInfo that is sent back. A
      // null rule is a no-op.
      intraVmAntiAffinity.enabled = false;
   }

   public static DatastoreClusterValidator createDsClusterDefVmAffValidator(DataService dataService, ManagedObjectReference dsClusterRef) throws Exception {

      // Only enabled rules of the datastore cluster are loaded for the validator.
      SdrsRulesHelper ruleHelper = new SdrsRulesHelperBuilder().forDatastoreCluster(dsClusterRef)
                                                               .includingEnabledRulesOnly()
                                                               .build(dataService);
      DatastoreClusterValidator dscValidator = new DatastoreClusterValidator(ruleHelper);

      return dscValidator;
   }
}
