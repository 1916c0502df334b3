/*
 * Validates and applies host customizations for a host profile and turns the per-host outcomes
 * into UI validation or operation results. Validation routes by the spec's executeProfile flag and
 * the profile's bulk-answer-file and parallel-operations settings to one of three services. Apply
 * routes only by the bulk setting. Every path first builds a host-to-name map and a
 * host-to-option-parameter map through the shared customizations service, then reshapes the
 * service output. Service exceptions are caught and turned into composite errors built from a
 * localized message plus the method fault. Two exceptions to this: the profile-array
 * applyOnMultiEntity overload lets task monitoring and result-extraction failures propagate, and
 * the entity overload throws on an empty entity array.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.common.PropertyValidationNode;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.hostprofile.cluster.impl.Util;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;
import com.vmware.vsphere.client.hostprofile.data.DeferredSettingsValidationResult;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.HostCustomizationsValidationError;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationIntermediateValidationResult;
import com.vmware.vsphere.client.hostprofile.data.h5.UpdateHostCustomizationsSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.ValidateHostCustomizationsSpec;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostApplyConfigService;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostCustomizationsBatchService;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostCustomizationsSequenceService;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostCustomizationsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for validating and applying deferred host settings (host customizations).
 */
public class DeferredHostSettingsMutationProvider implements MutationProvider {

   private static final Log logger = LogFactory.getLog(DeferredHostSettingsMutationProvider.class);
   /**
    * The simple class name, compared with a reference's getType() to tell a cluster entity from
    * host entities.
    */
   private static final String CLUSTER_TYPE = ClusterComputeResource.class.getSimpleName();
   /**
    * Used only by the profile-array applyOnMultiEntity overload, to block until the started apply
    * task finishes.
    */
   private final TaskMonitor taskMonitor;
   private final HostCustomizationsSequenceService hostCustomizationSequenceService;
   private final HostCustomizationsBatchService hostCustomizationBatchService;
   private final HostApplyConfigService hostApplyConfigService;
   /**
    * Shared by every path for building the name and option maps, for the bulk and parallel feature
    * checks, and for turning raw results into messages.
    */
   private final HostCustomizationsService service;

   public DeferredHostSettingsMutationProvider(TaskMonitor taskMonitor,
                                               HostCustomizationsService service,
                                               HostCustomizationsSequenceService hostCustomizationSequenceService,
                                               HostCustomizationsBatchService hostCustomizationBatchService,
                                               HostApplyConfigService hostApplyConfigService) {
      this.taskMonitor = taskMonitor;
      this.service = service;
      this.hostCustomizationSequenceService = hostCustomizationSequenceService;
      this.hostCustomizationBatchService = hostCustomizationBatchService;
      this.hostApplyConfigService = hostApplyConfigService;
   }

   /**
    * Reads the hosts from forceValidationOnHosts and turns the raw rows into per-host option
    * parameters. It then validates and returns either the cached results or an array of
    * PropertyValidationNode built from each host's messages.
    */
   @MutationMapping(type = "HostProfile", property = "deferredHostSettings")
   public ValidationResult validateDeferredHostSettings(final ManagedObjectReference profileRef,
                                                        final DeferredHostSettingsSpec spec, final Object[] rows)
           throws Exception {
      ValidationResult result;
      try {
         // A null forceValidationOnHosts yields an empty host array, so both maps are built over
         // no hosts.
         ManagedObjectReference[] hosts = getHostsForValidation(spec);
         Map<ManagedObjectReference, String> hostEntityNameMap = service.createHostEntityNameMap(hosts);
         Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap = service
                 .createDeferredPolicyOptionParameterMap(rows, hostEntityNameMap);
         HostCustomizationIntermediateValidationResult intermediateResult = validateHostCustomizations(profileRef, spec,
                 hosts, deferredPolicyOptionParameterMap);
         result = getPropertyValidationNodesValidationResult(intermediateResult, hostEntityNameMap, deferredPolicyOptionParameterMap);
      } catch (Exception e) {
         // Any failure, including from the map builders, is reported inside the ValidationResult
         // rather than thrown to the caller.
         result = handleValidationError(e);
      }
      return result;
   }

