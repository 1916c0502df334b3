/*
 * Validates a batch of VM relocation requests and returns one ValidationResult per request, in
 * input order. For each pair, execute runs one combined data-service query for the pool-keeping
 * and fault-tolerance checks, and builds maps of where each disk and the vmx file sit now and
 * after the move when storage tests are asked for. The relocate spec is trimmed to the items that
 * actually move. A pair then either gets a synchronous Storage DRS recommendation check or an
 * asynchronous checkRelocate task submitted to the server's provisioning checker. After the loop,
 * every submitted task is awaited through the shared monitor spec, and each task's result or error
 * is merged into the ValidationResult of its VM, found by reference. The result list, task maps
 * and checker cache are filled by execute and never cleared, so one instance serves one execute
 * call.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.VmPodConfig;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec.PlacementType;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.FileInfo;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec.DiskLocator;
import com.vmware.vim.binding.vim.vm.check.ProvisioningChecker;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.BackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice.FileBackingInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.data.query.util.QueryUtil.PropertyValueMap;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.data.util.QueryDataUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vise.vim.tasks.TaskMonitorSpec;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.check.CheckType;
import com.vmware.vsphere.client.vm.check.SdrsResult;
import com.vmware.vsphere.client.vm.cloudpatch.service.CloudPatchService;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageRecommendationsValidator;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageValidationUtil;
import com.vmware.vsphere.client.vm.util.Util;
import com.vmware.vsphere.client.vm.util.dataservice.QuerySpecSplitProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A helper class for performing VM migration validation.
 *
 */
class VmLocationSpecValidator {
   /**
    * Shared by every instance: the task monitor polls every 100 ms and gives up after two minutes
    * (2 × 60 × 1000 = 120,000 ms). A timeout surfaces in execute as a TimeoutException and turns
    * the whole call into a single error result.
    */
   static final TaskMonitorSpec TASK_MONITOR_SPEC = new TaskMonitorSpec();

   static {
      TASK_MONITOR_SPEC.intervalInMillis = 100;
      TASK_MONITOR_SPEC.timeoutInMillis = TimeUnit.MINUTES.toMillis(2);
   }

   private DataService _dataService;
   private TaskMonitor _taskMonitor;

   /**
    * The requests as given; their order fixes the order of the returned results, and
    * applyCloudPatch scans them to find the pair for a failed VM.
    */
   private LocationSpecPair[] _locationSpecs;

   /**
    * One entry per request, added before any check runs. Later checks find their entry by VM
    * reference, so when the same VM appears twice every result lands on the first entry.
    */
   private ArrayList<ValidationResult> _validationResults = null;
   /**
    * Checkers keyed by server GUID. A null lookup is stored too, but get then returns null again,
    * so a missing checker is fetched anew for each request on that server.
    */
   private HashMap<String, ProvisioningChecker> _provisioningCheckerByVcServerCache = null;
   /**
    * Maps the string form of each task reference to its VM. gatherTaskResults uses it to route a
    * TaskInfo back to the request that submitted it.
    */
   private HashMap<String, ManagedObjectReference> _vmBySubmittedTask = null;
   /**
    * Every checkRelocate task submitted during the loop; all of them are handed to the monitor in
    * one call after every request has been processed.
    */
   private Set<ManagedObjectReference> _submittedTasks = null;
   /**
    * Stays null until monitorTasks returns, so gatherTaskResults must only run after monitoring.
    */
   private List<TaskInfo> _completedTaskInfos = null;
   private final ServiceLocatorFactory _serviceLocatorFactory;
   private CloudPatchService _cloudPatchService;

   private static Log _logger = LogFactory.getLog(VmLocationSpecValidator.class);
   /**
    * Key used in the disk-id maps for the vmx configuration file, so it can be tracked next to
    * real disk keys. Code that builds pod disk lists skips this key.
    */
   private static int VMX_DISK_ID = -1;

   /**
    * Property paths read on storage pods: whether Storage DRS is enabled for the pod, and the
    * per-VM overrides that can switch it off for one VM.
    */
   private String POD_CONFIG_ENABLED = "podStorageDrsEntry.storageDrsConfig.podConfig.enabled";
   private String POD_VM_CONFIG = "podStorageDrsEntry.storageDrsConfig.vmConfig";

   private static String PROPERTY_VM_FT_INFO = "config.ftInfo";
   private static String PROPERTY_VM_FT_STATE = "runtime.faultToleranceState";
   private static String PROPERTY_VM_POWER_STATE = "runtime.powerState";
   private static String PROPERTY_VM_HOST = "host";
   private static String PROPERTY_VM_RP = "resourcePool";
   /**
    * For a resource pool or vApp, the owner property gives the compute resource the FT check
    * compares.
    */
   private static String PROPERTY_RP_CR = "owner";
   /**
    * For a host, the parent is taken as its compute resource, so a host and a pool are compared on
    * the same level.
    */
   private static String PROPERTY_HOST_CR = "parent";

   /**
    * Default clock reading the system time; setTimeSource replaces it.
    */
   private TimeSource _time = new TimeSource() {
      @Override
      public long currentTimeMillis() {
         return System.currentTimeMillis();
      }
   };

   /**
    * Overrides the default time source.
    */
   void setTimeSource(TimeSource time) {
      _time = time;
   }

   /**
    * C'tor that accepts the VMs to validate and their new locations.
    *
    * @param dataService
    *           The dataService for making queries.
    * @param taskMonitor
    *           Task monitor used to track progress of CheckRelocate calls.
    * @param serviceLocatorFactory
    *           The service locator for identifying the target vCenter.
    * @param locationSpecPairs
    *           a collection of VM references and their new locations.
    */
   public VmLocationSpecValidator(DataService dataService, TaskMonitor taskMonitor,
         ServiceLocatorFactory serviceLocatorFactory, LocationSpecPair[] locationSpecPairs) {
      // The collections start empty here; _completedTaskInfos is left null until task monitoring
      // ends.
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _locationSpecs = locationSpecPairs;
      _serviceLocatorFactory = serviceLocatorFactory;
      _validationResults = new ArrayList<>();
      _vmBySubmittedTask = new HashMap<>();
      _submittedTasks = new HashSet<>();
      _provisioningCheckerByVcServerCache = new HashMap<>();
   }

   /**
    * Setting the Cloudpatch service instance. This is required to apply custom vm migration error
    * handling.
    */
   void setCloudPatch(CloudPatchService cloudPatchService) {
      _cloudPatchService = cloudPatchService;
   }

