package com.vmware.vsphere.client.vm.util;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.FaultToleranceState;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.data.QueryDataUtil;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.powerops.VmPowerStateSpec;
import com.vmware.vsphere.client.vm.storageDrs.VmStorageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class for vm UI plugin
 *
 */
public class Util {

   public static String VM_SERVICE_STRINGS = "vmservice";

   private static final String VALID_DESTINATION_HOSTS_PROPERTY =
         "validDestinationHosts";

   private static final String FT_SECONDARIES = "secondaries";

   private static final String DATASTORE_PARENT_PROPERTY = "parent";

   /**
    * These paths are read on the StoragePod reached through the datastore's "parent".
    */
   private static final String POD_CONFIG_ENABLED_PROPERTY =
         "podStorageDrsEntry.storageDrsConfig.podConfig.enabled";

   private static final String POD_VM_CONFIG_PROPERTY =
         "podStorageDrsEntry.storageDrsConfig.vmConfig";

   /**
    * This shared zero-length array is returned for failed queries and empty results.
    */
   private static final ManagedObjectReference[] EMPTY_ENTITY_ARRAY =
         new ManagedObjectReference[0];

   /**
    * Checks if the provided ft info represents a primary fault tolerant vm in
    * enabled state
    *
    * @param runtimeInfo
    * @param ftRole
    * @return true if the vm info represents primary fault tolerant vm, false
    *         otherwise
    */
   public static boolean isPrimaryVmPoweredOnAndFTNotDisabled(
         RuntimeInfo runtimeInfo, int ftRole) {
      // All three must hold: powered on, FT role 1, and an FT state other than disabled.
      // runtimeInfo must not be null.
      return runtimeInfo.powerState == PowerState.poweredOn &&
            isPrimaryVm(ftRole) &&
            (runtimeInfo.faultToleranceState != FaultToleranceState.disabled);
   }

   private static boolean isPrimaryVm(int ftRole) {
      return (ftRole == 1);
   }

   public static boolean isSecondaryVm(int ftRole) {
      // Roles of 0 or below count as neither primary nor secondary.
      return (ftRole > 1);
   }

   /**
    * Retrieves the secondary vm for a fault tolerant primary vm using the
    * DataService
    *
    * @param dataService
    * @param primaryVmRef
    * @return the secondary vm for the specified primary fault tolerant vm
    * @throws Exception
    */
   public static ManagedObjectReference getSecondaryVmRef(
         DataService dataService, ManagedObjectReference primaryVmRef)
         throws Exception {
      ManagedObjectReference secondaryVmRef = null;
      ManagedObjectReference[] secondaryVMs =
            (ManagedObjectReference[]) QueryUtil.getProperty(dataService,
                  primaryVmRef, FT_SECONDARIES);
      if (secondaryVMs != null && secondaryVMs.length > 0) {
         // Only the first secondary is returned. The result is null when the property is missing
         // or empty.
         secondaryVmRef = secondaryVMs[0];
      }
      return secondaryVmRef;
   }

   /**
    * @param dataService
    * @param vmRef
    * @return true if the specified vm is template
    * @throws Exception
    */
   public static boolean isTemplate(DataService dataService,
         ManagedObjectReference vmRef) throws Exception {
      Boolean isTemplate =
            (Boolean) QueryUtil
                  .getProperty(dataService, vmRef, "config.template");
      // A missing property counts as not a template.
      return isTemplate != null ? isTemplate.booleanValue() : false;
   }

