package com.vmware.vsphere.client.dscluster.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.cluster.AntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.cluster.RuleInfo;
import com.vmware.vim.binding.vim.cluster.RuleSpec;
import com.vmware.vim.binding.vim.option.ArrayUpdateSpec;
import com.vmware.vim.binding.vim.storageDrs.ConfigSpec;
import com.vmware.vim.binding.vim.storageDrs.PodConfigSpec;
import com.vmware.vim.binding.vim.storageDrs.VirtualDiskAntiAffinityRuleSpec;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;
import com.vmware.vim.binding.vim.storageDrs.VmConfigSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.dscluster.DatastoreClusterNameValidationSpec;
import com.vmware.vsphere.client.dscluster.DefaultVmAffinityValidationSpec;
import com.vmware.vsphere.client.dscluster.DsClusterValidationResult;
import com.vmware.vsphere.client.dscluster.SdrsRuleSpec;
import com.vmware.vsphere.client.dscluster.SdrsRuleSpec.SdrsRuleSpecOperation;
import com.vmware.vsphere.client.dscluster.VmOverrideData;
import com.vmware.vsphere.client.dscluster.VmOverridesReconfigureSpec;
import com.vmware.vsphere.client.dscluster.services.sdrs.DatastoreClusterRecommendationSpec;
import com.vmware.vsphere.client.dscluster.util.SdrsRulesHelper;
import com.vmware.vsphere.client.dscluster.util.SdrsRulesHelperBuilder;
import com.vmware.vsphere.client.dscluster.util.Util;
import com.vmware.vsphere.client.dscluster.validation.impl.DatastoreClusterValidator;
import com.vmware.vsphere.client.dscluster.validation.impl.SdrsRuleValidator;
import com.vmware.vsphere.client.storagedrs.DatastoreClusterSpec;
import com.vmware.vsphere.client.storagedrs.rules.IntraVmAffinity;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleInfo;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleValidationResult;
import com.vmware.vsphere.client.storagedrs.rules.SdrsRuleValidationSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the backend methods used on actions for datastore cluster
 */
public class DsClusterMutationProvider implements MutationProvider {

   private static final String DATASTORE_FOLDER_PROPERTY_NAME = "datastoreFolder";
   private static final String DATASTORE_CLUSTER_NAME_PROPERTY_NAME = "name";
   private static final Log _logger  = LogFactory.getLog(DsClusterMutationProvider.class);

   private final DataService _dataService;
   private final TaskMonitor _taskMonitor;
   private final MutationService _mutationService;

