/*
 * Static helpers for the VM service layer. They validate clone, relocate and power-state specs,
 * build localized messages and faults, and read VM, datastore, pool and host data through a
 * DataService. For cross-vCenter clone and migration, populateSpecWithXvcInfo first uses
 * populateVcServiceIfNeeded to compare the VM's server guid with the guid of the RelocateSpec
 * target. If they differ, it fills the spec's service locator, possibly through
 * getOperationServiceLocator, and can auto-pick the first valid destination host.
 * keepCurrentVmPoolIfPossible chains two QuerySpecSplitProcessor instances: the outer one builds
 * specs only for an explicit pool and host, the inner one issues three named queries and folds
 * their results into VmDestPoolData, and shouldPreserveCurrentVmPool then decides whether the
 * requested destination pool is cleared. The remaining helpers sort OVF properties, format hex
 * strings and list the files of a Fault Tolerance VM.
 */
package com.vmware.vsphere.client.vm.util;

import com.google.common.collect.ImmutableMap;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vim.vApp.PropertyInfo;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternal;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternalHelper;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.data.util.QueryDataUtil;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.VmCloneSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.model.FtStorageFileItem;
import com.vmware.vsphere.client.vm.powerops.VmPowerStateSpec;
import com.vmware.vsphere.client.vm.storageDrs.VmStorageInfo;
import com.vmware.vsphere.client.vm.util.dataservice.QuerySpecSplitProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;

/** 
 * Helper class providing useful functions for processing resultset
 * from the data services,
 */
public class Util {

   /**
    * Resource string bundle name
    */
   public static String VM_SERVICE_STRINGS = "vmservice";

   /**
    * Name of a parameterized property. createValidHostsQuerySpec asks for it on a resource, with
    * the caller's spec as the parameter, and getValidDestinationHosts reads it back as an array of
    * host references.
    */
   private static final String VALID_DESTINATION_HOSTS_PROPERTY = "validDestinationHosts";

   /**
    * Property of a primary VM that holds its Fault Tolerance secondaries. getSecondaryVmRef only
    * ever uses the first entry.
    */
   private static final String FT_SECONDARIES = "secondaries";

   /**
    * Tags written to FtStorageFileItem.itemType. The configuration and tiebreaker tags also serve
    * as the whole id of their single items, while disk ids append the device key to the disk tag.
    */
   private static final String FT_FILE_TYPE_DISK = "itemTypeDisk";
   private static final String FT_FILE_TYPE_CONFIG = "itemTypeConfiguration";
   private static final String FT_FILE_TYPE_TIEBREAKER = "itemTypeFtMetainfFile";

   /**
    * Relationship followed from a datastore to its parent StoragePod in getVmStorageInfo.
    */
   private static final String DATASTORE_PARENT_PROPERTY = "parent";
   /**
    * Storage DRS properties requested on the pod. getVmStorageInfo matches each returned
    * PropertyValue.propertyName against these same constants, so the request and the match cannot
    * drift apart.
    */
   private static final String POD_CONFIG_ENABLED_PROPERTY =
      "podStorageDrsEntry.storageDrsConfig.podConfig.enabled";
   private static final String POD_VM_CONFIG_PROPERTY =
      "podStorageDrsEntry.storageDrsConfig.vmConfig";

   /**
    * Shared zero-length result from getValidDestinationHosts, so callers test with
    * ArrayUtils.isEmpty and never get null from the failure paths.
    */
   private static final ManagedObjectReference[] EMPTY_ENTITY_ARRAY = new ManagedObjectReference[0];

   public static boolean isPrimaryVmPoweredOnAndFTNotDisabled(
         RuntimeInfo runtimeInfo, int ftRole) {
      // All three conditions must hold. For example, a powered-on VM with ftRole 2 and a running
      // FT state gives false, because role 2 is a secondary and not the primary.
      return (runtimeInfo.powerState == VirtualMachine.PowerState.poweredOn
            && isPrimaryVm(ftRole)
            && runtimeInfo.faultToleranceState != VirtualMachine.FaultToleranceState.disabled);
   }

   private static boolean isPrimaryVm(int ftRole) {
      // Only role 1 counts as primary, and isSecondaryVm treats every role above 1 as a secondary,
      // so 0 or negative roles are neither.
      return ftRole == 1;
   }

   public static boolean isSecondaryVm(int ftRole) {
      return ftRole > 1;
   }

   /**
    * For a primary VM (!!!) gets the FT secondary VM or NULL in case when 
    * no secondaries are set (FT is disabled or during FT disabling)
    */
   public static ManagedObjectReference getSecondaryVmRef(
         DataService dataService, ManagedObjectReference primaryVmRef) throws Exception {
      ManagedObjectReference secondaryVmRef = null;

      ManagedObjectReference[] secondaryVMs = (ManagedObjectReference[]) 
            QueryUtil.getProperty(dataService, primaryVmRef, FT_SECONDARIES);

      // A null or empty secondaries array gives null. When several secondaries exist, only the
      // first one is returned.
      if (secondaryVMs != null && secondaryVMs.length > 0) {
         secondaryVmRef = secondaryVMs[0];
      }
      return secondaryVmRef;
   }

   /**
    * Determines, whether the specified VM is a template
    */
   public static boolean isTemplate(
         DataService dataService, ManagedObjectReference vmRef) throws Exception {
      Boolean isTemplate = (Boolean) 
            QueryUtil.getProperty(dataService, vmRef, "config.template");
      // A null property value counts as not a template, so the method never returns a null
      // Boolean.
      return isTemplate != null ? isTemplate.booleanValue() : false;
   }