   /**
    * Performs the actual validation of the specified requests. Returns the results for all
    * requests.
    */
   public ValidationResult[] execute() throws Exception {
      // The result is created and stored before any check, so a request that throws or is skipped
      // still has an entry in the output.
      for (LocationSpecPair entitySpec : _locationSpecs) {
         ValidationResult validationResult = newValidationResultFor(entitySpec.entity);
         _validationResults.add(validationResult);
         // A null entity gets the invalid-entity fault and no checks; the loop moves on.
         if (entitySpec.entity != null) {
            try {
               // A malformed spec throws here and is recorded as this request's error by the catch
               // below.
               Util.validateLocationSpec(entitySpec.spec);
               ManagedObjectReference vm = entitySpec.entity;
               LocationSpec locationSpec = entitySpec.spec;
               Util.populateVcServiceIfNeeded(entitySpec, _serviceLocatorFactory);

               // optimisation to get all the data for all spec handling only once
               QuerySpecSplitProcessor<Boolean> keepCurrentVmPoolIfPossibleSplitProcessor = Util
                     .getKeepCurrentVmPoolIfPossibleSplitProcessor(entitySpec);
               // The keep-pool and FT processors each build their own specs (either may be null)
               // and are sent together in one data-service round trip.
               QuerySpec[] keepCurrentVmPoolIfPossibleQuerySpecs = keepCurrentVmPoolIfPossibleSplitProcessor
                     .buildSpecs();
               QuerySpecSplitProcessor<Boolean> executeFtChecksSplitProcessor = executeFtChecks(vm, locationSpec);
               QuerySpec[] executeFtCheckQuerySpecs = executeFtChecksSplitProcessor.buildSpecs();
               QuerySpec[] querySpecs = (QuerySpec[]) ArrayUtils
                     .addAll(keepCurrentVmPoolIfPossibleQuerySpecs, executeFtCheckQuerySpecs);
               // Results come back in spec order, so the keep-pool results come first and the FT
               // results follow.
               ResultSet[] queryResultsArr = QuerySpecSplitProcessor.getQueryResults(_dataService, querySpecs);
               List<ResultSet> queryResults = new ArrayList<>(Arrays.asList(queryResultsArr));
               // A null placeholder stands in for a processor that built no specs, so each slice
               // below still lines up. Example: keep-pool specs null and one FT spec give
               // [ftResult], which becomes [null, ftResult]; keep-pool takes [0,1) and FT takes
               // [1,2).
               if (keepCurrentVmPoolIfPossibleQuerySpecs == null) {
                  queryResults.add(0, null);
               }
               if (executeFtCheckQuerySpecs == null) {
                  queryResults.add(null);
               }

               // A null spec array still owns one slot, the placeholder inserted above, so its
               // count is 1 and not 0.
               int keepCurrentVmPoolIfPossibleQuerySpecsCount = keepCurrentVmPoolIfPossibleQuerySpecs == null ? 1
                     : keepCurrentVmPoolIfPossibleQuerySpecs.length;
               ResultSet[] keepCurrentVmPoolIfPossibleQueryResults = queryResults
                     .subList(0, keepCurrentVmPoolIfPossibleQuerySpecsCount)
                     .toArray(new ResultSet[keepCurrentVmPoolIfPossibleQuerySpecsCount]);

               // The keep-pool results are processed before any storage handling, so that storage
               // handling sees the spec as this step leaves it.
               keepCurrentVmPoolIfPossibleSplitProcessor.processResults(keepCurrentVmPoolIfPossibleQueryResults);

               RelocateSpec strippedSpec = null;
               DiskLocationInfo diskLocation = null;
               DiskLocationInfo newDiskLocation = null;
               // modify the RelocateSpec so we have full spec, this is needed for x-vmotion avoiding
               // sdrs in that case.
               boolean isStorageValidated = isStorageValidated(locationSpec);
               if (isStorageValidated) {
                  // First retriveDiskLocationInfo (current placement), padSpec, cloneStorage,
                  // stripUnchangedStorage, then retriveDiskLocationInfo again on the stripped
                  // copy. padSpec changes the caller's spec in place, so later checkRelocate and
                  // SDRS calls see the padded disk list. Example: disks 2000 and 2001 on ds1 and a
                  // spec with only datastore ds2 give locators 2000→ds2 and 2001→ds2. The stripped
                  // copy keeps only items whose location changes, so newDiskLocation describes
                  // just what moves, and copyDiskNames gives it the labels read from the current
                  // placement.
                  diskLocation = retriveDiskLocationInfo(vm); // current disk location
                  padSpec(locationSpec.relocateSpec, diskLocation); // add disks to RS
                  strippedSpec = cloneStorage(locationSpec.relocateSpec);
                  stripUnchangedStorage(strippedSpec, diskLocation); // Remove disks that have not
                                                                     // changed location
                  newDiskLocation = retriveDiskLocationInfo(vm, strippedSpec); // disk location
                                                                               // after Reloc Spec
                                                                               // application
                  copyDiskNames(diskLocation, newDiskLocation);
               }

               // The FT slice starts right after the keep-pool slice, with the same
               // null-means-one-slot rule.
               int executeFtCheckQuerySpecsCount = executeFtCheckQuerySpecs == null ? 1
                     : executeFtCheckQuerySpecs.length;
               ResultSet[] executeFtChecksQueryResults = queryResults.subList(keepCurrentVmPoolIfPossibleQuerySpecsCount,
                     keepCurrentVmPoolIfPossibleQuerySpecsCount + executeFtCheckQuerySpecsCount)
                     .toArray(new ResultSet[executeFtCheckQuerySpecsCount]);

               // Returning false here skips the remaining checks for this pair only; the loop goes
               // on with the next pair.
               if (executeFtChecksSplitProcessor.processResults(executeFtChecksQueryResults)) {

                  // executing SDRS validation when storage pods are involved and it is not an x-vmotion
                  if (isStorageValidated
                        && (isStoragePodInvolved(locationSpec.relocateSpec) || isStoragePodInvolved(newDiskLocation))
                        && !isXVmotion(vm, locationSpec, newDiskLocation)) {
                     executeSdrsChecks(vm, locationSpec, strippedSpec, diskLocation, newDiskLocation);
                  } else {
                     // queue task to be executed for this spec for complete test suite.
                     // Will drop StoragePodTests if only that was specified.
                     executeRelocateChecks(vm, locationSpec);
                  }
               } else {
                  // stop validating this vm when the FT checks failed for it
                  continue;
               }
            } catch (Exception e) {
               // The exception becomes a MethodFault on this request's result only; the loop
               // continues with the next request.
               _logger.error("Error found during validation: ", e);
               validationResult.error = MixedUtil.getMethodFault(e);
            }

         } else {
            // entity is null
            validationResult.error = Util.getInvalidEntityFault();
         }
      }

      // now, monitor the completion of the submitted tasks
      try {
         // All tasks from all requests are awaited together; if none were submitted, an empty list
         // is passed.
         _completedTaskInfos = _taskMonitor.monitorTasks(new ArrayList<>(_submittedTasks), TASK_MONITOR_SPEC);
         // gather the results from the completed tasks.
         gatherTaskResults();
      } catch (Exception e) {
         // Any failure while waiting for or gathering tasks discards every per-request result and
         // returns one result with no entity. A timeout is wrapped with a localized message first.
         Exception error = e;
         if (error instanceof TimeoutException) {
            error = new RuntimeException(Util.getLocalizedString("error.checkCloneTaskTimeout"), e);
         }
         _logger.error("Error occurred while checkRelocate tasks were running: ", error);
         ValidationResult vr = new ValidationResult();
         vr.error = error;
         return new ValidationResult[] { vr };
      }

      return _validationResults.toArray(new ValidationResult[0]);
   }

   /**
    * True when datastoreTests or storagePodTests is among the requested tests; a null test list
    * yields false.
    */
   private static boolean isStorageValidated(LocationSpec spec) {
      boolean hasDatastoreTests = org.apache.commons.lang3.ArrayUtils.contains(spec.testsToRun,
            CheckType.datastoreTests);
      boolean hasStoragePodTests = org.apache.commons.lang3.ArrayUtils.contains(spec.testsToRun,
            CheckType.storagePodTests);
      return hasDatastoreTests || hasStoragePodTests;
   }

   /**
    * The task is skipped only when storagePodTests is the sole requested test, since that test is
    * not sent to checkRelocate. A null test list fails the first condition, so the length check is
    * not reached and the task is submitted.
    */
   private void executeRelocateChecks(ManagedObjectReference entity, LocationSpec spec) throws Exception {
      if (!org.apache.commons.lang3.ArrayUtils.contains(spec.testsToRun, CheckType.storagePodTests)
            || spec.testsToRun.length != 1) {
         ProvisioningChecker checker = getProvisioningChecker(entity.getServerGuid());
         submitCheckRelocateTask(entity, spec, checker);
      }
   }