   /**
    * Validates the given host customizations and returns the per-host results together with any cached
    * execute results.
    */
   public ValidationResult validate(final ManagedObjectReference profileRef,
                                    final ValidateHostCustomizationsSpec spec)
           throws Exception {
      ValidationResult result;
      try {
         ManagedObjectReference[] hosts = getHostsForValidation(spec);
         Map<ManagedObjectReference, String> hostEntityNameMap = service.createHostEntityNameMap(hosts);
         Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap = service
                 .createDeferredPolicyOptionParameterMap(spec.currentHostCustomizations, hostEntityNameMap);
         HostCustomizationIntermediateValidationResult intermediateResult = validateHostCustomizations(profileRef, spec,
                 hosts, deferredPolicyOptionParameterMap);
         result = populateValidationResult(intermediateResult, hostEntityNameMap);

         // Only entries with a String key and an ExecuteResultWrapper value are copied. For
         // example, {"h1" -> wrapper, 5 -> x} becomes {"h1" -> wrapper}. The instanceof checks
         // also exclude null keys and values, which ConcurrentHashMap would reject.
         Map<String, ExecuteResultWrapper> cachedResultsMap = new ConcurrentHashMap<>();
         if (intermediateResult != null && intermediateResult.cachedResults instanceof Map) {
            Map<Object, Object> cachedResults = (Map<Object, Object>) intermediateResult.cachedResults;
            for (Object key : cachedResults.keySet()) {
               if (key instanceof String
                       && cachedResults.get(key) instanceof ExecuteResultWrapper) {
                  ExecuteResultWrapper executeResult = (ExecuteResultWrapper) cachedResults
                          .get(key);
                  cachedResultsMap.put((String) key, executeResult);
               }
            }
         }
         // Set on every successful validation, as an empty map when there are no cached results.
         result.parameter = cachedResultsMap;
      } catch (Exception e) {
         result = handleValidationError(e);
      }
      return result;
   }

   /**
    * Routing works as follows. With executeProfile false and bulk enabled, the batch service is
    * used. With executeProfile true and parallel enabled, the apply-config service is used. Every
    * other combination, such as executeProfile false with bulk disabled, goes to the sequence
    * service.
    */
   private HostCustomizationIntermediateValidationResult validateHostCustomizations(ManagedObjectReference profileRef,
                                                                                    DeferredHostSettingsSpec spec,
                                                                                    ManagedObjectReference[] hosts,
                                                                                    Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap)
           throws Exception {
      // Fetched before branching, so a metadata failure aborts validation even on the apply-config
      // branch, which does not use it.
      ProfileManager.HostProfileMetadata hostProfileMeta = service.getHostProfilePolicyMetadata(profileRef);
      HostCustomizationIntermediateValidationResult result;
      if ((!spec.executeProfile) && service.isBulkAnswerFileEnabled(profileRef)) {
         result = hostCustomizationBatchService
                 .validateHostCustomizations(profileRef, spec, deferredPolicyOptionParameterMap,
                         hostProfileMeta.policyMetadata);
      } else if (spec.executeProfile && service.isParallelOperationsEnabled(profileRef)) {
         // executing the profile with parallel operations: validate the hosts' apply configuration data
         result = hostApplyConfigService.validateHostApplyConfigData(hosts, deferredPolicyOptionParameterMap);
      } else {
         result = hostCustomizationSequenceService
                 .validateHostCustomizations(profileRef, spec, hosts, deferredPolicyOptionParameterMap,
                         hostProfileMeta.policyMetadata);
      }
      return result;
   }

   /**
    * Keys the per-host results by display name and carries genericErrors as a composite error next
    * to them.
    */
   private ValidationResult populateValidationResult(
           HostCustomizationIntermediateValidationResult intermediateResult,
           Map<ManagedObjectReference, String> hostEntityNameMap) {
      ValidationResult validationResult = new ValidationResult();
      if (intermediateResult.genericErrors != null) {
         validationResult.error = new CompositeException(intermediateResult.genericErrors);
      }
      Map<String, DeferredSettingsValidationResult> hostNamesToValidationResult = new HashMap<>();
      if (intermediateResult.hostToValidationResult != null) {
         for (Map.Entry<ManagedObjectReference, DeferredSettingsValidationResult> entry : intermediateResult.hostToValidationResult
                 .entrySet()) {
            // Results are keyed by name, so a host missing from hostEntityNameMap is stored under
            // a null key. Two hosts with the same name keep only the entry iterated last.
            hostNamesToValidationResult.put(hostEntityNameMap.get(entry.getKey()), entry.getValue());
         }
      }
      validationResult.result = hostNamesToValidationResult;
      return validationResult;
   }