   /**
    * Checks if a provided vm relocate spec contains required information
    * @param spec object
    */
   public static void validateLocationSpec(LocationSpec spec)
         throws IllegalArgumentException {
      String errorMsg = null;
      // Only relocateSpec is checked. The spec itself is read without a null test, so callers must
      // pass a non-null LocationSpec.
      if (spec.relocateSpec == null) {
         errorMsg =
            getLocalizedString("error.relocateSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }
   }

   /**
    * Checks if a provided vm clone spec contains required information
    *
    * @param vmCloneSpec
    * @throws IllegalArgumentException if cloneSpec is invalid
    */
   public static void validateCloneSpec(VmCloneSpec vmCloneSpec)
      throws IllegalArgumentException {

      String errorMsg = null;

      // Checks run from the outer object inward and stop at the first failure, so each call
      // reports one message. For example, a spec with a null cloneSpec and an empty name reports
      // error.cloneSpecNotProvided, not the name error.
      if (vmCloneSpec == null) {
         errorMsg =
               getLocalizedString("error.cloneSpecRequired");
         throw new IllegalArgumentException(errorMsg);
      }

      if (vmCloneSpec.cloneSpec == null) {
         errorMsg =
               getLocalizedString("error.cloneSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      if (vmCloneSpec.cloneSpec.location == null) {
         errorMsg =
               getLocalizedString("error.relocateSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      if (vmCloneSpec.folder == null) {
         errorMsg =
               getLocalizedString("error.vmFolderNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      // Null and empty names are rejected. A name of only spaces passes, since only isEmpty is
      // tested.
      if (vmCloneSpec.name == null || vmCloneSpec.name.isEmpty()) {
         errorMsg =
               getLocalizedString("error.vmNameNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }
   }

   /**
    * Checks if provided power state spec is vaild.
    * @param spec object
    */
   public static void validatePowerStateSpec(VmPowerStateSpec spec)
         throws IllegalArgumentException {
      String errorMsg = null;
      // The spec is checked before its powerState, so a null spec gets its own message instead of
      // a NullPointerException.
      if (spec == null) {
         errorMsg = getLocalizedString("error.powerStateSpecNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }
      if (spec.powerState == null) {
         errorMsg = getLocalizedString("error.powerStateNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }
   }

   public static MethodFault getInvalidEntityFault() {
      // Same fault as the one-argument form, with an empty entity put into the formatted message.
      return getInvalidEntityFault("");
   }

   /**
    * Builds a fault describing an invalid entity argument.
    */
   public static MethodFault getInvalidEntityFault(String entity) {
      // The localized text is a String.format template whose placeholder receives entity.
      // MixedUtil then turns the IllegalArgumentException into a MethodFault that callers can
      // report.
      String errorMsg = getLocalizedString("error.invalidEntityArgumentFormatted");
      errorMsg = String.format(errorMsg, entity);
      Exception ex = new IllegalArgumentException(errorMsg);
      MethodFault fault = MixedUtil.getMethodFault(ex);
      return fault;
   }

   /**
    * Builds the error reported when a virtual machine cannot be found.
    */
   public static Exception getVmNotFoundError(ManagedObjectReference entity) {
      // The fault keeps the reference of the missing VM, and its message is replaced with the
      // localized text.
      ManagedObjectNotFound error = new ManagedObjectNotFound(entity);
      String errorMsg = getLocalizedString("error.virtualMachineNotFound");
      error.setMessage(errorMsg);
      return error;
   }

   /**
    * Pairs a vm with the datacenter that owns it.
    */
   public static class VmDc {
      /**
       * Result pair from getDatacenterForVmList. dc stays null when no datacenter reference was
       * found for vm.
       */
      public VmDc(ManagedObjectReference vm, Datacenter dc) {
         this.vm = vm;
         this.dc = dc;
      }
      public final ManagedObjectReference vm;
      public final Datacenter dc;
   }

   /**
    * Gets the datacenter that owns a vm list from the data service.
    */
   public static VmDc[] getDatacenterForVmList(
         ManagedObjectReference[] vms, DataService dataService) throws Exception {
      // One relationship query is built per non-null VM. specVM records the VM behind each query
      // in the same order, so result set i can be paired with specVM.get(i). Null entries are
      // skipped in both lists, which keeps the indices aligned.
      List<QuerySpec> specs = new ArrayList<QuerySpec>();
      List<ManagedObjectReference> specVM = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference vm : vms) {
         if (vm != null) {
            Constraint relConstraint =
                  QueryUtil.createConstraintForRelationship(
                        vm, "dc", "Datacenter");

            QuerySpec querySpec = new QuerySpec();
            querySpec.resourceSpec = QueryUtil.createEmptyResourceSpec();
            querySpec.resourceSpec.constraint = relConstraint;

            specVM.add(vm);
            specs.add(querySpec);
         }
      }
      // Null comes back when vms is empty or holds only nulls. vms itself must be non-null because
      // it is iterated directly.
      if (specs.size() == 0) {
         return null;
      }
      QuerySpec[] querySpecs = specs.toArray(new QuerySpec[0]);
      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs;

      Response response = dataService.getData(requestSpec);
      // The array length follows the response, and each index is mapped back to its VM through
      // specVM. This relies on the data service returning result sets in request order.
      VmDc[] vmDcList = new VmDc[response.resultSet.length];
      for (int i = 0; i < response.resultSet.length; i++) {
         ResultSet result = response.resultSet[i];
         ManagedObjectReference vm = specVM.get(i);
         Datacenter dc = null;
         if (result != null) {
            // Only the first datacenter reference in a result is used, and ManagedObjectUtil
            // resolves it to a Datacenter managed object. A null result or a result with no
            // references leaves dc null.
            Object[] dcRefs = QueryUtil.findMoRefsIn(result);
            if (dcRefs != null && dcRefs.length > 0) {
               dc = (Datacenter) ManagedObjectUtil.getManagedObject((ManagedObjectReference) dcRefs[0]);
            }
         }
         vmDcList[i] = new VmDc(vm, dc);
      }
      return vmDcList;
   }

   public static Map<String, ArrayList<ManagedObjectReference>> getVmsByService(
         ManagedObjectReference[] entities) {
      // Groups references by server guid, one list per vCenter, and drops references whose guid is
      // null. For example, [a@g1, b@g2, c@g1] gives {g1: [a, c], g2: [b]}. A null array gives
      // null, not an empty map.
      if (entities == null)
         return null;
      
      Map<String, ArrayList<ManagedObjectReference>> vmsByService =
            new HashMap<String, ArrayList<ManagedObjectReference>>(
                  entities.length);
      
      for (ManagedObjectReference entity : entities) {
         String serverGuid = entity.getServerGuid();
         if (serverGuid != null) {
            ArrayList<ManagedObjectReference> vmGroup = vmsByService.get(serverGuid);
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
    * Retrieves the localized string associated with the provided key.
    * @param key to lookup
    */
   public static String getLocalizedString(String key) {
      // The lookup uses the bundle named by VM_SERVICE_STRINGS and this class's loader. That field
      // is public and not final, so reassigning it redirects every localized message in this
      // class.
      return ResourceUtil.getString(
            VM_SERVICE_STRINGS,
            key,
            Util.class.getClassLoader());
   }

   /**
    * Retrieves the localized string associated with the provided key.
    * @param key to lookup
    * @param parameters for string formatting
    */
   public static String getLocalizedString(
         String key,
         String... parameters) {
      // Same bundle as the single-key form. The parameters are handed to ResourceUtil to fill the
      // message placeholders.
      return ResourceUtil.getString(
            VM_SERVICE_STRINGS,
            key,
            parameters,
            Util.class.getClassLoader());
   }

   /**
    * Retrieves the power states of the VM array mapped by the managed
    * object ref of the VM.
    */
   public static Map<String, VirtualMachine.PowerState> getVmPowerStates(
         ManagedObjectReference[] vms,
         DataService dataService) throws Exception {
      // dataService is checked before vms, so a missing service throws even when the VM list is
      // empty. A null or empty vms then returns null, not an empty map.
      if (dataService == null) {
         String errorMsg =
            getLocalizedString("error.dataServiceNotProvided");
         throw new IllegalArgumentException(errorMsg);
      }

      if (vms == null || vms.length < 1) {
         return null;
      }

      Map<String, VirtualMachine.PowerState> powerStateByMorefMap
         = new HashMap<String, VirtualMachine.PowerState>();

      // Apply the query
      Map<String, List<ResultItem>> listResultItemsByMorefMap =
         QueryDataUtil.getProperties(
               dataService,
               vms,
               new String[] {"runtime.powerState"});

      // Keys are whatever QueryDataUtil returns for each VM, and only VMs present in its result
      // get an entry. When the whole result is null, the method returns an empty map.
      if (listResultItemsByMorefMap != null) {
         for (String key : listResultItemsByMorefMap.keySet()) {
            List<ResultItem> results = listResultItemsByMorefMap.get(key);

            // Find the power state for this particular VM
            VirtualMachine.PowerState powerState =
               (VirtualMachine.PowerState) QueryUtil.findPropertyValueIn(
                     "runtime.powerState",
                     results);

            powerStateByMorefMap.put(key, powerState);
         }
      }

      return powerStateByMorefMap;
   }

   public static VmStorageInfo getVmStorageInfo(
         DataService dataService, ManagedObjectReference vmRef,
         ManagedObjectReference vmDatastore)
         throws Exception {

      // The returned info always carries the given datastore. The Storage DRS fields are set only
      // when that datastore belongs to a StoragePod.
      VmStorageInfo storageInfo = new VmStorageInfo();
      storageInfo.datastore = vmDatastore;

      // Without a datastore there is nothing to look up, so the info is returned with only its
      // datastore field set.
      if (vmDatastore == null) {
         return storageInfo;
      }

      PropertyValue[] spodPropertyValues = QueryUtil.getPropertiesForRelatedObjects(
            dataService, vmDatastore, DATASTORE_PARENT_PROPERTY,
            StoragePod.class.getSimpleName(),
            new String[] {POD_CONFIG_ENABLED_PROPERTY, POD_VM_CONFIG_PROPERTY});

      // A datastore that is not inside a pod yields no property values, and the info keeps its
      // default SDRS flags and no cluster.
      if (ArrayUtils.isEmpty(spodPropertyValues)) {
         return storageInfo;
      }

      for (PropertyValue propValue : spodPropertyValues) {
         // The enabled value comes with its resourceObject, which is the pod itself, so the pod
         // reference is recorded here as the datastore cluster.
         if (POD_CONFIG_ENABLED_PROPERTY.equals(propValue.propertyName)) {
            storageInfo.isSdrsEnabledForDsCluster = (Boolean) propValue.value;
            storageInfo.datastoreCluster = (ManagedObjectReference) propValue.resourceObject;
         } else if (POD_VM_CONFIG_PROPERTY.equals(propValue.propertyName)) {
            // The VM-level flag changes only if the pod's vmConfig holds an entry for this exact
            // VM. Otherwise it keeps its default value.
            VmConfigInfo[] vmConfigInfos = (VmConfigInfo[]) propValue.value;
            VmConfigInfo vmInfo = getVmConfigInfoByVm(vmConfigInfos, vmRef);

            if (vmInfo != null) {
               storageInfo.isSdrsEnabledForVm = vmInfo.enabled;
            }
         }
      }

      return storageInfo;
   }

   private static VmConfigInfo getVmConfigInfoByVm(
         VmConfigInfo[] vmConfigInfos,
         ManagedObjectReference vmRef) {
      // Linear scan that returns the first entry whose vm matches by ManagedObjectUtil.areEqual. A
      // null or empty array, or no match, gives null.
      if (ArrayUtils.isEmpty(vmConfigInfos)) {
         return null;
      }
      for (VmConfigInfo vmInfo : vmConfigInfos) {
         if (ManagedObjectUtil.areEqual(vmInfo.vm, vmRef)) {
            return vmInfo;
         }
      }
      return null;
   }

   public static String[] formatAsHexStringArray(long[] source) {
      // Long.toString with radix 16 adds no prefix or padding and keeps the sign. For example, 255
      // gives "ff", 4096 gives "1000" and -1 gives "-1". A null or empty input returns a
      // zero-length array, never null.
      String[] formatted = new String[0];

      if (source != null && source.length > 0) {
         int elementCount = source.length;

         formatted = new String[elementCount];

         for (int i = 0; i < elementCount; i++) {
            formatted[i] = Long.toString(source[i], 16);
         }
      }
      return formatted;
   }

   public static boolean populateSpecWithXvcInfo(
         VmCloneSpec vmCloneSpec,
         boolean autoSelectHost,
         DataService dataService,
         ServiceLocatorFactory serviceLocatorFactory)
         throws IllegalStateException {

      // False means the request is incomplete or stays on the same vCenter, and in that case
      // nothing else in the clone spec is changed.
      if (!populateVcServiceIfNeeded(vmCloneSpec, serviceLocatorFactory)) {
         return false;
      }
      // Datastore cluster placement is dropped for cross-vCenter clones, so the explicit location
      // decides the target.
      if (vmCloneSpec.podSelectionSpec != null) {
         // Skip POD selection.
         vmCloneSpec.podSelectionSpec = null;
      }

      RelocateSpec spec = vmCloneSpec.cloneSpec.location;
      // The relocate location inherits the clone folder only when it has none of its own.
      if (spec.folder == null) {
         spec.folder = vmCloneSpec.folder;
      }
      // A host already set is kept. Otherwise the valid hosts of spec.pool are queried with the
      // whole VmCloneSpec as the parameter and the first one is taken. An empty list throws
      // IllegalStateException with a localized message.
      if (spec.host == null && autoSelectHost) {
         ManagedObjectReference[] validHosts =
            getValidDestinationHosts(spec.pool, vmCloneSpec, dataService);
         if (ArrayUtils.isEmpty(validHosts)) {
            throw new IllegalStateException(
               Util.getLocalizedString(
                  "error.noValidHostToAutoselect"));
         }
         spec.host = validHosts[0];
      }
      return true;
   }

   public static boolean populateSpecWithXvcInfo(
         LocationSpecPair locationSpecPair,
         boolean autoSelectHost,
         DataService dataService,
         ServiceLocatorFactory serviceLocatorFactory)
            throws IllegalStateException {
      // Migration counterpart of the clone overload. It follows the same cross-vCenter check and
      // host auto-selection, but it has no pod or folder to adjust and passes the LocationSpecPair
      // as the query parameter.
      if (!populateVcServiceIfNeeded(
            locationSpecPair, serviceLocatorFactory)) {
         return false;
      }
      RelocateSpec spec = locationSpecPair.spec.relocateSpec;
      if (spec.host == null && autoSelectHost) {
         ManagedObjectReference[] validHosts =
               getValidDestinationHosts(
                     spec.pool, locationSpecPair, dataService);
         if (ArrayUtils.isEmpty(validHosts)) {
            throw new IllegalStateException(
                  Util.getLocalizedString(
                        "error.noValidHostToAutoselect"));
         }
         spec.host = validHosts[0];
      }
      return true;
   }

   public static boolean populateVcServiceIfNeeded(
         LocationSpecPair locationSpecPair,
         ServiceLocatorFactory serviceLocatorFactory) {
      // All four references must be present, and any missing one returns false without touching
      // the spec.
      if (locationSpecPair != null
            && locationSpecPair.entity != null
            && locationSpecPair.spec != null
            && locationSpecPair.spec.relocateSpec != null) {
         RelocateSpec spec = locationSpecPair.spec.relocateSpec;
         ManagedObjectReference vmRef = locationSpecPair.entity;
         // The destination guid comes from the spec's pool, host or datastore, in that order. If
         // it equals the VM's own server guid, the operation stays on one vCenter and false is
         // returned.
         String destinationServerGuid = getDestinationServerGuid(spec);

         // Same guid-> trying to clone to the same VC.
         if (vmRef.getServerGuid().equals(destinationServerGuid)) {
            return false;
         }
         // populate vcService info from MoRefs
         if (spec.service == null) {
            // With cloud credentials, the locator is built from the destination guid and those
            // name and password. Without them, getOperationServiceLocator picks a locator from how
            // the source and target vCenters are registered.
            if (locationSpecPair.spec.cloudCredentials != null) {
               // remote case
               spec.service =
                  serviceLocatorFactory.newServiceLocator(
                     destinationServerGuid,
                     locationSpecPair.spec.cloudCredentials.toNameAndPassword()
                  );
            } else {
               String sourceServerGuid = vmRef.getServerGuid();
               spec.service = Util.getOperationServiceLocator(
                     serviceLocatorFactory, sourceServerGuid, destinationServerGuid);
            }
         }
         return true;
      } else {
         return false;
      }
   }

   public static boolean populateVcServiceIfNeeded(
         VmCloneSpec vmCloneSpec,
         ServiceLocatorFactory serviceLocatorFactory) {
      // Clone counterpart of the LocationSpecPair overload, with the same rules. It reads the VM
      // from vmCloneSpec.vm, the target from cloneSpec.location and the cloud credentials from the
      // clone spec.
      if (vmCloneSpec != null
          && vmCloneSpec.vm != null
          && vmCloneSpec.cloneSpec != null
          && vmCloneSpec.cloneSpec.location != null) {
         RelocateSpec spec = vmCloneSpec.cloneSpec.location;
         ManagedObjectReference vmRef = vmCloneSpec.vm;
         String destinationServerGuid = getDestinationServerGuid(spec);

         // Same guid-> trying to clone to the same VC.
         if (vmRef.getServerGuid().equals(destinationServerGuid)) {
            return false;
         }
         // populate vcService info from MoRefs
         if (spec.service == null) {
            if (vmCloneSpec.cloudCredentials != null) {
               // remote case
               spec.service =
                   serviceLocatorFactory.newServiceLocator(
                       destinationServerGuid,
                       vmCloneSpec.cloudCredentials.toNameAndPassword()
                   );
            } else {
               String sourceServerGuid = vmRef.getServerGuid();
               spec.service = Util.getOperationServiceLocator(
                       serviceLocatorFactory, sourceServerGuid, destinationServerGuid);
            }
         }
         return true;
      } else {
         return false;
      }
   }

   public final static ManagedObjectReference[] getValidDestinationHosts(
      final ManagedObjectReference resourceRef,
      Object spec,
      DataService dataService) {

      // create query
      QuerySpec query = createValidHostsQuerySpec(resourceRef, spec);

      // send request
      ResultSet result = null;
      try {
         // Any query exception becomes the shared empty array, so callers cannot tell a failed
         // query from a resource with no valid hosts.
         result = QueryUtil.getData(dataService, query);
      } catch (Exception e) {
         return Util.EMPTY_ENTITY_ARRAY;
      }

      // extract the compatible hosts list
      if (result == null
            || ArrayUtils.isEmpty(result.items)
            || ArrayUtils.isEmpty(result.items[0].properties)) {
         return Util.EMPTY_ENTITY_ARRAY;
      }

      ManagedObjectReference[] hosts = (ManagedObjectReference[])
            result.items[0].properties[0].value;
      return hosts;
   }

   private static QuerySpec createValidHostsQuerySpec(
         final ManagedObjectReference resourceRef,
         Object spec) {

         // The ParameterSpec binds spec to the validDestinationHosts property, and the
         // PropertySpec type comes from the reference so one builder serves pools, hosts and
         // compute resources alike.
         ParameterSpec paramSpec = new ParameterSpec();
         paramSpec.parameter = spec;
         paramSpec.propertyName = VALID_DESTINATION_HOSTS_PROPERTY;

         PropertySpec propSpec = new PropertySpec();
         propSpec.type = QueryUtil.getReferenceType(resourceRef);
         propSpec.propertyNames = new String[] {VALID_DESTINATION_HOSTS_PROPERTY};
         propSpec.parameters = new ParameterSpec[]{ paramSpec };

         ResourceSpec resourceSpec = new ResourceSpec();
         // The identity constraint limits the query to resourceRef alone, which is why
         // getValidDestinationHosts can read just the first result item.
         resourceSpec.constraint =
               QueryUtil.createObjectIdentityConstraint(resourceRef);
         resourceSpec.propertySpecs = new PropertySpec[] { propSpec };

         QuerySpec query = new QuerySpec();
         query.resourceSpec = resourceSpec;

         return query;
      }

   private static String getDestinationServerGuid(RelocateSpec spec) {
      ManagedObjectReference target = null;
      // The target is chosen by priority: pool first, then host, then datastore. For example, with
      // no pool, host h on server g2 and datastore d on g1, the guid of g2 is returned.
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
         //something bad has happened
         return "";
      }
      String serverGuid = target.getServerGuid();
      return serverGuid;
   }


   public final static boolean keepCurrentVmPoolIfPossible(
         LocationSpecPair locationSpecPair, DataService dataService) {
      // The split processor is built per call around locationSpecPair. Its processResults may set
      // relocateSpec.pool to null as a side effect, and the returned flag reports whether that
      // happened.
      final QuerySpecSplitProcessor<Boolean> splitProcessor =
            getKeepCurrentVmPoolIfPossibleSplitProcessor(locationSpecPair);

      try {
         QuerySpec[] querySpecs = splitProcessor.buildSpecs();
         ResultSet[] resultSets = QuerySpecSplitProcessor.getQueryResults(dataService, querySpecs);
         return splitProcessor.processResults(resultSets);
      } catch (Exception e) {
         return false;
      }
   }


   /**
    * Split processor for queries used in
    * {@link #keepCurrentVmPoolIfPossible}
    */
   public final static QuerySpecSplitProcessor<Boolean>
      getKeepCurrentVmPoolIfPossibleSplitProcessor(final LocationSpecPair locationSpecPair) {
      // buildSpecs must run before processResults, because it is the only place that creates the
      // inner processor held in the field below.
      return new QuerySpecSplitProcessor<Boolean>() {

         // Set only when both an explicit pool and a host are present, and then shared between
         // buildSpecs and processResults.
         private QuerySpecSplitProcessor<VmDestPoolData> getVmDestPoolDataSplitProcessor;

         @Override
         public QuerySpec[] buildSpecs() throws Exception {
            if (locationSpecPair == null || locationSpecPair.entity == null
                  || locationSpecPair.spec == null
                  || locationSpecPair.spec.relocateSpec == null) {
               return null;
            }

            RelocateSpec spec = locationSpecPair.spec.relocateSpec;
            ManagedObjectReference vm = locationSpecPair.entity;
            // If the pool or the host is unset, no specs are built and no queries are sent, so the
            // current pool selection stays as it is.
            if (spec.pool == null || spec.host == null) {
               // Resource pool/host is system-selected, keep the current pool.
               // (We can save some calls as well)
               // Or Resource is host.
               return null;
            } else {
               // Resource pool is explicitly selected, we should leave it if possible
               getVmDestPoolDataSplitProcessor = Util.getVmDestPoolData(vm, spec.pool);
               // collect the properties
               return getVmDestPoolDataSplitProcessor.buildSpecs();
            }
         }

         @Override
         public Boolean processResults(ResultSet[] queryResult) throws Exception {
            // Null results mean nothing was queried, so the method returns false and the pool is
            // left as requested.
            if (queryResult == null) {
               return false;
            }

            RelocateSpec spec = locationSpecPair.spec.relocateSpec;
            ManagedObjectReference vm = locationSpecPair.entity;

            boolean shouldNullDestinationPool = false;
            // Failures in the inner processor, including the exception shouldPreserveCurrentVmPool
            // throws for missing data, all become false rather than a changed spec.
            try {
               VmDestPoolData data = getVmDestPoolDataSplitProcessor.processResults(queryResult);
               shouldNullDestinationPool = shouldPreserveCurrentVmPool(data);
            } catch (Exception e) {
               return false;
            }

            // True means the explicit destination pool is cleared so the VM keeps its current
            // pool. The same flag is returned to the caller.
            if (shouldNullDestinationPool) {
               spec.pool = null;
            }
            return shouldNullDestinationPool;
         }
      };
   }

   /**
    * Evaluates data set collected and calculates if the destination pool in
    * {@link #keepCurrentVmPoolIfPossible}
    * can be leaved as is. We can leave the destination pool
    * if it belongs to the same owner as the VM's pool and either it
    * is the owner, or is child one if it exists. NOTE: once a host (instead compute resource) is set as
    * location for vm migration - the destination pool is also a host and is used
    * for DRS calculations.
    */
   private static boolean shouldPreserveCurrentVmPool(VmDestPoolData data) throws Exception {
      // All four pieces of data are required. Any missing one throws, and the outer processor
      // turns that into false.
      if (data == null || data.destPoolParent == null || data.destPoolOwnerResource == null
            || data.destResourceHosts == null || data.vmPoolOwnerResource == null) {
         throw new Exception(
               "Unable to retrieve data for determining VM relocation resource pool.");
      }

      // VM's pool owner and destination pool owner are not the same
      if (!ManagedObjectUtil.areEqual(data.vmPoolOwnerResource, data.destPoolOwnerResource)) {
         return false;
      }

      // Destination pool owner must be compute resource pool. The cluster's resource pool can't be resource pool's
      // parent
      if (!ManagedObjectUtil.areEqual(data.destPoolParent, data.destPoolOwnerResource)) {
         return false;
      }
      // Owners that ManagedObjectUtil reports as ComputeResource end the check with false before
      // the host count is looked at.
      if (ManagedObjectUtil.isOfType(data.destPoolOwnerResource, ComputeResource.class)) {
         return false;
      }

      // The compute resource pool can't point to single host (assuming that this can't happen and
      // hosts are part of cluster in clustered environments)
      return data.destResourceHosts.length > 1;
   }

   /**
    * Creates expression to get VM's pool and Vm pool's owner
    * and query {@link #getKeepCurrentVmPoolIfPossibleSplitProcessor}
    * for results.
    */
   private static QuerySpecSplitProcessor<VmDestPoolData>
      getVmDestPoolData(final ManagedObjectReference vm, final ManagedObjectReference pool) {
      return new QuerySpecSplitProcessor<VmDestPoolData>() {
         // Every query name shares this prefix so the three results can be told apart by
         // queryName, whatever order they arrive in.
         private final String QUERY_NAME_PREFIX = "check-if-vm-pool-preservable-during-migration-";
         private final String POOL_PARENT_NAME = QUERY_NAME_PREFIX + "pool.parent";
         private final String POOL_OWNER_HOST_NAME = QUERY_NAME_PREFIX + "pool.owner.host";
         private final String VM_RESOURCE_POOL_NAME = QUERY_NAME_PREFIX + "vm.resourcePool";

         @Override
         public QuerySpec[] buildSpecs() throws Exception {

            // Query 0 reads the destination pool's parent. Query 1 follows the pool's owner
            // relationship to a ComputeResource and reads its hosts. Query 2 follows the VM's
            // resourcePool relationship and reads that pool's owner.
            QuerySpec[] querySpecs = new QuerySpec[3];
            querySpecs[0] = buildQuerySpec(
                  POOL_PARENT_NAME,
                  QueryUtil.createObjectIdentityConstraint(pool),
                  ImmutableMap.of(ResourcePool.class.getSimpleName(),
                        new String[] {"parent"}));
            querySpecs[1] = buildQuerySpec(
                  POOL_OWNER_HOST_NAME,
                  QueryUtil.createConstraintForRelationship(
                        pool, "owner", ComputeResource.class.getSimpleName()),
                  ImmutableMap.of(ComputeResource.class.getSimpleName(),
                        new String[] {"host"}));
            querySpecs[2] = buildQuerySpec(
                  VM_RESOURCE_POOL_NAME,
                  QueryUtil.createConstraintForRelationship(
                        vm, "resourcePool",
                        ResourcePool.class.getSimpleName()),
                  ImmutableMap.of(ResourcePool.class.getSimpleName(),
                        new String[] {"owner"}));

            return querySpecs;
         }

         @Override
         public VmDestPoolData processResults(ResultSet[] resultSet) throws Exception {
            ManagedObjectReference destPoolParent = null;
            ManagedObjectReference destPoolOwnerResource = null;
            ManagedObjectReference[] destResourceHosts = null;
            ManagedObjectReference vmPoolOwnerResource = null;

            // Each result set is dispatched by its queryName, and unknown names are ignored. A
            // query with no matching result leaves its field null, which later makes
            // shouldPreserveCurrentVmPool throw.
            for (ResultSet item : resultSet) {
               Map<Object, Map<String, Object>> propMap = Util.toPropertyMap(item);

               switch (item.queryName) {
               case POOL_PARENT_NAME:
                  destPoolParent =
                        Util.<ManagedObjectReference>getObjectProperty(
                              pool, "parent", propMap);
                  break;
               case POOL_OWNER_HOST_NAME:
                  // The first key of the property map is taken as the owning compute resource,
                  // since the relationship query names a single pool. An empty map throws
                  // NoSuchElementException, which the outer processor turns into false.
                  destPoolOwnerResource = (ManagedObjectReference) propMap.keySet().iterator().next();
                  destResourceHosts =
                        Util.<ManagedObjectReference[]>getObjectProperty(
                              destPoolOwnerResource, "host", propMap);
                  break;
               case VM_RESOURCE_POOL_NAME:
                  ManagedObjectReference vmResourcePool =
                        (ManagedObjectReference) propMap.keySet().iterator().next();
                  vmPoolOwnerResource = Util.<ManagedObjectReference>getObjectProperty(
                        vmResourcePool, "owner", propMap);
                  break;
               }
            }

            return new VmDestPoolData(destPoolParent, destPoolOwnerResource,
                  destResourceHosts, vmPoolOwnerResource);
         }
      };
   }

   /**
    * Maps each resource object of the result set to its property values
    * keyed by property name.
    */
   private static Map<Object, Map<String, Object>> toPropertyMap(ResultSet dsResult) {
      // A result without items maps to an immutable empty map, so lookups through
      // getObjectProperty simply return null.
      if (ArrayUtils.isEmpty(dsResult.items)) {
         return Collections.emptyMap();
      }

      // Keys are the result items' resource objects, so lookups depend on their equals. A repeated
      // resource object replaces the earlier map, and a repeated property name within an item
      // keeps the last value. Each item's properties array must be non-null.
      Map<Object, Map<String, Object>> propertyMap = new HashMap<Object, Map<String, Object>>();
      for (ResultItem resultItem : dsResult.items) {
         Map<String, Object> objectProperties = new HashMap<String, Object>();
         propertyMap.put(resultItem.resourceObject, objectProperties);
         for (PropertyValue pValue : resultItem.properties) {
            objectProperties.put(pValue.propertyName, pValue.value);
         }
      }
      return propertyMap;
   }

   /**
    * Gets a property value of the given resource from a map built by
    * {@link #toPropertyMap}, or null if the resource is not present.
    */
   @SuppressWarnings("unchecked")
   private static <T> T getObjectProperty(
         Object resource, String propName, Map<Object, Map<String, Object>> objectProperties) {
      // Commons Lang Validate throws IllegalArgumentException for a null property name or a null
      // map. A null resource is allowed and simply yields null.
      Validate.notNull(propName);
      Validate.notNull(objectProperties);

      T result = null;
      if (resource != null && objectProperties.containsKey(resource)) {
         Map<String, Object> properties = objectProperties.get(resource);
         // The cast is unchecked, so a property of another type fails with ClassCastException only
         // where the caller assigns the result.
         T value = (T) properties.get(propName);
         result = value;
      }
      return result;
   }

   /**
    * Stores VM's pool and it's owner, plus existing destination pool's
    * and owner's data.
    */
   public final static class VmDestPoolData {
      public VmDestPoolData(ManagedObjectReference destPoolParent,
            ManagedObjectReference destPoolOwnerResource,
            ManagedObjectReference[] destResourceHosts,
            ManagedObjectReference vmPoolOwnerResource) {
         this.destPoolParent = destPoolParent;
         this.destPoolOwnerResource = destPoolOwnerResource;
         this.destResourceHosts = destResourceHosts;
         this.vmPoolOwnerResource = vmPoolOwnerResource;
      }
      /**
       * The fields are private, but shouldPreserveCurrentVmPool can still read them because it
       * sits in the enclosing Util class. Any of them may be null when a query returned nothing.
       */
      private final ManagedObjectReference destPoolParent;
      private final ManagedObjectReference destPoolOwnerResource;
      private final ManagedObjectReference[] destResourceHosts;
      private final ManagedObjectReference vmPoolOwnerResource;
   }

   /**
    * Prepares the provided data as QuerySpec
    * @param queryName given QuerySpec name
    * @param constraint given ResourceSpec constraint
    * @param propertyTypeNames property type names
    */
   private static QuerySpec buildQuerySpec(
         String queryName, Constraint constraint, Map<String, String[]> propertyTypeNames) {
      // One PropertySpec is made per map entry, in the map's iteration order. Guava's ImmutableMap
      // keeps insertion order, so the callers here get a stable property order.
      final PropertySpec[] properties = new PropertySpec[propertyTypeNames.size()];

      int i = 0;
      for (Map.Entry<String, String[]> entry : propertyTypeNames.entrySet()) {
         PropertySpec propertySpec = new PropertySpec();
         propertySpec.type = entry.getKey();
         propertySpec.propertyNames = entry.getValue();
         properties[i++] = propertySpec;
      }

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.propertySpecs = properties;
      resourceSpec.constraint = constraint;

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;
      // The name is copied onto the spec so that processResults in getVmDestPoolData can match
      // each ResultSet.queryName against these constants.
      querySpec.name = queryName;
      return querySpec;
   }

   /**
    * Get the config options for the VM.
    */
   public static ConfigOption getVmConfigOption(ManagedObjectReference vmRef) throws Exception {
      // Resolves the VM, then its environment browser. A missing browser reference or browser
      // object gives null instead of an exception.
      VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
      ManagedObjectReference browserRef = vm.getEnvironmentBrowser();
      if (browserRef == null) {
         return null;
      }
      EnvironmentBrowser browser = (EnvironmentBrowser)
                                    ManagedObjectUtil.getManagedObject(browserRef);
      if (browser == null) {
         return null;
      }
      // No query spec is passed, so the browser is asked for its config options without extra
      // criteria.
      ConfigOption configOption = browser.queryConfigOptionEx(null);
      return configOption;
   }

   /*
    * Sort the OVF properties in alphabetical order based on category and label.
    */
   public static void sortOVFProperties(
         final com.vmware.vim.binding.vim.vApp.VmConfigInfo configProperties) {
      // A null config, or one without properties, is left unchanged.
      if (configProperties != null && configProperties.property != null) {
         final PropertyInfo[] ovfProperties = configProperties.property;
         final Map<String, Map<String, PropertyInfo>> sortedMapOfCategories =
             new TreeMap<String, Map<String, PropertyInfo>>();

         // Category and label become keys of TreeMaps with natural ordering, so both must be
         // non-null. A second property with the same category and label is dropped and the first
         // one is kept.
         for (final PropertyInfo property : ovfProperties) {
            final String propertyCategory = property.getCategory();
            final String propertyLabel = property.getLabel();

            if (!sortedMapOfCategories.containsKey(propertyCategory)) {
               // The anonymous TreeMap subclass with an instance initializer creates the
               // category's label map already holding its first property.
               sortedMapOfCategories.put(propertyCategory,
                  new TreeMap<String, PropertyInfo>() {{
                     put(propertyLabel, property); }});
            } else if (!sortedMapOfCategories.get(propertyCategory).containsKey(propertyLabel)) {
               sortedMapOfCategories.get(propertyCategory).put(propertyLabel, property);
            }
         }

         // Flattens categories in sorted order and, within each, labels in sorted order. For
         // example, (B, x), (A, z), (A, y) become (A, y), (A, z), (B, x). The sorted array then
         // replaces the original one.
         List<PropertyInfo> sortedListOfOVFProperties = new ArrayList<PropertyInfo>();
         for (final Map<String, PropertyInfo> properies : sortedMapOfCategories.values()) {
            for (final PropertyInfo property : properies.values()) {
               sortedListOfOVFProperties.add(property);
            }
         }

         // clear the old OVF properties and replace them with the sorted ones
         configProperties.property = sortedListOfOVFProperties.toArray(
             new PropertyInfo[sortedListOfOVFProperties.size()]);
      }
   }

   /**
    * Checks if the backing represents a persistent memory device.
    * @param backing the backing of the device
    */
   public static boolean isPMemBacking(VirtualDevice.FileBackingInfo backing) {
      if (backing == null) {
         return false;
      }

      // The PMem backing class is checked first. Any other backing type is tested by its datastore
      // file name prefix, which requires a non-null fileName.
      if (VirtualDisk.LocalPMemBackingInfo.class.isInstance(backing)) {
         return true;
      }

      /* Non null backing of another type (e.g. vim.vm.device.VirtualDisk$FlatVer2BackingInfo)
       * may still carry a PMem datastore file name.
       */
      if (backing != null && backing.fileName.startsWith("[PMem")) {
         return true;
      }

      return false;
   }

   /*
    * Get the list of virtual disks of FT VM.
    */
   public static FtStorageFileItem[] getFtVmDisks(VirtualDisk[] virtualDisks, String vmName) {
      // The list always begins with the configuration item and then the tiebreaker item, followed
      // by one item per disk in array order. A null disk array still yields those two items.
      final List<FtStorageFileItem> ftStorageFileItems = new ArrayList<FtStorageFileItem>();

      processVmxFile(ftStorageFileItems, vmName);
      processFtMetainfFile(ftStorageFileItems, vmName);

      if (virtualDisks != null) {
         for (final VirtualDisk virtualDisk : virtualDisks) {
            FtStorageFileItem ftStorageFileItem = new FtStorageFileItem();
            ftStorageFileItem.vmName = vmName;

            // capacityInKB is formatted with a base of 1024 for display inside the disk's file
            // name.
            String capacity =
                FormatUtil.getStorageFormatted(virtualDisk.capacityInKB, 1024L, -1L);

            // With device info, the name is the device label plus the capacity in parentheses.
            // Without it, the name is the capacity alone.
            if (virtualDisk.getDeviceInfo() != null) {
               ftStorageFileItem.fileName = virtualDisk.getDeviceInfo().getLabel()
                       + " (" + capacity + ")";
            } else {
               ftStorageFileItem.fileName = capacity;
            }

            ftStorageFileItem.key = virtualDisk.getKey();
            ftStorageFileItem.itemType = FT_FILE_TYPE_DISK;
            // The disk id is the disk tag followed by the device key. For example, key 2000 gives
            // "itemTypeDisk2000", which keeps it distinct from the other disk items and from the
            // two fixed items.
            ftStorageFileItem.id = FT_FILE_TYPE_DISK + virtualDisk.getKey();
            ftStorageFileItems.add(ftStorageFileItem);
         }
      }

      return ftStorageFileItems.toArray(new FtStorageFileItem[0]);
   }

   private static void processFtMetainfFile(List<FtStorageFileItem> ftStorageFileItems, String vmName) {
      // The tiebreaker item has no file name or key, and its id equals its type tag, so only one
      // such item fits in a list.
      FtStorageFileItem ftStorageFileItem = new FtStorageFileItem();
      ftStorageFileItem.itemType = FT_FILE_TYPE_TIEBREAKER;
      ftStorageFileItem.vmName = vmName;
      ftStorageFileItem.id = FT_FILE_TYPE_TIEBREAKER;
      ftStorageFileItems.add(ftStorageFileItem);
   }

   private static void processVmxFile(List<FtStorageFileItem> ftStorageFileItems, String vmName) {
      // The configuration item is built the same way as the tiebreaker item: no file name or key,
      // and its type tag as its id.
      FtStorageFileItem ftStorageFileItem = new FtStorageFileItem();
      ftStorageFileItem.itemType = FT_FILE_TYPE_CONFIG;
      ftStorageFileItem.vmName = vmName;
      ftStorageFileItem.id = FT_FILE_TYPE_CONFIG;
      ftStorageFileItems.add(ftStorageFileItem);
   }

   /**
    * Returns descriptor for remote operation with targeting or initiating VirtualCenter
    * @param sourceVcGuid server guid of the clonning/migrating vm
    * @param destinationVcGuid server guid of the host/compute resource where the operation ia executed
    * @return initialized operation service locator
    */
   private static ServiceLocator getOperationServiceLocator(
         final ServiceLocatorFactory serviceLocatorFactory,
         final String sourceVcGuid,
         final String destinationVcGuid)
   {
      // Both vCenters are resolved through VimSessionUtil, and the branch depends on which one
      // reports isAlienVc. The target is checked before the source.
      final VcService sourceVcService = VimSessionUtil.getService(sourceVcGuid);
      final VcService targetVcService = VimSessionUtil.getService(destinationVcGuid);

      // For an alien target, the locator is built directly from the target's guid, URL and
      // thumbprint, with any credentials stored for its URL.
      if (targetVcService.isAlienVc()) {
         final AuthDataRegistryInternal authDataRegistry =
            (AuthDataRegistryInternal)AuthDataRegistryInternalHelper.getAuthDataRegistry();

         // Credentials are looked up by the target's service URL. When none are stored, the
         // locator is created with null credentials.
         final AuthData authData = authDataRegistry.get(targetVcService.getServiceUrl());
         final ServiceLocator.NamePassword credentials =
            authData == null ? null : new ServiceLocator.NamePassword(
               authData.getUserName(), authData.getPassword());
         return new ServiceLocator(
            targetVcService.getServiceGuid(),
            targetVcService.getServiceUrl(),
            credentials,
            targetVcService.getThumbprint());
      } else if (sourceVcService.isAlienVc()) {
         // When only the source is alien, the factory receives just the destination guid, and
         // every SSO argument is null.
         return serviceLocatorFactory.newServiceLocator(
               destinationVcGuid, null, null, null, null);
      } else {
         // retrieves the sso domains of both VCs

         final SsoDomain targetSsoDomain = targetVcService.getSsoDomain();
         // When neither side is alien, the factory gets both SSO domains, a token issued for the
         // source domain and the source guid, so the destination can be reached with the source
         // session's identity.
         final SsoDomain sourceSsoDomain = sourceVcService.getSsoDomain();

         // Extracts an STS Token for the sourceSso domain.
         final SamlTokenEx sourceStsToken = AuthSessionUtil.getSsoTokenEx(sourceSsoDomain);

         return serviceLocatorFactory.newServiceLocator(
            destinationVcGuid,
            targetSsoDomain,
            sourceSsoDomain,
            sourceStsToken,
            sourceVcGuid);
      }
   }
}
