/*
 * Implements the client's storage-policy (SPBM) mutations: creating, updating, deleting and
 * reapplying profiles, assigning profiles to VMs and their disks, checking compliance, toggling
 * SPBM on compute resources, assigning default profiles to datastores, and validating VM
 * placements. Most operations take the server GUID from a profile URI or managed object reference
 * and use it to get that server's PbmService. They then start a PBM call with a BlockingFuture and
 * block on its get(). Operations that return OperationResult catch their exceptions and report
 * them as a MethodFault in the result. Reapply paths collect the reconfigure task ids PBM returns
 * and pass them to the TaskMonitor. Placement validation starts every compatibility check before
 * waiting on any of them, and shares a per-call cache of datastore default profiles.
 */
package com.vmware.vsphere.client.spbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.placement.CapabilityProfileRequirement;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.MatchingResources;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.placement.Requirement;
import com.vmware.vim.binding.pbm.profile.ApplyProfileOutcome;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.DefaultProfileInfo;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.pbm.profile.ReconfigOutcome;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.data.VmRollupComplianceSummayData;
import com.vmware.vsphere.client.spbm.spec.AssignDrpSpec;
import com.vmware.vsphere.client.spbm.spec.CheckProfileComplianceSpec;
import com.vmware.vsphere.client.spbm.spec.CheckVmRollupComplianceSpec;
import com.vmware.vsphere.client.spbm.spec.ProfileBatchAssignmentSpec;
import com.vmware.vsphere.client.spbm.spec.ProfileCreateSpec;
import com.vmware.vsphere.client.spbm.spec.ProfileReapplySpec;
import com.vmware.vsphere.client.spbm.spec.ProfileRemovalSpec;
import com.vmware.vsphere.client.spbm.spec.ProfileUpdateSpec;
import com.vmware.vsphere.client.spbm.spec.ResetVsanDefaultProfileSpec;
import com.vmware.vsphere.client.spbm.spec.SpbmEnableSpec;
import com.vmware.vsphere.client.spbm.spec.VmPlacementSpec;
import com.vmware.vsphere.client.spbm.spec.VmProfileAssignmentSpec;
import com.vmware.vsphere.client.spbm.spec.VmProfileReapplySpec;
import com.vmware.vsphere.client.spbm.util.ManagedUtil;
import com.vmware.vsphere.client.spbm.util.MetadataUtil;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SPBM implementation of the mutation service.
 */
public class PbmMutationProvider implements MutationProvider {

   private final static Log _logger = LogFactory.getLog(PbmMutationProvider.class);
   private final PbmServiceFactory _pbmServiceFactory;
   private final DataService _dataService;
   private final TaskMonitor _taskMonitor;
   private final QueryExecutor _queryExecutor;
   /**
    * Property name read through the QueryExecutor in the batch assignment; each returned value is
    * cast to VirtualDisk[], so the property must yield disk arrays.
    */
   private static final String VM_DISKS_PROPERTY = "virtualDisks";

   /*
    * Sentinel unique id of the restricted storage profile
    */
   private static final String RESTRICTED_STORAGE_PROFILE_ID = "restrictedId";

   /**
    * All four collaborators are held for the provider's lifetime and shared by every operation;
    * none is checked for null here, so a missing one only fails when an operation first uses it.
    */
   public PbmMutationProvider(PbmServiceFactory pbmServiceFactory, DataService dataService, TaskMonitor taskMonitor, QueryExecutor queryExecutor) {
      this._pbmServiceFactory = pbmServiceFactory;
      this._dataService = dataService;
      this._taskMonitor = taskMonitor;
      this._queryExecutor = queryExecutor;
   }

