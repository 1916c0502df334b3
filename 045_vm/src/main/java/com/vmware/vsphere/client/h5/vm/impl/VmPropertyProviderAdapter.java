/*
 * Computes eleven boolean availability flags for virtual machines from their raw properties, each
 * telling whether an action such as migrate, tools install or snapshot revert can be offered. The
 * constructor registers the adapter with the data service extension registry. For the
 * VirtualMachine type it declares each derived property name and the source property paths it
 * reads. getProperties gathers the requested names and checks once whether the referenced VMs span
 * more than one server GUID. Then, for each VM that has a source value map, it runs
 * computeResultSet, which calls one static compute method per requested flag; each method reads
 * the map, applies null defaults and appends a PropertyValue to a shared list.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.ConnectionState;
import com.vmware.vim.binding.vim.VirtualMachine.FaultToleranceState;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo.ToolsRunningStatus;
import com.vmware.vim.binding.vim.vm.GuestInfo.ToolsVersionStatus;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.derivedproperty.DerivedPropertyProviderAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Custom property provided dynamic property computation of virtual machines.
 * The adapter is registered in the DataServiceExtensionRegistry and be able to query whether 
 * the specific property is available from there.
 */
public class VmPropertyProviderAdapter implements DerivedPropertyProviderAdapter {

   /**
    * Names of the derived properties this adapter publishes; computeResultSet matches requested
    * names against these exact strings, and each one appears both in TypeInfo.properties and as a
    * DerivedPropertyInfo.
    */
   private static final String IS_VM_CONNECTED = "isVmConnected";

   private static final String IS_MIGRATE_AVAILABLE = "isMigrateAvailable";

   private static final String INSTALL_AVAILABLE = "installAvailable";

   private static final String UPGRADE_AVAILABLE = "upgradeAvailable";

   private static final String IS_INSTALL_UPGRADE_VM_TOOLS_AVAILABLE = "isInstallUpgradeVmToolsAvailable";

   private static final String IS_UNMOUNT_VM_TOOLS_AVAILABLE = "isUnmountVmToolsAvailable";

   private static final String IS_CANCEL_HARDWARE_UPGRADE_AVAILABLE = "isCancelHardwareUpgradeAvailable";

   private static final String IS_QUESTION_AVAILABLE = "isQuestionAvailable";

   private static final String IS_TAKE_SNAPSHOT_AVAILABLE = "isTakeSnapshotAvailable";

   private static final String IS_MANAGE_SNAPSHOT_AVAILABLE = "isManageSnapshotsAvailable";

   private static final String IS_REVERT_TO_LATEST_SNAPSHOT_AVAILABLE = "isRevertToLatestSnapshotAvailable";

   /**
    * Source property paths used as keys into each VM's value map; every key a compute method reads
    * is also listed among that property's source names, so keep the two in step when adding a
    * read.
    */
   private static final String CONNECTION_STATE_PROP = "runtime/connectionState";

   private static final String IS_TEMPLATE_PROP = "config/template";

   private static final String IS_NORMAL_VM_OR_PRIMARY_FT_VM_PROP = "isNormalVMOrPrimaryFTVM";

   private static final String TOOLS_INSTALLER_MOUNTED_PROP = "runtime/toolsInstallerMounted";

   private static final String POWER_STATE_PROP = "powerState";

   private static final String TOOLS_RUNNING_STATUS_PROP = "toolsRunningStatus";

   private static final String TOOLS_VERSION_STATUS_PROP = "toolsVersionStatus";

   private static final String CONFIG_SCHEDULE_INFO_KEY_PROP = "config/scheduledHardwareUpgradeInfo/versionKey";

   private static final String QUESTION_ID_PROP = "runtime/question/id";

   private static final String MULTIPLE_SNAPSHOTS_SUPPORTED_PROP = "capability/multipleSnapshotsSupported";

   private static final String FT_STATE_PROP = "runtime/faultToleranceState";

   private static final String FT_INFO_PROP = "config/ftInfo";

   private static final String CURRENT_SNAPSHOT_PROP = "snapshot/currentSnapshot";