   /**
    * Turns intermediate results into the shape the property-validation UI consumes. The result is
    * either the cached results object untouched, or a flat PropertyValidationNode array merged
    * across all hosts.
    */
   private ValidationResult getPropertyValidationNodesValidationResult(
           HostCustomizationIntermediateValidationResult intermediateResult,
           Map<ManagedObjectReference, String> hostEntityNameMap,
           Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap)
           throws Exception {
      ValidationResult validationResult = new ValidationResult();
      if (intermediateResult.genericErrors != null) {
         validationResult.error = new CompositeException(intermediateResult.genericErrors);
      }
      // If cached results are present, return them as they are instead of building validation messages.
      if (intermediateResult.cachedResults != null) {
         validationResult.result = intermediateResult.cachedResults;
      }
      else {
         // The per-host maps are merged with putAll, so a key produced for two hosts keeps the
         // later host's node.
         Map<String, PropertyValidationNode> validationMessages = new HashMap<>();
         if (intermediateResult.hostToValidationResult != null) {
            for (Map.Entry<ManagedObjectReference, DeferredSettingsValidationResult> hostValidationResult : intermediateResult.hostToValidationResult
                    .entrySet()) {
               ManagedObjectReference host = hostValidationResult.getKey();
               DeferredPolicyOptionParameter[] policyOptions = deferredPolicyOptionParameterMap.get(host);
               validationMessages.putAll(service.processValidationResults(hostValidationResult.getValue(),
                       hostEntityNameMap.get(host), policyOptions));
            }
         }
         // The array order follows HashMap iteration, not host order. It is empty when there are
         // no per-host results.
         validationResult.result = validationMessages.values().toArray(new PropertyValidationNode[0]);
      }
      return validationResult;
   }

   /**
    * Apply routes only on the bulk setting and passes the force and skip host lists plus the raw
    * rows through unchanged. executeProfile and parallel operations play no part here.
    */
   @MutationMapping(type = "HostProfile", property = "deferredHostSettings")
   public OperationResult[] applyDeferredHostSettings(ManagedObjectReference profileRef, DeferredHostSettingsSpec spec,
                                                      Object[] rows) {
      OperationResult[] result;
      try {
         if (service.isBulkAnswerFileEnabled(profileRef)) {
            result = hostCustomizationBatchService
                    .applyHostCustomizations(profileRef, spec.forceValidationOnHosts, spec.skipValidationOnHosts,
                            rows);
         } else {
            result = hostCustomizationSequenceService
                    .applyHostCustomizations(profileRef, spec.forceValidationOnHosts, spec.skipValidationOnHosts,
                            rows);
         }
      } catch (Exception e) {
         logger.error("Update host customizations not started: ", e);
         OperationResult operation = new OperationResult();
         // The error combines a localized "not started" message with the method fault taken from
         // the caught exception, in that order.
         operation.error = new CompositeException(new Exception[] {
              new Exception(I18nUtil.getLocalizedString("error.updateHostCustomizationsNotStarted")),
              MixedUtil.getMethodFault(e) });
         result = new OperationResult[] { operation };
      }
      return result;
   }

   /**
    * Only profiles[0] is used, and an empty array throws ArrayIndexOutOfBoundsException. The
    * method starts the apply, waits for its task, and, if the task reports answer-file validation
    * problems, replaces the apply results with a single validation failure.
    */
   public OperationResult[] applyOnMultiEntity(final ManagedObjectReference[] profiles, final DeferredHostSettingsSpec spec)
           throws Exception {

      ManagedObjectReference profileRef = profiles[0];
      OperationResult[] operationResults = applyDeferredHostSettings(profileRef, spec, spec.currentHostCustomizations);

      // Null or empty results pass straight back, as there is no task to wait on.
      if (ArrayUtils.isEmpty(operationResults)) {
         return operationResults;
      }

      OperationResult operationResult = operationResults[0];
      // Only the first result's error and task are inspected; a failed or task-less start is
      // returned as is.
      if (operationResult.error != null || operationResult.task == null) {
         return operationResults;
      }

      // wait for the task to return
      TaskInfo taskInfo = taskMonitor.monitorTask((ManagedObjectReference) operationResult.task);

      // A missing TaskInfo, or a task result of any other type, means there is nothing to
      // validate, so the original results are returned.
      if (taskInfo == null || !(taskInfo.result instanceof ProfileManager.AnswerFileValidationResultMap[])) {
         return operationResults;
      }

      // here the task returns the AnswerFileValidationResultMap[] - if any of that indicates error, set the operation
      // result error

      ValidationResult validationResult = extractValidationResult(
              (ProfileManager.AnswerFileValidationResultMap[]) taskInfo.result, spec.currentHostCustomizations,
              spec.forceValidationOnHosts);

      // The apply results are replaced by a single failure only when extraction produced a
      // non-empty PropertyValidationNode[] or an error. A cachedResults object without an error does not
      // count.
      if (validationResult == null ||
              !((validationResult.result instanceof PropertyValidationNode[]
                      && ((PropertyValidationNode[]) validationResult.result).length > 0)
                      || validationResult.error != null)) {
         // For example, an empty node array with no error, or cached results with no error, keeps
         // the successful apply results.
         return operationResults;
      }

      OperationResult validationFailedResult = new OperationResult();
      validationFailedResult.error = new HostCustomizationsValidationError(
              I18nUtil.getLocalizedString("error.deferredSettingsValidationFailed"));
      // The whole ValidationResult is attached so the caller can show per-property messages
      // beneath the generic error.
      validationFailedResult.result = validationResult;
      return new OperationResult[] {validationFailedResult};
   }