   /**
    * Builds the FT processor for one VM: buildSpecs asks for the FT info, FT state and resource
    * pool in one query, and processResults applies the FT migration rules. It returns false when
    * the remaining checks for this VM must be skipped.
    */
   private QuerySpecSplitProcessor<Boolean> executeFtChecks(final ManagedObjectReference vm,
         final LocationSpec locationSpec) {
      return new QuerySpecSplitProcessor<Boolean>() {
         @Override
         public QuerySpec[] buildSpecs() throws Exception {
            // Without resourcePoolTests no query is built, and execute fills the slot with a
            // placeholder.
            if (!org.apache.commons.lang3.ArrayUtils.contains(locationSpec.testsToRun, CheckType.resourcePoolTests)) {
               return null;
            }
            QuerySpec querySpec = getQuerySpecForProperties(vm,
                  new String[] { PROPERTY_VM_FT_INFO, PROPERTY_VM_FT_STATE, PROPERTY_VM_RP });
            return new QuerySpec[] { querySpec };
         }

         @Override
         public Boolean processResults(ResultSet[] resultSet) throws Exception {
            if (resultSet == null) {
               return true;
            }

            RelocateSpec spec = locationSpec.relocateSpec;
            PropertyValue[] vmProps = QuerySpecSplitProcessor.getPropertiesFromResultSet(resultSet[0]);
            FaultToleranceConfigInfo ftInfo = null;
            VirtualMachine.FaultToleranceState ftState = null;
            ManagedObjectReference vmPool = null;

            for (PropertyValue val : vmProps) {
               if (val.propertyName.equals(PROPERTY_VM_FT_INFO)) {
                  ftInfo = (FaultToleranceConfigInfo) val.value;
               } else if (val.propertyName.equals(PROPERTY_VM_FT_STATE)) {
                  ftState = (VirtualMachine.FaultToleranceState) val.value;
               } else if (val.propertyName.equals(PROPERTY_VM_RP)) {
                  vmPool = (ManagedObjectReference) val.value;
               }
            }

            // FT related checks
            boolean isFtConfigured = ftState != null && ftState != VirtualMachine.FaultToleranceState.notConfigured;
            // Role 1 is treated as the primary and any higher role as a secondary; neither applies
            // unless an FT state other than notConfigured was read.
            boolean isPrimary = isFtConfigured && ftInfo != null && ftInfo.role == 1;
            boolean isSecondary = isFtConfigured && ftInfo != null && ftInfo.role > 1;
            if (isPrimary || isSecondary) {
               Result result = null;

               // Validate FT vm is moved to the same cluster
               ManagedObjectReference sourceCluster = getComputeResourceFor(vmPool);
               // The target compute resource comes from the pool when given, else from the host.
               // With neither set, targetCluster is null and the cluster check is skipped.
               ManagedObjectReference targetCluster = getComputeResourceFor(spec.pool != null ? spec.pool : spec.host);
               // If the VM's pool could not be read, sourceCluster is null and any non-null target
               // counts as a different cluster, which gives the error.
               if (targetCluster != null && !targetCluster.equals(sourceCluster)) {
                  result = newResultFor(vm, spec.host, true /*isError*/, "error.migrateFtVmOutsideCluster");
                  setValidationResultFor(vm, result);
                  return false;
               }

               // A pool change is checked only when the spec names a pool. A secondary VM gets an
               // error and further checks stop; a primary gets a warning and checks go on.
               if (spec.pool != null && !spec.pool.equals(vmPool)) {
                  // Primary VM resource pool can be changed. Primary and secondary VMs can be in
                  // different resource pools
                  if (isSecondary) {
                     result = newResultFor(vm, spec.host, true /*isError*/, "error.migrateSecondaryVmOutsidePool");
                     setValidationResultFor(vm, result);
                     return false;
                  }
                  result = newResultFor(vm, spec.host, false /*isError*/, "warning.migratePrimaryVmToNewPool");
                  setValidationResultFor(vm, result);
               }
            }
            return true;
         }
      };
   }

   /**
    * Resolves a pool, vApp or host to its compute resource with one property query. Null input
    * gives null; any other type throws IllegalArgumentException with a localized message, which
    * execute records as the request's error.
    */
   private ManagedObjectReference getComputeResourceFor(ManagedObjectReference entity) throws Exception {
      if (entity == null) {
         return null;
      }

      String propName = null;
      if (ManagedObjectUtil.isOfType(entity, ResourcePool.class)
            || ManagedObjectUtil.isOfType(entity, VirtualApp.class)) {
         propName = PROPERTY_RP_CR;
      } else if (ManagedObjectUtil.isOfType(entity, HostSystem.class)) {
         propName = PROPERTY_HOST_CR;
      } else {
         _logger.error("Invalid entity type: " + entity.getType());
         String errorMsg = ResourceUtil.getString(Util.VM_SERVICE_STRINGS, "error.invalidEntityType", new String[] {
               entity.getType() }, getClass().getClassLoader());
         throw new IllegalArgumentException(errorMsg);
      }

      PropertyValueMap props = QueryDataUtil.getPropertiesValue(_dataService,
            new ManagedObjectReference[] { entity }, new String[] { propName });

      PropertyValue cr = props.getProperty(entity, propName);
      return (ManagedObjectReference) cr.value;
   }

   /**
    * Without storagePodTests, only the sanity checks run, and they add a warning that pod
    * validation was skipped. With storagePodTests, the sanity checks run without that warning and
    * a Storage DRS recommendation result is appended afterwards. The recommendation is requested
    * even when a sanity check already stored an error. buildRelatedPodSpec must run before
    * validateStorageDrsRecomendations because it rewrites the relocate spec that the placement
    * request sends.
    */
   private void executeSdrsChecks(ManagedObjectReference entity, LocationSpec spec, RelocateSpec strippedSpec,
         DiskLocationInfo currentDiskLocation, DiskLocationInfo newDiskLocation) throws Exception {

      if (!org.apache.commons.lang3.ArrayUtils.contains(spec.testsToRun, CheckType.storagePodTests)) {
         // storage pod test was not requested
         executeSdrSanityChecks(entity, spec, strippedSpec, currentDiskLocation, newDiskLocation, true);
         return;
      }
      executeSdrSanityChecks(entity, spec, strippedSpec, currentDiskLocation, newDiskLocation, false);

      PodSelectionSpec podSpec = buildRelatedPodSpec(entity, spec, currentDiskLocation, newDiskLocation);
      Result checkResult = validateStorageDrsRecomendations(entity, spec, podSpec);
      setValidationResultFor(entity, checkResult);

   }

   /**
    * The "storage is different" result is recorded only when the stripped spec moves no storage;
    * otherwise it is overwritten by the disabled-pod check. A disabled pod records its result and
    * stops here. addWarning controls whether the skipped-validation warning is appended when both
    * checks pass.
    */
   private void executeSdrSanityChecks(ManagedObjectReference entity, LocationSpec spec, RelocateSpec strippedSpec,
         DiskLocationInfo currentDiskLocation, DiskLocationInfo newDiskLocation, boolean addWarning) throws Exception {
      Result checkResult = null;
      // Check if we try to relocate the same storage pods that we currently have
      checkResult = StorageValidationUtil.checkStorageIsDifferent(spec.relocateSpec, currentDiskLocation, true);
      // Passing a null result on this path clears the results already gathered for the VM (see
      // setValidationResultFor).
      if (!StorageValidationUtil.isStorageSpecified(strippedSpec)) {
         // did not specify storage to be changed
         setValidationResultFor(entity, checkResult);
         return;
      }
      // Check for a disabled storage pod
      checkResult = StorageValidationUtil.checkForDisabledStoragePods(strippedSpec, newDiskLocation);
      if (checkResult != null) {
         setValidationResultFor(entity, checkResult);
         return;
      }
      if (!addWarning) {
         return;
      }

      checkResult = newValidationSkippedCheckResult(entity, spec.relocateSpec.host);
      setValidationResultFor(entity, checkResult);
   }