   public DsClusterMutationProvider(DataService dataService, TaskMonitor taskMonitor, MutationService mutationService) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _mutationService = mutationService;
   }

   /**
    * Method to add the new datastore cluster. Add just StoragePod objects with
    * given name to relevant datastore folder and then call ConfigureStorageDrsForPod
    * with given configuration spec.
    *
    * @param dsClusterSpec Spec containing data required for datastore cluster creation.
    */
   public OperationResult add(DatastoreClusterSpec dsClusterSpec) {
      OperationResult result = new OperationResult();
      try {
         if (dsClusterSpec == null) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("error.nullSpec"));
         }
         if (dsClusterSpec.parent == null) {
            throw new IllegalArgumentException(
                  Util.getLocalizedString("error.specParentNull"));
         }
         // entity is the parent container and result.result is the new cluster. A client reading
         // entity therefore gets the folder or datacenter, not the cluster.
         result.entity = dsClusterSpec.parent;

         Folder datastoreFolder = null;
         // If the parent is Datacenter, use its datastore folder.
         if (Datacenter.class.getSimpleName().equals(dsClusterSpec.parent.getType())) {
            ManagedObjectReference dsFolderMoref =
                  (ManagedObjectReference) QueryUtil.getProperty(
                        _dataService,
                        dsClusterSpec.parent,
                        DATASTORE_FOLDER_PROPERTY_NAME);
            datastoreFolder = (Folder) ManagedObjectUtil.getManagedObject(dsFolderMoref);
         } else if (Folder.class.getSimpleName().equals(dsClusterSpec.parent.getType())) {
            datastoreFolder = (Folder) ManagedObjectUtil.getManagedObject(dsClusterSpec.parent);
         } else {
            throw new IllegalArgumentException(Util.getLocalizedString("error.unknownSpecParentType"));
         }

         // Call the 'CreateStoragePod' on the datastore folder.
         ManagedObjectReference newDsClusterRef = datastoreFolder.createStoragePod(dsClusterSpec.name);
         result.result = newDsClusterRef;

         // Call ConfigureStorageDrsForPod on the new entity.
         ManagedObjectReference taskRef = configureSdrsForDsCluster(
               newDsClusterRef,
               dsClusterSpec.configSpec,
               dsClusterSpec.modify);
         // Waits for the configuration task here instead of returning it, because the cleanup
         // below depends on its outcome.
         TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);

         // If there was an error when ConfigureStorageDrsForPod 
         // task, we have to treat the operation as failure and remove
         // the ds cluster.
         if (taskInfo.error != null) {
            result.task = taskRef;
            // removeDsCluster never throws and only logs its own failures, so the fault reported
            // to the client is always the configuration or move fault, not a cleanup fault.
            removeDsCluster(newDsClusterRef);
            throw taskInfo.error;
         }

         // Datastores are moved in only after SDRS configuration succeeded. A failed move also
         // deletes the cluster, and that deletion is what happens to the cluster this method
         // created.
         taskRef = moveDatastoresToDsCluster(
               newDsClusterRef,
               dsClusterSpec.datastores);

         // Wait for the move into task to complete. 
         taskInfo = _taskMonitor.monitorTask(taskRef);
         if (taskInfo.error != null) {
            result.task = taskRef;
            removeDsCluster(newDsClusterRef);
            throw taskInfo.error;
         }
      } catch (Exception ex) {
         // Exceptions we get in this method are sufficient enough to be
         // handled by client. No need to wrap and rethrow.
         _logger.error("Could not create new datastore cluster.", ex);
         // Every failure, including task faults thrown above, leaves the method only as
         // result.error. Callers never see an exception.
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Method to reconfigure datastore cluster's SDRS settings.
    *
    * @param datastoreClusterRef datastore cluster to be reconfigured.
    * @param dsClusterSpec Configuration spec containing SDRS settings.
    */
   public OperationResult apply(ManagedObjectReference datastoreClusterRef, DatastoreClusterSpec dsClusterSpec) {
      OperationResult result = new OperationResult();
      result.entity = datastoreClusterRef;
      try {
         // A null dsClusterSpec fails here with a NullPointerException, which the catch also turns
         // into result.error.
         if (dsClusterSpec.configSpec == null) {
            throw new IllegalArgumentException(Util.getLocalizedString("error.nullConfigSpec"));
         }

         // A missing cluster is reported through result.error without an exception, so it is not
         // logged as a failure. Exceptions from the query itself still go to the catch.
         MethodFault fault = checkDsClusterExistence(datastoreClusterRef);
         if (fault != null) {
            result.error = fault;
            return result;
         }

         ManagedObjectReference taskRef = configureSdrsForDsCluster(
               datastoreClusterRef,
               dsClusterSpec.configSpec,
               dsClusterSpec.modify);
         // The task is returned without waiting. Its success or failure is tracked by the client.
         result.task = taskRef;
      } catch (Exception ex) {
         // Exceptions we get in this method are sufficient enough to be
         // handled by client. No need to wrap and rethrow.
         _logger.error("Cannot reconfigure datastore cluster.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Method for scheduling the sdrs settings configuration for given datastore
    * cluster with the settings from the given dsClusterSpec structure. If the
    * scheduledTaskSpec already refers to a scheduled task, that task is updated,
    * otherwise a new scheduled task for editing the datastore cluster settings
    * is created.
    *
    * @param datastoreClusterRef
    * @param dsClusterSpec
    * @param scheduledTaskSpec
    * @return
    */
   public OperationResult applyDeferred(ManagedObjectReference datastoreClusterRef,
                                        DatastoreClusterSpec dsClusterSpec,
                                        ScheduledTaskSpec scheduledTaskSpec) {
      OperationResult result = new OperationResult();
      try {
         ManagedObjectReference scheduledTaskRef = null;
         // A spec that already names a scheduled task updates that task, otherwise a new one is
         // created. In both cases entity is the scheduled task, not the cluster.
         if (scheduledTaskSpec.scheduledTask != null) {
            scheduledTaskRef =
                  editScheduleTaskForEditSdrsConfig(
                        datastoreClusterRef,
                        dsClusterSpec,
                        scheduledTaskSpec);
         } else {
            scheduledTaskRef =
                  createScheduleTaskForEditSdrsConfig(
                        datastoreClusterRef,
                        dsClusterSpec,
                        scheduledTaskSpec);
         }
         result.entity = scheduledTaskRef;
      } catch (Exception ex) {
         // Exceptions we get in this method are sufficient enough to be
         // handled by client. No need to wrap and rethrow.
         _logger.error("Could not update the scheduled task for Edit SDRS", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Apply datastore cluster recommendation related operations.
    *
    * @param datastoreClusterRef
    * @param recommendationSpec
    * @return OperationResult
    */
   public OperationResult apply(ManagedObjectReference datastoreClusterRef,
                                DatastoreClusterRecommendationSpec recommendationSpec) {
      OperationResult result = new OperationResult();
      result.entity = datastoreClusterRef;
      try {
         // Every operation except refresh needs at least one key. Null and empty arrays are both
         // rejected before the storage manager is contacted.
         if (recommendationSpec.operation 
                  != DatastoreClusterRecommendationSpec.Operation.refresh 
                  && (recommendationSpec.keys == null || recommendationSpec.keys.length == 0)) {
            throw new IllegalArgumentException(Util.getLocalizedString("error.dsClusterRecommSpecInvalid"));
         }
         StorageResourceManager resMgr = Util.getStorageManager(datastoreClusterRef);

         // There is no default branch, so an operation value not listed here does nothing and
         // returns a result without error or task.
         switch (recommendationSpec.operation) {
            case apply:
               // Apply all recommendations with ApplyRecommendationToPod(String) method.
               for (String key : recommendationSpec.keys) {
                  ManagedObjectReference taskRef =  resMgr.applyRecommendationToPod(datastoreClusterRef, key);
                  TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
                  if (taskInfo.error != null) {
                     throw taskInfo.error;
                  }
               }
               break;
            case cancel:
               // Cancel recommendations with CancelRecommendation(String[]) method.
               resMgr.cancelRecommendation(recommendationSpec.keys);
               break;
            case refresh:
               // Refresh recommendations with RefreshRecommendation(ManagedObjectReference) method.
               resMgr.refreshRecommendation(datastoreClusterRef);
               // Refresh returns no task, so a delayed effect on the cluster makes the client
               // fetch its data again later instead of at once.
               OperationEffect opEffect = OperationEffect.newDelayedEffect();
               opEffect.affectedEntites = new Object[] {datastoreClusterRef};
               result.effect = opEffect;
               break;
         }
      } catch (Exception ex) {
         _logger.error(String.format("Cannot execute datastore cluster's recommendation related operation: %s",
                                     recommendationSpec.operation.toString()), ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference datastoreClusterRef, VmOverridesReconfigureSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = datastoreClusterRef;

      try {
         MethodFault fault = checkDsClusterExistence(datastoreClusterRef);
         if (fault != null) {
            result.error = fault;
            return result;
         }

         ConfigSpec configSpec = Util.buildSdrsConfigSpecForVmOverrides(
                                           datastoreClusterRef,
                                           _dataService,
                                           spec);
         // modify is true so the built spec is merged into the current SDRS configuration rather
         // than replacing it.
         result.task = configureSdrsForDsCluster(datastoreClusterRef, configSpec, true);
      } catch (Exception ex) {
         // Exceptions we get in this method are sufficient enough to be
         // handled by client. No need to wrap and rethrow.
         _logger.error("Could not configure sdrs for datastore cluster.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Method for applying SDRS settings with 'ConfigureStorageDrsForPod(ConfigSpec,boolean)'
    * according to the given SdrsRuleSpec structure.
    *
    * @param datastoreClusterRef Datastore cluster.
    * @param rule SdrsRuleSpec containing all data needed for rule creation/update.
    * @return Task of ConfigureStorageDrsForPod(ConfigSpec,boolean).
    */
   public OperationResult apply(ManagedObjectReference datastoreClusterRef, SdrsRuleSpec rule) {
      OperationResult result = new OperationResult();
      result.entity = datastoreClusterRef;

      try {
         ManagedObjectReference task = null;
         MethodFault fault = checkDsClusterExistence(datastoreClusterRef);
         if (fault != null) {
            result.error = fault;
            return result;
         }
         
         // A rule of any other type starts no task. result.task stays null and no error is set.
         if (rule.ruleInfo.rule instanceof AntiAffinityRuleSpec) {
            task = applyVmAntiAffinityRule(datastoreClusterRef, rule.ruleInfo.rule, rule.operation);
         } else if (rule.ruleInfo.rule instanceof VirtualDiskAntiAffinityRuleSpec) {
            // The disk rule is stored inside the VM's entry in the pod config, not in the pod rule
            // list. The VM's current entry is read first so its other overrides are sent back
            // unchanged rather than reset.
            ManagedObjectReference vm = rule.ruleInfo.vm;
            // Get vm config info from datastore cluster pod config.
            PropertyValue[] propertiesResult = QueryUtil.getProperties(
                  _dataService,
                  datastoreClusterRef,
                  new String[] {"podStorageDrsEntry.storageDrsConfig.vmConfig"});
            VmConfigInfo vmConfigInfo = Util.getVmConfigInfo(propertiesResult, vm);

            task = applyVmdkAntiAffinityRule(datastoreClusterRef, rule, vmConfigInfo);
         }
         result.task = task;
      } catch (Exception ex) {
         // Exceptions we get in this method are sufficient enough to be
         // handled by client. No need to wrap and rethrow.
         _logger.error("Could not configure sdrs for datastore cluster.", ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Method to apply VM Anti-Affinity rule.
    *
    * @param datastoreClusterRef Datastore cluster.
    * @param spec Rule that was successfully validated and need to be applied.
    * @param operation Operation on the rule.
    * @return Task of ConfigureStorageDrsForPod(ConfigSpec,boolean).
    * @throws Exception
    */
   private ManagedObjectReference applyVmAntiAffinityRule(final ManagedObjectReference datastoreClusterRef,
                                                          final RuleInfo spec,
                                                          final SdrsRuleSpecOperation operation) throws Exception {
      ConfigSpec configSpec = new ConfigSpec();
      configSpec.podConfigSpec = new PodConfigSpec();

      // Modify the pod config spec.
      configSpec.podConfigSpec.rule = new RuleSpec[1];
      configSpec.podConfigSpec.rule[0] = new RuleSpec();
      // remove deletes the rule by its key. apply edits the existing rule. Any other operation
      // adds the spec as a new rule.
      if (SdrsRuleSpecOperation.remove == operation) {
         configSpec.podConfigSpec.rule[0].setOperation(ArrayUpdateSpec.Operation.remove);
         configSpec.podConfigSpec.rule[0].setRemoveKey(spec.key);
      } else {
         configSpec.podConfigSpec.rule[0].setOperation(
               SdrsRuleSpecOperation.apply == operation
               ? ArrayUpdateSpec.Operation.edit
               : ArrayUpdateSpec.Operation.add);
         configSpec.podConfigSpec.rule[0].setInfo(spec);
      }

      // modify is true, so only this one rule entry changes and the rest of the pod configuration
      // is kept.
      return configureSdrsForDsCluster(
            datastoreClusterRef,
            configSpec,
            true);
   }

   /**
    * Method to apply VMDK Anti-Affinity rule.
    *
    * @param datastoreClusterRef Datastore cluster.
    * @param spec Rule that was successfully validated and need to be applied.
    * @param existingVmConfigInfo Vm Config info used(if exists).
    * @return Task of ConfigureStorageDrsForPod(ConfigSpec,boolean).
    * @throws Exception
    */
   private ManagedObjectReference applyVmdkAntiAffinityRule(final ManagedObjectReference datastoreClusterRef,
                                                            final SdrsRuleSpec spec,
                                                            final VmConfigInfo existingVmConfigInfo)
         throws Exception {
      // Create config spec.
      ConfigSpec configSpec = new ConfigSpec();
      configSpec.vmConfigSpec = new VmConfigSpec[1];
      configSpec.vmConfigSpec[0] = new VmConfigSpec();
      configSpec.vmConfigSpec[0].setOperation(ArrayUpdateSpec.Operation.add);

      // Initialize new vm config entry if none exists.
      VmConfigInfo vmConfigInfo = existingVmConfigInfo;
      if (vmConfigInfo == null) {
         vmConfigInfo = new VmConfigInfo();
         vmConfigInfo.setVm(spec.ruleInfo.vm);
      }

      // If we want remove rule and there are no other VM rules for this VM, we
      // add a remove for the entire VM Config Spec.
      if (SdrsRuleSpecOperation.remove == spec.operation
          && vmConfigInfo.enabled == null
          && vmConfigInfo.behavior == null
          && vmConfigInfo.intraVmAffinity == null) {
         configSpec.vmConfigSpec[0].setOperation(ArrayUpdateSpec.Operation.remove);
         configSpec.vmConfigSpec[0].setRemoveKey(spec.ruleInfo.vm);
      } else {
         configSpec.vmConfigSpec[0].setInfo(vmConfigInfo);
         // Set rule for VM config info.
         VirtualDiskAntiAffinityRuleSpec rule = null;
         // On remove, a null rule is set, which clears the disk anti-affinity from the entry being
         // sent.
         if (SdrsRuleSpecOperation.remove != spec.operation) {
            rule = (VirtualDiskAntiAffinityRuleSpec)spec.ruleInfo.rule;
         }
         vmConfigInfo.setIntraVmAntiAffinity(rule);
      }

      return configureSdrsForDsCluster(
            datastoreClusterRef,
            configSpec,
            true);
   }

   /**
    * Method for datastore cluster name validity check. Checks that the given
    * datastore cluster name is unique within the given container.
    *
    * @param container
    * @param nameValidationSpec
    * @return
    */
   public ValidationResult validate(ManagedObjectReference container, DatastoreClusterNameValidationSpec nameValidationSpec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = container;

      try {
         // These argument checks throw so that the catch fills validationResult.error and leaves
         // result unset.
         if (container == null) {
            throw new IllegalArgumentException(Util.getLocalizedString("error.validation.noTargetEntitySpecified"));
         }

         if (nameValidationSpec == null) {
            throw new IllegalArgumentException(Util.getLocalizedString("error.validation.noNameValidationSpec"));
         }

         // Null and empty names are both rejected. A name made only of spaces is passed on to the
         // uniqueness check.
         if (StringUtils.isEmpty(nameValidationSpec.datastoreClusterName)) {
            throw new IllegalArgumentException(Util.getLocalizedString("error.validation.emptyName"));
         }

         validationResult.result = DatastoreClusterValidator.isDatastoreClusterNameUnique(
                  _dataService, container, nameValidationSpec);
      } catch (Exception e) {
         _logger.error("Error when validating datastore cluster name uniqueness", e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }
      return validationResult;
   }

   /**
    * Method for SDRS rule validity check. Validates the validity of the SDRS rules
    * in the way that there are no other "similar" rules that has to be removed in
    * order to edit currently selected rule.
    *
    * @param dsClusterRef
    * @param ruleInfo
    * @return
    */
   public ValidationResult validate(ManagedObjectReference dsClusterRef, SdrsRuleInfo ruleInfo) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dsClusterRef;

      try {
         // The rule's VM is passed only when set. A rule without a VM gets a validator built with
         // an empty VM collection.
         Collection<ManagedObjectReference> relevantVms = new ArrayList<ManagedObjectReference>();
         if (ruleInfo.vm != null) {
            relevantVms.add(ruleInfo.vm);
         }

         SdrsRuleValidator sdrsRuleValidator = Util.createSdrsRuleValidator(_dataService, dsClusterRef, relevantVms);
         validationResult.result = sdrsRuleValidator.validateRule(ruleInfo);
      } catch (Exception e) {
         _logger.error("Error when validating SDRS rule validity", e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }
      return validationResult;
   }

   /**
    * Method for SDRS rule validity check. It is similar to the other
    * validate method but it's intended to validate specified vm overrides
    * of a particular vm.
    *
    * @param dsClusterRef
    * @param spec
    * @return
    */
   public ValidationResult validate(ManagedObjectReference dsClusterRef,
                                    VmOverridesReconfigureSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dsClusterRef;

      try {
         Collection<ManagedObjectReference> relevantVms =
               new ArrayList<ManagedObjectReference>();
         ArrayList<RuleInfo> conflictingRules = new ArrayList<RuleInfo>();

         // VMs are collected in a first pass so one validator is built with all of them. Overrides
         // with a null VM are left out of this set but are still validated in the second loop.
         for (VmOverrideData vmOverrideData : spec.vmOverrides) {
            ManagedObjectReference vmSor = vmOverrideData.vmSor;
            if (vmSor != null) {
               relevantVms.add(vmSor);
            }
         }

         SdrsRuleValidator sdrsRuleValidator =
               Util.createSdrsRuleValidator(_dataService, dsClusterRef, relevantVms);

         for (VmOverrideData vmOverrideData : spec.vmOverrides) {
            SdrsRuleValidationResult validationRes =
                     sdrsRuleValidator.validateVMDKAffinityOverride(
                           vmOverrideData.vmSor,
                           vmOverrideData.intraVmAffinity);
            // Conflicts from all VMs go into one list without removing duplicates. A rule that
            // conflicts with two overrides appears twice. With no overrides the result is an empty
            // list.
            conflictingRules.addAll(validationRes.conflictingRules);
         }

         validationResult.result = conflictingRules;
      } catch (Exception e) {
         _logger.error("Error when validating SDRS rule validity", e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }
      return validationResult;
   }


   public ValidationResult validate(ManagedObjectReference dsClusterRef, SdrsRuleValidationSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dsClusterRef;

      try {
         SdrsRuleValidationResult theResult = null;
         switch (spec.targetRuleType) {
            case VM_ANTIAFFINITY_RULE_TYPE:
               // The helper and validator variables are declared in this case but also assigned in
               // the two cases below, because a switch body is one scope. Moving or deleting this
               // case's declarations breaks the other cases.
               SdrsRulesHelper validatorHelper = new SdrsRulesHelperBuilder()
                     .forDatastoreCluster(dsClusterRef)
                     // pass the rules that are not persisted on server yet
                     .andNotPersistedVmAntiAffinityRules(spec.notPersistedVmAntiAffinityRuleInfos)
                     .andNotPersistedVmConfigInfo(spec.vmConfig)
                     .includingEnabledRulesOnly()
                     // this is a VM provisioning operation, so flag the validator accordingly
                     .setIsVmProvisioning()
                     .build(_dataService);
               SdrsRuleValidator sdrsRuleValidator = new SdrsRuleValidator(validatorHelper);

               theResult = sdrsRuleValidator.validateRule(spec.ruleInfo);
               break;
            case VIRTUAL_DISK_ANTI_AFFINITY_RULE_TYPE:
               Set<ManagedObjectReference> vmsToResolve = new HashSet<ManagedObjectReference>();
               if (spec.ruleInfo.vm != null) {
                  vmsToResolve.add(spec.ruleInfo.vm);
               }
               // Unlike the VM anti-affinity case, names are resolved for the rule's VM, when it
               // has one.
               validatorHelper = new SdrsRulesHelperBuilder()
                     .forDatastoreCluster(dsClusterRef)
                     // pass the rules that are not persisted on server yet
                     .andNotPersistedVmAntiAffinityRules(spec.notPersistedVmAntiAffinityRuleInfos)
                     .andNotPersistedVmConfigInfo(spec.vmConfig)
                     .includingEnabledRulesOnly()
                     // this is a VM provisioning operation, so flag the validator accordingly
                     .setIsVmProvisioning()
                     .buildAndResolveNamesForVms(_dataService, vmsToResolve);
               sdrsRuleValidator = new SdrsRuleValidator(validatorHelper);

               theResult = sdrsRuleValidator.validateRule(spec.ruleInfo);
               break;
            case VIRTUAL_DISK_AFFINITY_RULE_TYPE:
               // For VM provisioning the VMDK anti-affinity rule of the VM config
               // info is only passed if it is enabled.
               VmConfigInfo validVmConfigInfo = new VmConfigInfo();
               validVmConfigInfo.vm = spec.vmConfig.vm;
               validVmConfigInfo.intraVmAffinity = spec.vmConfig.intraVmAffinity;
               if (spec.vmConfig.intraVmAntiAffinity != null && spec.vmConfig.intraVmAntiAffinity.enabled) {
                  validVmConfigInfo.intraVmAntiAffinity = spec.vmConfig.intraVmAntiAffinity;
               }
               validatorHelper = new SdrsRulesHelperBuilder()
                     .forDatastoreCluster(dsClusterRef)
                     .andNotPersistedVmAntiAffinityRules(spec.notPersistedVmAntiAffinityRuleInfos)
                     .andNotPersistedVmConfigInfo(validVmConfigInfo)
                     .setIsVmProvisioning()
                     .includingEnabledRulesOnly()
                     .build(_dataService);
               sdrsRuleValidator = new SdrsRuleValidator(validatorHelper);
               IntraVmAffinity intraVmAffinity = SdrsRulesHelper.getIntraVmAffinity(spec.vmConfig);
               theResult = sdrsRuleValidator.validateVMDKAffinityOverride(spec.vmConfig.vm, intraVmAffinity);
               break;
            default:
               // A null targetRuleType fails in the switch itself. Both cases end up in the catch
               // below as result.error.
               throw new IllegalArgumentException(Util.getLocalizedString("error.unsupportedRuleType"));
         }

         validationResult.result = theResult;
      } catch (Exception e) {
         _logger.error("Error when validating SDRS rule validity", e);
         validationResult.error = MixedUtil.getMethodFault(e);
      }

      return validationResult;
   }


   /**
    * Method for validation of the ds cluster default vm affinity setting.
    * We don't want it to be below any vm level vmdk affinity level.
    *
    * @param dsClusterRef
    * @param vmAffSpec holds the value we want to check
    * @return
    */
   public ValidationResult validate(ManagedObjectReference dsClusterRef,
                                    DefaultVmAffinityValidationSpec vmAffSpec) {
      ValidationResult valRes = new ValidationResult();
      valRes.entity = dsClusterRef;

      try {
         // A null vmAffSpec fails here, and the catch turns it into valRes.error.
         DatastoreClusterValidator dscVal = Util.createDsClusterDefVmAffValidator(_dataService, dsClusterRef);
         DsClusterValidationResult dscValRes = dscVal.validateDefVmAffinity(vmAffSpec.defaultIntraVmAffinity);
         valRes.result = dscValRes;
      } catch(Exception e) {
         _logger.error("Error validating ds cluster default intra vm affinity", e);
         valRes.error = MixedUtil.getMethodFault(e);
      }

      return valRes;
   }


   /**
    * Method to move given datastores to given datastore cluster.
    *
    * @param dsClusterRef Datastore  cluster.
    * @param datastores Datastores.
    * @return
    * @throws Exception
    */
   private ManagedObjectReference moveDatastoresToDsCluster(ManagedObjectReference dsClusterRef,
                                                            ManagedObjectReference[] datastores) throws Exception {
      // Returns the move task without waiting. The caller decides whether to monitor it.
      StoragePod dsCluster = (StoragePod)ManagedObjectUtil.getManagedObject(dsClusterRef);
      return dsCluster.moveInto(datastores);
   }

   /**
    * Calls ConfigureStorageDrsForPod on the given datastore cluster.
    *
    * @param dsClusterRef
    * @param spec
    * @param modify
    * @throws Exception
    */
   private ManagedObjectReference configureSdrsForDsCluster(ManagedObjectReference dsClusterRef,
                                                            ConfigSpec spec,
                                                            boolean modify)
                                                            throws Exception {
      StorageResourceManager storageManager = Util.getStorageManager(dsClusterRef);
      return storageManager.configureStorageDrsForPod(dsClusterRef, spec, modify);
   }

   /**
    * Method to remove the datastore cluster.
    *
    * @param dsClusterRef
    */
   private void removeDsCluster(ManagedObjectReference dsClusterRef) {
      // A null second argument is passed to remove. If no task is started, only a log entry is
      // written and the cluster may remain.
      OperationResult result = _mutationService.remove(dsClusterRef, null);
      if (result.task == null) {
         _logger.error("Error when removing datastore cluster, no task started.");
         return;
      }
      ManagedObjectReference removeDsClusterTaskRef = (ManagedObjectReference)result.task;
      // Failures here are logged and swallowed so that a caller in the middle of its own error
      // handling is not interrupted.
      try {
         TaskInfo removeDsClusterTaskInfo = _taskMonitor.monitorTask(removeDsClusterTaskRef);
         if (removeDsClusterTaskInfo.error != null) {
            _logger.error("Error when removing datastore cluster", removeDsClusterTaskInfo.error);
         }
      } catch (Exception ex) {
         _logger.error("Error when removing datastore cluster", ex);
      }
   }

   /**
    * Create scheduled task for doing ConfigureStorageDrsForPod.
    *
    * @param dsClusterRef
    * @param spec
    * @param scheduledTaskSpec
    * @return
    * @throws Exception
    */
   private ManagedObjectReference createScheduleTaskForEditSdrsConfig(
         final ManagedObjectReference dsClusterRef,
         DatastoreClusterSpec spec,
         ScheduledTaskSpec scheduledTaskSpec) throws Exception {
      // Get Storage Resource Manager.
      ServiceInstanceContent serviceContent = Util.getServiceInstanceContent(dsClusterRef);
      // The scheduled task is attached to the storage resource manager because
      // ConfigureStorageDrsForPod_Task is one of its methods and needs a target object.
      ManagedObjectReference storageManagerRef = serviceContent.getStorageResourceManager();

      // Prepare ScheduledTaskSpec of back-end side. This
      // actually configures new SDRS for Pod.
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createEditSdrsScheduledTaskSpec(
                  dsClusterRef,
                  spec,
                  scheduledTaskSpec);

      return SchedulingUtil.createVcScheduledTaskForObject(
            _dataService,
            storageManagerRef,
            vcTaskSpec);
   }

   /**
    * Edit existing scheduled task for doing ConfigureStorageDrsForPod.
    *
    * @param dsClusterRef
    * @param spec
    * @param scheduledTaskSpec
    * @return
    * @throws Exception
    */
   private ManagedObjectReference editScheduleTaskForEditSdrsConfig(
         final ManagedObjectReference dsClusterRef,
         DatastoreClusterSpec spec,
         ScheduledTaskSpec scheduledTaskSpec) throws Exception {
      // Prepare ScheduledTaskSpec of back-end side. This
      // actually configures new SDRS for Pod.
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createEditSdrsScheduledTaskSpec(
                  dsClusterRef,
                  spec,
                  scheduledTaskSpec);

      // The scheduledTaskSpec passed in identifies which existing scheduled task is changed.
      return SchedulingUtil.updateVcScheduledTask(
            scheduledTaskSpec,
            vcTaskSpec);
   }

   /**
    * Create the back-end scheduled task spec with the action for edit SDRS settings.
    *
    * @param dsClusterRef
    * @param spec
    * @param scheduledTaskSpec
    * @return
    */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec createEditSdrsScheduledTaskSpec(
         final ManagedObjectReference dsClusterRef,
         DatastoreClusterSpec spec,
         ScheduledTaskSpec scheduledTaskSpec) {
      // Prepare ScheduledTaskSpec of back-end side. This
      // actually configures new SDRS for Pod.
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduledTaskSpec);
      // The method name and the argument order (cluster, config spec, modify) must match
      // configureStorageDrsForPod, which the scheduler calls later with these values.
      MethodAction action =
            SchedulingUtil.newMethodAction(
                  "ConfigureStorageDrsForPod_Task", 
                  new Object[] {dsClusterRef, spec.configSpec, spec.modify});
      vcTaskSpec.action = action;

      return vcTaskSpec;
   }

   /**
    * Method to check existence for datastore cluster with given moref.
    *
    * @param dsClusterRef Datastore cluster that has to be checked for existence in the system.
    * @return MethodFault if datastore cluster doesn't exists.
    */
   private MethodFault checkDsClusterExistence(ManagedObjectReference dsClusterRef) throws Exception {
      MethodFault fault = null;

      // Only the name property is requested, because any returned item is enough to prove that the
      // object exists.
      QuerySpec query = QueryUtil.buildQuerySpec(
            QueryUtil.createObjectIdentityConstraint(dsClusterRef),
            new String[] {DATASTORE_CLUSTER_NAME_PROPERTY_NAME});
      ResultSet resultSet = QueryUtil.getData(_dataService, query);

      // A null result set, null items or zero items all count as a missing cluster. The fault is
      // returned, not thrown.
      if (resultSet == null
            || resultSet.items == null
            || resultSet.items.length == 0) {
         fault = new MethodFault(Util.getLocalizedString("error.dsClusterNotAvailable"));
      }

      return fault;
   }
}