   /**
    * Validate the vm migration location spec
    *
    * @param spec
    * @throws IllegalArgumentException
    */
   public static void validateLocationSpec(DataObject spec)
         throws IllegalArgumentException {

      String errorMsg = null;
      if (!(spec instanceof LocationSpec)) {
         errorMsg = Util.getLocalizedString("error.locationSpecRequired");
         throw new IllegalArgumentException(errorMsg);
      }

      LocationSpec locationSpec = (LocationSpec) spec;
      if (locationSpec.relocateSpec == null) {
         errorMsg = Util.getLocalizedString("error.relocateSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }
   }

   /**
    * Validate the vm clone/deploy location spec
    *
    * @param spec
    * @throws IllegalArgumentException
    */
   public static void validateCloneSpec(DataObject spec)
         throws IllegalArgumentException {

      String errorMsg = null;
      if (!(spec instanceof VmCloneSpec)) {
         errorMsg = Util.getLocalizedString("error.cloneSpecRequired");
         throw new IllegalArgumentException(errorMsg);
      }

      VmCloneSpec vmCloneSpec = (VmCloneSpec) spec;

      // The checks are ordered so each one can dereference what the previous one proved non-null.
      if (vmCloneSpec.cloneSpec == null) {
         errorMsg = Util.getLocalizedString("error.cloneSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      if (vmCloneSpec.cloneSpec.location == null) {
         errorMsg = Util.getLocalizedString("error.relocateSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      if (vmCloneSpec.folder == null) {
         errorMsg = Util.getLocalizedString("error.vmFolderNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      // An empty name is rejected like null, but a whitespace-only name passes.
      if (vmCloneSpec.name == null || vmCloneSpec.name.isEmpty()) {
         errorMsg = Util.getLocalizedString("error.vmNameNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

   }

   /**
    * Validate the powerState spec.
    *
    * @param spec
    * @throws IllegalArgumentException
    */
   public static void validatePowerStateSpec(VmPowerStateSpec spec)
         throws IllegalArgumentException {

      String errorMsg = null;
      if (spec == null) {
         errorMsg = Util.getLocalizedString("error.powerStateSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      if (spec.powerState == null) {
         errorMsg = Util.getLocalizedString("error.powerStateNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }
   }

   /**
    * Create a MethodFault with invalid entity description
    *
    * @return
    */
   public static MethodFault getInvalidEntityFault() {
      // The empty string fills the placeholder of the formatted message.
      return getInvalidEntityFault("");
   }

   /**
    * Create a MethodFault with invalid entity description along with additional
    * information.
    *
    * @param entity
    *           Invalid entities.
    * @return
    */
   public static MethodFault getInvalidEntityFault(String entity) {
      String errorMsg =
            Util.getLocalizedString("error.invalidEntityArgumentFormatted");
      errorMsg = String.format(errorMsg, entity);
      Exception ex = new IllegalArgumentException(errorMsg);
      MethodFault fault = MixedUtil.getMethodFault(ex);

      return fault;
   }

   /**
    * Create a ManagedObjectNotFound exception.
    *
    * @param entity
    * @return
    */
   public static Exception getVmNotFoundError(ManagedObjectReference entity) {
      ManagedObjectNotFound error = new ManagedObjectNotFound(entity);
      String errorMsg = getLocalizedString("error.virtualMachineNotFound");
      error.setMessage(errorMsg);

      return error;
   }

   /**
    * A vm reference paired with its Datacenter object.
    */
   public static class VmDc {
      public final ManagedObjectReference vm;
      public final Datacenter dc;

      public VmDc(ManagedObjectReference vm, Datacenter dc) {
         this.vm = vm;
         this.dc = dc;
      }
   }

   /**
    * Retrieves the corresponding Datacenter objects for the specified set of
    * vm references
    *
    * @param vms
    * @param dataService
    * @return null if no non-null vm reference was given
    * @throws Exception
    */
   public static VmDc[] getDatacenterForVmList(ManagedObjectReference[] vms,
         DataService dataService) throws Exception {
      List<QuerySpec> specs = new ArrayList<QuerySpec>();
      List<ManagedObjectReference> specVM = new ArrayList<ManagedObjectReference>();

      // vms must not be null. Null elements are skipped.
      for (ManagedObjectReference vm : vms) {
         if (vm != null) {

            Constraint relConstraint =
                  QueryUtil.createConstraintForRelationship(vm, "dc",
                        "Datacenter");
            QuerySpec querySpec = new QuerySpec();
            querySpec.resourceSpec = QueryUtil.createEmptyResourceSpec();
            querySpec.resourceSpec.constraint = relConstraint;

            specVM.add(vm);
            specs.add(querySpec);
         }
      }

      // Returns null rather than an empty array when there is nothing to query.
      if (specs.size() == 0) {
         return null;
      }

      QuerySpec[] querySpecs = specs.toArray(new QuerySpec[0]);
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs;

      Response response = dataService.getData(requestSpec);

      VmDc[] vmDcList = new VmDc[response.resultSet.length];
      for (int i = 0; i < response.resultSet.length; i++) {
         ResultSet result = response.resultSet[i];

         // specVM and specs are filled together and only for non-null refs, so result i belongs to
         // specVM.get(i), not vms[i]. With nulls in the input, the returned array is shorter than
         // vms. This assumes one result set per query spec, in the same order.
         ManagedObjectReference vm = specVM.get(i);
         Datacenter dc = null;
         if (result != null) {
            Object[] dcRefs = QueryUtil.findMoRefsIn(result);
            if (dcRefs != null && dcRefs.length > 0) {
               dc =
                     (Datacenter) ManagedObjectUtil
                           .getManagedObject((ManagedObjectReference) dcRefs[0]);
            }
         }

         // dc stays null when no datacenter was found or the result set is null.
         vmDcList[i] = new VmDc(vm, dc);
      }

      return vmDcList;
   }

   /**
    * Partitions the given collection of VM managed object references by their
    * serverGuid.
    *
    * @param entities
    *           the managed object references to partition
    * @return a map with keys being the serverGuid of the corresponding value,
    *         which is an array list of managed object references of the same
    *         server
    */
   public static Map<String, ArrayList<ManagedObjectReference>> getVmsByService(
         ManagedObjectReference[] entities) {

      // Null in gives null out. An empty array gives an empty map.
      if (entities == null) {
         return null;
      }

      Map<String, ArrayList<ManagedObjectReference>> vmsByService =
            new HashMap<String, ArrayList<ManagedObjectReference>>(
                  entities.length);

      for (ManagedObjectReference entity : entities) {
         // A null element throws here. Refs without a server guid are left out of every group.
         // Within a group, input order is kept.
         String serverGuid = entity.getServerGuid();
         if (serverGuid != null) {
            ArrayList<ManagedObjectReference> vmGroup =
                  vmsByService.get(serverGuid);
            if (vmGroup == null) {
               vmGroup = new ArrayList<ManagedObjectReference>();
               vmsByService.put(serverGuid, vmGroup);
            }
            vmGroup.add(entity);
         }
      }

      return vmsByService;
   }

   /**
    * Get a localized string:
    * <p>
    * {@link ResourceUtil#getString} wrapper that automatically
    * passes recommended values for vm plugin: <br>
    * Resource bundle: {@link Util#VM_SERVICE_STRINGS} <br>
    * Class loader: enclosing Class' Class Loader
    * </p>
    *
    * @param resourceId
    * @return
    */
   public static String getLocalizedString(String resourceId) {
      // A one-argument call binds to this overload, not the varargs one, per Java overload
      // resolution.
      return ResourceUtil.getString(VM_SERVICE_STRINGS, resourceId,
            Util.class.getClassLoader());
   }

   /**
    * Get a localized string:
    * <p>
    * {@link ResourceUtil#getString} wrapper that
    * automatically passes recommended values for vm plugin: <br>
    * Resource bundle: {@link Util#VM_SERVICE_STRINGS} <br>
    * Class loader: enclosing Class' Class Loader <br>
    * </p>
    *
    * @param resourceId
    * @param parameters
    * @return
    */
   public static String getLocalizedString(String resourceId,
         String... parameters) {
      return ResourceUtil.getString(VM_SERVICE_STRINGS, resourceId, parameters,
            Util.class.getClassLoader());
   }

   /**
    * Get power states for the given list of vm moref.
    *
    * @param vms
    * @param dataService
    * @return power states keyed by moref, or null if no vm was given
    * @throws Exception There could be 2 types of exception thrown.
    *           IllegalArgumentException will be thrown if there's any
    *           parameters doesn't fit the requirements. Other general
    *           Exceptions will be thrown if the data query fails.
    */
   public static Map<String, PowerState> getVmPowerStates(
         ManagedObjectReference[] vms, DataService dataService)
         throws Exception {
      // This is checked before vms, so a missing service is reported even for an empty list.
      if (dataService == null) {
         String errorMsg =
               getLocalizedString("error.dataServiceNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      // Null rather than an empty map when there is nothing to query.
      if (vms == null || vms.length < 1) {
         return null;
      }

      Map<String, PowerState> powerStateByMorefMap = new HashMap<String, PowerState>();
      String statePropName = "runtime.powerState";

      // Load the desired vm items with powerState property.
      Map<String, List<ResultItem>> listResultItemsByMorefMap =
            QueryDataUtil.getProperties(dataService, vms,
                  new String[] { statePropName });

      // Parse individual items.
      if (listResultItemsByMorefMap != null) {
         for (String key : listResultItemsByMorefMap.keySet()) {
            List<ResultItem> results = listResultItemsByMorefMap.get(key);
            PowerState powerState =
                  (PowerState) QueryUtil.findPropertyValueIn(statePropName,
                        results);

            // A vm whose power state is absent is still added, with a null value.
            powerStateByMorefMap.put(key, powerState);
         }
      }

      return powerStateByMorefMap;
   }

   /**
    * Retrieves the StorageDrs automation info for a specific vm: the
    * automation setting of its datastore's POD parent along with the vm's
    * config entry in that POD.
    *
    * @param dataService to retrieve the POD and vm data.
    * @param vmRef the vm reference.
    * @param vmDatastore the target vm's datastore reference.
    * @return VmStorageInfo object with the vm's datastore automation settings.
    * @throws Exception for bad params or communication to VC server.
    */
   public static VmStorageInfo getVmStorageInfo(DataService dataService,
         ManagedObjectReference vmRef, ManagedObjectReference vmDatastore)
         throws Exception {

      VmStorageInfo storageInfo = new VmStorageInfo();
      storageInfo.datastore = vmDatastore;

      if (vmDatastore == null) {
         return storageInfo;
      }

      // Retrieve the vm's POD parent properties.
      PropertyValue[] spodPropertyValues =
            QueryUtil.getPropertiesForRelatedObjects(dataService, vmDatastore,
                  DATASTORE_PARENT_PROPERTY, StoragePod.class.getSimpleName(),
                  new String[] { POD_CONFIG_ENABLED_PROPERTY,
                        POD_VM_CONFIG_PROPERTY });

      // A datastore with no StoragePod parent returns here with only datastore set.
      if (ArrayUtil.isNullOrEmpty(spodPropertyValues)) {
         return storageInfo;
      }

      for (PropertyValue propValue : spodPropertyValues) {

         if (POD_CONFIG_ENABLED_PROPERTY.equals(propValue.propertyName)) {

            // The cluster ref comes from the pod that reported the property, not from its value.
            storageInfo.isSdrsEnabledForDsCluster = (Boolean) propValue.value;
            storageInfo.datastoreCluster =
                  (ManagedObjectReference) propValue.resourceObject;

         } else if (POD_VM_CONFIG_PROPERTY.equals(propValue.propertyName)) {

            VmConfigInfo[] vmConfigInfos = (VmConfigInfo[]) propValue.value;
            VmConfigInfo vmInfo = getVmConfigInfoByVm(vmConfigInfos, vmRef);

            if (vmInfo != null) {
               // This is left at its default when the pod has no entry for this vm.
               storageInfo.isSdrsEnabledForVm = vmInfo.enabled;
            }
         }
      }

      return storageInfo;
   }

   private static VmConfigInfo getVmConfigInfoByVm(
         VmConfigInfo[] vmConfigInfos, ManagedObjectReference vmRef) {
      if (ArrayUtil.isNullOrEmpty(vmConfigInfos)) {
         return null;
      }

      for (VmConfigInfo vmInfo : vmConfigInfos) {
         if (ManagedObjectUtil.areEqual(vmInfo.vm, vmRef)) {
            return vmInfo;
         }
      }

      return null;
   }

   /**
    * Formats the actual vm config id (typically a long array) as a hex string.
    * For instance the id {256,83672} will return {"100","147d8"}
    *
    * @param source Actual VM Config Id (typically long array) received from VC
    *           server. For example {256,83672}
    * @return
    */
   public static String[] formatAsHexStringArray(long[] source) {
      // Null or empty input yields an empty array, never null.
      String[] formatted = new String[0];

      if (source != null && source.length > 0) {
         int elementCount = source.length;
         formatted = new String[elementCount];

         for (int i = 0; i < elementCount; i++) {
            // Uses radix 16, lowercase, with no padding or prefix: 256 gives "100" and 83672 gives
            // "146d8". Negative values keep a minus sign, so -1 gives "-1", not a two's-complement
            // form.
            formatted[i] = Long.toString(source[i], 16);
         }
      }

      return formatted;
   }

   /**
    * This method should be called **before** passing the cloneSpec to the actual
    * CloneVm_Task API.
    *
    * If it's a cross VC clone, populates the spec with the serviceLocator of
    * the destination VC, drops the POD selection and, if requested, selects
    * a destination host.
    *
    * @param vmCloneSpec
    * @param autoSelectHost if true the method will try to auto-select a host
    * @param dataService instance of query-service
    * @param serviceLocatorFactory instance of ServiceLocatorFactory
    * @return true if the service locator has been populated
    * @throws IllegalStateException thrown if autoSelectHost is true and the
    *            method fails
    */
   public static boolean populateSpecWithXvcInfo(VmCloneSpec vmCloneSpec,
         boolean autoSelectHost, DataService dataService,
         ServiceLocatorFactory serviceLocatorFactory) throws IllegalStateException {

      // This also returns false when parts of the spec are null, so every dereference below relies
      // on it having returned true.
      if (!populateVcServiceIfNeeded(vmCloneSpec, serviceLocatorFactory)) {
         return false;
      }

      // Cross-VC operation: drop the POD selection
      if (vmCloneSpec.podSelectionSpec != null) {
         // Pod selection is dropped only for cross VC clones. Same-server clones keep it.
         vmCloneSpec.podSelectionSpec = null;
      }

      RelocateSpec spec = vmCloneSpec.cloneSpec.location;
      // Use the destination folder when none is set in the relocate spec.
      if (spec.folder == null) {
         // This runs before host selection because vmCloneSpec itself is sent as the query
         // parameter for valid hosts, and this folder is part of it.
         spec.folder = vmCloneSpec.folder;
      }

      // A host that is already chosen is never replaced. If this throws, the pod and folder
      // changes above have already been applied to the spec.
      if (spec.host == null && autoSelectHost) {
         // Select the first valid host
         ManagedObjectReference[] validHosts = getValidDestinationHosts(
               spec.pool, vmCloneSpec, dataService);
         if (ArrayUtil.isNullOrEmpty(validHosts)) {
            // No valid host was found
            throw new IllegalStateException(getLocalizedString("error.noValidHostToAutoselect"));
         }
         // The first host in the returned order is taken, and no ranking is applied here.
         spec.host = validHosts[0];
      }

      return true;
   }

   /**
    * If it's a cross VC migration, populates the spec with the serviceLocator
    * of the destination VC and, if requested, selects a destination host.
    *
    * @param locationSpecPair
    * @param autoSelectHost if true the method will try to auto-select a host
    * @param dataService instance of query-service
    * @param serviceLocatorFactory instance of ServiceLocatorFactory
    * @return true if the service locator has been populated
    * @throws IllegalStateException thrown if autoSelectHost is true and the
    *            method fails
    */
   public static boolean populateSpecWithXvcInfo(
         LocationSpecPair locationSpecPair, boolean autoSelectHost,
         DataService dataService, ServiceLocatorFactory serviceLocatorFactory)
               throws IllegalStateException {

      if (!populateVcServiceIfNeeded(locationSpecPair, serviceLocatorFactory)) {
         return false;
      }

      RelocateSpec spec = locationSpecPair.spec.relocateSpec;
      if (spec.host == null && autoSelectHost) {
         // Select the first valid host
         ManagedObjectReference[] validHosts = getValidDestinationHosts(
               spec.pool, locationSpecPair, dataService);
         if (ArrayUtil.isNullOrEmpty(validHosts)) {
            // No valid host was found
            throw new IllegalStateException(getLocalizedString("error.noValidHostToAutoselect"));
         }
         spec.host = validHosts[0];
      }

      return true;
   }

   /**
    * Popoulates the instance of RelocateSpec with Service Locator
    * if it's a cross VC clone or migration.
    * <p>
    * The target context (pool, host or datastore) in spec's RelocateSpec
    * determines service locator of the target VC.
    * </p>
    *
    * @param locationSpecPair the wizard result
    * @return true if it's a cross VC operation, false otherwise.
    */
   public static boolean populateVcServiceIfNeeded(
         LocationSpecPair locationSpecPair,
         ServiceLocatorFactory serviceLocatorFactory) {
      if (locationSpecPair == null || locationSpecPair.entity == null
            || locationSpecPair.spec == null
            || locationSpecPair.spec.relocateSpec == null) {
         return false;
      }

      RelocateSpec spec = locationSpecPair.spec.relocateSpec;
      ManagedObjectReference vm = locationSpecPair.entity;
      String serverGuid = getDestinationServerGuid(spec);

      // The VM's server guid must not be null. Equal guids mean source and destination are on the
      // same server.
      if (vm.getServerGuid().equals(serverGuid)) {
         // if the server guids are the same it means that it's not a xVC
         // operation and there's no need to populate Service Locator
         return false;
      }

      // An existing service locator is kept, so calling this again on the same spec returns true
      // without replacing it.
      if (spec.service == null) {
         // Set the service locator only once
         spec.service =
               serviceLocatorFactory.newServiceLocator(serverGuid,
                     AuthSessionUtil.getSsoToken(), vm.getServerGuid());
      }
      return true;
   }

   /**
    * Popoulates the instance of RelocateSpec with Service Locator
    * if it's a cross VC clone or migration.
    * <p>
    * The target context (pool, host or datastore) in spec's RelocateSpec
    * determines service locator of the target VC.
    *
    * @param vmCloneSpec the wizard result
    * @return true if it's a cross VC operation, false otherwise.
    */
   public static boolean populateVcServiceIfNeeded(VmCloneSpec vmCloneSpec,
         ServiceLocatorFactory serviceLocatorFactory) {
      if (vmCloneSpec == null || vmCloneSpec.vm == null
            || vmCloneSpec.cloneSpec == null
            || vmCloneSpec.cloneSpec.location == null) {
         return false;
      }

      RelocateSpec spec = vmCloneSpec.cloneSpec.location;
      ManagedObjectReference vm = vmCloneSpec.vm;
      String serverGuid = getDestinationServerGuid(spec);

      if (vm.getServerGuid().equals(serverGuid)) {
         // if the server guids are the same it means that it's not a xVC
         // operation and there's no need to populate Service Locator
         return false;
      }

      // An existing service locator is kept, so repeated calls return true without replacing it.
      if (spec.service == null) {
         // Set the service locator only once
         spec.service =
               serviceLocatorFactory.newServiceLocator(serverGuid,
                     AuthSessionUtil.getSsoToken(), vm.getServerGuid());
      }
      return true;
   }

   /**
    * Returns the valid destination hosts for a given relocation/cloning spec
    * and resource pool.
    *
    * @param resourceRef                The target resource pool
    * @param spec                       The relocate or cloning spec
    * @param dataService                DataService
    */
   public static final ManagedObjectReference[] getValidDestinationHosts(
         ManagedObjectReference resourceRef, Object spec,
         DataService dataService) {
      QuerySpec query = createValidHostsQuerySpec(resourceRef, spec);
      ResultSet result = null;
      try {
         result = QueryUtil.getData(dataService, query);
      } catch (Exception e) {
         // Query failures are swallowed, so callers see the same result as "no valid host".
         return EMPTY_ENTITY_ARRAY;
      }

      if (result == null || ArrayUtil.isNullOrEmpty(result.items)
            || ArrayUtil.isNullOrEmpty(result.items[0].properties)) {
         return EMPTY_ENTITY_ARRAY;
      }
      // Only the first property of the first item is read, because the query targets one object
      // and one property. The value itself may be null, so callers check with isNullOrEmpty.
      ManagedObjectReference[] hosts =
            (ManagedObjectReference[]) result.items[0].properties[0].value;
      return hosts;
   }

   /**
    * Creates a simple query that obtains the valid destination hosts property.
    */
   private static QuerySpec createValidHostsQuerySpec(
         ManagedObjectReference resourceRef, Object spec) {
      ParameterSpec paramSpec = new ParameterSpec();
      // The whole relocate or clone spec is the parameter, so the hosts returned depend on its
      // contents at call time.
      paramSpec.parameter = spec;
      paramSpec.propertyName = VALID_DESTINATION_HOSTS_PROPERTY;
      PropertySpec propSpec = new PropertySpec();
      // The object type comes from the ref itself, so the given ref decides which type is asked
      // for the parameterised property.
      propSpec.type = QueryUtil.getReferenceType(resourceRef);
      propSpec.propertyNames =
            new String[] { VALID_DESTINATION_HOSTS_PROPERTY };
      propSpec.parameters = new ParameterSpec[] { paramSpec };
      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint =
            QueryUtil.createObjectIdentityConstraint(resourceRef);
      resourceSpec.propertySpecs = new PropertySpec[] { propSpec };
      QuerySpec query = new QuerySpec();
      query.resourceSpec = resourceSpec;
      return query;
   }

   /**
    * Get this moref serverGuid from the RelocateSpec spefied by the wizards
    * <ul>
    * <li>if pool specified, return server guid from the pool</li>
    * <li>if not, if host specified, return server guid from the host</li>
    * <li>if not, if datastore specified, return server guid from the
    * datastore</li>
    * </ul>
    *
    * @return "" if no target specified
    */
   private static String getDestinationServerGuid(RelocateSpec spec) {
      // The order is pool, then host, then datastore. The first non-null one wins even if the
      // others name a different server.
      ManagedObjectReference target = null;
      if (spec.pool != null) {
         target = spec.pool;
      }
      if (target == null && spec.host != null) {
         target = spec.host;
      }
      if (target == null && spec.datastore != null) {
         target = spec.datastore;
      }
      if (target == null) {
         return "";
      }
      String serverGuid = target.getServerGuid();
      return serverGuid;

   }

   /**
    * Retrieves pool info about a VM and a destination pool specified in a
    * location spec pair, and determines whether or not it's possible to
    * preserve the VM's current resource pool during the migration operation.
    *
    * If it's possible to preserve the current VM pool, the Relocate spec is
    * updated and the pool reference is set to null.
    */
   public static final boolean keepCurrentVmPoolIfPossible(
         LocationSpecPair locationSpecPair, DataService dataService) {

      if (locationSpecPair == null || locationSpecPair.entity == null
            || locationSpecPair.spec == null
            || locationSpecPair.spec.relocateSpec == null) {
         return false;
      }

      RelocateSpec spec = locationSpecPair.spec.relocateSpec;
      ManagedObjectReference vm = locationSpecPair.entity;
      // Only specs that name both a pool and a host are considered, and the host is never changed.
      if (spec.pool == null || spec.host == null) {
         return false;
      }

      boolean shouldNullDestinationPool = false;

      try {
         VmDestPoolData data = getVmDestPoolData(dataService, vm, spec.pool);

         shouldNullDestinationPool = shouldPreserveCurrentVmPool(data);

      } catch (Exception e) {
         // Any failure, including incomplete query data, leaves spec.pool untouched and returns
         // false.
         return false;
      }

      if (shouldNullDestinationPool) {
         // The spec is changed in place, and true is returned only when this happened.
         spec.pool = null;
      }

      return shouldNullDestinationPool;
   }

   /**
    * Checks if it's possible to keep the VM's current pool during migration.
    *
    * Returns true if the VM's pool and the destination pool belong to the
    * same resource, the destination pool's parent is that resource, the
    * resource is not of type ComputeResource and it has more than one host.
    * Throws if any of the required data is missing.
    */
   private static boolean shouldPreserveCurrentVmPool(VmDestPoolData data)
         throws Exception {

      // All four values are required. A null one throws, which the caller reports as false.
      if (data == null ||
            data.destPoolParent == null ||
            data.destPoolOwnerResource == null ||
            data.destResourceHosts == null ||
            data.vmPoolOwnerResource == null) {
         throw new Exception("Unable to retrieve data for " +
               "determining VM relocation resource pool.");
      }

      if (!ManagedObjectUtil.areEqual(data.vmPoolOwnerResource,
               data.destPoolOwnerResource)) {
         return false;
      }

      // A destination pool whose parent is its owner sits directly under the compute resource.
      if (!ManagedObjectUtil.areEqual(data.destPoolParent,
               data.destPoolOwnerResource)) {
         return false;
      }

      if (ManagedObjectUtil.isOfType(data.destPoolOwnerResource,
            ComputeResource.class)) {
         return false;
      }

      // A resource with a single host gives false.
      return data.destResourceHosts.length > 1;
   }

   private static final class VmDestPoolData {
      private final ManagedObjectReference destPoolParent;
      private final ManagedObjectReference destPoolOwnerResource;
      private final ManagedObjectReference[] destResourceHosts;
      private final ManagedObjectReference vmPoolOwnerResource;
      public VmDestPoolData(
            ManagedObjectReference destPoolParent,
            ManagedObjectReference destPoolOwnerResource,
            ManagedObjectReference[] destResourceHosts,
            ManagedObjectReference vmPoolOwnerResource) {
         this.destPoolParent = destPoolParent;
         this.destPoolOwnerResource = destPoolOwnerResource;
         this.destResourceHosts = destResourceHosts;
         this.vmPoolOwnerResource = vmPoolOwnerResource;
      }
   }

   private static VmDestPoolData getVmDestPoolData(DataService dataService,
         ManagedObjectReference vm, ManagedObjectReference pool)
               throws Exception {

      Constraint destPoolConstraint =
            QueryUtil.createObjectIdentityConstraint(pool);
      Constraint destPoolOwnerConstraint =
            QueryUtil.createConstraintForRelationship(pool, "owner",
                  ComputeResource.class.getSimpleName());
      Constraint vmPoolConstraint =
            QueryUtil.createConstraintForRelationship(vm, "resourcePool",
                  ResourcePool.class.getSimpleName());

      // OR, not AND: each constraint selects a different object, and all three must come back in
      // one query.
      Constraint constraint =
            QueryUtil.combineIntoSingleConstraint(new Constraint[] {
                  destPoolConstraint, destPoolOwnerConstraint, vmPoolConstraint
            }, Conjoiner.OR);

      PropertySpec computePSpec = new PropertySpec();
      computePSpec.propertyNames = new String[] { "host" };
      computePSpec.type = ComputeResource.class.getSimpleName();

      PropertySpec rpPSpec = new PropertySpec();
      rpPSpec.propertyNames = new String[] { "parent", "owner" };
      rpPSpec.type = ResourcePool.class.getSimpleName();

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      resourceSpec.propertySpecs = new PropertySpec[] {
            computePSpec, rpPSpec
      };

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;
      querySpec.name = "check-if-vm-pool-preservable-during-migration";

      ResultSet queryResult= QueryUtil.getData(dataService, querySpec);

      ManagedObjectReference destPoolParent = null;
      ManagedObjectReference destPoolOwnerResource = null;
      ManagedObjectReference[] destResourceHosts = null;
      ManagedObjectReference vmPoolOwnerResource = null;

      // The OR query returns the destination pool, its owning ComputeResource and the VM's current
      // pool together, so each property is routed below by its name and by the object it came
      // from. A null items array throws here, and keepCurrentVmPoolIfPossible turns that into
      // false.
      for (ResultItem resultItem : queryResult.items) {
         for (PropertyValue pValue : resultItem.properties) {

            if (pValue == null || !(pValue.resourceObject instanceof ManagedObjectReference)) {
               continue;
            }

            ManagedObjectReference resourceObject = (ManagedObjectReference)pValue.resourceObject;
            // Both pools report "parent", so only the value whose source object is the destination
            // pool is kept.
            if ("parent".equals(pValue.propertyName)
                  && pValue.value instanceof ManagedObjectReference
                  && ManagedObjectUtil.areEqual(pool, resourceObject)) {
               destPoolParent = (ManagedObjectReference)pValue.value;
            } else if ("host".equals(pValue.propertyName)
                  && pValue.value instanceof ManagedObjectReference[]) {
               // "host" is requested only for ComputeResource objects, so the object reporting it
               // is the destination pool's owner.
               destPoolOwnerResource = resourceObject;
               destResourceHosts = (ManagedObjectReference[])pValue.value;
            } else if ("owner".equals(pValue.propertyName)
                  && pValue.value instanceof ManagedObjectReference
                  && !ManagedObjectUtil.areEqual(pool, resourceObject)) {
               // "owner" is requested for both pools, and the one that is not the destination pool
               // is the VM's current pool. When the VM already sits in the destination pool, no
               // such value arrives, this stays null and shouldPreserveCurrentVmPool throws.
               vmPoolOwnerResource = (ManagedObjectReference)pValue.value;
            }
         }
      }

      // Any of these may still be null here. shouldPreserveCurrentVmPool checks them.
      return new VmDestPoolData(destPoolParent,
            destPoolOwnerResource, destResourceHosts, vmPoolOwnerResource);
   }

   /**
    * Retrieves the config options available for the vm from its environment
    * browser.
    *
    * @param vmRef
    * @return null if the vm has no environment browser
    * @throws Exception
    */
   public static ConfigOption getVmConfigOption(ManagedObjectReference vmRef)
         throws Exception {

      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      ManagedObjectReference browserRef =
            vm.getEnvironmentBrowser();

      // Null at either step means no config option can be queried. Callers get null rather than an
      // exception.
      if (browserRef == null) {
         return null;
      }
      EnvironmentBrowser browser =
            (EnvironmentBrowser) ManagedObjectUtil.getManagedObject(browserRef);

      if (browser == null) {
         return null;
      }

      ConfigOption configOption;
      String vcGuid = vmRef.getServerGuid();
      // An empty or missing guid falls back to queryConfigOption.
      if (!StringUtil.isNullOrEmpty(vcGuid) &&
            VcServiceUtil.is2014VcOrLater(vcGuid)) {
         configOption = browser.queryConfigOptionEx(null);
      } else {
         configOption = browser.queryConfigOption(null, null);
      }

      return configOption;
   }

   /**
    * Sorts OVF Properties by category.
    * @param configProperties can be null
    */
   public static void sortOVFProperties(
         com.vmware.vim.binding.vim.vApp.VmConfigInfo configProperties) {
      if(configProperties == null) {
         return;
      }

      if(configProperties.property == null) {
         return;
      }
      PropertyInfo[] ovfProperties = configProperties.property;

      // The TreeMaps order categories, then labels within a category, by case-sensitive natural
      // String order. A null category or label throws NullPointerException, because TreeMap with
      // natural ordering rejects null keys.
      Map<String, Map<String,PropertyInfo>> sortedMapOfCategories =
            new TreeMap<String, Map<String,PropertyInfo>>();

      for (PropertyInfo property : ovfProperties) {
         final String propertyCategory = property.getCategory();
         final String propertyLabel = property.getLabel();

         // A later property with the same category and label is dropped, so the resulting array
         // can be shorter than the input.
         if (!sortedMapOfCategories.containsKey(propertyCategory)) {
            sortedMapOfCategories.put(propertyCategory,
                  new TreeMap<String, PropertyInfo>() {{put(propertyLabel, property);}});
         } else if (!sortedMapOfCategories.get(propertyCategory).containsKey(propertyLabel)) {
            sortedMapOfCategories.get(propertyCategory).put(propertyLabel, property);
         }
      }

      List<PropertyInfo> sortedListOfOVFProperties = new ArrayList<PropertyInfo>();

      for(Map<String,PropertyInfo> properies : sortedMapOfCategories.values()) {
         for(PropertyInfo property : properies.values()) {
            sortedListOfOVFProperties.add(property);
         }
      }

      // The array is replaced in place, and the original order is lost.
      configProperties.property =
            sortedListOfOVFProperties.toArray(new PropertyInfo[sortedListOfOVFProperties.size()]);
   }

   /**
    * Checks whether an instance of VirtualDeviceFileBackingInfo is representing a PMem
    * using current naming convention - the name(path) of the backing should start with "[PMem".
    *
    * @param backing an instance of VirtualDeviceFileBackingInfo which needs to be checked
    * @return true if the provided backing represents PMem
    */
   public static boolean isPMemBacking(VirtualDevice.FileBackingInfo backing) {
      if (backing == null ) {
         return false;
      }
      // The prefix match is case-sensitive, and fileName must not be null.
      if (backing.fileName.startsWith("[PMem")) {
         return true;
      } else {
         return false;
      }
   }

}