   /**
    * The VC GUID comes from the spec's root folder, not from a URI, because the profile does not
    * exist yet; the new profile's URI becomes both entity and result.
    */
   public OperationResult add(ProfileCreateSpec spec) {
      OperationResult result = new OperationResult();
      try {
         String vcGuid = spec.vcRootFolder.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcGuid , _pbmServiceFactory);

         // Update the capabilityInstance's metadata ids
         if (spec.spec.constraints instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints subProfileConstraints = (SubProfileCapabilityConstraints) spec.spec.constraints;
            // Runs before create so the sub-profile constraints carry the value types that the
            // target server's metadata expects for this resource type.
            MetadataUtil.updateValueTypesInSubProfiles(subProfileConstraints.subProfiles, pbmService, spec.spec.resourceType);
         }

         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<ProfileId> future = new BlockingFuture<ProfileId>();
         profileManager.create(spec.spec, future);
         // Blocks until PBM finishes creating; a server fault surfaces here as an exception and
         // ends in result.error.
         ProfileId profileId = future.get();

         // A null id leaves the result with neither entity nor error, so callers see an empty
         // success.
         if (profileId != null) {
            CapabilityBasedProfile.ProfileCategoryEnum profileCategory = CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT;
            if (spec.spec.category != null) {
               // A missing category defaults to REQUIREMENT; an unknown name makes valueOf throw
               // IllegalArgumentException, which the catch turns into result.error even though the
               // profile was already created.
               profileCategory = CapabilityBasedProfile.ProfileCategoryEnum.valueOf(spec.spec.category);
            }
            URI profileUri = ManagedUtil.buildProfileUri(spec.spec.resourceType, profileCategory, vcGuid, profileId);
            result.entity = profileUri;
            result.result = profileUri;
         }
      } catch (Exception ex) {
         _logger.error("Failed to create profile. ", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult remove(URI profile, ProfileRemovalSpec spec) {
      // Wraps the single URI so deletion shares the multi-entity path; one non-null URI yields
      // exactly one result, hence index 0.
      return removeOnMultiEntity(new URI[] {profile}, spec)[0];
   }

   public OperationResult[] removeOnMultiEntity(URI[] profiles, ProfileRemovalSpec spec) {
      // Null or empty input returns an empty array without contacting any server.
      if (profiles == null || profiles.length == 0) {
         return new OperationResult[0];
      }

      List<OperationResult> results = new ArrayList<>();
      // Profiles are grouped per server so each server gets one delete call; results are appended
      // group by group, so their order follows the map's iteration, not necessarily the input
      // order.
      Map<String, List<URI>> profilesByGuid = ManagedUtil.getProfilesByServerGuid(profiles);

      for (String vcServiceGuid : profilesByGuid.keySet()) {
         // Maps a profile unique id to its result so per-profile faults from the outcomes can be
         // routed back; if two URIs in one group share a unique id, only the later one's result
         // can receive a fault.
         Map<String /*profile id*/, OperationResult> opResultsForCurrentVc = new HashMap<String, OperationResult>();

         for (URI profileUri : profilesByGuid.get(vcServiceGuid)) {
            OperationResult opResult = new OperationResult();
            opResult.entity = profileUri;
            results.add(opResult);
            // Every result is created and registered before the server call, so each URI gets a
            // result even if the call later fails.
            opResultsForCurrentVc.put(ManagedUtil.getProfileUid(profileUri), opResult);
         }

         try {
            PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
            ProfileManager profileManager = pbmService.getProfileManager();
            ProfileId[] profileIds = ManagedUtil.uriListToProfileId(profilesByGuid.get(vcServiceGuid));

            // Outcomes report only per-profile problems; a profile with no outcome, or an outcome
            // without a fault, keeps its result error-free and counts as deleted.
            ProfileOperationOutcome[] outcomes = profileManager.delete(profileIds);
            if (outcomes != null) {
               for (ProfileOperationOutcome outcome : outcomes) {
                  // Outcomes whose profile id is missing or does not match a requested unique id
                  // cannot be routed to a result and are dropped.
                  if (outcome.fault != null && outcome.profileId != null) {
                     OperationResult operationResult = opResultsForCurrentVc.get(outcome.profileId.uniqueId);
                     if (operationResult != null) {
                        operationResult.error = PbmUtil.getMethodFault(outcome.fault);
                     }
                  }
               }
            }
         } catch (Exception ex) {
            _logger.error("Failed to delete profiles.", ex);
            // A failure for the whole group (session, lookup or delete call) marks every profile
            // of this server with the same fault, while groups on other servers are unaffected.
            MethodFault fault = PbmUtil.getMethodFault(ex);
            for (OperationResult opResult : opResultsForCurrentVc.values()) {
               opResult.error = fault;
            }
         }
      }

      return results.toArray(new OperationResult[0]);
   }

   public OperationResult apply(URI profile, ProfileUpdateSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = profile;
      try {
         // Server GUID, profile id and resource type are all parsed from the URI, so a URI that
         // does not parse fails the whole update through the catch.
         String vcServiceGuid = ManagedUtil.getVcGuid(profile);
         ProfileId profileId = ManagedUtil.uriToProfileId(profile);
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

         // Update the capabilityInstance's metadata ids
         if (spec.updateSpec.constraints instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints subProfileConstaints = (SubProfileCapabilityConstraints) spec.updateSpec.constraints;
            MetadataUtil.updateValueTypesInSubProfiles(subProfileConstaints.subProfiles, pbmService, ManagedUtil.getResourceTypeByUri(profile));
         }

         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<Void> future = new BlockingFuture<Void>();
         profileManager.update(profileId, spec.updateSpec, future);
         // The update is committed once get() returns; a later failure in the reapply step still
         // reports result.error although the profile has already changed.
         future.get();

         // Reapply storage profile to associated VMs/VMDKs
         if (spec.reapplyProfile) {
            // Only requirement and data-service profile types trigger a reapply; any other type is
            // updated without touching its associated entities.
            String profileType = ManagedUtil.getProfileTypeByUri(profile);

            if ("PbmRequirementStorageProfile".equals(profileType)) {
               // Requirement profiles are applied to associated VMs/VMDisks directly
               reapplyProfileInternal(profileManager, new ProfileId[] {profileId}, vcServiceGuid);
            } else if ("PbmDataServiceStorageProfile".equals(profileType)) {
               // For data service profiles we have to re-apply parent rule sets to the associated entities
               ProfileId[] parentProfileIds = PbmUtil.getParentProfileId(profileManager, profileId);
               // A data-service profile with no parent profiles leaves nothing to reapply and the
               // update alone succeeds.
               if (parentProfileIds != null && parentProfileIds.length > 0) {
                  reapplyProfileInternal(profileManager, parentProfileIds, vcServiceGuid);
               }
            }

         }
      } catch (Exception ex) {
         _logger.error("Failed to update profile.", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Reapply the given profileIds to the associated entities. For each reconfigured VM, the associated task is monitored for completion
    */
   private void reapplyProfileInternal(ProfileManager profileManager, ProfileId[] profileIds, String vcServiceGuid) throws Exception {
      // Reapplies all given ids in one PBM call and blocks until PBM returns its per-profile
      // outcomes.
      BlockingFuture<ApplyProfileOutcome[]> applyProfileFuture = new BlockingFuture<>();
      profileManager.applyProfile(profileIds, applyProfileFuture);
      ApplyProfileOutcome[] applyProfileOutcomes = applyProfileFuture.get();
      // A null outcome array means nothing was reconfigured, so no tasks are monitored.
      if (applyProfileOutcomes == null) {
         return;
      }

      // Gathers the reconfigure task of every outcome of every profile; outcomes or entries
      // without a task id are skipped.
      List<ManagedObjectReference> tasksToWatch = new ArrayList<>();
      for (ApplyProfileOutcome profileOutcome : applyProfileOutcomes) {
         if (profileOutcome.reconfigOutcome != null) {
            for (ReconfigOutcome reconfigOutcome : profileOutcome.reconfigOutcome) {
               if (reconfigOutcome != null && reconfigOutcome.taskMoid != null) {
                  ManagedObjectReference task = buildTaskMor(reconfigOutcome.taskMoid, vcServiceGuid);
                  tasksToWatch.add(task);
               }
            }
         }
      }

      // The monitor is called once with all tasks and only when at least one exists.
      if (tasksToWatch.size() > 0) {
         _taskMonitor.monitorTasks(tasksToWatch);
      }
   }

   public OperationResult apply(URI profile, ProfileReapplySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = profile;
      try {
         String vcServiceGuid = ManagedUtil.getVcGuid(profile);
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<ReconfigOutcome[]> future = new BlockingFuture<ReconfigOutcome[]>();
         // Reapplies to the entities listed in the spec; the profile URI is used only to find the
         // server. The boolean passed here is false, unlike the VM path below, which passes true.
         profileManager.applyAssociated(spec.entities, false, future);
         ReconfigOutcome[] reconfigureOutcome = future.get();

         // Outcomes without a task id produce no monitoring, and faults carried in the outcomes
         // are not copied into the result.
         if (reconfigureOutcome != null) {
            List<ManagedObjectReference> tasksToWatch = new ArrayList<>(reconfigureOutcome.length);
            for (ReconfigOutcome outcome : reconfigureOutcome) {
               if (outcome != null && outcome.taskMoid != null) {
                  ManagedObjectReference task = buildTaskMor(outcome.taskMoid, vcServiceGuid);
                  tasksToWatch.add(task);
               }
            }
            if (tasksToWatch.size() > 0) {
               _taskMonitor.monitorTasks(tasksToWatch);
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to reapply profile.", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult[] applyOnMultiEntity(Object[] entities, VmProfileReapplySpec spec) {
      // Entities may belong to several servers; each server's VMs are converted to PBM server
      // object refs and reapplied in one call per server.
      Map<String /* server guid */, ArrayList<ManagedObjectReference>> vmsByGuid = ManagedUtil
              .groupMoRefsByVcGuid(entities);
      ArrayList<OperationResult> result = new ArrayList<>();
      String vcGuid;
      ManagedObjectReference[] vmRefs;
      ServerObjectRef[] vmSoRefs;

      for (String key : vmsByGuid.keySet()) {
         vcGuid = key;
         vmRefs = vmsByGuid.get(vcGuid).toArray(new ManagedObjectReference[0]);
         vmSoRefs = ManagedUtil.managedObjectRefToServerObjectRef(vmRefs);
         // Results of all servers are concatenated, so one server's failure only marks that
         // server's VMs.
         result.addAll(reapplyProfileToVmsInternal(vcGuid, vmSoRefs));
      }

      return result.toArray(new OperationResult[0]);
   }

   /**
    * Returns one result per VM home among the PBM outcomes, or per VM home among the requested
    * entities when the call fails; outcomes for other entity kinds produce no result.
    */
   private ArrayList<OperationResult> reapplyProfileToVmsInternal(String vcGuid, ServerObjectRef[] entities) {
      ArrayList<OperationResult> result = new ArrayList<>();
      ReconfigOutcome[] reconfigOutcomes;
      PbmService service;
      List<ManagedObjectReference> tasksToWatch;
      OperationResult opResult;
      ManagedObjectReference task;

      try {
         service = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
         BlockingFuture<ReconfigOutcome[]> future = new BlockingFuture<ReconfigOutcome[]>();
         // The boolean passed here is true, unlike the single-profile reapply, which passes false.
         service.getProfileManager().applyAssociated(entities, true, future);
         reconfigOutcomes = future.get();

         if (reconfigOutcomes != null) {
            tasksToWatch = new ArrayList<>(reconfigOutcomes.length);
            for (ReconfigOutcome outcome : reconfigOutcomes) {
               // Only VM-home outcomes are reported and only their tasks are monitored; outcomes
               // for individual disks are ignored, so a disk's task is never watched.
               if (ManagedUtil.isVmHome(outcome.entity)) {
                  opResult = new OperationResult();
                  // The PBM entity is turned back into a managed object reference on this server,
                  // so callers can match results to the VMs they passed in.
                  opResult.entity = ManagedUtil.serverObjectRefToManagedObjectRef(outcome.entity, vcGuid);
                  // We want to set the error only for non-restricted storage profiles;
                  // faults caused by restricted storage profiles are not reported.
                  if (outcome.fault != null && !PbmUtil.isStorageProfileRestricted(outcome.fault)) {
                     opResult.error = outcome.fault;
                  }
                  // The task is both stored on the result and queued for monitoring, so callers
                  // can track it while the monitor watches it.
                  if (outcome.taskMoid != null) {
                     task = buildTaskMor(outcome.taskMoid, vcGuid);
                     opResult.task = task;
                     tasksToWatch.add(task);
                  }
                  result.add(opResult);
               }
            }
            if (tasksToWatch.size() > 0) {
               _taskMonitor.monitorTasks(tasksToWatch);
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to reapply profile.", ex);
         // On any exception every requested VM home gets the same fault, since no per-entity
         // outcome is available.
         for (int i = 0; i < entities.length; i++) {
            if (ManagedUtil.isVmHome(entities[i])) {
               opResult = new OperationResult();
               opResult.entity = ManagedUtil.serverObjectRefToManagedObjectRef(entities[i], vcGuid);
               opResult.error = PbmUtil.getMethodFault(ex);
               result.add(opResult);
            }
         }
      }

      return result;
   }

   /**
    * Build a task managed reference using the associated task id and the vcGuid.
    */
   private static ManagedObjectReference buildTaskMor(String taskId, String vcGuid) {
      // The reference has type "Task", the task id as its value and the server GUID, so task
      // "task-12" on server g becomes Task:task-12 on g.
      ManagedObjectReference task = new ManagedObjectReference("Task", taskId, vcGuid);
      return task;
   }

   public OperationResult apply(ManagedObjectReference vmRef, VmProfileAssignmentSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         // The reconfigure task is returned both as result and as task, so callers can follow the
         // reconfiguration through either field.
         result.result = result.task = vm.reconfigure(spec.vmConfigSpec);
      } catch (Exception ex) {
         _logger.error("Failed to edit VM's profiles.", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference vcRef, ProfileBatchAssignmentSpec spec) {
      OperationResult result = new OperationResult();

      // With no VMs the call returns an empty result, with no entity and no error, and touches no
      // server.
      if (spec.vmRefs == null || spec.vmRefs.length == 0) {
         return result;
      }

      try {
         // Collect all VM references that have to be re-configured
         HashSet<ManagedObjectReference> vmToReconfigure = new HashSet<ManagedObjectReference>();
         // The set drops duplicate VM references, so a VM listed twice is reconfigured once in the
         // no-disk pass.
         for (ManagedObjectReference vmRef : spec.vmRefs) {
            vmToReconfigure.add(vmRef);
         }

         // The same one-element array is used for the VM home and for every disk, so all of them
         // get the same profile.
         ProfileSpec[] profileSpec = new ProfileSpec[] {spec.profileSpec};

         // Retrieve VM disks, so we can set the disks profile
         PropertyValue[] vmProps = _queryExecutor.getProperty(spec.vmRefs, VM_DISKS_PROPERTY);
         if (vmProps != null) {
            for (PropertyValue propValue : vmProps) {
               // Each VM that appears in the query answer is removed from the set, so it is
               // reconfigured here with its disks and not again in the second pass. For VMs A and
               // B with a value only for A, A is reconfigured with its disks and B only at VM-home
               // level.
               ManagedObjectReference vmRef = (ManagedObjectReference) propValue.resourceObject;

               // Do not include this VM into the reconfigure step for VMs w/o disks
               vmToReconfigure.remove(vmRef);

               // Reconfigure the VM
               try {
                  // A null disk value still reconfigures the VM, because the spec builder then
                  // sets only the VM-home profile.
                  VirtualDisk[] vmDisks = (VirtualDisk[]) propValue.value;
                  VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
                  vm.reconfigure(createVmConnfigSpec(vmDisks, profileSpec));
               } catch (Exception ex) {
                  _logger.error("Failed to modify VM profiles: ", ex);
                  // Failures are per VM and do not stop the loop; the single result keeps only the
                  // fault of the last VM that failed.
                  result.error = PbmUtil.getMethodFault(ex);
               }
            }
         }

         // VMs with no disk property value are reconfigured at VM-home level only.
         if (!vmToReconfigure.isEmpty()) {
            for (ManagedObjectReference vmRef : vmToReconfigure) {
               try {
                  VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
                  vm.reconfigure(createVmConnfigSpec(null, profileSpec));
               } catch (Exception ex) {
                  _logger.error("Failed to modify VM profiles: ", ex);
                  result.error = PbmUtil.getMethodFault(ex);
               }
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to batch modify VM profile.", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Builds a reconfigure spec that sets the VM-home profile and, when disks are given, one edit
    * device change per disk with the same profile.
    */
   private static ConfigSpec createVmConnfigSpec(VirtualDisk[] disks, ProfileSpec[] profileSpec) {
      ConfigSpec spec = new ConfigSpec();
      spec.vmProfile = profileSpec;
      // If there are disks to re-configure create the disk config specs
      if (disks != null && disks.length > 0) {
         // The device change array is sized to the disk count; for two disks it gets two edit
         // entries at indexes 0 and 1.
         spec.deviceChange = new VirtualDeviceSpec[disks.length];
         int deviceChangeIndex = 0;
         for (VirtualDisk disk : disks) {
            VirtualDeviceSpec deviceSpec = new VirtualDeviceSpec();
            deviceSpec.device = disk;
            deviceSpec.operation = VirtualDeviceSpec.Operation.edit;
            // Each disk is sent back unchanged with operation edit, so only its profile changes.
            deviceSpec.profile = profileSpec;
            spec.deviceChange[deviceChangeIndex] = deviceSpec;
            deviceChangeIndex++;
         }
      }

      return spec;
   }

   /**
    * Either returns freshly computed compliance data for the whole profile, or checks compliance
    * only for the VMs and disks currently associated with the profile.
    */
   public OperationResult apply(URI storageProfile, CheckProfileComplianceSpec spec) {
      OperationResult result = new OperationResult();
      try {
         result.entity = storageProfile;

         // Include re-cache for refreshing compliance data
         if (spec.includeUpdatedComplianceData) {
            // The true flag goes to the helper together with the data service; this branch does
            // not query associated entities itself.
            result.result = PbmUtil.getProfileComplianceData(storageProfile, _pbmServiceFactory, _dataService, true);
         } else {
            String vcServiceGuid = ManagedUtil.getVcGuid(storageProfile);
            ProfileId profileId = ManagedUtil.uriToProfileId(storageProfile);
            PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);

            // Retrieve the associated VMs/VMDisks.
            BlockingFuture<ServerObjectRef[]> futureAssociatedEntities = new BlockingFuture<>();
            // A null second argument leaves the query unfiltered by entity type, so the filtering
            // below picks VMs and disks.
            pbmService.getProfileManager().queryAssociatedEntity(profileId, null, futureAssociatedEntities);
            ServerObjectRef[] associatedEntities = futureAssociatedEntities.get();

            // Keep only the associated VMs and virtual disks
            ArrayList<ServerObjectRef> vmAndDiskRefs = new ArrayList<>();
            if (associatedEntities != null) {
               for (ServerObjectRef soRef : associatedEntities) {
                  // Keeps only virtual disks and VM homes; other associated entity kinds are not
                  // checked.
                  if (ManagedUtil.isVirtualDisk(soRef) || ManagedUtil.isVmHome(soRef)) {
                     vmAndDiskRefs.add(soRef);
                  }
               }
            }

            // The compliance call is made only when there is at least one VM or disk to check.
            if (!vmAndDiskRefs.isEmpty()) {
               ComplianceManager complianceManager = pbmService.getComplianceManager();
               result.result = PbmUtil.getComplianceResultsForEntities(complianceManager, profileId,
                  vmAndDiskRefs.toArray(new ServerObjectRef[vmAndDiskRefs.size()]), true);
            } else {
               // A profile with no associated VMs or disks yields a null result and no error.
               result.result = null;
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to check storage profile compliance. ", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference vm, CheckVmRollupComplianceSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vm;
      try {
         // The true flag is passed on to the rollup helper; the VM reference also supplies the
         // server GUID used in the error log.
         VmRollupComplianceSummayData complianceData = PbmUtil.getVmRollupComplianceSummay(vm, true, _pbmServiceFactory);
         result.result = complianceData;
      } catch (Exception ex) {
         _logger.error("Failed to check rollup compliance for VM: [" + vm.getServerGuid() + "]", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }
      return result;
   }

   public OperationResult apply(ManagedObjectReference entity, SpbmEnableSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = entity;

      try {
         ComputeResource.ConfigSpec reconfigSpec = new ComputeResource.ConfigSpec();
         // The same spec enables or disables SPBM depending on the flag; the flag also chooses
         // which failure message is logged.
         reconfigSpec.spbmEnabled = spec.enable;

         ComputeResource computeResource = (ComputeResource) ManagedObjectUtil.getManagedObject(entity);
         // The returned reconfigure task is exposed so callers can follow the change.
         result.task = computeResource.reconfigureEx(reconfigSpec, true);
      } catch (Exception ex) {
         if (spec.enable) {
            _logger.error("Failed to enable VM Storage Profiles on entity. ", ex);
         } else {
            _logger.error("Failed to disable VM Storage Profiles on entity. ", ex);
         }

         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference vcRef, AssignDrpSpec spec) {
      OperationResult result = new OperationResult();
      // Missing datastores only log an error and return a result with no entity and no error.
      if (spec.datastores == null || spec.datastores.length == 0) {
         _logger.error("Invalid arguments for assigning new DRP.");
         return result;
      }

      // Only the first datastore becomes the entity, although all datastores are assigned in the
      // one call below.
      result.entity = spec.datastores[0];

      try {
         PbmService pbmService = PbmSessionUtil.getService(vcRef.getServerGuid(), _pbmServiceFactory);
         PlacementHub[] hubs = PbmUtil.moRefToPlacementHub(spec.datastores);

         BlockingFuture<Void> future = new BlockingFuture<Void>();
         // All datastores get the same default profile in a single call; a fault makes the whole
         // assignment fail with one error.
         pbmService.getProfileManager().assignDefaultRequirementProfile(spec.defaultProfile, hubs, future);
         future.get();
      } catch (Exception ex) {
         _logger.error("Failed to assign DRP for datastores. ", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(URI profile, ResetVsanDefaultProfileSpec spec) {
      OperationResult result = new OperationResult();
      try {
         result.entity = profile;
         // The profile URI is used only to find the server; the reset itself takes no profile id.
         String vcServiceGuid = ManagedUtil.getVcGuid(profile);
         PbmService pbmService = PbmSessionUtil.getService(vcServiceGuid, _pbmServiceFactory);
         BlockingFuture<Void> future = new BlockingFuture<Void>();
         pbmService.getProfileManager().resetVSanDefaultProfile(future);
         future.get();
      } catch (Exception ex) {
         _logger.error("Failed to reset the vsan default profile. ", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Returns one ValidationResult per spec, in input order. Each wraps a single check Result
    * naming the VM, which may gain warnings but never an error of its own.
    */
   public ValidationResult[] validateMultiSpec(VmPlacementSpec[] placementSpecs) throws Exception {
      if (ArrayUtils.isEmpty(placementSpecs)) {
         return new ValidationResult[0];
      }

      // Every result is created before any check, so skipped specs still report an empty,
      // warning-free result.
      ValidationResult[] results = new ValidationResult[placementSpecs.length];
      Map<ValidationResult, BlockingFuture<CompatibilityResult[]>> resultToFuture = new HashMap<ValidationResult, BlockingFuture<CompatibilityResult[]>>();
      Map<ValidationResult, VmPlacementSpec> resultToSpec = new HashMap<ValidationResult, VmPlacementSpec>();
      Map<ManagedObjectReference, ProfileId> datastoreToDefaultProfile = new HashMap<ManagedObjectReference, ProfileId>();

      // First pass: starts every asynchronous check without waiting, so checks for different specs
      // run at the same time.
      for (int i = 0; i < placementSpecs.length; ++i) {
         ValidationResult vResult = new ValidationResult();
         vResult.entity = placementSpecs[i].vm;
         Result result = new Result();
         result.vm = placementSpecs[i].vm;
         vResult.result = new Result[] {result};
         results[i] = vResult;

         // A spec without a datastore keeps its empty result and is not checked.
         if (placementSpecs[i].datastore == null) {
            // Nothing to check without a datastore
            continue;
         }

         try {
            PbmService pbmService = PbmSessionUtil.getService(placementSpecs[i].datastore.getServerGuid(), _pbmServiceFactory);
            // A null id, from the restricted sentinel or from a datastore without a default
            // profile, skips the check and leaves the result empty.
            ProfileId profileId = getProfileIdForPlacementSpec(placementSpecs[i], pbmService, datastoreToDefaultProfile);
            if (profileId != null) {
               PlacementHub hubToSearch = PbmUtil.moRefToPlacementHub(placementSpecs[i].datastore);
               PlacementSolver solver = pbmService.getPlacementSolver();
               BlockingFuture<CompatibilityResult[]> future = new BlockingFuture<CompatibilityResult[]>();
               // Servers supporting the dataService feature check the profile as a requirement;
               // others use the older profile compatibility call against the same single hub.
               if (pbmService.isFeatureSupported("dataService")) {
                  // Check rule set compatibility through profile requirements
                  CapabilityProfileRequirement requirement = new CapabilityProfileRequirement();
                  requirement.profileId = profileId;
                  solver.checkRequirements(new PlacementHub[] {hubToSearch}, null, new Requirement[] {requirement}, future);
               } else {
                  // Legacy way to check compatibility
                  solver.checkCompatibility(new PlacementHub[] {hubToSearch}, profileId, future);
               }
               // Only specs with a started check are recorded, so the second pass waits only on
               // real futures.
               resultToFuture.put(vResult, future);
               resultToSpec.put(vResult, placementSpecs[i]);
            }
         } catch (Exception ex) {
            _logger.error("Failed to execute the compatibility request. ", ex);
            vResult.error = PbmUtil.getMethodFault(ex);
         }
      }

      // Wait for completing all compatibilities checks and process the result
      for (ValidationResult vResult : resultToFuture.keySet()) {
         try {
            // Second pass: blocks on each recorded future and fills the single Result created in
            // the first pass; a failure marks only that spec's result.
            Result[] result = (Result[]) vResult.result;
            populateCompatibilityResult(result[0], resultToSpec.get(vResult), resultToFuture.get(vResult));
         } catch (Exception ex) {
            _logger.error("Failed to check profile-datastore compatibility. ", ex);
            vResult.error = PbmUtil.getMethodFault(ex);
         }
      }

      // Specs whose first pass failed carry vResult.error and never entered the future map.
      return results;
   }


   /**
    * Check if the given host is listed as compatible host for at least one of the MatchingResources.
    */
   private boolean isHostCompatibe(ManagedObjectReference host, CompatibilityResult compatibilityResult) {
      if (host == null || compatibilityResult == null || compatibilityResult.matchingResources == null) {
         // If no host selected, return true.
         // If results are empty return true, so in case if error reported it will handled by another check.
         return true;
      }

      // Any group with no compatible host list counts as matching every host, so the method
      // returns true at once.
      for (MatchingResources matchingResources : compatibilityResult.matchingResources) {
         if (matchingResources.compatibleHost == null) {
            return true;
         }

         for (ServerObjectRef sor : matchingResources.compatibleHost) {
            // Matches a host by comparing the PBM object key with the host reference value; for
            // host value host-7 and keys host-3 and host-7 the result is true.
            if (sor != null && sor.key != null && sor.key.equals(host.getValue())) {
               return true;
            }
         }
      }


      // Reached only when every group lists hosts and none matches, so the host is reported as
      // incompatible.
      return false;
   }

   private void populateCompatibilityResult(Result result, VmPlacementSpec placementSpec, BlockingFuture<CompatibilityResult[]> future) throws Exception {
      // Blocks until the solver's answer arrives; an empty answer adds no warnings.
      CompatibilityResult[] compatibilityResult = future.get();
      if (ArrayUtils.isEmpty(compatibilityResult)) {
         return;
      }

      ArrayList<Exception> warnings = new ArrayList<Exception>();

      // Only the first compatibility entry is read, as exactly one hub was queried; its errors are
      // added to the warnings list along with its warnings.
      if (compatibilityResult[0].error != null) {
         CollectionUtils.addAll(warnings, ObjectUtils.defaultIfNull(compatibilityResult[0].error, new Exception[0]));
      }

      if (compatibilityResult[0].warning != null) {
         CollectionUtils.addAll(warnings, ObjectUtils.defaultIfNull(compatibilityResult[0].warning, new Exception[0]));
      }

      // Check if the selected host is compatible for the currently selected datastore, profile pair.
      if (placementSpec.host != null && placementSpec.profileId != null && !isHostCompatibe(placementSpec.host, compatibilityResult[0])) {
         // The host check applies only when the spec names both a host and an explicit profile, so
         // checks that use a datastore default profile never add this warning.
         warnings.add(PbmUtil.getLocalizedException("incompatibleHost"));
      }

      // The Result's warning field is set only when there is at least one warning, so a compatible
      // placement leaves it untouched.
      if (!warnings.isEmpty()) {
         result.warning = warnings.toArray(new Exception[warnings.size()]);
      }
   }

  /**
   * Picks the spec's own profile, null for the restricted sentinel, or the datastore's default
   * profile, caching the default per datastore for the rest of the call.
   */
  private ProfileId getProfileIdForPlacementSpec(VmPlacementSpec placementSpec, PbmService pbmService, Map<ManagedObjectReference, ProfileId> datastoreToDefaultProfile) throws Exception {
    if (placementSpec.profileId != null) {
      // The restricted sentinel is not a real profile id, so returning null makes the caller skip
      // the compatibility check.
      if (PbmMutationProvider.RESTRICTED_STORAGE_PROFILE_ID.equals(placementSpec.profileId.uniqueId)) {
        return null;
      }
      return placementSpec.profileId;
    }

    // The cache also stores null for datastores without a default, so containsKey avoids querying
    // such a datastore again; three specs on one datastore without profiles cause only one query.
    if (datastoreToDefaultProfile.containsKey(placementSpec.datastore)) {
      // We already have the profile, no need to re-query the default profile
      return datastoreToDefaultProfile.get(placementSpec.datastore);
    }

    // Take the default profile if no profile is selected
    DefaultProfileInfo defaultProfileInfo = PbmUtil.getDefaultRequirementProfile(pbmService, placementSpec.datastore);
    // A missing info object or missing default profile both give null, which skips the check for
    // this spec.
    ProfileId profileId = (defaultProfileInfo != null && defaultProfileInfo.defaultProfile != null)? defaultProfileInfo.defaultProfile.profileId : null;
    datastoreToDefaultProfile.put(placementSpec.datastore, profileId);

    return profileId;
  }
}
