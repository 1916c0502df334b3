/*
 * Carries out storage-policy changes the client asks for: creating, updating, deleting,
 * associating and reapplying profiles, checking compliance and datastore compatibility, and
 * reconfiguring VMs and clusters. Most operations take the vCenter GUID from a spec or profile
 * URI, get that vCenter's PbmService through PbmSessionUtil and the injected factory, start an
 * asynchronous call into a BlockingFuture, and block on get(). Failures are caught, logged and
 * returned as a method fault on the result object rather than thrown. Task ids returned by reapply
 * calls become Task references on the same server and go to the shared TaskMonitor. The three
 * final collaborators are the only instance state.
 */
package com.vmware.vsphere.client.pbm.impl;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.compliance.ComplianceManager;
import com.vmware.vim.binding.pbm.placement.CompatibilityResult;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.ApplyProfileOutcome;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ProfileOperationOutcome;
import com.vmware.vim.binding.pbm.profile.ReconfigOutcome;
import com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.check.Result;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.pbm.PbmService;
import com.vmware.vsphere.client.pbm.PbmServiceFactory;
import com.vmware.vsphere.client.pbm.spec.CheckProfileComplianceSpec;
import com.vmware.vsphere.client.pbm.spec.CheckVmRollupComplianceSpec;
import com.vmware.vsphere.client.pbm.spec.ProfileAssignmentSpec;
import com.vmware.vsphere.client.pbm.spec.ProfileCreateSpec;
import com.vmware.vsphere.client.pbm.spec.ProfileReapplySpec;
import com.vmware.vsphere.client.pbm.spec.ProfileRemovalSpec;
import com.vmware.vsphere.client.pbm.spec.ProfileUpdateSpec;
import com.vmware.vsphere.client.pbm.spec.SpbmEnableSpec;
import com.vmware.vsphere.client.pbm.spec.VmPlacementSpec;
import com.vmware.vsphere.client.pbm.spec.VmProfileAssignmentSpec;
import com.vmware.vsphere.client.pbm.spec.VmProfileReapplySpec;
import com.vmware.vsphere.client.pbm.util.ManagedUtil;
import com.vmware.vsphere.client.pbm.util.MetadataUtil;
import com.vmware.vsphere.client.pbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.pbm.util.PbmUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider implementation executing the mutation requests against the
 * PBM service.
 */
public class PbmMutationProvider implements MutationProvider {
   /**
    * Shared by all operations; each catch block logs the exception here before turning it into a
    * fault on the result.
    */
   private static final Log _logger = LogFactory.getLog(PbmMutationProvider.class);
   
   /**
    * Passed with a vCenter GUID to PbmSessionUtil.getService, so every PBM call goes to the
    * service of the vCenter that owns the profile or entity.
    */
   private final PbmServiceFactory _pbmServiceFactory;
   /**
    * Used only by the compliance check that asks for updated compliance data.
    */
   private final DataService _dataService;
   /**
    * Receives the Task references produced by the reapply operations so their progress is tracked
    * after these methods return.
    */
   private final TaskMonitor _taskMonitor;
   
   public PbmMutationProvider(PbmServiceFactory pbmServiceFactory, DataService dataService, TaskMonitor taskMonitor) {
      _pbmServiceFactory = pbmServiceFactory;
      _dataService = dataService;
      _taskMonitor = taskMonitor;
   }