   /**
    * Runs the update customizations task on a batch of hosts, or on all hosts of a cluster.
    */
   public OperationResult[] applyOnMultiEntity(final ManagedObjectReference[] entities, final UpdateHostCustomizationsSpec spec)
           throws Exception {
      // This check throws when the entities are missing. A missing profile fails in the services
      // below and is reported as an update that could not start.
      if (ArrayUtils.isEmpty(entities)) {
         throw new IllegalArgumentException("Supply a host profile in the spec!");
      }

      ManagedObjectReference[] hosts;
      // Only the first entity's type is checked. If it is a cluster, its hosts replace the whole
      // array and any further entities are ignored.
      if (entities[0].getType().equals(CLUSTER_TYPE)) {
         // a cluster: update all of its hosts
         hosts = Util.getHostsForCluster(entities[0]);
      }
      else {
         // assume hosts
         hosts = entities;
      }

      OperationResult[] result;
      try {
         // The profile comes from spec.hostProfile, not from entities, and no skip-validation
         // hosts are passed.
         if (service.isBulkAnswerFileEnabled(spec.hostProfile)) {
            result = hostCustomizationBatchService
                    .applyHostCustomizations(spec.hostProfile, hosts, null, spec.currentHostCustomizations);
         }
         else {
            result = hostCustomizationSequenceService
                    .applyHostCustomizations(spec.hostProfile, hosts, null, spec.currentHostCustomizations);
         }
      } catch (Exception e) {
         logger.error("Update host customizations not started: ", e);
         OperationResult operation = new OperationResult();
         operation.error = new CompositeException(new Exception[] {
              new Exception(I18nUtil.getLocalizedString("error.updateHostCustomizationsNotStarted")),
              MixedUtil.getMethodFault(e) });
         result = new OperationResult[] { operation };
      }

      OperationResult operation;
      // Exactly one result is returned: the first service result, or an empty OperationResult when
      // the services return null or nothing. Any further results are dropped.
      if (result != null && result.length > 0) {
         operation = result[0];
      }
      else {
         operation = new OperationResult();
      }

      return new OperationResult[]{operation};
   }

   /**
    * Rebuilds the name and option maps for the given hosts, converts the task's answer-file
    * results through the service, and reuses the property-node conversion. Here, hosts are the
    * spec's forceValidationOnHosts.
    */
   private ValidationResult extractValidationResult(ProfileManager.AnswerFileValidationResultMap[] answerFileValidationResult,
                                                    Object[] currentHostCustomizations,
                                                    ManagedObjectReference[] hosts)
           throws Exception {

      // Unlike the validation entry points, a null hosts value reaches the service here without
      // first being replaced by an empty array.
      Map<ManagedObjectReference, String> hostEntityNameMap = service.createHostEntityNameMap(hosts);
      Map<ManagedObjectReference, DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap = service
              .createDeferredPolicyOptionParameterMap(currentHostCustomizations, hostEntityNameMap);
      HostCustomizationIntermediateValidationResult intermediateResult = service
              .createValidationResult(answerFileValidationResult);
      return getPropertyValidationNodesValidationResult(intermediateResult, hostEntityNameMap,
              deferredPolicyOptionParameterMap);
   }

   /**
    * Builds a two-element error list with the localized validation-failed message first, then the
    * method fault derived from the exception.
    */
   private static ValidationResult handleValidationError(Exception e) {
      List<Exception> errors = new ArrayList<>();
      errors.add(new Exception(I18nUtil.getLocalizedString("error.validateHostCustomizations")));
      errors.add(MixedUtil.getMethodFault(e));
      ValidationResult result = new ValidationResult();
      result.error = new CompositeException(errors);
      return result;
   }

   /**
    * Returns the same array instance when present, so callers see the spec's own array, not a
    * copy.
    */
   private static ManagedObjectReference[] getHostsForValidation(DeferredHostSettingsSpec spec) {
      return spec.forceValidationOnHosts == null ? new ManagedObjectReference[0] : spec.forceValidationOnHosts;
   }
}
