package com.vmware.vsphere.client.cluster.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vcint.vlcm.ClusterWorkflowManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.EVCManager;
import com.vmware.vim.binding.vim.cluster.GroupSpec;
import com.vmware.vim.binding.vim.cluster.InitialPlacementAction;
import com.vmware.vim.binding.vim.cluster.Recommendation;
import com.vmware.vim.binding.vim.cluster.RuleSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.cluster.ClusterComputeResourceSpec;
import com.vmware.vsphere.client.cluster.ClusterEvcSpec;
import com.vmware.vsphere.client.cluster.ClusterHostSeedingWorkflowExtendedSpec;
import com.vmware.vsphere.client.cluster.EditProactiveHaSpec;
import com.vmware.vsphere.client.cluster.groups.impl.GroupSpecValidator;
import com.vmware.vsphere.client.cluster.ha.proactive.FilterModel;
import com.vmware.vsphere.client.cluster.ha.proactive.impl.FilterManager;
import com.vmware.vsphere.client.cluster.ha.proactive.impl.InfraHelper;
import com.vmware.vsphere.client.cluster.rp.MorTree;
import com.vmware.vsphere.client.cluster.rp.RestoreRpTreeSpec;
import com.vmware.vsphere.client.cluster.rp.RestoreRpTreeValidationResult;
import com.vmware.vsphere.client.cluster.rp.RestoreRpTreeValidator;
import com.vmware.vsphere.client.cluster.rp.RpInfo;
import com.vmware.vsphere.client.cluster.rp.RpTreeSerDes;
import com.vmware.vsphere.client.cluster.rp.RpTreeSnapshotter;
import com.vmware.vsphere.client.cluster.rules.impl.ClusterRuleSpecValidator;
import com.vmware.vsphere.client.cluster.services.recommendations.ClusterRecommendationSpec;
import com.vmware.vsphere.client.cluster.services.recommendations.ClusterRecommendationSpecOperation;
import com.vmware.vsphere.client.cluster.util.Util;
import com.vmware.vsphere.client.common.util.SchedulingUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cluster mutation provider - provides methods for adding, validating and applying changes
 * (mutations) to a cluster
 *
 */
public class ClusterMutationProvider implements MutationProvider {

   /**
    * This is the datacenter property that holds the folder where clusters are created.
    */
   private static final String HOST_FOLDER_PROPERTY_NAME = "hostFolder";

   private static final Log _logger = LogFactory
            .getLog(ClusterMutationProvider.class);

   private final DataService _dataService;
   private final TaskMonitor _taskMonitor;
   private final QueryService _queryService;
   private final ObjectReferenceService _objectReferenceService;