   /**
    * Create a new profile based on the specified spec
    */
   public OperationResult add(ProfileCreateSpec spec) {
      // The result is returned on both success and failure; entity stays null unless a profile id
      // comes back.
      OperationResult operationResult = new OperationResult();
      try {
         // Get PBM service correlating to the selected VC
         String vcGuid = spec.vcRootFolder.getServerGuid();
         PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);

         // Only sub-profile constraints have their value types updated from the service metadata
         // for the spec's resource type. This must happen before create so the server receives the
         // updated values; other constraint kinds are sent as given.
         if (spec.spec.constraints instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints constraints = (SubProfileCapabilityConstraints)spec.spec.constraints;
            MetadataUtil.updateValueTypesInSubProfiles(constraints.subProfiles, 
                  pbmService, 
                  spec.spec.resourceType);
         }

         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<ProfileId> createFuture = new BlockingFuture<ProfileId>();

         profileManager.create(spec.spec, createFuture);

         // Blocks until the server answers; a server failure surfaces here as an exception and is
         // handled by the catch below.
         ProfileId result = createFuture.get();
         URI newProfileUri = null;

         // A null id leaves entity null with no error set, so the caller sees neither a new
         // profile nor a fault.
         if (result != null) {
            // The URI packs resource type, REQUIREMENT category, vCenter GUID and profile id,
            // which is what remove and the apply methods later read back with getVcGuid and
            // uriToProfileId.
            newProfileUri = ManagedUtil.buildProfileUri(spec.spec.resourceType,
                  CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT, vcGuid,
                  result);
         }

         operationResult.entity = newProfileUri;
      } catch (Exception ex) {
         _logger.error("Failed to create profile. ", ex);
         operationResult.error = PbmUtil.getMethodFault(ex);
      }