   /**
    * Registry this adapter registers itself with during construction.
    */
   private final DataServiceExtensionRegistry _dsExtensionRegistry;

   public VmPropertyProviderAdapter(DataServiceExtensionRegistry registry) {
      _dsExtensionRegistry = registry;
      // Registration runs inside the constructor, after the field is set; getProvidedTypeInfos
      // reads no instance fields, so its result does not depend on construction being complete.
      _dsExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Builds the single TypeInfo advertised for VMs: the type name is the simple class name
    * "VirtualMachine", properties lists the eleven derived names, and derivedProperties pairs each
    * name with the source paths its compute method reads.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo tInfo = new TypeInfo();
      tInfo.type = VirtualMachine.class.getSimpleName();
      tInfo.properties = new String[] {IS_VM_CONNECTED, IS_MIGRATE_AVAILABLE, INSTALL_AVAILABLE, UPGRADE_AVAILABLE,
            IS_INSTALL_UPGRADE_VM_TOOLS_AVAILABLE, IS_UNMOUNT_VM_TOOLS_AVAILABLE,
            IS_CANCEL_HARDWARE_UPGRADE_AVAILABLE, IS_QUESTION_AVAILABLE, IS_TAKE_SNAPSHOT_AVAILABLE,
            IS_MANAGE_SNAPSHOT_AVAILABLE, IS_REVERT_TO_LATEST_SNAPSHOT_AVAILABLE };

      // isVmConnected definition
      DerivedPropertyInfo isVmConnectedPropInfo = new DerivedPropertyInfo();
      isVmConnectedPropInfo.propertyName = IS_VM_CONNECTED;
      isVmConnectedPropInfo.sourcePropertyNames = new String[] { CONNECTION_STATE_PROP };

      // isMigrateAvailable definition
      DerivedPropertyInfo isMigrateAvailablePropInfo = new DerivedPropertyInfo();
      isMigrateAvailablePropInfo.propertyName = IS_MIGRATE_AVAILABLE;
      // Migration also depends on whether the VMs share a server GUID, but that comes from the
      // request's object references in getProperties, not from a source property.
      isMigrateAvailablePropInfo.sourcePropertyNames = new String[] { CONNECTION_STATE_PROP, IS_TEMPLATE_PROP };

      // installAvailable definition
      DerivedPropertyInfo installVmToolsAvailablePropInfo = new DerivedPropertyInfo();
      installVmToolsAvailablePropInfo.propertyName = INSTALL_AVAILABLE;
      // The installer-mounted source is listed because install is refused while a tools image is
      // already mounted.
      installVmToolsAvailablePropInfo.sourcePropertyNames = new String[] { POWER_STATE_PROP,
            IS_NORMAL_VM_OR_PRIMARY_FT_VM_PROP, TOOLS_RUNNING_STATUS_PROP, TOOLS_INSTALLER_MOUNTED_PROP };

      // upgradeAvailable definition
      DerivedPropertyInfo upgradeVmToolsAvailablePropInfo = new DerivedPropertyInfo();
      upgradeVmToolsAvailablePropInfo.propertyName = UPGRADE_AVAILABLE;
      upgradeVmToolsAvailablePropInfo.sourcePropertyNames = new String[] { IS_NORMAL_VM_OR_PRIMARY_FT_VM_PROP,
            TOOLS_RUNNING_STATUS_PROP, TOOLS_VERSION_STATUS_PROP, TOOLS_INSTALLER_MOUNTED_PROP };

      // isInstallUpgradeVmToolsAvailable definition
      DerivedPropertyInfo isInstallUpgradeVmToolsAvailablePropInfo = new DerivedPropertyInfo();
      isInstallUpgradeVmToolsAvailablePropInfo.propertyName = IS_INSTALL_UPGRADE_VM_TOOLS_AVAILABLE;
      isInstallUpgradeVmToolsAvailablePropInfo.sourcePropertyNames = new String[] { CONNECTION_STATE_PROP,
            IS_NORMAL_VM_OR_PRIMARY_FT_VM_PROP, TOOLS_INSTALLER_MOUNTED_PROP };

      // isUnmountVmToolsAvailable definition
      DerivedPropertyInfo isUnmountVmToolsAvailablePropInfo = new DerivedPropertyInfo();
      isUnmountVmToolsAvailablePropInfo.propertyName = IS_UNMOUNT_VM_TOOLS_AVAILABLE;
      isUnmountVmToolsAvailablePropInfo.sourcePropertyNames = new String[] { POWER_STATE_PROP,
            TOOLS_INSTALLER_MOUNTED_PROP };

      // isCancelHardwareUpgradeAvailable definition
      DerivedPropertyInfo isCancelHwUpgradeAvailablePropInfo = new DerivedPropertyInfo();
      isCancelHwUpgradeAvailablePropInfo.propertyName = IS_CANCEL_HARDWARE_UPGRADE_AVAILABLE;
      // Cancelling depends only on whether a scheduled hardware upgrade version key exists.
      isCancelHwUpgradeAvailablePropInfo.sourcePropertyNames = new String[] { CONFIG_SCHEDULE_INFO_KEY_PROP };

      // isQuestionAvailable definition
      DerivedPropertyInfo isQuestionAvailablePropInfo = new DerivedPropertyInfo();
      isQuestionAvailablePropInfo.propertyName = IS_QUESTION_AVAILABLE;
      isQuestionAvailablePropInfo.sourcePropertyNames = new String[] { QUESTION_ID_PROP };

      // isTakeSnapshotAvailable definition
      DerivedPropertyInfo isTakeSnapshotAvailablePropInfo = new DerivedPropertyInfo();
      isTakeSnapshotAvailablePropInfo.propertyName = IS_TAKE_SNAPSHOT_AVAILABLE;
      // Each snapshot flag lists both the FT state and the FT config, because isFt needs the two
      // together.
      isTakeSnapshotAvailablePropInfo.sourcePropertyNames = new String[] { MULTIPLE_SNAPSHOTS_SUPPORTED_PROP,
            FT_STATE_PROP, FT_INFO_PROP };

      // isManageSnapshotsAvailable definition
      DerivedPropertyInfo isManageSnapshotAvailablePropInfo = new DerivedPropertyInfo();
      isManageSnapshotAvailablePropInfo.propertyName = IS_MANAGE_SNAPSHOT_AVAILABLE;
      isManageSnapshotAvailablePropInfo.sourcePropertyNames = new String[] { CONNECTION_STATE_PROP,
            MULTIPLE_SNAPSHOTS_SUPPORTED_PROP, FT_STATE_PROP, FT_INFO_PROP };

      // isRevertToLatestSnapshotAvailable definition
      DerivedPropertyInfo isRevertToLatestSnapshotAvailablePropInfo = new DerivedPropertyInfo();
      isRevertToLatestSnapshotAvailablePropInfo.propertyName = IS_REVERT_TO_LATEST_SNAPSHOT_AVAILABLE;
      isRevertToLatestSnapshotAvailablePropInfo.sourcePropertyNames = new String[] {
            MULTIPLE_SNAPSHOTS_SUPPORTED_PROP, CURRENT_SNAPSHOT_PROP, FT_STATE_PROP, FT_INFO_PROP };

      // Every name in tInfo.properties has exactly one DerivedPropertyInfo in this array.
      tInfo.derivedProperties = new DerivedPropertyInfo[] { isVmConnectedPropInfo, isMigrateAvailablePropInfo,
            installVmToolsAvailablePropInfo, upgradeVmToolsAvailablePropInfo,
            isInstallUpgradeVmToolsAvailablePropInfo, isUnmountVmToolsAvailablePropInfo,
            isCancelHwUpgradeAvailablePropInfo, isQuestionAvailablePropInfo, isTakeSnapshotAvailablePropInfo,
            isManageSnapshotAvailablePropInfo, isRevertToLatestSnapshotAvailablePropInfo };

      return new TypeInfo[] { tInfo };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      // Validate.notNull throws NullPointerException for a null request before any of its fields
      // is read.
      Validate.notNull(propertyRequest);
      Object[] vmRefs = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;
      // Names from all property specs are merged into one set, so a name requested twice or in
      // several specs is computed once per VM, and the same set is applied to every VM in the
      // request.
      Set<String> reqPropSet = new HashSet<String>();
      for (PropertySpec propSpec : properties) {
         for (String propName : propSpec.propertyNames) {
            reqPropSet.add(propName);
         }
      }

      ResultSet resultSet = new ResultSet();

      List<ResultItem> resultItems = new ArrayList<ResultItem>();
      DerivedPropertyData derivedPropertyData = propertyRequest.derivedPropertyData;
      // Source values are keyed by the VM reference object, so the lookups below depend on the
      // references in objects being equal to the keys in this map.
      Map<Object, Map<String, Object>> sourcePropertyValues = derivedPropertyData.getSourcePropertyValuesByObject();

      // find if multiple vms are selected, do they belong to the same vc.
      // This information is needed for the migrate available check
      boolean areVmsFromDifferentVCs = false;
      // The first VM's server GUID becomes the baseline and each later VM is compared to it.
      // Example: GUIDs A, A, B set the flag false, false, then true and break. With zero or one VM
      // the flag stays false.
      String serverGuid = null;
      for (Object vmRef : vmRefs) {
         // Every object in the request is cast to ManagedObjectReference here, so the request
         // objects must be VM references.
         String vmServerGuid = ((ManagedObjectReference) vmRef).getServerGuid();
         if (serverGuid == null) {
            serverGuid = vmServerGuid;
         }

         // The flag is reassigned on every pass; the break right after keeps a true value from
         // being reset by a later matching VM.
         areVmsFromDifferentVCs = !serverGuid.equals(vmServerGuid);
         // If the vm is not from the same vc we don't need to continue
         if (areVmsFromDifferentVCs) {
            break;
         }
      }

      for (Object vmRef : vmRefs) {
         Map<String, Object> sourcePropertyValuesMap = sourcePropertyValues.get(vmRef);
         // A VM with no source value map gets no ResultItem at all, so the result can hold fewer
         // items than the request had objects.
         if (sourcePropertyValuesMap != null) {
            ResultItem resItem = new ResultItem();
            resItem.resourceObject = vmRef;
            // areVmsFromDifferentVCs is one value for the whole request, so when any two VMs
            // differ, every VM gets isMigrateAvailable false, not only the odd one out.
            PropertyValue[] computedValues = computeResultSet(reqPropSet, sourcePropertyValuesMap,
                  resItem.resourceObject, areVmsFromDifferentVCs);
            resItem.properties = computedValues;
            resultItems.add(resItem);
         }
      }

      // An empty request, or one where no VM had source values, yields an empty items array rather
      // than null.
      resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);