   /**
    * Generates a result with a warning that tells to the user that storage pod test will be
    * skipped.
    */
   private Result newValidationSkippedCheckResult(ManagedObjectReference vm, ManagedObjectReference host) {
      // Warning only: the result carries no error, so it does not block the request by itself.
      Result result = new Result();
      MethodFault fault = new MethodFault();
      fault.setMessage(Util.getLocalizedString("warning.storagePodNoValidation"));
      result.warning = new MethodFault[] { fault };
      result.vm = vm;
      result.host = host;
      return result;
   }

   /**
    * Splits the full relocate spec into what goes straight to datastores and what Storage DRS must
    * place. Items targeting a pod move into the PodSelectionSpec and are removed from the relocate
    * spec. Items targeting a plain datastore stay, and if that datastore sits in an SDRS-enabled
    * pod, the pod gets a config turning SDRS off for this VM so the chosen datastore is kept. The
    * caller's relocate spec is changed in place.
    */
   private PodSelectionSpec buildRelatedPodSpec(ManagedObjectReference vm, LocationSpec locationSpec,
         DiskLocationInfo currentDiskLocation, DiskLocationInfo newDiskLocation) throws MethodFault {
      RelocateSpec relocSpec = locationSpec.relocateSpec;
      PodSelectionSpec podSpec = new PodSelectionSpec();
      HashMap<ManagedObjectReference, VmPodConfig> podConfigs = new HashMap<>();
      HashMap<VmPodConfig, ArrayList<PodSelectionSpec.DiskLocator>> podDisks = new HashMap<>();

      // vmx file
      if (ManagedObjectUtil.isOfType(relocSpec.datastore, StoragePod.class)) {
         // if vmx file was on a storage pod then we have to check if we really change it location
         ManagedObjectReference pod = relocSpec.datastore;
         // The pod is named as the vmx target only when the vmx actually changes location; either
         // way the vmx datastore is cleared from the relocate spec.
         Boolean podChanged = StorageValidationUtil.isDiskLocationChanged(VMX_DISK_ID, pod, currentDiskLocation);
         podSpec.storagePod = podChanged ? relocSpec.datastore : null;
         relocSpec.datastore = null;
      } else {
         // new file is on a datastore: disable SDRS for the vm in the pod of that datastore
         VmPodConfig podConfig = maybeDisablePodDrs(VMX_DISK_ID, vm, newDiskLocation, podConfigs);
         // maybeDisablePodDrs reads newDiskLocation, which holds only moving items, so a vmx that
         // stays put yields no pod config and no storagePod.
         podSpec.storagePod = (podConfig != null ? podConfig.storagePod : null);
      }

      // disks
      if (relocSpec.disk != null) {
         List<DiskLocator> fixedDisks = new ArrayList<>();
         VmPodConfig podConfig = null;
         for (DiskLocator disk : relocSpec.disk) {
            if (ManagedObjectUtil.isOfType(disk.datastore, Datastore.class)) {
               fixedDisks.add(disk); // we need this disk in initialVmConfig

               // disable DRS in the pod where we moved the disk
               podConfig = maybeDisablePodDrs(disk.diskId, vm, newDiskLocation, podConfigs);
               addDiskLocator(podConfig, disk.diskId, disk.diskBackingInfo, disk.profile, podDisks);
            } else {
               // if initialdisk file was on a storage pod then we have to check if we really change
               // location
               ManagedObjectReference pod = disk.datastore;
               Boolean podChanged = StorageValidationUtil.isDiskLocationChanged(disk.diskId, pod, currentDiskLocation);
               // always add pod to validate volume level drs spec as well
               if (podChanged || disk.profile != null) {
                  podConfig = getPodConfig(pod, podConfigs);
                  addDiskLocator(podConfig, disk.diskId, disk.diskBackingInfo, disk.profile, podDisks);
               }
            }
         }

         // remove disk from RelocateSpec. They are moved to PodSelectionSpec
         relocSpec.disk = CollectionUtils.isEmpty(fixedDisks) ? null : fixedDisks.toArray(new DiskLocator[fixedDisks
               .size()]);
      }

      // copy the collection to vm vm pod config spec
      if (!podConfigs.isEmpty()) {
         List<VmPodConfig> initalVmPodConfigs = new ArrayList<>();
         // Each pod config gets the disks collected for it, or null when none were added, as
         // happens for a vmx-only pod.
         for (ManagedObjectReference pod : podConfigs.keySet()) {
            VmPodConfig podConfig = podConfigs.get(pod);
            List<PodSelectionSpec.DiskLocator> disks = podDisks.get(podConfig);
            podConfig.disk = CollectionUtils.isEmpty(disks) ? null : disks
                  .toArray(new PodSelectionSpec.DiskLocator[disks.size()]);
            initalVmPodConfigs.add(podConfig);
         }
         podSpec.initialVmConfig = CollectionUtils.isEmpty(initalVmPodConfigs) ? null
               : initalVmPodConfigs
               .toArray(new VmPodConfig[initalVmPodConfigs.size()]);
      }
      return podSpec;
   }

   /**
    * Appends a pod disk locator to the config's list, creating the list on first use. The vmx id
    * and a null config are ignored, since the vmx file cannot be listed in initialVmConfig.
    */
   private void addDiskLocator(VmPodConfig podConfig, int diskId, BackingInfo diskBacking, ProfileSpec[] profile,
         HashMap<VmPodConfig, ArrayList<PodSelectionSpec.DiskLocator>> podDisks) {
      if (diskId == VMX_DISK_ID) {
         // VMX file cannot be in initialVmConfig
         return;
      }

      if (podConfig == null) {
         return;
      }

      ArrayList<PodSelectionSpec.DiskLocator> disks = getPodDisks(podConfig, podDisks);
      PodSelectionSpec.DiskLocator podDiskLocator = new PodSelectionSpec.DiskLocator();
      podDiskLocator.diskId = diskId;
      podDiskLocator.diskBackingInfo = diskBacking;
      podDiskLocator.profile = profile;
      disks.add(podDiskLocator);
   }

   /**
    * Returns the single config for a pod, creating it on first request with SDRS left at the pod
    * default, so repeated disks on one pod share one config.
    */
   private VmPodConfig getPodConfig(ManagedObjectReference storagePod,
         Map<ManagedObjectReference, VmPodConfig> podConfigs) {
      VmPodConfig podConfig = podConfigs.get(storagePod);

      if (podConfig == null) {
         podConfig = newVmPodConfig(storagePod);
         podConfigs.put(storagePod, podConfig);
      }

      return podConfig;
   }

   private ArrayList<PodSelectionSpec.DiskLocator> getPodDisks(VmPodConfig podConfig,
         HashMap<VmPodConfig, ArrayList<PodSelectionSpec.DiskLocator>> podDisks) {
      ArrayList<PodSelectionSpec.DiskLocator> disks = podDisks.get(podConfig);
      if (disks == null) {
         disks = new ArrayList<>();
         podDisks.put(podConfig, disks);
      }
      return disks;
   }