      return operationResult;
   }

   public OperationResult remove(URI profileUri, ProfileRemovalSpec spec) {
      // Entity is set before the try so the caller can match the result to the profile even when
      // deletion fails.
      OperationResult opResult = new OperationResult();
      opResult.entity = profileUri;
      
      try {
         String vcGuid = ManagedUtil.getVcGuid(profileUri);
         ProfileId id = ManagedUtil.uriToProfileId(profileUri);
         PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
         ProfileManager profileManager = pbmService.getProfileManager();

         BlockingFuture<ProfileOperationOutcome[]> future = 
               new BlockingFuture<ProfileOperationOutcome[]>();
         // Exactly one id is sent, so only the first outcome is inspected below.
         profileManager.delete(new ProfileId[] {id}, future);
         ProfileOperationOutcome[] outcomes = future.get();

         // Deletion can fail without an exception, with the fault carried inside the outcome; a
         // null or empty outcome array counts as success.
         if (outcomes != null && outcomes.length > 0 && outcomes[0].fault != null) {
            _logger.error("Failed to delete profile. ", outcomes[0].fault);
            opResult.error = MixedUtil.getMethodFault(outcomes[0].fault);
         }

      } catch (Exception ex) {
         _logger.error("Failed to delete profile.", ex);
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    *  @see MutationProvider
    *
    */
   public OperationResult apply(URI profileUri, ProfileUpdateSpec spec) {
      // Updates the profile and, if asked, reapplies it to its entities; the URI supplies the
      // vCenter, the profile id and the resource type used for the sub-profile metadata update.
      OperationResult opResult = new OperationResult();
      opResult.entity = profileUri;
      
      try {
         String vcGuid = ManagedUtil.getVcGuid(profileUri);
         ProfileId id = ManagedUtil.uriToProfileId(profileUri);
         
         PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);

         if (spec.updateSpec.constraints instanceof SubProfileCapabilityConstraints) {
            SubProfileCapabilityConstraints constraints = (SubProfileCapabilityConstraints)spec.updateSpec.constraints;
            MetadataUtil.updateValueTypesInSubProfiles(constraints.subProfiles, 
                  pbmService, 
                  ManagedUtil.getResourceTypeByUri(profileUri));
         }
         
         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<Void> updateFuture = new BlockingFuture<Void>();
         profileManager.update(id, spec.updateSpec, updateFuture);
         // Waiting here means the reapply below runs only after the update has finished, so it
         // applies the new constraints.
         updateFuture.get();

         if (spec.reapplyProfile) {
            // A reapply failure is caught by the same handler, so the result carries an error even
            // though the update itself already took effect.
            reapplyProfileInternal(profileManager, id, vcGuid);
         }
      } catch (Exception ex) {
         _logger.error("Failed to update profile.", ex);
         opResult.error = PbmUtil.getMethodFault(ex);
      }

      return opResult;
   }

   /**
    * Applies the profile to its entities, gathers the task ids from every reconfigure outcome into
    * Task references on this vCenter, and hands them to the TaskMonitor. The tasks are not
    * returned to the caller; exceptions propagate so the calling apply records them as the
    * operation's error.
    */
   private void reapplyProfileInternal(ProfileManager profileMgr, ProfileId id, String vcGuid) throws Exception {
      BlockingFuture<ApplyProfileOutcome[]> applyFuture = new BlockingFuture<ApplyProfileOutcome[]>();
      profileMgr.applyProfile(new ProfileId[] {id}, applyFuture);
      ApplyProfileOutcome[] applyOutcomes = applyFuture.get();

      // A null outcome array means nothing was reconfigured, so there are no tasks to monitor.
      if (applyOutcomes == null) {
         // No entities to reconfigure
         return;
      }

      List<ManagedObjectReference> taskMorefs = new ArrayList<>();
      for (ApplyProfileOutcome applyProfileOutcome : applyOutcomes) {
         // Outcomes without a reconfigure list, and entries without a task id, are skipped because
         // they have nothing to monitor.
         if (applyProfileOutcome.reconfigOutcome != null) {
            for (ReconfigOutcome reconfigOutcome : applyProfileOutcome.reconfigOutcome) {
               if (reconfigOutcome != null && reconfigOutcome.taskMoid != null) {
                  taskMorefs.add(buildTaskMor(reconfigOutcome.taskMoid, vcGuid));
               }
            }
         }
      }

      // The monitor is called only when at least one task was started.
      if (taskMorefs.size() > 0) {
         _taskMonitor.monitorTasks(taskMorefs);
      }
   }
   
   /**
    *  @see MutationProvider
    *
    */   
   public  OperationResult apply(URI profileUri, ProfileAssignmentSpec spec) {
      // The associate flag picks associate or dissociate for spec.entity; both calls report
      // completion through the same future, and the flag also picks the log message on failure.
      OperationResult opResult = new OperationResult();
      opResult.entity = profileUri;
      
      try {
         String vcGuid = ManagedUtil.getVcGuid(profileUri);
         ProfileId profId = ManagedUtil.uriToProfileId(profileUri);
         PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);

         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<Void> future = new BlockingFuture<Void>();
         if (spec.associate) {
            profileManager.associate(spec.entity, profId, future);
         } else {
            profileManager.dissociate(spec.entity, profId, future);
         }
         // Waits for completion so a server fault becomes an exception handled below.
         future.get();
      } catch (Exception ex) {
         if (spec.associate) {
            _logger.error("Failed to associate profile.", ex);
         } else {
            _logger.error("Failed to dissociate profile.", ex);
         }
         opResult.error = PbmUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    *  @see MutationProvider
    *
    */
   public  OperationResult apply(URI profileUri, ProfileReapplySpec spec) {
      OperationResult opResult = new OperationResult();
      opResult.entity = profileUri;
      
      try {
         String vcGuid = ManagedUtil.getVcGuid(profileUri);
         PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
         ProfileManager profileManager = pbmService.getProfileManager();
         // Reapplies the associated profiles of spec.entities, passing false where the
         // multi-entity path passes true. Only task ids are read from the outcomes; entity faults
         // inside them are not copied to the result.
         BlockingFuture<ReconfigOutcome[]> future = new BlockingFuture<ReconfigOutcome[]>();
         profileManager.applyAssociated(spec.entities, false, future);
         ReconfigOutcome[] reconfigOutcomes = future.get();

         // Null outcomes return the result with no error and no tasks.
         if (reconfigOutcomes == null) {
            return opResult;
         }

         // The capacity is sized to the outcome count, the most tasks that can be collected.
         List<ManagedObjectReference> taskMorefs = new ArrayList<ManagedObjectReference>(reconfigOutcomes.length);
         for (com.vmware.vim.binding.pbm.profile.ReconfigOutcome reconfigOutcome : reconfigOutcomes) {
            if (reconfigOutcome != null && reconfigOutcome.taskMoid != null) {
               taskMorefs.add(buildTaskMor(reconfigOutcome.taskMoid, vcGuid));
            }
         }
         
         if (taskMorefs.size() > 0) {
            _taskMonitor.monitorTasks(taskMorefs);
         }         
      } catch (Exception ex) {
         _logger.error("Failed to reapply profile.", ex);
         opResult.error = PbmUtil.getMethodFault(ex);
      }
      return opResult;
   }
   
   /**
    *  @see MutationProvider
    *
    */
   public OperationResult[] applyOnMultiEntity(Object[] entities, VmProfileReapplySpec spec) {
      // Entities are grouped by vCenter GUID because each vCenter has its own PBM service. Results
      // from all groups are concatenated in the map's key order, which need not match the input
      // order.
      Map<String, ArrayList<ManagedObjectReference>> mapByVcGuid = 
         ManagedUtil.groupMoRefsByVcGuid(entities);
      ArrayList<OperationResult> result = new ArrayList<OperationResult>();
      
      for (String vcGuid : mapByVcGuid.keySet()) {
         // The PBM API takes ServerObjectRef, so each group's managed object references are
         // converted first.
         ServerObjectRef[] serverObjectRefs = 
               ManagedUtil.managedObjectRefToServerObjectRef(mapByVcGuid.get(vcGuid).toArray(new ManagedObjectReference[0]));
         // Each group catches its own failures, so an error in one vCenter yields error results
         // for its VMs while other groups are still processed.
         ArrayList<OperationResult> partialResult = reapplyProfileToVmsInternal(vcGuid, serverObjectRefs);
         result.addAll(partialResult);
      }
      
      return result.toArray(new OperationResult[0]);
   }
   
   /**
    * Returns one OperationResult per VM-home outcome, holding the entity, its fault and its task.
    * Outcomes for other object kinds produce no result. If any step throws, every VM-home input
    * ref gets a result carrying that same fault.
    */
   private ArrayList<OperationResult> reapplyProfileToVmsInternal(String vcGuid, ServerObjectRef[] serverObjectRefs) {
      ArrayList<OperationResult> result = new ArrayList<>();
      try {
         PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
         ProfileManager profileManager = pbmService.getProfileManager();
         BlockingFuture<ReconfigOutcome[]> future = new BlockingFuture<ReconfigOutcome[]>();
         profileManager.applyAssociated(serverObjectRefs, true, future);
         ReconfigOutcome[] reconfigOutcomes = future.get();
         if (reconfigOutcomes != null) {
            List<ManagedObjectReference> taskMorefs = new ArrayList<>(reconfigOutcomes.length);
            for (ReconfigOutcome roc : reconfigOutcomes) {
               // Filter results to VMs only (vs. VMDKs)
               if (ManagedUtil.isVmHome(roc.entity)) {
                  // The entity is converted back to a managed object reference on this vCenter so
                  // callers can match the result to the VM they passed in.
                  OperationResult srvResult = new OperationResult();
                  srvResult.entity = ManagedUtil.serverObjectRefToManagedObjectRef(roc.entity, vcGuid);
                  // The fault from the outcome is stored as is, while the catch path below wraps
                  // exceptions with PbmUtil.getMethodFault.
                  if (roc.fault != null) {
                     srvResult.error = roc.fault;
                  }
                  // The task is both stored on the result and queued for monitoring; a result can
                  // carry a fault and a task at once.
                  if (roc.taskMoid != null) {
                     ManagedObjectReference task = buildTaskMor(roc.taskMoid, vcGuid);
                     taskMorefs.add(task);
                     srvResult.task = task;
                  }
                  result.add(srvResult);
               }
            }
            if (taskMorefs.size() > 0) {
               _taskMonitor.monitorTasks(taskMorefs);
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to reapply profile.", ex);
         // Results already added before the exception stay in the list; error results are then
         // added for each VM-home input.
         for (int i = 0; i < serverObjectRefs.length; i++) {
            if (ManagedUtil.isVmHome(serverObjectRefs[i])) {
               OperationResult srvResult = new OperationResult();
               srvResult.entity = ManagedUtil.serverObjectRefToManagedObjectRef(serverObjectRefs[i], vcGuid);
               srvResult.error = PbmUtil.getMethodFault(ex);
               result.add(srvResult);
            }
         }
      }
      
      return result;
   }
   
   /**
    * Builds a Task reference from a bare task id and the vCenter GUID, so the id resolves on the
    * server that started it; for example id "task-7" with GUID G becomes a Task reference with
    * value "task-7" on G.
    */
   private static ManagedObjectReference buildTaskMor(String taskMorefValue, String serverGuid) {
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType("Task");
      mor.setValue(taskMorefValue);
      mor.setServerGuid(serverGuid);
      return mor;
   }

   /**
    *  @see MutationProvider
    *
    */
   public OperationResult apply(ManagedObjectReference vmRef, VmProfileAssignmentSpec spec) {
      // Reconfigures the VM directly through the VirtualMachine managed object with the spec's
      // config spec, without going through the PBM service. The returned task is stored as both
      // task and result and is not handed to the TaskMonitor.
      OperationResult opResult = new OperationResult();
      opResult.entity = vmRef;
      try {
         // The cast expects vmRef to point to a virtual machine; any other type throws and is
         // reported through the catch.
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil.getManagedObject(vmRef);
         ManagedObjectReference task = vm.reconfigure(spec.vmConfigSpec);
         opResult.task = task;
         opResult.result = task;
      } catch (Exception ex) {
         _logger.error("Failed to edit VM's profiles.", ex);
         opResult.error = PbmUtil.getMethodFault(ex);
      }
      return opResult ;
   }
   
   /**
    *  @see MutationProvider
    *
    */
   public OperationResult apply(URI profileUri, CheckProfileComplianceSpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         opResult.entity = profileUri;
         // With updated data requested, PbmUtil builds the compliance data, with DataService and a
         // true flag; otherwise compliance is checked directly on the profile's associated
         // entities below.
         if (spec.includeUpdatedComplianceData) {
            opResult.result = PbmUtil.getProfileComplianceData(profileUri, _pbmServiceFactory, _dataService, true);
         } else {
            String vcGuid = ManagedUtil.getVcGuid(profileUri);
            ProfileId profId = ManagedUtil.uriToProfileId(profileUri);
            PbmService pbmService = PbmSessionUtil.getService(vcGuid, _pbmServiceFactory);
         
            // Get associated entities
            ProfileManager profileManager = pbmService.getProfileManager();
         
            BlockingFuture<ServerObjectRef[]> getAssociatedFuture = new BlockingFuture<ServerObjectRef[]>();
            profileManager.queryAssociatedEntity(profId, null/*all entities of all types*/, getAssociatedFuture);
            ServerObjectRef[] associatedEntities = getAssociatedFuture.get();
         
            // Check compliance if the profile has associated entities
            if (!ArrayUtil.isNullOrEmpty(associatedEntities)) {
               ComplianceManager complianceManager = pbmService.getComplianceManager();
               // The raw future leaves the result as whatever object the compliance manager
               // returns.
               BlockingFuture checkFuture = new BlockingFuture();
               complianceManager.checkCompliance(associatedEntities, profId, checkFuture);
               opResult.result = checkFuture.get();
            } else {
               opResult.result = null; // profile has no associated entities
            }
         }
      } catch (Exception ex) {
         _logger.error("Failed to check storage profile compliance. ", ex);
         opResult.error = PbmUtil.getMethodFault(ex);
      }
      return opResult;
   }

   /**
    *  @see MutationProvider
    *
    */
   public OperationResult apply(ManagedObjectReference vmRef, CheckVmRollupComplianceSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      
      try {
         // PbmUtil computes the VM's rollup compliance summary, passing true, and the summary
         // becomes the operation result.
         result.result = PbmUtil.getVmRollupComplianceSummay(vmRef, true, _pbmServiceFactory);
      } catch (Exception ex) {
         // The log line names only the VM's server GUID, not the VM itself.
         _logger.error("Failed to check rollup compliance for VM: [" + vmRef.getServerGuid() + "]", ex);
         result.error = PbmUtil.getMethodFault(ex);
      }
      
      return result;
   }

   /**
    *  @see MutationProvider
    *
    */
   public OperationResult apply(ManagedObjectReference clusterRef, SpbmEnableSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = clusterRef;
      
      try {
         // Only spbmEnabled is set. Passing true as the modify argument of reconfigureEx applies
         // the spec as a change, so other compute-resource settings are kept.
         ComputeResource.ConfigSpec configSpec = new ComputeResource.ConfigSpec();
         configSpec.spbmEnabled = spec.enable;
         
         // The cast to ComputeResource accepts any compute resource, not only clusters; other
         // types throw and are reported as a fault.
         ComputeResource cluster = (ComputeResource)ManagedObjectUtil.getManagedObject(clusterRef);
         
         // The started task is returned to the caller and not handed to the TaskMonitor;
         // result.result stays unset.
         result.task = (cluster.reconfigureEx(configSpec, true));
      } catch (Exception e) {
         if (spec.enable) {
            _logger.error("Failed to enable VM Storage Profiles on entity. ", e);
         } else {
            _logger.error("Failed to disable VM Storage Profiles on entity. ", e);
         }
         result.error = PbmUtil.getMethodFault(e);
      }
      
      return result;
   }
   
   /**
    * Checks the compatibility of each spec's datastore with its profile.
    */
   public ValidationResult[] validateMultiSpec(VmPlacementSpec[] specs) throws Exception {
      // Null or empty input gives an empty array rather than null.
      if (ArrayUtil.isNullOrEmpty(specs)) {
         return new ValidationResult[0];
      }

      // create the validation result
      ValidationResult[] validationResults = new ValidationResult[specs.length];
      // Every spec gets a result at the same index, including skipped ones, each holding one
      // Result that names the VM.
      for (int i = 0; i < specs.length; i++) {
         ValidationResult validationResult = new ValidationResult();
         validationResult.entity = specs[i].vm;
         // A single result is returned per VM and datastore.
         Result placementResult = new Result();
         placementResult.vm = specs[i].vm;     
         validationResult.result = new Result[] {placementResult};
         validationResults[i] = validationResult;

         // Without a datastore or a profile id there is nothing to check, so the result keeps an
         // empty Result with no warnings.
         if ((specs[i].datastore == null) || (specs[i].profileId == null)) {
            continue;
         }
         try {
            // The PBM service is chosen by the datastore's server GUID, and its placement solver
            // is looked up from the service instance content for every spec.
            PbmService pbmService = PbmSessionUtil.getService(specs[i].datastore.getServerGuid(), _pbmServiceFactory);
            PlacementSolver placementSolver = (PlacementSolver) pbmService.getManagedObject(pbmService.getServiceInstanceContent().getPlacementSolver());

            PlacementHub datastorePlacementHub = PbmUtil.moRefToPlacementHub(specs[i].datastore);
            BlockingFuture<CompatibilityResult[]> checkProfileCompatibilityFuture = new BlockingFuture<CompatibilityResult[]>();
            placementSolver.checkCompatibility(new PlacementHub[] { datastorePlacementHub }, specs[i].profileId,
                  checkProfileCompatibilityFuture);
            CompatibilityResult[] compatibilityCheckResults = checkProfileCompatibilityFuture.get();

            // One hub is checked, so only the first compatibility result is read.
            if (!ArrayUtil.isNullOrEmpty(compatibilityCheckResults)) {
               Exception[] errorFaults = compatibilityCheckResults[0].error;
               Exception[] warningFaults = compatibilityCheckResults[0].warning;
               // Errors are reported as warnings, so an incompatible datastore warns without
               // blocking. For example, 2 errors and 1 warning give a warning array of 3, errors
               // at 0 and 1 and the warning at 2; if both are null, warning stays unset.
               if (errorFaults != null && warningFaults == null) {
                  placementResult.warning = errorFaults;
               } else if (errorFaults == null && warningFaults != null) {
                  placementResult.warning = warningFaults;
               } else if (errorFaults != null && warningFaults != null) {
                  /* Copy over all errors and warnings. */
                  placementResult.warning = new Exception[errorFaults.length + warningFaults.length];
                  System.arraycopy(errorFaults, 0, placementResult.warning, 0, errorFaults.length);
                  System.arraycopy(warningFaults, 0, placementResult.warning, errorFaults.length, warningFaults.length);
               }
            }
         } catch (Exception e) {
            _logger.error("Failed to check profile-datastore compatibility. ", e);
            // A failed check sets the error on the validation result, while its placement Result
            // keeps no warnings; later specs are still checked.
            validationResult.error = PbmUtil.getMethodFault(e);
         }         
      }
      return validationResults;
   }
}