   /**
    * Provides cluster mutation features.
    *
    * @param dataService - data service
    * @param objectReferenceService - provides objects references
    * @param taskMonitor - provides method for monitoring vsphere tasks
    * @param queryServiceFactory - UDS query service
    */
   public ClusterMutationProvider(DataService dataService, ObjectReferenceService objectReferenceService,
                                  TaskMonitor taskMonitor,QueryServiceFactory queryServiceFactory) {
      _dataService = dataService;
      _objectReferenceService = objectReferenceService;
      _taskMonitor = taskMonitor;
      // The query service is obtained once here and reused for every resource pool validation.
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * 1) Creates new Cluster in the specified folder or datacenter if ParentRef is of type Datacenter 
    * 2) Enables EVC if an EVC mode key is given
    * 
    * @param spec contains the new cluster name (spec.name)
    *             and additional specification (spec.configSpecEx) for the new cluster.
    */
   public OperationResult add(ClusterComputeResourceSpec spec) {
      OperationResult result = new OperationResult();
      // The parent is set as the entity before any check, so the result names the parent even when
      // creation fails.
      result.entity = spec.parent;

      try {
         if(spec.parent == null) {
            throw new IllegalArgumentException(
		               "No parent specified for the cluster to add.");
         }

         Folder hostFolder = null;
         // The parent type is matched against the simple binding class name, so only "Datacenter"
         // and "Folder" are accepted. A datacenter is resolved to its host folder, because
         // clusters are created in a folder.
         if (Datacenter.class.getSimpleName().equals(spec.parent.getType())) {
            // Parent ref is of type Datacenter
            ManagedObjectReference hfMoref =
                  (ManagedObjectReference) QueryUtil.getProperty(
                                                _dataService, spec.parent, HOST_FOLDER_PROPERTY_NAME);
            // A datacenter whose hostFolder property cannot be read is reported as deleted.
            if (hfMoref == null) {
               throw new Exception(Util.getLocalizedString("cluster.error.parent.dc.deleted"));
            }
            hostFolder = (Folder) ManagedObjectUtil.getManagedObject(hfMoref);

         } else if (Folder.class.getSimpleName().equals(spec.parent.getType())) {
            // Parent ref is of type Folder
            hostFolder = (Folder) ManagedObjectUtil.getManagedObject(spec.parent);

         } else {
            throw new IllegalArgumentException(
									            "Unexpected parent type provided.");
         }

         // From this point the cluster exists on the server. A later EVC failure sets result.error
         // but leaves the new cluster in result.result, so callers must not treat an error as
         // "nothing was created".
         ManagedObjectReference newCluster = hostFolder.createClusterEx(spec.name, spec.configSpecEx);
         result.result = newCluster;

         // If the user has provided a key for an evc mode, we need to trigger configureEvcMode.
         // If EVC key is null, there is no need to trigger disableEVC (because the cluster was just created).
         if(spec.evcModeKey != null) {
            // Enable EVC on the new cluster.
            ClusterComputeResource newClusterObj = (ClusterComputeResource) ManagedObjectUtil
                  .getManagedObject(newCluster);
            // Here we need to blocking wait for this task to complete so that workflow knows when to proceed
            // with next steps
            EVCManager evcManager = (EVCManager) ManagedObjectUtil.getManagedObject(newClusterObj.evcManager());
            // A null graphics EVC key is passed because this spec carries only the CPU EVC mode.
            // No disableEvc call is needed for a null key, since a new cluster starts without EVC.
            ManagedObjectReference reconfigureTask = evcManager.configureEvc(spec.evcModeKey, null);
            TaskInfo reconfigureTaskInfo = _taskMonitor.monitorTask(reconfigureTask);
            if(reconfigureTaskInfo.error != null) {
               result.error = reconfigureTaskInfo.error;
               _logger.error("Error for configureEVC task.", reconfigureTaskInfo.error);
            }
         }
      }  catch (Exception ex) {
          _logger.error("Could not create new cluster compute resource.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult add(ClusterHostSeedingWorkflowExtendedSpec spec) {
      OperationResult opResult = new OperationResult();
      try {
         if (spec.parent == null) {
            throw new IllegalArgumentException(
                  "No parent specified for the cluster to add.");
         }

         if (spec.clusterSpec == null || spec.clusterSpec.createSpec == null) {
            throw new IllegalArgumentException(
                  "No clusterSpec / createSpec provided.");
         }

         // If hostFolder (parent) is not specified, get it from the parent datacenter or folder
         if (spec.clusterSpec.createSpec.hostFolder == null) {
            ManagedObjectReference hfMoref;
            if (Datacenter.class.getSimpleName().equals(spec.parent.getType())) {
               hfMoref = (ManagedObjectReference) QueryUtil.getProperty(
                     _dataService, spec.parent, HOST_FOLDER_PROPERTY_NAME);
               if (hfMoref == null) {
                  throw new Exception(Util.getLocalizedString("cluster.error.parent.dc.deleted"));
               }
            } else if (Folder.class.getSimpleName().equals(spec.parent.getType())) {
               // Parent ref is of type Folder
               hfMoref = spec.parent;
            } else {
               throw new IllegalArgumentException(
                     "Unexpected parent type provided.");
            }
            spec.clusterSpec.createSpec.hostFolder = hfMoref;
         }

         // Trigger ClusterHostSeedingWorkflow execution; the returned task tracks its progress
         ClusterWorkflowManager clusterWorkflowManager = getClusterWorkflowManager(
               spec.clusterSpec.createSpec.hostFolder.getServerGuid());
         ManagedObjectReference taskRef = clusterWorkflowManager
               .executeClusterHostSeedingWorkflow(spec);
         // The workflow runs asynchronously. Only its task is returned, and opResult.entity is not
         // set.
         opResult.task = taskRef;

      } catch (Exception e) {
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Looks up the vCenter session service for serverGuid and returns the workflow manager under
    * its fixed type and id on that server. Returns null when no service is found for the GUID.
    */
   private ClusterWorkflowManager getClusterWorkflowManager(String serverGuid) {
      // Get the VC Service
      VcService service = VimSessionUtil.getService(serverGuid);
      if (service == null) {
         _logger.error("Could not retrieve VcService");
         return null;
      }

      return (ClusterWorkflowManager) service
            .getManagedObject(new ManagedObjectReference("VcintVlcmClusterWorkflowManager",
                                 "vcint-cluster-workflow-manager", serverGuid));
   }

   /**
    * Apply recommendation related operations.
    *
    * @param clusterRef retrieve cluster using
    * @param rec perform an operation with this recommendation (rec.key) using specific operation
    * @return OperationResult
    */
   public OperationResult apply(ManagedObjectReference clusterRef, Recommendation rec) {
      OperationResult result = new OperationResult();
      List<ManagedObjectReference> affectedVms = new ArrayList<ManagedObjectReference>();
      result.entity = clusterRef;

      //Check if we need a delayed effect
      Action[] acts = rec.action;
      // Only InitialPlacementAction targets count as affected VMs. A null or empty action list, or
      // one without such actions, produces no delayed effect.
      if(acts != null){
	      for (Action action : acts) {
	         if(action instanceof InitialPlacementAction){
	        	 affectedVms.add(action.target);
	         }
	      }
      }
      if(!affectedVms.isEmpty()){
	      // The delayed effect is built from the recommendation's actions before
	      // applyRecommendation runs. It does not depend on whether that call succeeds.
	      result.effect = OperationEffect.newDelayedEffect();
	      result.effect.affectedEntites = affectedVms.toArray(new ManagedObjectReference[]{});
      }

      try {
         ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
               .getManagedObject(clusterRef);
         cluster.applyRecommendation(rec.key);
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Applies filter to the Cluster.
    *
    * @param clusterRef   Cluster        MoRef on which the filter needs to be applied.
    * @param filter       FilterModel    The filter
    * @return    OperationResult
    */
   public OperationResult apply(ManagedObjectReference clusterRef, FilterModel filter) {
      assert clusterRef != null;
      assert filter != null;

      OperationResult result = new OperationResult();
      result.entity = clusterRef;

      try {
         // FilterManager interface
         // We need to call to this pair of functions to init and apply filter to cluster.
         InfraHelper infraHelper = new InfraHelper(clusterRef);
         infraHelper.initialize();
         FilterManager manager = new FilterManager(infraHelper);
         manager.reset().setProvider(filter.providerId).applyFilter(filter);
      } catch(Exception ex) {
         _logger.error("Exception during Applying filter" + ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Applies changes to the ClusterComputeResource. The changes are managed by the spec (spec.configSpecEx).
    *
    * @param clusterRef   ClusterComputeResource MoRef on which the changes need to be applied.
    * @param spec         @see {@link ClusterComputeResourceSpec},
    *                     spec.configSpecEx specifies the changes that will be applied to the cluster
    * @return OperationResult - operation result contains the task for  reconfigure cluster operation.
    */
    public OperationResult apply(final ManagedObjectReference clusterRef, final ClusterComputeResourceSpec spec) {
      assert clusterRef != null;
      assert spec != null;

      OperationResult result = new OperationResult();
      result.entity = clusterRef;

      try {
         ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
               .getManagedObject(clusterRef);
         // The reconfigure task is returned without waiting, so callers track completion through
         // result.task.
         result.task = cluster.reconfigureEx(spec.configSpecEx, spec.modify);
      } catch (Exception ex) {
         _logger.error("Cannot reconfigure cluster.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }
    
    /**
     * Apply the changes associated with the Edit Proactive HA dialog.
     *
     * @param clusterRef
     *           The Cluster Managed Object Reference.
     * @param editProactiveHaSpec
     *           Object that contains the configuration changes and the filter
     *           models associated with the Edit Proactive HA dialog.
     * @return Operation Result for the cluster.
     */
    public OperationResult apply(final ManagedObjectReference clusterRef,
         final EditProactiveHaSpec editProactiveHaSpec) {
       Validate.notNull(clusterRef);
       Validate.notNull(editProactiveHaSpec);

       final OperationResult result = new OperationResult();
       result.entity = clusterRef;

       try {
          final ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil
                .getManagedObject(clusterRef);

          // Start the reconfiguration; the returned task is not tracked.
          cluster.reconfigureEx(editProactiveHaSpec.clusterSpec.configSpecEx,
                editProactiveHaSpec.clusterSpec.modify);

          final InfraHelper infraHelper = new InfraHelper(clusterRef);
          infraHelper.initialize();

          // Apply the filter of each provider to the cluster.
          final FilterManager manager = new FilterManager(infraHelper);
          // The manager is reset for every model, so each provider's filter is applied on its own.
          // A null filterModels array throws here and is reported through result.error.
          for (final FilterModel filterModel: editProactiveHaSpec.filterModels) {
             manager.reset().setProvider(filterModel.providerId).applyFilter(filterModel);
          }

       } catch (final Exception ex) {
          _logger.error("Cannot reconfigure cluster.", ex);
          result.error = MixedUtil.getMethodFault(ex);
       }

       return result;
    }

   /**
    * Changes to ClusterComputeResource can be deferred to a later point in time.
    * This call schedules a task for applying all these changes, specified in the spec,
    * when the time comes
    *
    * @param clusterRef   Entity MoRef for which we need to schedule the task
    * @param spec         @see {@link ClusterComputeResourceSpec},
    *                     spec.configSpecEx specifies the changes that will be applied to the cluster
    * @param scheduleSpec @see {@link ScheduledTaskSpec}
    * @return OperationResult whose entity is the created or edited scheduled task
    */
   public OperationResult applyDeferred(ManagedObjectReference clusterRef,
                                        final ClusterComputeResourceSpec spec,
                                        final ScheduledTaskSpec scheduleSpec) {

      OperationResult result = new OperationResult();
      ManagedObjectReference schTaskRef = null;

      try {

         // Check if we are editing scheduled task or creating a new one
         if(scheduleSpec.scheduledTask != null) {
            schTaskRef = editScheduleTaskForEditDrsConfig(clusterRef, spec, scheduleSpec);
         } else {
            schTaskRef = createScheduleTaskForEditDrsConfig(clusterRef, spec, scheduleSpec);
         }

         result.entity = schTaskRef;
      } catch (Exception ex) {
         _logger.error("Could not update the scheduled task for Edit DRS", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Apply DRS recommendation related operations
    * @param clusterRef the specific cluster to perform some operation on
    * @param recommendationSpec used for specific operation description
    * @return OperationResult (recommendation related) #see {@link ClusterRecommendationSpec}
    */
   public OperationResult apply(final ManagedObjectReference clusterRef, final ClusterRecommendationSpec recommendationSpec) {
      OperationResult result = new OperationResult();
      result.entity = clusterRef;

      try {
         // Keys are required for every operation except refresh, and refresh ignores them. An
         // empty or null key array for apply or cancel is rejected before the cluster is looked
         // up.
         if(recommendationSpec.operation != ClusterRecommendationSpecOperation.refresh &&
            (recommendationSpec.keys == null || recommendationSpec.keys.length == 0)) {
           throw new IllegalArgumentException(Util.getLocalizedString("error.clusterRecommSpecInvalid"));
         }

         ClusterComputeResource cluster =
               (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);

         switch(recommendationSpec.operation){
            case apply:
               // Keys are processed in order, and the first failure stops the loop.
               // Recommendations for earlier keys stay applied or cancelled.
               for (String key : recommendationSpec.keys) {
                  cluster.applyRecommendation(key);
               }
               break;
            case cancel:
               for (String key : recommendationSpec.keys) {
                  cluster.cancelRecommendation(key);
               }
               break;
            case refresh:
               cluster.refreshRecommendation();
               break;
            // Any other operation is a no-op and returns a result without an error.
            default:
               break;
         }
      } catch(Exception ex) {
         _logger.error(String.format("Cannot execute cluster's recommendation related operation: %s",
                 recommendationSpec.operation.toString()), ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public ValidationResult validate(final ManagedObjectReference clusterRef, final GroupSpec groupSpec) {
      GroupSpecValidator validator = new GroupSpecValidator(_dataService, clusterRef, groupSpec);

      ValidationResult result;

      // add checks the group name, and remove checks whether the group is still in use. Any other
      // operation returns an empty ValidationResult and is only logged.
      switch (groupSpec.operation) {
         case add:
            result = validator.checkName();
            break;
         case remove:
            result = validator.checkIfGroupIsInUse();
            break;
         default:
            result = new ValidationResult();
            _logger.error("Validation called for unexpected cluster group operation.");
            break;
      }

      return result;
   }

   /**
    * Validates changes to cluster EVC mode.
    *
    * @param clusterRef   EVC Mode changes will be validated for
    * @param spec         with new EVC mode key
    * @return ValidationResult containing the result of the checkConfigureEvc task
    */
   public ValidationResult validate(final ManagedObjectReference clusterRef, final ClusterEvcSpec spec) {
      ValidationResult result = new ValidationResult();
      result.entity = clusterRef;

      try {
         // All three inputs are required. The graphics EVC key may be null and is passed on
         // unchanged.
         if(clusterRef == null || spec == null || spec.evcModeKey == null) {
            throw new Exception("Cannot validate without cluster ref or with null spec or with null evc mode key.");
         }

         ClusterComputeResource cluster =
               (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
         EVCManager evcManager = (EVCManager) ManagedObjectUtil.getManagedObject(cluster.evcManager());
         ManagedObjectReference task = evcManager.checkConfigureEvc(spec.evcModeKey, spec.graphicsEvcModeKey);

         // Blocking wait for this task to complete so that workflow knows when to proceed.
         // with next steps
         TaskInfo checkTaskInfo = _taskMonitor.monitorTask(task);
         if(checkTaskInfo.error != null) {
            result.error = checkTaskInfo.error;
            _logger.error("Error for checkConfigureEVC task.", checkTaskInfo.error);
            // On a task error, result.result stays null and only result.error is set.
            return result;
         }
         result.result = checkTaskInfo.result;

      } catch (Exception ex) {
         _logger.error("Cannot validate cluster evc.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Applies changes to cluster (EVC mode change)
    *
    * @param clusterRef   ClusterComputeResource MoRef on which the changes need to be applied.
    * @param spec         @see {@link ClusterEvcSpec},
    *                     spec contains the EVC mode key that should be applied
    * @return OperationResult result - contains the result of either the disableEVC or the configureEVC task
    */
   public OperationResult apply(final ManagedObjectReference clusterRef, final ClusterEvcSpec spec) {
      assert clusterRef != null;
      assert spec != null;

      OperationResult result = new OperationResult();
      result.entity = clusterRef;

      try {
         // The asserts above are active only when assertions are enabled, so this check still
         // rejects null input at run time. Unlike validate, a null evcModeKey is allowed here.
         if(clusterRef == null || spec == null) {
            throw new Exception("Cannot reconfigure with null spec.");
         }

         ClusterComputeResource cluster =
               (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
         EVCManager evcManager = (EVCManager) ManagedObjectUtil.getManagedObject(cluster.evcManager());
         ManagedObjectReference reconfigureTask;

         // A null EVC mode key means EVC is disabled. Otherwise the CPU and graphics modes are
         // configured together.
         if(spec.evcModeKey == null) {
            reconfigureTask = evcManager.disableEvc();
         }
         else {
            reconfigureTask = evcManager.configureEvc(spec.evcModeKey, spec.graphicsEvcModeKey);
         }
         // Here we need to blocking wait for this task to complete so that workflow knows when to proceed
         // with next steps
         TaskInfo checkTaskInfo = _taskMonitor.monitorTask(reconfigureTask);

         if(checkTaskInfo.error != null) {
            result.error = checkTaskInfo.error;
            _logger.error("Error for disableEVC/configureEVC task.", checkTaskInfo.error);
         }
         else {
            result.result = checkTaskInfo.result;
         }
      } catch (Exception ex) {
         _logger.error("Cannot reconfigure cluster evc mode.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }


    /**
    * Validate ClusterRules
    * @param clusterRef Cluster on which to validate the ruleSpec.
    * @param ruleSpec Creating or editing this spec.
    * @return the result of the rule spec validation
    * 
    */
   public ValidationResult validate(final ManagedObjectReference clusterRef, final RuleSpec ruleSpec) {
      ClusterRuleSpecValidator validator = new ClusterRuleSpecValidator(
            _dataService, _objectReferenceService, clusterRef, ruleSpec);
      ValidationResult result = validator.validateRuleSpec();
      return result;
   }

   /**
    * Restores a resource pool tree from the serialized snapshot in spec.rpTreeSnapshot. If
    * deserialization fails, no restore is attempted and only the localized deserialization error
    * is reported. Restore faults are reported in two ways: a MethodFault (a RuntimeFault too) is
    * passed through unchanged, and any other exception is wrapped with a localized message.
    */
   public OperationResult apply(ManagedObjectReference clusterRef, RestoreRpTreeSpec spec) {
      Validate.notNull(clusterRef);
      Validate.notNull(spec);

      final OperationResult result = new OperationResult();
      result.entity = clusterRef;

      MorTree<ManagedObjectReference, RpInfo> rpTree = null;
      try {
         rpTree = deserializeRpTree(spec);
      } catch (Exception e) {
         _logger.error("Error occured during deserialization of cluster rp tree", e);
         Exception localizedEx = new Exception(
               Util.getLocalizedString("rp.error.deserialization"), e);
         result.error = MixedUtil.getMethodFault(localizedEx);
      }

      // The error field doubles as the success flag. It can only be non-null here if
      // deserialization failed, so the restore runs only on a tree that was actually built.
      boolean deserializationSucceded = result.error == null;
      if (deserializationSucceded) {
         DataFetchCommand dataFetchCommand = DataFetchCommandFactory.
               getDataFetchCommand(_dataService);
         RpTreeSnapshotter rpTreeSnapshotter = new RpTreeSnapshotter(dataFetchCommand);
         try {
            rpTreeSnapshotter.restoreRpTree(rpTree);
         } catch (MethodFault fault) {
            _logger.error("VC fault occured during restore of cluster rp tree", fault);
            result.error = fault;
         } catch (Exception e) {
            _logger.error("Error occured during restore of cluster rp tree", e);
            Exception localizedEx = new Exception(
                  Util.getLocalizedString("rp.error.restore.rpTree"), e);
            result.error = MixedUtil.getMethodFault(localizedEx);
         }
      }
      return result;
   }

   /**
    * Validates a resource pool tree snapshot without changing anything. A snapshot that cannot be
    * deserialized is not returned as result.error. Instead, result.result holds a result of type
    * DESERIALIZATION_ERROR. Only an exception thrown by the validator itself is put into
    * result.error, and in that case result.result stays null.
    */
   public ValidationResult validate(ManagedObjectReference clusterRef, RestoreRpTreeSpec spec) {
      Validate.notNull(clusterRef);
      Validate.notNull(spec);

      MorTree<ManagedObjectReference, RpInfo> rpTree = null;
      RestoreRpTreeValidationResult validationResult = null;
      Exception error = null;

      try {
         rpTree = deserializeRpTree(spec);
      } catch (Exception e) {
         _logger.error("Error occured during deserialization of cluster rp tree", e);
         validationResult =
               new RestoreRpTreeValidationResult(
                     RestoreRpTreeValidationResult.ValidationResultType.DESERIALIZATION_ERROR);
      }

      final boolean deserializationSucceded = validationResult == null;
      if (deserializationSucceded) {
         final DataFetchCommand dataFetchCommand = DataFetchCommandFactory
               .getDataFetchCommand(_dataService);
         final RestoreRpTreeValidator validator = new RestoreRpTreeValidator(
               clusterRef, rpTree, dataFetchCommand, _queryService);
         try {
            validationResult = validator.validate();
         } catch (Exception e) {
            _logger.error("Error occured during validation of cluster rp tree", e);
            final Exception localizedEx = new Exception(
                  Util.getLocalizedString("rp.error.validation"), e);
            error = MixedUtil.getMethodFault(localizedEx);
         }
      }

      final ValidationResult result = new ValidationResult();
      result.entity = clusterRef;
      result.result = validationResult;
      result.error = error;

      return result;
   }

   private ManagedObjectReference createScheduleTaskForEditDrsConfig(
         ManagedObjectReference clusterRef,
         ClusterComputeResourceSpec spec, ScheduledTaskSpec scheduleSpec)
               throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createDrsConfigScheduledTaskSpec(clusterRef, spec, scheduleSpec);

      return SchedulingUtil.createVcScheduledTask(_dataService, clusterRef, vcTaskSpec);
   }

   private ManagedObjectReference editScheduleTaskForEditDrsConfig(
         ManagedObjectReference clusterRef,
         ClusterComputeResourceSpec spec, ScheduledTaskSpec scheduleSpec)
               throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createDrsConfigScheduledTaskSpec(clusterRef, spec, scheduleSpec);
      // The existing task is identified through scheduleSpec. clusterRef is used only to build the
      // new spec.
      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   private MorTree<ManagedObjectReference, RpInfo> deserializeRpTree(RestoreRpTreeSpec spec) throws Exception {
      final RpTreeSerDes rpTreeSerDes = new RpTreeSerDes();
      final MorTree<ManagedObjectReference, RpInfo> rpTree =
            rpTreeSerDes.deserialize(spec.rpTreeSnapshot);
      return rpTree;
   }

   /**
    * Builds the vCenter scheduled task spec from the UI schedule and attaches a reconfigure
    * action. Its arguments, configSpecEx and modify, match those of the immediate reconfigureEx
    * call, so a deferred run applies the same change.
    */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec createDrsConfigScheduledTaskSpec(
      ManagedObjectReference clusterRef, ClusterComputeResourceSpec spec,
      ScheduledTaskSpec scheduleSpec) {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
      MethodAction action = SchedulingUtil.newMethodAction(
            Util.CLUSTER_RECONFIGURE_TASK_NAME,
            new Object[] { spec.configSpecEx, spec.modify });
      vcTaskSpec.action = action;
      return vcTaskSpec;
   }
}
