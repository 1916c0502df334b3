/*
 * Validates a batch of VM relocation requests and returns one ValidationResult per input pair, in
 * input order. For each pair, execute can read the VM's current disk placement and expand a
 * datastore-only target into per-disk targets. It then works out where each moved disk would land
 * and runs fault tolerance checks. After that it either asks storage DRS for placement
 * recommendations straight away, or submits an asynchronous checkRelocate task to the server's
 * ProvisioningChecker. Once every pair has been handled, it polls all submitted tasks until each
 * ends in success or error. It then merges their Result arrays into the ValidationResult of the VM
 * that owns each task.
 */
package com.vmware.vsphere.client.vm.migration.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine.FaultToleranceState;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.cluster.DrsFaults;
import com.vmware.vim.binding.vim.cluster.DrsFaults.FaultsByVm;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec;
import com.vmware.vim.binding.vim.storageDrs.PodSelectionSpec.VmPodConfig;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementResult;
import com.vmware.vim.binding.vim.storageDrs.StoragePlacementSpec;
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
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.QueryUtil.PropertyValueMap;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.data.QueryDataUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.ServiceLocatorFactory;
import com.vmware.vsphere.client.vm.check.CheckType;
import com.vmware.vsphere.client.vm.check.SdrsResult;
import com.vmware.vsphere.client.vm.migration.LocationSpec;
import com.vmware.vsphere.client.vm.migration.LocationSpecPair;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageRecommendationsValidator;
import com.vmware.vsphere.client.vm.storageDrs.impl.StorageValidationUtil;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instance state is shared by all the private helpers. The collections created in the constructor
 * are filled by execute and are never cleared.
 */
class VmLocationSpecValidator {
   private DataService _dataService;
   private TaskMonitor _taskMonitor;

   /**
    * Input pairs, processed in array order. padSpec and buildRelatedPodSpec write back into each
    * pair's relocateSpec, so the caller's specs are changed by validation.
    */
   private LocationSpecPair[] _locationSpecs;
   /**
    * Holds exactly one entry per input pair, added before any check runs. This lets helpers that
    * only know the VM reference find its entry through findValidationResultFor.
    */
   private ArrayList<ValidationResult> _validationResults = null;
   /**
    * Keyed by server GUID. A null checker can be stored, but get then returns null, so a missing
    * checker is looked up again on the next request for that server.
    */
   private HashMap<String, ProvisioningChecker> _provisioningCheckerByVcServerCache = null;

   /**
    * Keyed by ManagedObjectUtil.morefToString of the task rather than by the reference itself.
    * gatherTaskResults looks entries up the same way from TaskInfo.task.
    */
   private HashMap<String,ManagedObjectReference> _vmBySubmittedTask = null;
   /**
    * Tasks not yet seen in a finished state. monitorTasks removes each one as it completes, so the
    * set is empty when execute returns normally.
    */
   private Set<ManagedObjectReference> _submittedTasks = null;
   /**
    * Written by monitorTasks and read by gatherTaskResults. It stays null until execute reaches
    * the monitoring step.
    */
   private List<TaskInfo> _completedTaskInfos = null;

   private final ServiceLocatorFactory _serviceLocatorFactory;
   private static Log _logger = LogFactory.getLog(VmLocationSpecValidator.class);

   /**
    * Pseudo disk id for the VM configuration files. In DiskLocationInfo maps it keys the location
    * given by RelocateSpec.datastore, while real disks are keyed by their device key.
    */
   private static int VMX_DISK_ID = -1;