      return resultSet;
   }

   /**
    * Computes the property in the result set
    * @param reqProps
    * @param propertyValuesMap
    * @param resourceObject
    * @param areVmsFromDifferentVCs 
    * @return the computed property values
    */
   private PropertyValue[] computeResultSet(Set<String> reqProps, Map<String, Object> propertyValuesMap,
         Object resourceObject, boolean areVmsFromDifferentVCs) {

      // Each requested flag appends one PropertyValue to this shared list, in the fixed order of
      // the checks below; requested names this adapter does not define are skipped, and if none
      // match the returned array is empty.
      ArrayList<PropertyValue> results = new ArrayList<PropertyValue>();
      if (reqProps.contains(IS_VM_CONNECTED)) {
         computeIsVmConnected(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_MIGRATE_AVAILABLE)) {
         computeMigrateAvailable(propertyValuesMap, results, resourceObject, areVmsFromDifferentVCs);
      }

      if (reqProps.contains(INSTALL_AVAILABLE)) {
         computeInstallVmToolsAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(UPGRADE_AVAILABLE)) {
         computeUpgradeVmToolsAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_INSTALL_UPGRADE_VM_TOOLS_AVAILABLE)) {
         computeInstallUpgradeVmToolsAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_UNMOUNT_VM_TOOLS_AVAILABLE)) {
         computeUnmountVmToolsAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_CANCEL_HARDWARE_UPGRADE_AVAILABLE)) {
         computeCancelHwUpgradeAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_QUESTION_AVAILABLE)) {
         computeQuestionAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_TAKE_SNAPSHOT_AVAILABLE)) {
         computeTakeSnapshotAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_MANAGE_SNAPSHOT_AVAILABLE)) {
         computeManageSnapshotAvailable(propertyValuesMap, results, resourceObject);
      }

      if (reqProps.contains(IS_REVERT_TO_LATEST_SNAPSHOT_AVAILABLE)) {
         computeRevertToLatestSnapshotAvailable(propertyValuesMap, results, resourceObject);
      }

      // toArray with a zero-length array allocates a new array of exactly the list's size.
      return results.toArray(new PropertyValue[0]);
   }

   /*
    * DISABLE if the VM is disconnected.
    */
   private static void computeIsVmConnected(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {
      ConnectionState connectionState = (ConnectionState) propertyValuesMap.get(CONNECTION_STATE_PROP);

      // Comparing from the enum constant means a missing (null) connection state gives false
      // instead of throwing.
      boolean result = ConnectionState.connected.equals(connectionState);
      results.add(createPropValue(IS_VM_CONNECTED, Boolean.valueOf(result), resourceObject));
   }

   /*
    * DISABLE if the VM is not connected.
    * DISABLE if the VM belongs to a different vCenter tree (i.e., does not have the same server GUID).
    * DISABLE if the VM is a template.
    */
   private static void computeMigrateAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject, boolean areVmsFromDifferentVCs) {

      ConnectionState connectionState = (ConnectionState) propertyValuesMap.get(CONNECTION_STATE_PROP);

      Boolean isTemplateValue = (Boolean) propertyValuesMap.get(IS_TEMPLATE_PROP);
      // A missing template flag is treated as not a template, so only the connection state and the
      // GUID check can then block migration.
      boolean isTemplate = isTemplateValue != null ? isTemplateValue.booleanValue() : false;

      // Example: a connected non-template VM in a request whose VMs span two server GUIDs still
      // gets false.
      boolean result = ConnectionState.connected.equals(connectionState) && !isTemplate
            && !areVmsFromDifferentVCs;
      results.add(createPropValue(IS_MIGRATE_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * ENABLE when the VM (or the primary FT VM in FT scenarios) is powered on, 
    * VMware Tools is not running, and a VMware Tools CD image is not already mounted.
    */
   private static void computeInstallVmToolsAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      PowerState powerState = (PowerState) propertyValuesMap.get(POWER_STATE_PROP);

      Boolean isNormalOrPrimaryFtVal = (Boolean) propertyValuesMap
            .get(IS_NORMAL_VM_OR_PRIMARY_FT_VM_PROP);
      // A missing normal-or-primary-FT value defaults to true, so its absence does not block the
      // action; a missing mounted flag defaults to false further down.
      boolean isNormalOrPrimaryFt = isNormalOrPrimaryFtVal != null ? isNormalOrPrimaryFtVal.booleanValue() : true;

      String toolsRunningStatusStr = (String) propertyValuesMap.get(TOOLS_RUNNING_STATUS_PROP);
      // An unknown or missing running-status string becomes null, which never equals
      // guestToolsNotRunning, so the result is then false.
      ToolsRunningStatus toolsRunningStatus = getToolsRunningStatus(toolsRunningStatusStr);

      Boolean toolsInstallerMountedVal = (Boolean) propertyValuesMap
            .get(TOOLS_INSTALLER_MOUNTED_PROP);
      boolean toolsInstallerMounted = toolsInstallerMountedVal != null ? toolsInstallerMountedVal
            .booleanValue() : false;

      // Example: poweredOn, normal-or-primary true, status guestToolsNotRunning and mounted false
      // give true; the same VM with the image mounted gives false.
      boolean result = PowerState.poweredOn.equals(powerState) && isNormalOrPrimaryFt
            && ToolsRunningStatus.guestToolsNotRunning.equals(toolsRunningStatus)
            && !toolsInstallerMounted;

      results.add(createPropValue(INSTALL_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * ENABLE if upgrading VMware Tools is recommended and a VMware Tools CD image is not already mounted.
    * ENABLE if VMware Tools is running.
    * ENABLE if the VM is a normal VM or the primary FT VM in FT scenarios.
    */
   private static void computeUpgradeVmToolsAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      Boolean isNormalOrPrimaryFtVal = (Boolean) propertyValuesMap
            .get(IS_NORMAL_VM_OR_PRIMARY_FT_VM_PROP);
      boolean isNormalOrPrimaryFt = isNormalOrPrimaryFtVal != null ? isNormalOrPrimaryFtVal.booleanValue() : true;

      String toolsRunningStatusStr = (String) propertyValuesMap.get(TOOLS_RUNNING_STATUS_PROP);
      ToolsRunningStatus toolsRunningStatus = getToolsRunningStatus(toolsRunningStatusStr);

      String toolsVersionStatusStr = (String) propertyValuesMap.get(TOOLS_VERSION_STATUS_PROP);
      ToolsVersionStatus toolsVersionStatus = getToolsVersionStatus(toolsVersionStatusStr);

      Boolean toolsInstallerMountedVal = (Boolean) propertyValuesMap
            .get(TOOLS_INSTALLER_MOUNTED_PROP);
      boolean toolsInstallerMounted = toolsInstallerMountedVal != null ? toolsInstallerMountedVal
            .booleanValue() : false;

      // The header's ENABLE lines are all joined with AND: the VM must be normal or primary FT,
      // tools must be running, the version status must be one of the four listed values, and no
      // installer image may be mounted. Any other version status, including null from an empty or
      // unknown string, gives false.
      boolean result = isNormalOrPrimaryFt
            && ToolsRunningStatus.guestToolsRunning.equals(toolsRunningStatus)
            && (ToolsVersionStatus.guestToolsNeedUpgrade.equals(toolsVersionStatus)
                  || ToolsVersionStatus.guestToolsSupportedOld.equals(toolsVersionStatus)
                  || ToolsVersionStatus.guestToolsTooOld.equals(toolsVersionStatus) || ToolsVersionStatus.guestToolsBlacklisted
                  .equals(toolsVersionStatus)) && !toolsInstallerMounted;

      results.add(createPropValue(UPGRADE_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * Enabled if the VM is connected
    * AND
    * The VM is a normal VM or the primary FT VM in FT scenarios
    * AND
    * The VMware Tools CD image is not mounted.
    */
   private static void computeInstallUpgradeVmToolsAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      ConnectionState connectionState = (ConnectionState) propertyValuesMap.get(CONNECTION_STATE_PROP);

      Boolean isNormalOrPrimaryFtVal = (Boolean) propertyValuesMap
            .get(IS_NORMAL_VM_OR_PRIMARY_FT_VM_PROP);
      // Unlike the separate install and upgrade flags, this combined flag ignores power state and
      // tools status; it needs only a connected VM, the normal-or-primary value (default true) and
      // no mounted image.
      boolean isNormalOrPrimaryFt = isNormalOrPrimaryFtVal != null ? isNormalOrPrimaryFtVal.booleanValue() : true;

      Boolean toolsInstallerMountedVal = (Boolean) propertyValuesMap
            .get(TOOLS_INSTALLER_MOUNTED_PROP);
      boolean toolsInstallerMounted = toolsInstallerMountedVal != null ? toolsInstallerMountedVal
            .booleanValue() : false;

      boolean result = ConnectionState.connected.equals(connectionState)
            && isNormalOrPrimaryFt && !toolsInstallerMounted;

      results.add(createPropValue(IS_INSTALL_UPGRADE_VM_TOOLS_AVAILABLE, Boolean.valueOf(result),
            resourceObject));
   }

   /*
    * Enabled if the VM is turned on
    * AND
    * A VMware Tools CD image is mounted.
    */
   private static void computeUnmountVmToolsAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {

      PowerState powerState = (PowerState) propertyValuesMap.get(POWER_STATE_PROP);

      Boolean toolsInstallerMountedVal = (Boolean) propertyValuesMap
            .get(TOOLS_INSTALLER_MOUNTED_PROP);
      // A missing mounted flag counts as not mounted, so unmount is offered only when the property
      // is present and true.
      boolean toolsInstallerMounted = toolsInstallerMountedVal != null ? toolsInstallerMountedVal
            .booleanValue() : false;

      // Power state must be exactly poweredOn; a suspended or powered-off VM, or a null state,
      // gives false.
      boolean result = PowerState.poweredOn.equals(powerState) && toolsInstallerMounted;

      results.add(createPropValue(IS_UNMOUNT_VM_TOOLS_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * DISABLE if the VM does not have a scheduled upgrade
    */
   private static void computeCancelHwUpgradeAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {
      String hwUpgradeInfoKey = (String) propertyValuesMap.get(CONFIG_SCHEDULE_INFO_KEY_PROP);
      // isNotEmpty treats both a null key and a zero-length key as no scheduled upgrade.
      boolean result = StringUtils.isNotEmpty(hwUpgradeInfoKey);
      results.add(createPropValue(IS_CANCEL_HARDWARE_UPGRADE_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * DISABLE if the VM does not have a question that needs an user answer
    */
   private static void computeQuestionAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {
      String questionInfoId = (String) propertyValuesMap.get(QUESTION_ID_PROP);
      // Same rule as the hardware-upgrade check: a question counts as pending only when its id is
      // non-null and non-empty.
      boolean result = StringUtils.isNotEmpty(questionInfoId);
      results.add(createPropValue(IS_QUESTION_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * Enabled if the VM supports multiple snapshots and is not a Fault Tolerance VM.
    */
   private static void computeTakeSnapshotAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {
      Boolean multipleSnapshotsSupportedVal = (Boolean) propertyValuesMap.get(MULTIPLE_SNAPSHOTS_SUPPORTED_PROP);
      // A missing multiple-snapshots capability defaults to true, so only an explicit false
      // disables the action.
      boolean multipleSnapshotsSupported = multipleSnapshotsSupportedVal != null ? multipleSnapshotsSupportedVal
            .booleanValue() : true;

      FaultToleranceState ftState = (FaultToleranceState) propertyValuesMap.get(FT_STATE_PROP);
      FaultToleranceConfigInfo ftInfo = (FaultToleranceConfigInfo) propertyValuesMap.get(FT_INFO_PROP);

      // isFt combines the FT state and the FT config; see that helper for how nulls are treated.
      boolean isFtVm = isFt(ftState, ftInfo);
      boolean result = multipleSnapshotsSupported && !isFtVm;

      results.add(createPropValue(IS_TAKE_SNAPSHOT_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * Enabled if the VM is connected, supports multiple snapshots and is not a Fault Tolerance VM.
    */
   private static void computeManageSnapshotAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {
      ConnectionState connectionState = (ConnectionState) propertyValuesMap.get(CONNECTION_STATE_PROP);

      Boolean multipleSnapshotsSupportedVal = (Boolean) propertyValuesMap.get(MULTIPLE_SNAPSHOTS_SUPPORTED_PROP);
      boolean multipleSnapshotsSupported = multipleSnapshotsSupportedVal != null ? multipleSnapshotsSupportedVal
            .booleanValue() : true;

      FaultToleranceState ftState = (FaultToleranceState) propertyValuesMap.get(FT_STATE_PROP);
      FaultToleranceConfigInfo ftInfo = (FaultToleranceConfigInfo) propertyValuesMap.get(FT_INFO_PROP);

      boolean isFtVm = isFt(ftState, ftInfo);
      // Same test as take snapshot plus a connected check; a null connection state disables it.
      boolean result = ConnectionState.connected.equals(connectionState) && multipleSnapshotsSupported
            && !isFtVm;

      results.add(createPropValue(IS_MANAGE_SNAPSHOT_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /*
    * Enabled if the VM supports multiple snapshots, has a current snapshot and is not a Fault Tolerance VM.
    */
   private static void computeRevertToLatestSnapshotAvailable(Map<String, Object> propertyValuesMap,
         ArrayList<PropertyValue> results, Object resourceObject) {
      Boolean multipleSnapshotsSupportedVal = (Boolean) propertyValuesMap.get(MULTIPLE_SNAPSHOTS_SUPPORTED_PROP);
      boolean multipleSnapshotsSupported = multipleSnapshotsSupportedVal != null ? multipleSnapshotsSupportedVal
            .booleanValue() : true;

      ManagedObjectReference currSnapshotRef = (ManagedObjectReference) propertyValuesMap
            .get(CURRENT_SNAPSHOT_PROP);

      FaultToleranceState ftState = (FaultToleranceState) propertyValuesMap.get(FT_STATE_PROP);
      FaultToleranceConfigInfo ftInfo = (FaultToleranceConfigInfo) propertyValuesMap.get(FT_INFO_PROP);

      boolean isFtVm = isFt(ftState, ftInfo);
      // Unlike take and manage, this flag has no connection check but requires a non-null current
      // snapshot reference, so a VM without a current snapshot always gets false.
      boolean result = multipleSnapshotsSupported && currSnapshotRef != null && !isFtVm;

      results.add(createPropValue(IS_REVERT_TO_LATEST_SNAPSHOT_AVAILABLE, Boolean.valueOf(result), resourceObject));
   }

   /**
    * Every computed flag goes through this helper, which tags the value with its property name and
    * the VM reference it belongs to so results can be matched to objects.
    */
   private static PropertyValue createPropValue(final String propName, final Object propValue,
         final Object resObject) {
      PropertyValue pv = new PropertyValue();
      pv.propertyName = propName;
      pv.value = propValue;
      pv.resourceObject = resObject;
      return pv;
   }

   /**
    * Converts a status string to the enum only if it names a constant, because Enum.valueOf throws
    * IllegalArgumentException for an unknown name and NullPointerException for null;
    * HashSet.contains(null) is just false, so null input returns null. The name set is rebuilt on
    * each call.
    */
   private static GuestInfo.ToolsRunningStatus getToolsRunningStatus(String toolsRunningStatus) {

      Set<String> toolsRunningStatusVals = new HashSet<String>();
      for (ToolsRunningStatus status : GuestInfo.ToolsRunningStatus.values()) {
         toolsRunningStatusVals.add(status.name());
      }

      return toolsRunningStatusVals.contains(toolsRunningStatus) ? GuestInfo.ToolsRunningStatus
            .valueOf(toolsRunningStatus) : null;
   }

   private static GuestInfo.ToolsVersionStatus getToolsVersionStatus(String toolsVersionStatus) {
      // Null or empty input returns null early; otherwise the same name check as
      // getToolsRunningStatus guards the valueOf call.
      if (StringUtils.isEmpty(toolsVersionStatus)) {
         return null;
      }

      Set<String> toolsVersionStatusVals = new HashSet<String>();
      for (ToolsVersionStatus status : GuestInfo.ToolsVersionStatus.values()) {
         toolsVersionStatusVals.add(status.name());
      }

      return toolsVersionStatusVals.contains(toolsVersionStatus) ? GuestInfo.ToolsVersionStatus
            .valueOf(toolsVersionStatus) : null;
   }

   /**
    * A VM counts as FT when its state is anything but notConfigured, its FT config is present and
    * that config's role is at least 1. A null state is not notConfigured, so it passes the first
    * test; example: state null with a config of role 1 gives true, while role 0 or a null config
    * gives false.
    */
   private static boolean isFt(FaultToleranceState ftState, FaultToleranceConfigInfo ftInfo) {
      return !FaultToleranceState.notConfigured.equals(ftState) && ftInfo != null
            && ftInfo.role >= 1;
   }
}