   /**
    * A disk with no entry in newDiskLocation (it is not moving) or with SDRS off there yields null
    * and leaves the configs untouched.
    */
   private VmPodConfig maybeDisablePodDrs(int diskId, ManagedObjectReference vm, DiskLocationInfo newDiskLocation,
         Map<ManagedObjectReference, VmPodConfig> podConfigs) {
      // check the new location of the disk and if sdrs is enabled there then add this disk to podSpec
      Boolean drsEnabled = newDiskLocation.drsEnabledByDiskId.get(diskId);
      if (drsEnabled != null && drsEnabled) {
         // disk is on SDRS enabled pod so we have to disable it to stop auto-relocation
         ManagedObjectReference storagePod = newDiskLocation.storagePodByDiskId.get(diskId);
         VmPodConfig podConfig = getPodConfig(storagePod, podConfigs);
         setPodDrs(podConfig, vm, false);
         return podConfig;
      }
      return null;
   }

   private VmPodConfig newVmPodConfig(ManagedObjectReference storagePod) {
      // by default sdrs is enabled for the VM in a new pod config
      return newVmPodConfig(storagePod, null, true);
   }

   /**
    * The config starts without a vmConfig; setPodDrs creates one only when SDRS must be disabled,
    * so an enabled request leaves vmConfig null.
    */
   private VmPodConfig newVmPodConfig(ManagedObjectReference storagePod, ManagedObjectReference vm, boolean drsEnabled) {
      VmPodConfig result = new VmPodConfig();
      result.storagePod = storagePod;
      setPodDrs(result, vm, drsEnabled);
      return result;
   }

   /**
    * No vmConfig means the pod default (enabled) applies. Enabling drops an existing vmConfig;
    * disabling either sets the existing one to false or creates one bound to the VM. Enabling with
    * no vmConfig changes nothing.
    */
   private void setPodDrs(VmPodConfig podConfig, ManagedObjectReference vm, boolean drsEnabled) {
      if (podConfig.vmConfig != null) {
         // set according to drsEnabled
         if (drsEnabled) {
            podConfig.vmConfig = null; // default is enabled.
         } else {
            podConfig.vmConfig.enabled = false;
         }
      } else {
         if (!drsEnabled) {
            //create vmConfig only if it will be disabled
            podConfig.vmConfig = new VmConfigInfo();
            podConfig.vmConfig.enabled = drsEnabled;
            podConfig.vmConfig.vm = vm;
         }
      }
   }

   /**
    * True if we are changing both storage and compute resource, the new host is not the current
    * host and the vm is powered on.
    */
   private boolean isXVmotion(ManagedObjectReference vm, LocationSpec locationSpec,
         DiskLocationInfo newDiskLocation) throws Exception {
      // Only datastore targets count as a storage change here; a move targeting only pods leaves
      // datastoreByDiskId empty and is not treated as cross-host.
      boolean isStorageUnchanged = newDiskLocation.datastoreByDiskId.isEmpty();
      ManagedObjectReference destinationPool = locationSpec.relocateSpec.pool;
      ManagedObjectReference destinationHost = locationSpec.relocateSpec.host;
      boolean isComputeResourceUnchanged = destinationPool == null && destinationHost == null;
      if (isStorageUnchanged || isComputeResourceUnchanged) {
         return false;
      }

      // It is a xVmotion if new host is not the current host and VM is powered on.
      PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService,
            new ManagedObjectReference[] { vm }, new String[] { PROPERTY_VM_HOST, PROPERTY_VM_POWER_STATE });
      PropertyValue hostPropValue = resultMap.getProperty(vm, PROPERTY_VM_HOST);
      ManagedObjectReference currentHost = (ManagedObjectReference) hostPropValue.value;
      boolean isSameHost = ManagedObjectUtil.areEqual(currentHost, destinationHost);
      PropertyValue powerStatePropValue = resultMap.getProperty(vm, PROPERTY_VM_POWER_STATE);
      PowerState powerState = (PowerState) powerStatePropValue.value;
      boolean isVmPoweredOn = powerState == PowerState.poweredOn;