   /**
    * Only stores collaborators and allocates the per-run collections; no server calls are made
    * until execute.
    */
   public VmLocationSpecValidator(DataService dataService, TaskMonitor taskMonitor,
                             ServiceLocatorFactory serviceLocatorFactory,
                             LocationSpecPair[] locationSpecPairs) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _locationSpecs = locationSpecPairs;
      _serviceLocatorFactory = serviceLocatorFactory;
      _validationResults = new ArrayList<ValidationResult>();
      _vmBySubmittedTask = new HashMap<String, ManagedObjectReference>();
      _submittedTasks = new HashSet<ManagedObjectReference>();
      _provisioningCheckerByVcServerCache = new HashMap<String, ProvisioningChecker>();
   }

   /**
    * Validate LocationSpecs of a VM. This method checks the VM based on
    * checkTypes criteria and fills the appropriate errors/warnings in the
    * results
    *
    * @return array of all ValidationResult objects
    */
   public ValidationResult[] execute() throws Exception {
      long startTime = System.currentTimeMillis();
      for (LocationSpecPair entitySpec : _locationSpecs) {
         // The result is created and added before the null check. This way a pair with a null
         // entity still gets its own entry, carrying an invalid-entity fault.
         ValidationResult validationResult = newValidationResultFor(entitySpec.entity);
         _validationResults.add(validationResult);

         if (entitySpec.entity != null) {
            try {
               // Any exception from here to the end of the checks is logged and stored as this
               // pair's error, and the loop moves on to the next pair.
               Util.validateLocationSpec(entitySpec.spec);

               ManagedObjectReference vm = entitySpec.entity;
               LocationSpec locationSpec = entitySpec.spec;

               Util.populateVcServiceIfNeeded(entitySpec, _serviceLocatorFactory);
               Util.keepCurrentVmPoolIfPossible(entitySpec, _dataService);

               RelocateSpec strippedSpec = null;
               DiskLocationInfo diskLocation = null;
               DiskLocationInfo newDiskLocation = null;

               // Storage placement is only examined when datastore or storage pod tests were
               // requested. Otherwise the three DiskLocationInfo/spec values stay null and are
               // never read.
               boolean isStorageValidated = isStorageValidated(locationSpec);

               if (isStorageValidated) {
                  // Current placement comes from the VM itself: the config file datastore under
                  // VMX_DISK_ID and each virtual disk under its device key.
                  diskLocation = retriveDiskLocationInfo(vm);
                  // Padding runs on the caller's spec before cloning, so a datastore-only request
                  // becomes per-disk locators in both the real spec and the copy.
                  padSpec(locationSpec.relocateSpec, diskLocation);
                  strippedSpec = cloneStorage(locationSpec.relocateSpec);
                  // Stripping works on the copy, so the real spec keeps its full locator list for
                  // checkRelocate while the copy keeps only targets that differ from the current
                  // placement.
                  stripUnchangedStorage(strippedSpec, diskLocation);

                  // Built from the stripped copy, so it only has entries for disks that actually
                  // move. Names are copied afterwards so messages can show disk labels.
                  newDiskLocation = retriveDiskLocationInfo(vm, strippedSpec);
                  copyDiskNames(diskLocation, newDiskLocation);
               }

               if (executeFtChecks(vm, locationSpec)) {
                  // Storage DRS is used when storage is validated and a pod is involved, either
                  // named directly as a target or owning a DRS-enabled new location. A powered-on
                  // move to another host is excluded. For example, a powered-on VM moving from
                  // host A to host B with a pod target still goes through checkRelocate.
                  if (isStorageValidated
                        && (isStoragePodInvolved(locationSpec.relocateSpec)
                              || isStoragePodInvolved(newDiskLocation))
                        && (!isXVmotion(vm, locationSpec, newDiskLocation))) {
                     executeSdrsChecks(vm, locationSpec, strippedSpec, diskLocation, newDiskLocation);
                  } else {
                     executeRelocateChecks(vm, locationSpec);
                  }
               } else {
                  // There was an error in the FT checks and the results are filled in the
                  // validation results.
                  continue;
               }
            } catch (Exception e) {
               _logger.error("Error found during validation: ", e);
               // The exception is converted into a MethodFault so the caller sees it as this
               // entity's error rather than a failure of the whole batch.
               validationResult.error = MixedUtil.getMethodFault(e);
            }
         } else {
            validationResult.error = Util.getInvalidEntityFault();
         }
      }
      // Monitor Relocate tasks if any.
      _completedTaskInfos = monitorTasks(_submittedTasks);
      gatherTaskResults();
      return _validationResults.toArray(new ValidationResult[0]);
   }

   /**
    * Monitors the provisioning checker tasks till they complete and returns an
    * array of TaskInfos. The results of the Task info are used to obtain
    * errors/warnings for the Relocate check of the VM.
    */
   private List<TaskInfo> monitorTasks(Set<ManagedObjectReference> tasks) throws Exception {
      // Returns the final TaskInfo of every task in the order they were seen to finish. The given
      // set is emptied as a side effect.
      List<TaskInfo> result = new ArrayList<TaskInfo>();
      // Initial wait time - in milliseconds.
      int sleepTimeInMs = 100;
      int maxSleepTimeInMs = 1000;
      while (!tasks.isEmpty()) {
         try {
            // Back-off between polls doubles up to the cap: 100, 200, 400, 800, then 1000 ms for
            // every later round. The loop only exits once every task has reached success or error.
            Thread.sleep(Math.min(sleepTimeInMs, maxSleepTimeInMs));
            sleepTimeInMs = Math.min(sleepTimeInMs * 2, maxSleepTimeInMs);
         } catch (InterruptedException e) {
            // The thread was interrupted, don't care, we will keep waiting.
         }

         // Query for TaskInfo Properties of incomplete tasks.
         ManagedObjectReference[] incompleteTasksArr = tasks.toArray(new ManagedObjectReference[0]);
         // One batched property query per round covers every task still pending.
         PropertyValue[] propertyValues = QueryUtil.getProperty(_dataService, incompleteTasksArr,
               "info");

         for (PropertyValue propValue : propertyValues) {
            ManagedObjectReference task = (ManagedObjectReference) propValue.resourceObject;
            TaskInfo info = (TaskInfo) propValue.value;

            if (isTaskCompleted(info)) {
               result.add(info);
               tasks.remove(task);
            }
         }
      }
      return result;
   }

   /**
    * A task counts as finished only in state success or error. A missing TaskInfo, or one still
    * queued or running, keeps it in the pending set.
    */
   private static boolean isTaskCompleted(TaskInfo info) {
      if (info == null) {
         return false;
      }

      if (info.state != TaskInfo.State.error && info.state != TaskInfo.State.success) {
         return false;
      }

      return true;
   }

   /**
    * True when testsToRun includes datastoreTests or storagePodTests. Only then does execute read
    * and reshape storage placement.
    */
   private static boolean isStorageValidated(LocationSpec spec) {
      boolean hasDatastoreTests = ArrayUtil.contains(CheckType.datastoreTests, spec.testsToRun);
      boolean hasStoragePodTests = ArrayUtil.contains(CheckType.storagePodTests, spec.testsToRun);
      return hasDatastoreTests || hasStoragePodTests;
   }

   /**
    * Executes Provisioning check of type relocate on the VM. If
    * ProvisioningChecker object is available, checkRelocate API is called to
    * check for VM entity
    */
   private void executeRelocateChecks(ManagedObjectReference entity, LocationSpec spec) throws Exception {
      // storagePodTests is never passed to checkRelocate, so when it is the only requested test
      // nothing would remain to run and no task is submitted. For example, [storagePodTests,
      // resourcePoolTests] still submits a task, with only resourcePoolTests left.
      boolean skip = ArrayUtil.contains(CheckType.storagePodTests, spec.testsToRun) &&
            spec.testsToRun.length == 1;
      if (!skip) {
         ProvisioningChecker checker = getProvisioningChecker(entity.getServerGuid());
         submitCheckRelocateTask(entity, spec, checker);
      }
   }

   /**
    * Returns false only after recording an error for the VM, which tells execute to skip further
    * checks for it. A warning still returns true. Runs only when resourcePoolTests is requested.
    */
   private boolean executeFtChecks(ManagedObjectReference vm, LocationSpec locationSpec)
         throws Exception
   {
      if (!ArrayUtil.contains(CheckType.resourcePoolTests, locationSpec.testsToRun)) {
         return true;
      }

      RelocateSpec spec = locationSpec.relocateSpec;

      // Query for the properties needed to determine if Fault Tolerance is enabled
      PropertyValue[] vmProps = QueryUtil.getProperties(_dataService, vm,
            new String[] { PROPERTY_VM_FT_INFO, PROPERTY_VM_FT_STATE, PROPERTY_VM_RP });

      FaultToleranceConfigInfo ftInfo = null;
      FaultToleranceState ftState = null;
      ManagedObjectReference vmPool = null;

      for (PropertyValue val : vmProps) {
         if (val.propertyName.equals(PROPERTY_VM_FT_INFO)) {
            ftInfo = (FaultToleranceConfigInfo) val.value;
         } else if (val.propertyName.equals(PROPERTY_VM_FT_STATE)) {
            ftState = (FaultToleranceState) val.value;
         } else if (val.propertyName.equals(PROPERTY_VM_RP)) {
            vmPool = (ManagedObjectReference) val.value;
         }
      }

      // FT counts as configured when the state is present and not notConfigured. Role 1 marks the
      // primary and any higher role a secondary; for example, state running with role 2 is treated
      // as a secondary.
      boolean isFtConfigured = (ftState != null && ftState != FaultToleranceState.notConfigured);
      boolean isPrimary = isFtConfigured && (ftInfo != null && ftInfo.role == 1);
      boolean isSecondary = isFtConfigured && (ftInfo != null && ftInfo.role > 1);

      if (!isPrimary && !isSecondary) {
         // This is not an FT virtual machine.
         return true;
      }

      Result result = null;
      // The target cluster comes from the requested pool if one is given, otherwise from the
      // requested host. When both are null it is null and no cluster move is detected.
      ManagedObjectReference sourceCluster = getComputeResourceFor(vmPool);
      ManagedObjectReference targetCluster = getComputeResourceFor(spec.pool != null ? spec.pool : spec.host);

      // Any resolved target cluster different from the source cluster is an error for both primary
      // and secondary VMs.
      if (targetCluster != null && !targetCluster.equals(sourceCluster)) {
         // Move to another cluster is not allowed.
         result = newResultFor(vm, spec.host, true /* isError */, "error.migrateFtVmOutsideCluster");
         setValidationResultFor(vm, result);
         return false;
      } else if (spec.pool != null && !spec.pool.equals(vmPool)) {
         // Changing resource pool is allowed for primary VMs but not for secondary VMs.
         if (isSecondary) {
            result = newResultFor(vm, spec.host, true /* isError */, "error.migrateSecondaryVmOutsidePool");
            setValidationResultFor(vm, result);
            return false;
         }

         result = newResultFor(vm, spec.host, false /* isError */, "warning.migratePrimaryVmToNewPool");
         setValidationResultFor(vm, result);
      }

      return true;
   }

   /**
    * Resolves a pool, vApp or host to its compute resource through one property query. Pools and
    * vApps use their "owner" property and hosts their "parent" property. Any other type throws
    * IllegalArgumentException, which execute turns into the entity's error. A null entity yields
    * null.
    */
   private ManagedObjectReference getComputeResourceFor(ManagedObjectReference entity)
         throws Exception
   {
      if (entity == null) {
         return null;
      }

      String propName = null;

      if (ManagedObjectUtil.isOfType(entity, ResourcePool.class) ||
          ManagedObjectUtil.isOfType(entity, VirtualApp.class))
      {
         propName = PROPERTY_RP_CR;
      } else if (ManagedObjectUtil.isOfType(entity, HostSystem.class)) {
         propName = PROPERTY_HOST_CR;
      } else {
         // Invalid entity type.
         _logger.error("Invalid entity type: " + entity.getType());
         String errorMsg = ResourceUtil.getString(
            Util.VM_SERVICE_STRINGS, "error.invalidEntityType", new String[] {entity.getType()}, getClass().getClassLoader());
         throw new IllegalArgumentException(errorMsg);
      }

      PropertyValueMap props = QueryDataUtil.getPropertiesValue(_dataService,
            new ManagedObjectReference[] { entity }, new String[] { propName });

      PropertyValue cr = props.getProperty(entity, propName);
      return (ManagedObjectReference) cr.value;
   }

   /**
    * Without storagePodTests, only the sanity checks run and a "not validated" warning is added.
    * With them, the sanity checks run without the warning. Storage DRS is then asked for
    * recommendations using a pod spec built from the relocate spec, and its result is appended as
    * another Result.
    */
   private void executeSdrsChecks(ManagedObjectReference entity, LocationSpec spec, RelocateSpec strippedSpec,
                                  DiskLocationInfo currentDiskLocation, DiskLocationInfo newDiskLocation) throws Exception
   {
      if (!ArrayUtil.contains(CheckType.storagePodTests, spec.testsToRun)) {
         executeSdrSanityChecks(entity, spec, strippedSpec, currentDiskLocation, newDiskLocation, true);
         return;
      }

      executeSdrSanityChecks(entity, spec, strippedSpec, currentDiskLocation, newDiskLocation, false);
      PodSelectionSpec podSpec = buildRelatedPodSpec(entity, spec, currentDiskLocation, newDiskLocation);
      Result checkResult = validateStorageDrsRecomendations(entity, spec, podSpec);
      setValidationResultFor(entity, checkResult);
   }

   /**
    * Each step stops at the first result it records. addWarning is false when the caller will run
    * real storage DRS validation right after.
    */
   private void executeSdrSanityChecks(ManagedObjectReference entity, LocationSpec spec, RelocateSpec strippedSpec,
                                       DiskLocationInfo currentDiskLocation,
                                       DiskLocationInfo newDiskLocation,
                                       boolean addWarning)
         throws Exception {
      Result checkResult = null;

      // This compares the full, unstripped spec with the current placement. Its result is only
      // recorded when nothing is left after stripping; otherwise it is replaced by the next check.
      checkResult = StorageValidationUtil.checkStorageIsDifferent(spec.relocateSpec, currentDiskLocation, true);
      //No more checks if no storage has been specified
      if (!StorageValidationUtil.isStorageSpecified(strippedSpec)) {
         setValidationResultFor(entity, checkResult);
         return;
      }

      // A non-null result from the disabled-pod check is recorded and ends the sanity checks.
      checkResult = StorageValidationUtil.checkForDisabledStoragePods(strippedSpec, newDiskLocation);
      if (checkResult != null) {
         setValidationResultFor(entity, checkResult);
         return;
      }

      if (!addWarning) {
         return;
      }

      // Signals that the pod placement was not validated, tied to the requested host.
      checkResult = newValidationSkippedCheckResult(entity, spec.relocateSpec.host);
      setValidationResultFor(entity, checkResult);
   }

   private Result newValidationSkippedCheckResult(ManagedObjectReference vm,
                                                  ManagedObjectReference host) {
      Result result = new Result();
      MethodFault fault = new MethodFault();
      fault.setMessage(Util.getLocalizedString("warning.storagePodNoValidation"));
      result.warning = new MethodFault[] { fault };
      result.vm = vm;
      result.host = host;
      return result;
   }

   /**
    * Splits the relocate spec into fixed datastore targets and pod selections, and changes the
    * caller's relocateSpec in place. A pod given as the config target is cleared from
    * relocateSpec.datastore. relocateSpec.disk keeps only locators that point at plain datastores,
    * while pod targets move into the returned PodSelectionSpec. podConfigs holds one VmPodConfig
    * per pod; podDisks collects the disk locators for each config.
    */
   private PodSelectionSpec buildRelatedPodSpec(ManagedObjectReference vm, LocationSpec locationSpec,
                                                DiskLocationInfo currentDiskLocation,
                                                DiskLocationInfo newDiskLocation)
         throws MethodFault {
      RelocateSpec relocSpec = locationSpec.relocateSpec;
      PodSelectionSpec podSpec = new PodSelectionSpec();
      HashMap<ManagedObjectReference, VmPodConfig> podConfigs = new HashMap<ManagedObjectReference, VmPodConfig>();
      HashMap<VmPodConfig, ArrayList<PodSelectionSpec.DiskLocator>> podDisks = new HashMap<VmPodConfig, ArrayList<PodSelectionSpec.DiskLocator>>();

      if (ManagedObjectUtil.isOfType(relocSpec.datastore, StoragePod.class)) {
         ManagedObjectReference pod = relocSpec.datastore;
         // The pod becomes the config file target only when the config files' location changes;
         // relocSpec.datastore is cleared either way.
         Boolean podChanged = StorageValidationUtil.isDiskLocationChanged(VMX_DISK_ID, pod, currentDiskLocation);
         podSpec.storagePod = podChanged ? relocSpec.datastore : null;
         relocSpec.datastore = null;
      } else {
         //disable entity pod in case a destination datastore is selected
         VmPodConfig podConfig = maybeDisablePodDrs(VMX_DISK_ID, vm, newDiskLocation, podConfigs);
         podSpec.storagePod = podConfig != null ? podConfig.storagePod : null;
      }

      if (relocSpec.disk != null) {
         ArrayList<DiskLocator> fixedDisks = new ArrayList<DiskLocator>();

         // disable assigned pods in case destination datastores are selected
         VmPodConfig podConfig = null;
         for (DiskLocator disk : relocSpec.disk) {
            // Fixed datastore targets stay in the relocate spec. If their pod has DRS enabled for
            // this VM, DRS is switched off for the VM there and the disk is listed under that
            // pod's config.
            if (ManagedObjectUtil.isOfType(disk.datastore, Datastore.class)) {
               fixedDisks.add(disk);
               //disable entity pod in case a destination datastore is selected
               podConfig = maybeDisablePodDrs(disk.diskId, vm, newDiskLocation, podConfigs);
               addDiskLocator(podConfig, disk.diskId, disk.diskBackingInfo, disk.profile, podDisks);
            } else {
               ManagedObjectReference pod = disk.datastore;
               Boolean podChanged = StorageValidationUtil.isDiskLocationChanged(disk.diskId, pod, currentDiskLocation);
               // Pod targets are added only when the disk changes pod or carries a profile. For
               // example, a disk already in pod P, targeted at P with no profile, is dropped
               // entirely.
               if (podChanged || disk.profile != null) {
                  podConfig = getPodConfig(pod, podConfigs);
                  addDiskLocator(podConfig, disk.diskId, disk.diskBackingInfo, disk.profile, podDisks);
               }
            }
         }
         // From here on relocSpec.disk only names plain datastores. The caller's spec is passed to
         // storage DRS in this reduced form.
         relocSpec.disk = (DiskLocator[]) ArrayUtil.toArrayOrNull(fixedDisks, DiskLocator.class);
      }

      // Each collected pod config gets the disks gathered for it and becomes part of the initial
      // VM configuration sent with the pod spec.
      if (!podConfigs.isEmpty()) {
         ArrayList<VmPodConfig> initalVmPodConfigs = new ArrayList<VmPodConfig>();

         for (ManagedObjectReference pod : podConfigs.keySet()) {
            VmPodConfig podConfig = podConfigs.get(pod);
            ArrayList<PodSelectionSpec.DiskLocator> disks = podDisks.get(podConfig);
            podConfig.disk = (PodSelectionSpec.DiskLocator[]) ArrayUtil.toArrayOrNull(disks, PodSelectionSpec.DiskLocator.class);
            initalVmPodConfigs.add(podConfig);
         }
         podSpec.initialVmConfig = (VmPodConfig[]) ArrayUtil.toArrayOrNull(initalVmPodConfigs, VmPodConfig.class);
      }

      return podSpec;
   }

   /**
    * The config file pseudo-disk is never listed as a pod disk, since its pod is carried by
    * podSpec.storagePod. A null config means the disk's pod needs no DRS change, so nothing is
    * added.
    */
   private void addDiskLocator(VmPodConfig podConfig, int diskId, BackingInfo diskBacking,
                               ProfileSpec[] profile, HashMap<VmPodConfig, ArrayList<PodSelectionSpec.DiskLocator>> podDisks) {
      if (diskId == VMX_DISK_ID) return;
      //Don't add disk to any pod in case the VM is not disabled for DRS (no pods involved)
      if (podConfig == null) return;
      ArrayList<PodSelectionSpec.DiskLocator> disks = getPodDisks(podConfig, podDisks);
      PodSelectionSpec.DiskLocator podDiskLocator = new PodSelectionSpec.DiskLocator();
      podDiskLocator.diskId = diskId;
      podDiskLocator.diskBackingInfo = diskBacking;
      podDiskLocator.profile = profile;
      disks.add(podDiskLocator);
   }

   /**
    * Returns the one config kept per pod, creating it on first use. A new config carries no per-VM
    * override, which leaves DRS enabled for the VM.
    */
   private VmPodConfig getPodConfig(ManagedObjectReference storagePod, Map<ManagedObjectReference, VmPodConfig> podConfigs) {
      VmPodConfig podConfig = podConfigs.get(storagePod);
      if (podConfig == null) {
         podConfig = newVmPodConfig(storagePod);
         podConfigs.put(storagePod, podConfig);
      }
      return podConfig;
   }

   private ArrayList<PodSelectionSpec.DiskLocator> getPodDisks(VmPodConfig podConfig, HashMap<VmPodConfig, ArrayList<PodSelectionSpec.DiskLocator>> podDisks) {
      ArrayList<PodSelectionSpec.DiskLocator> disks = podDisks.get(podConfig);
      if (disks == null) {
         disks = new ArrayList<PodSelectionSpec.DiskLocator>();
         podDisks.put(podConfig, disks);
      }
      return disks;
   }

   /**
    * Acts only when the new location data says DRS is effectively on for this disk. It then turns
    * DRS off for the VM in that disk's pod and returns the pod's config; otherwise it returns null
    * and changes nothing.
    */
   private VmPodConfig maybeDisablePodDrs(int diskId, ManagedObjectReference vm,
                                          DiskLocationInfo newDiskLocation, Map<ManagedObjectReference, VmPodConfig> podConfigs) {
      Boolean drsEnabled = newDiskLocation.drsEnabledByDiskId.get(diskId);
      if (drsEnabled != null && drsEnabled.booleanValue()) {
         ManagedObjectReference storagePod = newDiskLocation.storagePodByDiskId.get(diskId);
         VmPodConfig podConfig = getPodConfig(storagePod, podConfigs);
         setPodDrs(podConfig, vm, false);
         return podConfig;
      }
      return null;
   }

   private VmPodConfig newVmPodConfig(ManagedObjectReference storagePod) {
      return newVmPodConfig(storagePod, null, true);
   }

   private VmPodConfig newVmPodConfig(ManagedObjectReference storagePod,
                                      ManagedObjectReference vm, boolean drsEnabled) {
      VmPodConfig result = new VmPodConfig();
      result.storagePod = storagePod;
      setPodDrs(result, vm, drsEnabled);
      return result;
   }

   /**
    * Four cases. An existing override plus enable removes the override. An existing override plus
    * disable sets it to false. No override plus disable creates one for the VM. No override plus
    * enable leaves the config as it is, which is why newVmPodConfig(storagePod) never stores a
    * null VM.
    */
   private void setPodDrs(VmPodConfig podConfig, ManagedObjectReference vm, boolean drsEnabled) {
      if (podConfig.vmConfig != null) {
         if (drsEnabled) {
            podConfig.vmConfig = null;
         } else {
            podConfig.vmConfig.enabled = false;
         }
      } else if (!drsEnabled) {
         podConfig.vmConfig = new VmConfigInfo();
         podConfig.vmConfig.enabled = drsEnabled;
         podConfig.vmConfig.vm = vm;
      }
   }

   /**
    * True only when storage moves to a plain datastore, a pool or host is requested, the VM's
    * current host differs from the requested host, and the VM is powered on. Pod-only targets sit
    * in storagePodByDiskId, not datastoreByDiskId, so they count as unchanged storage here.
    */
   private boolean isXVmotion(ManagedObjectReference vm, LocationSpec locationSpec, DiskLocationInfo newDiskLocation) throws Exception {
      boolean isStorageUnchanged = newDiskLocation.datastoreByDiskId.isEmpty();
      ManagedObjectReference destinationPool = locationSpec.relocateSpec.pool;
      ManagedObjectReference destinationHost = locationSpec.relocateSpec.host;
      boolean isComputeResourceUnchanged = (destinationPool == null) && (destinationHost == null);
      if (isStorageUnchanged || isComputeResourceUnchanged) {
         return false;
      }

      // Current host and power state are fetched together in one query.
      PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService, new ManagedObjectReference[]{vm}, new String[]{PROPERTY_VM_HOST, PROPERTY_VM_POWER_STATE});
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
    * True when the config target or any disk target is itself a storage pod. Datastores inside
    * pods are covered by the DiskLocationInfo overload instead.
    */
   private boolean isStoragePodInvolved(RelocateSpec relocSpec){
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
    * True when any new location has DRS effectively enabled for this VM, which includes plain
    * datastore targets that belong to a DRS-enabled pod.
    */
   private boolean isStoragePodInvolved(DiskLocationInfo newDiskLocation){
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
    * Builds a Result holding one localized fault, placed in error or warning depending on isError.
    */
   private Result newResultFor(ManagedObjectReference vm, ManagedObjectReference host,
                               boolean isError, String descKey) {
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
    * Maps each finished task back to its VM through the task reference string; tasks whose VM has
    * no entry are skipped. A successful task appends its Result array to the results already
    * recorded, while a failed task replaces the entity's error with a new fault whose cause is the
    * task error.
    */
   private void gatherTaskResults() {
      ValidationResult result = null;
      for (TaskInfo taskInfo : _completedTaskInfos) {
         ManagedObjectReference entity = _vmBySubmittedTask.get(ManagedObjectUtil.morefToString(taskInfo.task));
         result = findValidationResultFor(entity);
         if (result == null) {
            continue;
         }

         if (taskInfo.state == TaskInfo.State.success) {
            result.result = ArrayUtils.addAll((Object[]) result.result, (Result[]) taskInfo.result);
         } else {
            MethodFault fault = new MethodFault();
            fault.initCause(taskInfo.error);
            result.error = fault;
         }
      }
   }

   /**
    * One checker per server GUID is reused for every VM of that server in the batch. When none can
    * be obtained, an Exception with a localized message is thrown, which execute records as the
    * pair's error.
    */
   private ProvisioningChecker getProvisioningChecker(String serverGuid)
         throws Exception {
      ProvisioningChecker checker = _provisioningCheckerByVcServerCache.get(serverGuid);
      if (checker == null) {
         checker = getProvisioningCheckerFromVCService(serverGuid);
         _provisioningCheckerByVcServerCache.put(serverGuid, checker);
      }

      if (checker == null) {
         _logger.error("No Provisioning checker found for VC service, guid = " + serverGuid);
         String errorMsg = ResourceUtil.getString(
            Util.VM_SERVICE_STRINGS, "error.provisioningCheckerNotFound", getClass().getClassLoader());
         throw new Exception(errorMsg);
      }

      return checker;
   }

   /**
    * storagePodTests is removed before submission. If no tests remain, null is passed as the test
    * list. The task is registered in both tracking structures so monitorTasks can wait for it and
    * gatherTaskResults can map it back; exceptions are logged and rethrown to execute.
    */
   private void submitCheckRelocateTask(ManagedObjectReference entity,
         LocationSpec locationSpec, ProvisioningChecker checker)
         throws Exception {
      try {
         String[] testsToRun = convertTestTypesToStrings(locationSpec.testsToRun, new CheckType[] { CheckType.storagePodTests });
         ManagedObjectReference taskRef = checker.checkRelocate(entity, locationSpec.relocateSpec, testsToRun);
         _submittedTasks.add(taskRef);
         _vmBySubmittedTask.put(ManagedObjectUtil.morefToString(taskRef), entity);
      } catch (InvalidState e) {
         _logger.error(
               "InvalidState exception received for checkRelocate for VM "
                     + ManagedObjectUtil.morefToString(entity));
         throw e;
      } catch (Exception e) {
         _logger.error("Exception occurred for checkRelocate of VM "
               + ManagedObjectUtil.morefToString(entity));
         throw e;
      }
   }

   /**
    * Returns null rather than an empty array when nothing survives. For example, [storagePodTests]
    * with storagePodTests skipped gives null, and a null or empty input also gives null.
    */
   private String[] convertTestTypesToStrings(CheckType[] testTypes, CheckType[] skip) {
      ArrayList<String> tests = new ArrayList<String>();
      if (testTypes != null && testTypes.length > 0) {
         for (CheckType testType : testTypes) {
            if (!ArrayUtil.contains(testType, skip)) {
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
    * Finds ValidationResult object in the list of already generated results for
    * a given VM managed object reference
    *
    * @param entity - VM to search
    * @return ValidationResult for this VM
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
    * Appends checkResult to the entity's result array. Passing null instead clears every result
    * recorded so far for that entity. Entities without an entry are ignored.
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

   /**
    * Extract the ProvisioningChecker from the ServiceInstanceContent of the VcService.
    *
    * @return the ProvisioningChecker, or null if the VcService or its content is unavailable.
    */
   private ProvisioningChecker getProvisioningCheckerFromVCService(
         String serverGuid) throws Exception {

      VcService vcService = VimSessionUtil.getService(serverGuid);
      if (vcService == null) {
         _logger.error("Could not get VcService for guid " + serverGuid);
         return null;
      }
      ServiceInstanceContent content = vcService.getServiceInstanceContent();

      if (content == null) {
         _logger.error("ServiceInstanceContent found null for VC service guid "
               + serverGuid);
         return null;
      }
      ProvisioningChecker checker = (ProvisioningChecker) ManagedObjectUtil
            .getManagedObject(content.vmProvisioningChecker);

      return checker;
   }

   /**
    * Sends a relocate-type placement request to storage DRS using the relocate spec already
    * reduced by buildRelatedPodSpec and the pod selection built from it. Recommendations listed in
    * cancelRecommendations are cancelled first. Any exception is turned into a placement result
    * carrying the fault, so storage DRS failures show up as a result rather than as the entity's
    * error.
    */
   private SdrsResult validateStorageDrsRecomendations(ManagedObjectReference vm, LocationSpec locationSpec, PodSelectionSpec podSpec) throws Exception
   {
      SdrsResult retVal = new SdrsResult();
      StoragePlacementSpec placementSpec = new StoragePlacementSpec();
      placementSpec.type = StoragePlacementSpec.PlacementType.relocate.toString();
      placementSpec.relocateSpec = locationSpec.relocateSpec;
      placementSpec.host = locationSpec.relocateSpec.host;
      placementSpec.resourcePool = locationSpec.relocateSpec.pool;
      placementSpec.vm = vm;
      placementSpec.priority = locationSpec.priority;
      placementSpec.podSelectionSpec = podSpec;
      // Resource lease of 180 seconds for the placement request.
      placementSpec.resourceLeaseDurationSec = 180;

      ManagedObjectReference target = vm;

      StorageRecommendationsValidator drsValidator = new StorageRecommendationsValidator(target, placementSpec);
      try {
         drsValidator.cancelDatastoreRecommendations(locationSpec.cancelRecommendations, true);
         retVal.result = drsValidator.getDatastoreRecomendations();
      } catch (Exception e) {
         _logger.error("Exception happened when requested recommendations: ", e);
         _logger.debug("Will convert the exception info DrsFaults instance");
         retVal.result = newStoragePlacementResult(vm, e);
      }

      retVal.vm = vm;
      retVal.host = locationSpec.relocateSpec.host;
      return retVal;
   }

   /**
    * Wraps the exception's MethodFault as the only fault of this VM inside a DrsFaults, with no
    * recommendations.
    */
   private StoragePlacementResult newStoragePlacementResult(ManagedObjectReference vm, Exception e) {
      MethodFault fault = MixedUtil.getMethodFault(e);
      FaultsByVm vmFaults = new FaultsByVm(vm, new MethodFault[]{fault});
      DrsFaults drsFaults = new DrsFaults(null, new FaultsByVm[]{vmFaults});
      StoragePlacementResult retVal = new StoragePlacementResult(null, drsFaults, null);
      return retVal;
   }

   /**
    * The match is greedy, taking everything between the first '[' and the last ']'. For example,
    * "[ds1] vm/vm.vmx" yields "ds1"; a path without brackets yields null.
    */
   private String extractDatastoreName(String filePath) {
      String RegExp = "\\[(.*)\\]";
      Pattern DATASTORE_REGEXP = Pattern.compile(RegExp);
      Matcher matcher = DATASTORE_REGEXP.matcher(filePath);
      String retVal = null;
      if (matcher.find() && matcher.groupCount() > 0) {
         retVal = matcher.group(1);
      }
      return retVal;
   }

   /**
    * Builds the current placement from the VM's own properties. The config files map to the
    * reachable datastore whose name matches the bracketed part of vmPathName, and each VirtualDisk
    * maps to its backing datastore under its device key. Pods are taken from the datastores'
    * parents, keyed by the datastore reference value.
    */
   private DiskLocationInfo retriveDiskLocationInfo(ManagedObjectReference vm) throws Exception {
      DiskLocationInfo retVal = new DiskLocationInfo();
      retVal.vm = vm;

      // first fetch datastores reachable from the VM and from them get proper pods
      PropertyValue[] dsPropValues = QueryUtil.getPropertiesForRelatedObjects(_dataService, vm, "datastore", null, new String[]{"name", "parent"});
      PropertyValue[] result = QueryUtil.getProperties(_dataService, vm, new String[]{"config.files", "config.hardware.device"});
      HashMap<String, ManagedObjectReference> podByDatastore = new HashMap<String, ManagedObjectReference>();

      if (dsPropValues != null) {
         for (PropertyValue dsPropValue : dsPropValues) {
            if (dsPropValue != null && dsPropValue.value != null && dsPropValue.propertyName.equals("parent")) {
               ManagedObjectReference parent = (ManagedObjectReference)dsPropValue.value;
               if (ManagedObjectUtil.isOfType(parent, StoragePod.class)) {
                  // Only parents that are storage pods are kept, so datastores outside any pod
                  // have no pod entry.
                  podByDatastore.put(((ManagedObjectReference)dsPropValue.resourceObject).getValue(), parent);
               }
            }
         }
      }

      for (PropertyValue val : result) {
         if (val.propertyName.equals("config.files") && val.value != null) {
            FileInfo fileInfo = (FileInfo) val.value;

            // Determine storage of VM server side configuration.
            String configFileDs = extractDatastoreName(fileInfo.vmPathName);

            if (configFileDs != null && dsPropValues != null) {
               for (PropertyValue dsPropValue : dsPropValues) {
                  // Matching is by datastore name; if several reachable datastores share the name,
                  // the last one wins.
                  if (dsPropValue.propertyName.equals("name") &&
                      dsPropValue.value.equals(configFileDs)) {
                     ManagedObjectReference ds = (ManagedObjectReference) dsPropValue.resourceObject;
                     retVal.datastoreByDiskId.put(VMX_DISK_ID, ds);
                     retVal.storagePodByDiskId.put(VMX_DISK_ID, podByDatastore.get(ds.getValue()));
                     retVal.diskNameByDiskId.put(VMX_DISK_ID, Util.getLocalizedString("vm.configFile"));
                  }
               }
            }
         }
         if (val.propertyName.equals("config.hardware.device") && val.value != null) {
            VirtualDevice[] devices = (VirtualDevice[]) val.value;

            for (VirtualDevice device : devices) {
               if (device instanceof VirtualDisk) {
                  VirtualDisk disk = (VirtualDisk) device;
                  // Disk backings are read as file backings to get their datastore.
                  VirtualDevice.FileBackingInfo backing = (VirtualDevice.FileBackingInfo) disk.backing;
                  ManagedObjectReference ds = backing.datastore;
                  retVal.datastoreByDiskId.put(disk.key, ds);
                  retVal.storagePodByDiskId.put(disk.key, podByDatastore.get(ds.getValue()));
                  retVal.diskNameByDiskId.put(disk.key, disk.deviceInfo.label);
                  // PMem disks are also recorded separately so padSpec can leave them out of
                  // generated locators.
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
    * Builds the placement the spec would produce, with entries only for targets actually set.
    * Given the stripped copy, that means only disks that move. Parent queries for plain datastores
    * and DRS queries for pods are each done in one batch, skipped when there is nothing to query.
    */
   private DiskLocationInfo retriveDiskLocationInfo(ManagedObjectReference vm, RelocateSpec spec) throws Exception {
      DiskLocationInfo result = new DiskLocationInfo();
      result.vm = vm;

      ManagedObjectReference[] datastores = collectDatastores(spec);
      PropertyValueMap parents = new PropertyValueMap();
      if (datastores.length > 0) {
         String[] properties = new String[]{"parent"};
         parents = QueryDataUtil.getPropertiesValue(_dataService, datastores, properties);
      }

      PropertyValueMap podInfo = new PropertyValueMap();
      ManagedObjectReference[] storagePods = collectStoragePods(spec, parents);

      if (storagePods.length > 0) {
         String[] properties = new String[]{POD_CONFIG_ENABLED, POD_VM_CONFIG};
         podInfo = QueryDataUtil.getPropertiesValue(_dataService, storagePods, properties);
      }

      fillLocationInfo(vm, VMX_DISK_ID, spec.datastore, parents, podInfo, result);

      if (spec.disk != null) {
         for (DiskLocator disk : spec.disk) {
            fillLocationInfo(vm, disk.diskId, disk.datastore, parents, podInfo, result);
         }
      }
      return result;
   }

   /**
    * Copies disk labels for every disk id present in either the datastore map or the pod map of
    * the destination.
    */
   private void copyDiskNames(DiskLocationInfo source, DiskLocationInfo destination) {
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
    * De-duplicated list of pods named directly as targets plus pods that are parents of plain
    * datastore targets.
    */
   private ManagedObjectReference[] collectStoragePods(RelocateSpec spec, PropertyValueMap parents) {
      ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      if (ManagedObjectUtil.isOfType(spec.datastore, StoragePod.class)) {
         result.add(spec.datastore);
      }
      if (spec.disk != null) {
         for (DiskLocator disk : spec.disk) {
            if (ManagedObjectUtil.isOfType(disk.datastore, StoragePod.class) && !result.contains(disk.datastore)) {
               result.add(disk.datastore);
            }
         }
      }
      for (PropertyValue propertyValue : parents.data.values()) {
         if (propertyValue.value != null) {
            ManagedObjectReference storage = (ManagedObjectReference)propertyValue.value;
            if (ManagedObjectUtil.isOfType(storage, StoragePod.class) && !result.contains(storage)) {
               result.add(storage);
            }
         }
      }
      return result.toArray(new ManagedObjectReference[0]);
   }

   /**
    * De-duplicated list of the spec's plain datastore targets, config target included.
    */
   private ManagedObjectReference[] collectDatastores(RelocateSpec spec) {
      ArrayList<ManagedObjectReference> storages = new ArrayList<ManagedObjectReference>();
      if (ManagedObjectUtil.isOfType(spec.datastore, Datastore.class)) {
         storages.add(spec.datastore);
      }
      if (spec.disk != null) {
         for (DiskLocator disk : spec.disk) {
            if (ManagedObjectUtil.isOfType(disk.datastore, Datastore.class) && !storages.contains(disk.datastore)) {
               storages.add(disk.datastore);
            }
         }
      }
      return storages.toArray(new ManagedObjectReference[0]);
   }

   /**
    * A null target records nothing, so that disk is absent from every map.
    */
   private void fillLocationInfo(ManagedObjectReference vm, int diskId, ManagedObjectReference storage,
                                 PropertyValueMap storageParents, PropertyValueMap podInfo, DiskLocationInfo result) {
      if (storage == null) {
         return;
      }
      // A pod target fills only the pod map; a plain datastore fills the datastore map and, when
      // its parent is a pod, the pod map too.
      Boolean isStoragePod = ManagedObjectUtil.isOfType(storage, StoragePod.class);
      if (isStoragePod) {
         result.storagePodByDiskId.put(diskId, storage);
      } else {
         result.datastoreByDiskId.put(diskId, storage);

         PropertyValue property = storageParents.getProperty(storage, "parent");
         if (property != null) {
            ManagedObjectReference parent = (ManagedObjectReference)property.value;
            if (ManagedObjectUtil.isOfType(parent, StoragePod.class)) {
               result.storagePodByDiskId.put(diskId, parent);
            }
         }
      }

      // DRS starts as false and takes the pod-wide enabled flag when it is known. A per-VM entry
      // then overrides it, with a missing flag read as enabled. For example, a pod with DRS on and
      // this VM's entry set to false gives false.
      Boolean storagePodConfigEnabled = false;
      ManagedObjectReference storagePod = result.storagePodByDiskId.get(diskId);
      PropertyValue property = podInfo.getProperty(storagePod, POD_CONFIG_ENABLED);
      if (property != null && property.value != null) {
         storagePodConfigEnabled = (Boolean) property.value;
      }
      result.drsEnabledByDiskId.put(diskId, storagePodConfigEnabled);

      if (storagePodConfigEnabled) {
         property = podInfo.getProperty(storagePod, POD_VM_CONFIG);
         if (property != null && property.value != null) {
            VmConfigInfo[] configInfos = (VmConfigInfo[])property.value;
            for (VmConfigInfo vmInfo : configInfos) {
               if (ManagedObjectUtil.areEqual(vmInfo.vm, vm)) {
                  boolean enabled = vmInfo.enabled != null ? vmInfo.enabled : true;
                  result.drsEnabledByDiskId.put(diskId, enabled);
               }
            }
         }
      }
   }

   /**
    * Works on the storage-only copy. The config target is cleared when unchanged. The disk list
    * becomes null when no locator changes and is replaced with the changed subset when only some
    * do; it is left as is when all change.
    */
   private void stripUnchangedStorage(RelocateSpec spec, DiskLocationInfo currentLocation) {
      if (!StorageValidationUtil.isDiskLocationChanged(VMX_DISK_ID, spec.datastore, currentLocation)) {
         spec.datastore = null;
      }
      if (spec.disk == null) {
         return;
      }
      ArrayList<DiskLocator> newDisks = new ArrayList<DiskLocator>();

      for (DiskLocator disk : spec.disk) {
         if (StorageValidationUtil.isDiskLocationChanged(disk.diskId, disk.datastore, currentLocation)) {
            newDisks.add(disk);
         }
      }

      if (newDisks.size() == 0) {
         spec.disk = null;
         return;
      }

      if (newDisks.size() != spec.disk.length) {
         spec.disk = newDisks.toArray(new DiskLocator[0]);
         return;
      }
   }

   /**
    * Only a spec with a config target and no disk locators is expanded. Every known disk except
    * the config pseudo-disk and PMem disks gets a locator to spec.datastore. For example, disks
    * 2000 and 2001, with 2001 on PMem, and target P give one locator, 2000 to P. The caller's spec
    * is changed.
    */
   private void padSpec(RelocateSpec spec, DiskLocationInfo currentDiskLocation) {
      if (spec.disk != null && spec.disk.length > 0) {
         // This is a NOOP for disk filling. No point in generating full spec for all disks
         return;
      }

      if (spec.datastore == null){
         // No datastore filling without datastore specified.
         return;
      }

      // If this is a Datastore only relocate we have only destination datastore specified. In order
      // for Pod based checks to work we need to fill all disk relocates with this Datastore.
      ArrayList<DiskLocator> disks = new ArrayList<DiskLocator>();
      for (int diskId: currentDiskLocation.diskNameByDiskId.keySet()) {
         if (diskId == VMX_DISK_ID || currentDiskLocation.pmemDiskNameByDiskId.containsKey(diskId)) {
            continue;
         }
         DiskLocator disk = new DiskLocator();
         disk.diskId = diskId;
         disk.datastore = spec.datastore;
         disks.add(disk);
      }
      spec.disk = (DiskLocator[]) ArrayUtil.toArrayOrNull(disks, DiskLocator.class);
   }

   /**
    * Copies only the storage targets: host, pool and other fields stay unset. The disk array is
    * new but holds the same DiskLocator objects, so replacing the copy's array leaves the original
    * untouched.
    */
   private RelocateSpec cloneStorage(RelocateSpec spec) {
      RelocateSpec result = new RelocateSpec();
      result.datastore = spec.datastore;
      ArrayList<DiskLocator> copy = new ArrayList<DiskLocator>();
      if (spec.disk != null) {
         for (DiskLocator diskLocator : spec.disk) {
            copy.add(diskLocator);
         }
         result.disk = (DiskLocator[]) ArrayUtil.toArrayOrNull(copy, DiskLocator.class);
      }
      return result;
   }

   /**
    * VM, pool and host property paths used in the queries above. "owner" and "parent" lead from a
    * pool or a host to its compute resource.
    */
   private static String PROPERTY_VM_FT_INFO = "config.ftInfo";
   private static String PROPERTY_VM_FT_STATE = "runtime.faultToleranceState";
   private static String PROPERTY_VM_POWER_STATE = "runtime.powerState";
   private static String PROPERTY_VM_HOST = "host";
   private static String PROPERTY_VM_RP = "resourcePool";
   private static String PROPERTY_RP_CR = "owner";
   private static String PROPERTY_HOST_CR = "parent";
   /**
    * Pod storage DRS properties: the pod-wide enabled flag and the per-VM override list read by
    * fillLocationInfo.
    */
   private String POD_CONFIG_ENABLED = "podStorageDrsEntry.storageDrsConfig.podConfig.enabled";
   private String POD_VM_CONFIG = "podStorageDrsEntry.storageDrsConfig.vmConfig";
}