      boolean isXVmotion = !isSameHost && isVmPoweredOn;
      return isXVmotion;
   }

   /**
    * True when the vmx or any disk names a storage pod as its target; a null spec gives false.
    */
   private boolean isStoragePodInvolved(RelocateSpec relocSpec) {
      if (relocSpec == null) {
         return false;
      }
      if (ManagedObjectUtil.isOfType(relocSpec.datastore, StoragePod.class)) {
         return true;
      }
      if (relocSpec.disk != null) {
         for (DiskLocator disk : relocSpec.disk) {
            if (ManagedObjectUtil.isOfType(disk.datastore, StoragePod.class)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * True when any moved item lands where SDRS is enabled for the VM. Unboxing is sound because
    * fillLocationInfo puts a non-null Boolean for each entry.
    */
   private boolean isStoragePodInvolved(DiskLocationInfo newDiskLocation) {
      boolean result = false;
      for (Boolean drsEnabled : newDiskLocation.drsEnabledByDiskId.values()) {
         if (drsEnabled) {
            result = true;
            break;
         }
      }
      return result;
   }

   private ValidationResult newValidationResultFor(Object entity) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = entity;
      return validationResult;
   }

   /**
    * Builds a Result with one localized fault, placed in error or warning according to isError.
    */
   private Result newResultFor(ManagedObjectReference vm, ManagedObjectReference host, boolean isError, String descKey) {
      Result result = new Result();
      MethodFault fault = new MethodFault();
      fault.setMessage(Util.getLocalizedString(descKey));
      if (isError) {
         result.error = new MethodFault[] { fault };
      } else {
         result.warning = new MethodFault[] { fault };
      }
      result.vm = vm;
      result.host = host;
      return result;
   }


   /**
    * Each completed task is routed to its VM through the string form of the task reference. On
    * success the task's Result array is appended to results already stored by earlier checks; on
    * failure the error field is set from applyCloudPatch. A task whose VM has no result entry is
    * skipped.
    */
   private void gatherTaskResults() {
      for (TaskInfo taskInfo : _completedTaskInfos) {
         ManagedObjectReference entity = _vmBySubmittedTask.get(ManagedObjectUtil.morefToString(taskInfo.task));
         ValidationResult result = findValidationResultFor(entity);
         if (result != null) {
            if (taskInfo.state == TaskInfo.State.success) {
               result.result = ArrayUtils.addAll((Object[]) result.result, (Result[]) taskInfo.result);
            } else {
               result.error = applyCloudPatch(entity, taskInfo);
            }
         }
      }
   }

   /**
    * Applies custom error handling to the given taskInfo.
    *
    * @param ti
    *           TaskInfo to generate the custom error message for
    *
    * @return Exception
    */
   private Exception applyCloudPatch(ManagedObjectReference vm, TaskInfo ti) {
      // Without a cloud patch service the raw task error is returned; with one, the first request
      // for the same VM supplies the pair given to the handler.
      if (_cloudPatchService == null) {
         return ti.error;
      }

      for (LocationSpecPair specPair : _locationSpecs) {
         if (ManagedObjectUtil.areEqual(vm, specPair.entity)) {
            return _cloudPatchService.handleRelocateError(ti.error, specPair);
         }
      }

      return ti.error;
   }


   /**
    * The exception thrown when no checker is found is caught in execute and recorded for that
    * request only.
    */
   private ProvisioningChecker getProvisioningChecker(String serverGuid) throws Exception {
      ProvisioningChecker checker = _provisioningCheckerByVcServerCache.get(serverGuid);
      if (checker == null) {
         checker = getProvisioningCheckerFromVCService(serverGuid);
         _provisioningCheckerByVcServerCache.put(serverGuid, checker);
      }
      if (checker == null) {
         _logger.error("No Provisioning checker found for VC service, guid = " + serverGuid);
         String errorMsg = ResourceUtil.getString(Util.VM_SERVICE_STRINGS, "error.provisioningCheckerNotFound",
               getClass().getClassLoader());
         throw new Exception(errorMsg);
      }
      return checker;
   }

   private void submitCheckRelocateTask(ManagedObjectReference entity, LocationSpec locationSpec,
         ProvisioningChecker checker) throws Exception {
      try {
         // storagePodTests is removed before the call; if nothing else remains, null is sent as
         // the test list.
         String[] testsToRun = convertTestTypesToStrings(locationSpec.testsToRun, new CheckType[] { CheckType.storagePodTests });
         ManagedObjectReference taskRef = checker.checkRelocate(entity, locationSpec.relocateSpec,
               testsToRun);
         // The task is registered only after checkRelocate returns, so a throwing call leaves no
         // task to monitor; its exception reaches execute's catch after logging.
         _submittedTasks.add(taskRef);
         _vmBySubmittedTask.put(ManagedObjectUtil.morefToString(taskRef), entity);
      } catch (InvalidState e) {
         _logger.error("InvalidState exception received for checkRelocate for VM "
               + ManagedObjectUtil.morefToString(entity));
         throw e;
      } catch (Exception e) {
         _logger.error("Exception occurred for checkRelocate of VM " + ManagedObjectUtil.morefToString(entity));
         throw e;
      }
   }

   /**
    * Convert testTypes to string array as Test Enum is not supported on API.
    */
   private String[] convertTestTypesToStrings(CheckType[] testTypes, CheckType[] skip) {
      // Example: tests [datastoreTests, storagePodTests, resourcePoolTests] with skip
      // [storagePodTests] give the toString forms of datastoreTests and resourcePoolTests. Null or
      // empty input, or everything skipped, gives null rather than an empty array.
      ArrayList<String> tests = new ArrayList<>();
      if (testTypes != null && testTypes.length > 0) {
         for (CheckType testType : testTypes) {
            if (!org.apache.commons.lang3.ArrayUtils.contains(skip, testType)) {
               tests.add(testType.toString());
            }
         }
      }

      String[] testsToRun = null;
      if (!tests.isEmpty()) {
         testsToRun = tests.toArray(new String[0]);
      }
      return testsToRun;
   }

   /**
    * Linear search by VM reference that returns the first match, so duplicate VMs share the first
    * entry.
    */
   private ValidationResult findValidationResultFor(ManagedObjectReference entity) {
      if (_validationResults != null) {
         for (ValidationResult result : _validationResults) {
            if (ManagedObjectUtil.areEqual((ManagedObjectReference) result.entity, entity)) {
               return result;
            }
         }
      }
      return null;
   }

   /**
    * A non-null result is appended to the entity's results; a null result resets them to null,
    * dropping anything stored before. Unknown entities are ignored.
    */
   private void setValidationResultFor(ManagedObjectReference entity, Result checkResult) {
      ValidationResult validationResult = findValidationResultFor(entity);
      if (validationResult != null) {
         if (checkResult == null) {
            validationResult.result = null;
         } else {
            validationResult.result = ArrayUtils.add((Object[]) validationResult.result, checkResult);
         }
      }
   }

   private ProvisioningChecker getProvisioningCheckerFromVCService(String serverGuid) throws Exception {
      // Returns null when the server service or its service-instance content is missing;
      // getProvisioningChecker then raises the localized error.
      VcService vcService = VimSessionUtil.getService(serverGuid);
      if (vcService == null) {
         _logger.error("Could not get VcService for guid " + serverGuid);
         return null;
      }

      ServiceInstanceContent content = vcService.getServiceInstanceContent();
      if (content == null) {
         _logger.error("ServiceInstanceContent found null for VC service guid " + serverGuid);
         return null;
      }

      ProvisioningChecker checker = (ProvisioningChecker) ManagedObjectUtil.getManagedObject(content.vmProvisioningChecker);
      return checker;
   }

   /**
    * Requests relocate placement from Storage DRS for the VM with the spec rewritten by
    * buildRelatedPodSpec, leasing the resources for 180 seconds. Recommendations named in the spec
    * are cancelled first. Any exception is turned into a placement result carrying a DrsFaults
    * entry for the VM, so a result is always returned and appended.
    */
   private SdrsResult validateStorageDrsRecomendations(ManagedObjectReference vm, LocationSpec locationSpec,
         PodSelectionSpec podSpec) throws Exception {
      SdrsResult retVal = new SdrsResult();

      StoragePlacementSpec placementSpec = new StoragePlacementSpec();
      placementSpec.type = PlacementType.relocate.toString();
      placementSpec.relocateSpec = locationSpec.relocateSpec;
      placementSpec.host = locationSpec.relocateSpec.host;
      placementSpec.resourcePool = locationSpec.relocateSpec.pool;
      placementSpec.vm = vm;
      placementSpec.priority = locationSpec.priority;
      placementSpec.podSelectionSpec = podSpec;
      placementSpec.resourceLeaseDurationSec = 180;

      ManagedObjectReference target = vm;
      StorageRecommendationsValidator drsValidator = new StorageRecommendationsValidator(target, placementSpec);

      try {
         drsValidator.cancelDatastoreRecommendations(locationSpec.cancelRecommendations, true);
         retVal.result = drsValidator.getDatastoreRecomendations();
      } catch (Exception e) {
         _logger.error("Exception happened when requested recommendations: ", e);
         // continue by converting the exception into a DrsFaults instance
         _logger.debug("Will convert the exception info DrsFaults instance");
         retVal.result = newStoragePlacementResult(vm, e);
      }
      retVal.vm = vm;
      retVal.host = locationSpec.relocateSpec.host;
      return retVal;
   }

   /**
    * Wraps the exception as the single fault of a per-VM DrsFaults entry inside an otherwise empty
    * placement result.
    */
   private StoragePlacementResult newStoragePlacementResult(ManagedObjectReference vm, Exception e) {
      MethodFault fault = MixedUtil.getMethodFault(e);
      DrsFaults.FaultsByVm vmFaults = new DrsFaults.FaultsByVm(vm, new MethodFault[] { fault });
      DrsFaults drsFaults = new DrsFaults(null, new DrsFaults.FaultsByVm[] { vmFaults });
      StoragePlacementResult retVal = new StoragePlacementResult(null, drsFaults, null);
      return retVal;
   }


   private String extractDatastoreName(String filePath) {
      // Greedy match between the first '[' and the last ']': "[ds1] vm/vm.vmx" yields "ds1", while
      // "[ds1] a]b" yields "ds1] a". A path without brackets yields null.
      Pattern DATASTORE_REGEXP = Pattern.compile("\\[(.*)\\]");
      Matcher matcher = DATASTORE_REGEXP.matcher(filePath);
      String retVal = null;
      if (matcher.find() && matcher.groupCount() > 0) {
         retVal = matcher.group(1);
      }
      return retVal;
   }

   /**
    * Retrieve from backend the location of the vm disks.
    */
   private DiskLocationInfo retriveDiskLocationInfo(ManagedObjectReference vm) throws Exception {
      // Builds the current placement: datastore, pod (when the datastore's parent is a StoragePod)
      // and label for the vmx and every virtual disk. PMem-backed disks are also listed separately
      // so padSpec can leave them out.
      DiskLocationInfo retVal = new DiskLocationInfo();
      retVal.vm = vm;

      // Aquire datastores on vcenter
      PropertyValue[] dsPropValues = QueryUtil.getPropertiesForRelatedObjects(_dataService,vm, "datastore", null,
            new String[] { "name", "parent" });

      PropertyValue[] result = QueryUtil.getProperties(_dataService, vm, new String[] { "config.files",
            "config.hardware.device" });

      // Keyed by the datastore reference's value string, used to look up the pod of each datastore
      // found on the VM.
      HashMap<String, ManagedObjectReference> podByDatastore = new HashMap<>();
      if (dsPropValues != null) {
         for (PropertyValue dsPropValue : dsPropValues) {
            if (dsPropValue != null && dsPropValue.value != null) {
               if (dsPropValue.propertyName.equals("parent")) {
                  ManagedObjectReference parent = (ManagedObjectReference) dsPropValue.value;
                  if (ManagedObjectUtil.isOfType(parent, StoragePod.class)) {
                     podByDatastore.put(((ManagedObjectReference) dsPropValue.resourceObject).getValue(), parent);
                  }
               }
            }
         }
      }
      // Extract location of all disks for a VM.
      // 'config.files' holds the location of the files for this VM; the datastore name of the
      // vmx file is taken from the vmPathName.
      for (PropertyValue val : result) {
         if (val.propertyName.equals("config.files") && val.value != null) {
            FileInfo fileInfo = (FileInfo) val.value;
            String configFileDs = extractDatastoreName(fileInfo.vmPathName);
            // The vmx datastore is matched by name against the VM's datastores; if several share
            // the name, the last one found wins because the map entry is overwritten.
            if (configFileDs != null && dsPropValues != null) {
               for (PropertyValue dsPropValue : dsPropValues) {
                  if (dsPropValue.propertyName.equals("name") && dsPropValue.value.equals(configFileDs)) {
                     ManagedObjectReference ds = (ManagedObjectReference) dsPropValue.resourceObject;
                     retVal.datastoreByDiskId.put(VMX_DISK_ID, ds);
                     retVal.storagePodByDiskId.put(VMX_DISK_ID, podByDatastore.get(ds.getValue()));
                     retVal.diskNameByDiskId.put(VMX_DISK_ID, Util.getLocalizedString("vm.configFile"));
                  }
               }
            }
         }

         // 'config.hardware.device' holds the devices; each VirtualDisk has a
         // VirtualDevice.FileBackingInfo with the datastore of the disk
         if (val.propertyName.equals("config.hardware.device") && val.value != null) {
            VirtualDevice[] devices = (VirtualDevice[]) val.value;
            for (VirtualDevice device : devices) {
               if (device instanceof VirtualDisk) {
                  VirtualDisk disk = (VirtualDisk) device;
                  FileBackingInfo backing = (FileBackingInfo) disk.backing;
                  ManagedObjectReference ds = backing.datastore;
                  // Disks are keyed by their device key; the pod map may receive null for a
                  // datastore outside any pod.
                  retVal.datastoreByDiskId.put(disk.key, ds);
                  retVal.storagePodByDiskId.put(disk.key, podByDatastore.get(ds.getValue()));
                  retVal.diskNameByDiskId.put(disk.key, disk.deviceInfo.label);
                  if (Util.isPMemBacking(backing)) {
                     retVal.pmemDiskNameByDiskId.put(disk.key, disk.deviceInfo.label);
                  }
               }
            }
         }
      }

      return retVal;
   }

   /**
    * From RelocateSpec we extract the destination datastore for vmx and disks.
    */
   private DiskLocationInfo retriveDiskLocationInfo(ManagedObjectReference vm, RelocateSpec spec) throws Exception {
      // Builds the target placement from a relocate spec. One query reads the parents of the plain
      // datastores, and a second reads the SDRS settings of every pod involved, either directly
      // targeted or a parent of a targeted datastore. Each query is skipped when it has nothing to
      // ask about. Items with a null location get no entries, so given the stripped spec this
      // describes only what moves.
      DiskLocationInfo result = new DiskLocationInfo();
      result.vm = vm;

      // Collect all related datastore
      ManagedObjectReference[] datastores = collectDatastores(spec);

      PropertyValueMap parents = new PropertyValueMap();
      if (datastores.length > 0) {
         String[] properties = new String[] { "parent" };
         parents = QueryDataUtil.getPropertiesValue(_dataService, datastores, properties);
      }

      PropertyValueMap podInfo = new PropertyValueMap();
      ManagedObjectReference[] storagePods = collectStoragePods(spec, parents);
      if (storagePods.length > 0) {
         String[] properties = new String[] { POD_CONFIG_ENABLED, POD_VM_CONFIG };
         podInfo = QueryDataUtil.getPropertiesValue(_dataService, storagePods, properties);
      }

      // fill info for vmx file
      fillLocationInfo(vm, VMX_DISK_ID, spec.datastore, parents, podInfo, result);

      // fill info for disks
      if (spec.disk != null) {
         for (DiskLocator disk : spec.disk) {
            fillLocationInfo(vm, disk.diskId, disk.datastore, parents, podInfo, result);
         }
      }

      return result;
   }

   /**
    * We need to copy over disklabel to new org disklocationinfo since relocspec destination
    * doesn't have that.
    *
    * @param source
    *           current disk location info holding the disk names
    * @param destination
    *           new disk location info receiving the disk names
    */
   private void copyDiskNames(DiskLocationInfo source, DiskLocationInfo destination) {

      // Two passes are needed because an item targeting a pod appears only in storagePodByDiskId,
      // not in datastoreByDiskId.
      for (int diskId : destination.datastoreByDiskId.keySet()) {
         String diskName = source.diskNameByDiskId.get(diskId);
         if (diskName != null) {
            destination.diskNameByDiskId.put(diskId, diskName);
         }
      }
      for (int diskId : destination.storagePodByDiskId.keySet()) {
         String diskName = source.diskNameByDiskId.get(diskId);
         if (diskName != null) {
            destination.diskNameByDiskId.put(diskId, diskName);
         }
      }
   }

   /**
    * Collect storage pod info from relocate locations and their storage parents (in case of child
    * pod)
    */
   private ManagedObjectReference[] collectStoragePods(RelocateSpec spec, PropertyValueMap parents) {
      // Distinct pods from the vmx target, the disk targets, and the parents of targeted
      // datastores; order follows first appearance.
      ArrayList<ManagedObjectReference> result = new ArrayList<>();
      if (ManagedObjectUtil.isOfType(spec.datastore, StoragePod.class)) {
         result.add(spec.datastore);
      }
      if (spec.disk != null) {
         for (DiskLocator disk : spec.disk) {
            if (ManagedObjectUtil.isOfType(disk.datastore, StoragePod.class) &&
                  !result.contains(disk.datastore)) {
               result.add(disk.datastore);
            }
         }
      }
      for (PropertyValue propertyValue : parents.data.values()) {
         if (propertyValue.value != null) {
            ManagedObjectReference storage = (ManagedObjectReference) propertyValue.value;
            if (ManagedObjectUtil.isOfType(storage, StoragePod.class) && !result.contains(storage)) {
               result.add(storage);
            }
         }
      }
      return result.toArray(new ManagedObjectReference[0]);
   }

   /**
    * Collecting Datastore mo from RelocateSpec for later parent storage fetch
    */
   private ManagedObjectReference[] collectDatastores(RelocateSpec spec) {
      // Distinct plain datastores targeted by the vmx or disks, used for the single parent query.
      ArrayList<ManagedObjectReference> storages = new ArrayList<>();
      if (ManagedObjectUtil.isOfType(spec.datastore, Datastore.class)) {
         storages.add(spec.datastore);
      }
      if (spec.disk != null) {
         for (DiskLocator disk : spec.disk) {
            if (ManagedObjectUtil.isOfType(disk.datastore, Datastore.class)
                  && !storages.contains(disk.datastore)) {
               storages.add(disk.datastore);
            }
         }
      }
      return storages.toArray(new ManagedObjectReference[0]);
   }

   /**
    * Create a mapping between the file disk and it's location
    *
    * @param vm
    *           Vm 'owning' the disk
    * @param fileId
    *           disk id, or VMX_DISK_ID for the vmx file
    * @param location
    *           Datastore or a pod where the disk should be placed.
    * @param parents
    *           Properties map with key ('Datastore' mo) and value being their parent.
    * @param podInfo
    *           Properties map  with key ('StoragePod' mo) and their storage drs configuration.
    * @param result
    *           location info to fill
    */
   private void fillLocationInfo(ManagedObjectReference vm, int fileId,
         ManagedObjectReference location, PropertyValueMap parents, PropertyValueMap podInfo,
         DiskLocationInfo result) {
      // A pod target fills only the pod map; a datastore target fills the datastore map and, when
      // its parent is a pod, the pod map too.
      if (location == null) {
         return;
      }

      Boolean isStoragePod = ManagedObjectUtil.isOfType(location, StoragePod.class);
      if (isStoragePod) {
         result.storagePodByDiskId.put(fileId, location);
      } else {
         result.datastoreByDiskId.put(fileId, location);
         PropertyValue property = parents.getProperty(location, "parent");
         if (property != null) {
            ManagedObjectReference parent = (ManagedObjectReference) property.value;
            if (ManagedObjectUtil.isOfType(parent, StoragePod.class)) {
               // Datastore within a StoragePod
               result.storagePodByDiskId.put(fileId, parent);
            }
         }
      }

      // SDRS counts as off unless the pod reports it enabled; a datastore outside any pod stays
      // false.
      Boolean storagePodConfigEnabled = false;
      ManagedObjectReference storagePod = result.storagePodByDiskId.get(fileId);
      PropertyValue property = podInfo.getProperty(storagePod, POD_CONFIG_ENABLED);
      if (property != null && property.value != null) {
         storagePodConfigEnabled = (Boolean) property.value;
      }
      result.drsEnabledByDiskId.put(fileId, storagePodConfigEnabled);
      // A per-VM entry for this VM overrides the pod setting, and an entry with a null enabled
      // flag counts as enabled. Example: pod enabled and a vmConfig for this VM with enabled=false
      // gives false.
      if (storagePodConfigEnabled) { // if sdrs is not enabled no need to check other value
         property = podInfo.getProperty(storagePod, POD_VM_CONFIG);
         if (property != null && property.value != null) {
            VmConfigInfo[] configInfos = (VmConfigInfo[]) property.value;
            for (VmConfigInfo vmInfo : configInfos) {
               // Is there something specify vm level DRS configuration
               if (ManagedObjectUtil.areEqual(vmInfo.vm, vm)) {
                  boolean enabled = vmInfo.enabled == null || vmInfo.enabled.booleanValue();
                  result.drsEnabledByDiskId.put(fileId, enabled);
               }
            }
         }
      }
   }

   /**
    * Remove from RelocateSpec all disk/vmx that does not changed their location
    */
   private void stripUnchangedStorage(RelocateSpec spec, DiskLocationInfo currentLocation) {
      // vmx path
      if (!StorageValidationUtil.isDiskLocationChanged(VMX_DISK_ID, spec.datastore, currentLocation)) {
         // The vmx target is cleared when it matches the current location.
         spec.datastore = null;
      }
      // disks path
      if (spec.disk == null) {
         return;
      }
      ArrayList<DiskLocator> newDisks = new ArrayList<>();
      for (DiskLocator disk : spec.disk) {
         if (StorageValidationUtil.isDiskLocationChanged(disk.diskId, disk.datastore, currentLocation)) {
            newDisks.add(disk);
         }
      }
      // An all-unchanged disk list becomes null; the array is replaced only when some locators
      // were dropped.
      if (newDisks.isEmpty()) {
         spec.disk = null;
         return;
      }
      if (newDisks.size() != spec.disk.length) {
         spec.disk = newDisks.toArray(new DiskLocator[0]);
      }
   }

   /**
    * When the spec only sets a datastore, adds a disk locator on that datastore for every current
    * disk that is not a PMem disk.
    */
   private void padSpec(RelocateSpec spec, DiskLocationInfo currentDiskLocation) {
      // Padding happens only when the spec moves the vmx to a datastore and lists no disks. The
      // caller's spec is changed in place.
      if (spec.disk != null && spec.disk.length > 0) {
         return; // spec already contains disks relocation do not pad spec
      }
      if (spec.datastore == null) {
         return; // no datastore set on spec
      }
      ArrayList<DiskLocator> disks = new ArrayList<>();
      for (int diskId : currentDiskLocation.diskNameByDiskId.keySet()) {
         // Example: disk 2000 on a regular backing, disk 2001 already PMem, disk 2002 being
         // changed to a PMem backing by a device change: only 2000 gets a locator on the new
         // datastore.
         if (diskId == VMX_DISK_ID || currentDiskLocation.pmemDiskNameByDiskId.containsKey(diskId)) {
            continue;
         }

         // ignore disks that are changed to a PMem backing
         if (isDiskUpgradedToPmem(spec, diskId)) {
            continue;
         }
         DiskLocator disk = new DiskLocator();
         disk.diskId = diskId;
         disk.datastore = spec.datastore;
         disks.add(disk);
      }
      // If every disk was skipped, the disk list stays null.
      spec.disk = CollectionUtils.isEmpty(disks) ? null : disks.toArray(new DiskLocator[disks.size()]);
   }

   /**
    * True when a device change in the spec gives the disk with this key a PMem file backing.
    */
   private boolean isDiskUpgradedToPmem(RelocateSpec spec, int diskId) {
      if (spec.deviceChange == null) {
         return false;
      }
      for (VirtualDeviceSpec deviceChange: spec.deviceChange) {
         if (deviceChange != null && deviceChange.device instanceof VirtualDisk) {
            if (deviceChange.device.backing instanceof VirtualDevice.FileBackingInfo) {
               FileBackingInfo deviceSpecBacking = (FileBackingInfo)deviceChange.device.backing;
               if (Util.isPMemBacking(deviceSpecBacking) && deviceChange.device.key == diskId) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * Copies only the vmx target and a new disk array holding the same locator objects; host, pool
    * and other fields are not copied, so the clone describes storage only. An empty disk array
    * becomes null.
    */
   private RelocateSpec cloneStorage(RelocateSpec spec) {
      RelocateSpec result = new RelocateSpec();

      result.datastore = spec.datastore;

      List<DiskLocator> copy = new ArrayList<>();
      if (spec.disk != null) {
         // storage was changed
         for (DiskLocator diskLocator : spec.disk) {
            copy.add(diskLocator);
         }
         result.disk = CollectionUtils.isEmpty(copy) ? null : copy.toArray(new DiskLocator[copy.size()]);
      }
      return result;
   }

   /**
    * Source of the current time.
    */
   interface TimeSource {

      /**
       * Returns the current time in milliseconds.
       */
      long currentTimeMillis();
   }

}
