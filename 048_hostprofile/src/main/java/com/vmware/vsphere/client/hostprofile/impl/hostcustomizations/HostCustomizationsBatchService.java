/*
 * Reads, validates and saves the deferred policy option parameters that make up each host's
 * customizations. It works through the profile manager of the server that owns the host profile.
 * Validation and saving convert a host-to-parameters map into host-to-config-spec entries that
 * carry a validating flag, and hosts without parameters are dropped. Retrieval does the reverse:
 * it turns structured customizations from the server into a host-to-parameters map, collects
 * per-host retrieval faults, and wraps both in a DeferredPolicyOptionData. HostApplyConfigService
 * calls getDeferredHostSettingsForHosts with a profile manager it already holds.
 */
package com.vmware.vsphere.client.hostprofile.impl.hostcustomizations;

import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.host.AnswerFile;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.h5.HostCustomizationIntermediateValidationResult;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionData;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.data.DeferredPolicyOptionDataImpl;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostCustomizationsBatchService {
   private static final Log logger = LogFactory.getLog(HostCustomizationsSequenceService.class);

   private final HostCustomizationsService service;

   public HostCustomizationsBatchService(HostCustomizationsService service) {
      this.service = service;
   }

   /**
    * The profile manager is found through the server GUID of the profile reference, and the apply
    * profile is resolved from the spec. Every entry is marked as validating. When no host has any
    * parameters, an empty result is returned without calling the server.
    */
   public HostCustomizationIntermediateValidationResult validateHostCustomizations(final ManagedObjectReference profileRef,
                                                                                   final DeferredHostSettingsSpec spec,
                                                                                   final Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> deferredPolicyOptionParameterMap,
                                                                                   final PolicyMetadata[] policyMetadata) throws Exception {
      ProfileManager profileManager = HostProfileUtils.getProfileManager(profileRef.getServerGuid());

      HostApplyProfile applyProfile = service.getHostApplyProfile(profileRef, spec.isNewlyAssociatedProfile,
            spec.hostApplyProfileWrapper, policyMetadata);

      ProfileManager.HostToConfigSpecMap[] arraySpec = createHostToConfigSpecMap(deferredPolicyOptionParameterMap, true);
      if (ArrayUtils.isEmpty(arraySpec)) {
         return new HostCustomizationIntermediateValidationResult();
      }
      ProfileManager.AnswerFileValidationResultMap[] results =
            profileManager.validateHostCustomizations(arraySpec, applyProfile);

      return service.createValidationResult(results);
   }

      /**
       * Apply host customizations on the desired hosts.
       *
       * @return OperationResult[] an empty array if there is nothing to update, otherwise a single result
       *         referencing the task of applying the customizations or the error of starting it.
       */
      public OperationResult[] applyHostCustomizations(ManagedObjectReference profileRef,
                  ManagedObjectReference[] forceValidationOnHosts,
                  ManagedObjectReference[] skipValidationOnHosts,
                  Object[] rows) throws Exception {
            // Only profileRef's server GUID is used here; the profile itself is not passed to the
            // update call.
            ProfileManager profileManager = HostProfileUtils.getProfileManager(profileRef.getServerGuid());

            ProfileManager.HostToConfigSpecMap[] validatingHostToConfigSpecs = null;
            // The same rows are parsed separately for each host group. Matching is done by each
            // group's entity names, so a group only gets the rows of its own hosts.
            if (!ArrayUtils.isEmpty(forceValidationOnHosts)) {
                  Map<ManagedObjectReference, String> hostEntityNameMap = service
                              .createHostEntityNameMap(forceValidationOnHosts);
                  Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> deferredPolicyOptions = service
                              .createDeferredPolicyOptionParameterMap(rows, hostEntityNameMap);
                  validatingHostToConfigSpecs = createHostToConfigSpecMap(deferredPolicyOptions, true);
            }

            ProfileManager.HostToConfigSpecMap[] skipValidatingHostToConfigSpecs = null;
            if (!ArrayUtils.isEmpty(skipValidationOnHosts)) {
                  Map<ManagedObjectReference, String> hostEntityNameMap = service
                              .createHostEntityNameMap(skipValidationOnHosts);
                  Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> deferredPolicyOptions = service
                              .createDeferredPolicyOptionParameterMap(rows, hostEntityNameMap);
                  // Entries for these hosts are marked as not validating, so the server skips
                  // checking their input.
                  skipValidatingHostToConfigSpecs = createHostToConfigSpecMap(deferredPolicyOptions, false);
            }

            ProfileManager.HostToConfigSpecMap[] allHostToConfigSpecs = null;
            // Both groups are merged with the forced-validation entries first. For example, two
            // forced hosts and one skipped host give three entries in that order.
            if (validatingHostToConfigSpecs != null && skipValidatingHostToConfigSpecs != null) {
                  List<ProfileManager.HostToConfigSpecMap> allList = new ArrayList<>(
                              validatingHostToConfigSpecs.length + skipValidatingHostToConfigSpecs.length);
                  Collections.addAll(allList, validatingHostToConfigSpecs);
                  Collections.addAll(allList, skipValidatingHostToConfigSpecs);
                  allHostToConfigSpecs = allList.toArray(new ProfileManager.HostToConfigSpecMap[allList.size()]);
            }

            // When only one group was given, its array is used as it is.
            if (allHostToConfigSpecs == null && !ArrayUtils.isEmpty(validatingHostToConfigSpecs)) {
                  allHostToConfigSpecs = validatingHostToConfigSpecs;
            }

            if (allHostToConfigSpecs == null && !ArrayUtils.isEmpty(skipValidatingHostToConfigSpecs)) {
                  allHostToConfigSpecs = skipValidatingHostToConfigSpecs;
            }

            // An empty result array means no update task was started, which is not the same as a
            // failed start.
            if (ArrayUtils.isEmpty(allHostToConfigSpecs)) {
                  return new OperationResult[0];
            }

            OperationResult operationResult = new OperationResult();
            // A failure to start the update is returned in the result's error field instead of
            // being thrown.
            try {
                  operationResult.task = profileManager.updateHostCustomizations(allHostToConfigSpecs);
            } catch (Exception e) {
                  logger.warn("Exception occurred during update of customization settings.", e);
                  operationResult.error = MixedUtil.getMethodFault(e);
            }

            return new OperationResult[] { operationResult };
      }

      /**
       * The map must not be null. Hosts whose parameter array is null or empty are left out, and
       * the output order follows the map's iteration order.
       */
      private ProfileManager.HostToConfigSpecMap[] createHostToConfigSpecMap(
                  final Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> deferredPolicyOptionsMap, Boolean validating) {
            List<ProfileManager.HostToConfigSpecMap> specs = new ArrayList<>();
            for (Map.Entry<ManagedObjectReference , DeferredPolicyOptionParameter[]> entity : deferredPolicyOptionsMap
                        .entrySet()) {
                  ProfileManager.AnswerFileOptionsCreateSpec answerFileSpec = new ProfileManager.AnswerFileOptionsCreateSpec();
                  answerFileSpec.userInput = entity.getValue();
                  if (!ArrayUtils.isEmpty(answerFileSpec.userInput)) {
                        // The validating flag is set only on entries that are kept.
                        answerFileSpec.validating = validating;
                        ProfileManager.HostToConfigSpecMap hostSpec = new ProfileManager.HostToConfigSpecMap();
                        hostSpec.setHost(entity.getKey());
                        hostSpec.setConfigSpec(answerFileSpec);
                        specs.add(hostSpec);
                  }
            }
            return specs.toArray(new ProfileManager.HostToConfigSpecMap[0]);
      }

      /**
       * Get deferred {@link DeferredPolicyOptionParameter} for specified hosts.
       */
      public DeferredPolicyOptionData getDeferredHostSettings(ManagedObjectReference hostProfileRef,
                  final ManagedObjectReference[] hosts, final boolean isNewlyAssociatedProfile,
                  final ProfileWrapper hostApplyProfileWrapper, PolicyMetadata[] policiesMetadata) throws Exception {

            // This list only collects per-host retrieval faults; setup failures are logged and
            // rethrown instead.
            List<Exception> faults = new ArrayList<>();

            ProfileManager profileManager;
            HostApplyProfile applyProfile;
            try {
                  profileManager = HostProfileUtils.getProfileManager(hostProfileRef.getServerGuid());
                  applyProfile = service.getHostApplyProfile(hostProfileRef, isNewlyAssociatedProfile,
                              hostApplyProfileWrapper, policiesMetadata);
            } catch (Exception e) {
                  logger.error("Can not get host customizations of the hosts.", e);
                  faults.add(new Exception(I18nUtil.getLocalizedString("error.getHostCustomizations")));
                  throw e;
            }

            ProfileManager.StructuredCustomizations[] customizations;
            // With an apply profile, the customizations are retrieved against that profile;
            // otherwise the ones stored for the hosts are read.
            if (applyProfile != null) {
                  customizations = profileManager.retrieveHostCustomizationsForProfile(hosts, applyProfile);
            } else {
                  customizations = profileManager.retrieveHostCustomizations(hosts);
            }

            Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> result = fillDeferredPolicyOptionParametersMap(
                        customizations, faults);

            return new DeferredPolicyOptionDataImpl(result, faults);
      }

      /**
       * Reads the stored customizations with a profile manager the caller already has, without any
       * apply profile. Exceptions from the retrieve call propagate to the caller.
       */
      DeferredPolicyOptionData getDeferredHostSettingsForHosts(final ProfileManager profileManager,
                  final ManagedObjectReference[] hosts) throws Exception {

            ProfileManager.StructuredCustomizations[] customizations = profileManager.retrieveHostCustomizations(hosts);

            List<Exception> faults = new ArrayList<>();
            Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> result = fillDeferredPolicyOptionParametersMap(
                        customizations, faults);
            return new DeferredPolicyOptionDataImpl(result, faults);
      }

      private Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> fillDeferredPolicyOptionParametersMap(
                  ProfileManager.StructuredCustomizations[] customizations, List<Exception> faults) {
            // A null or empty customizations array yields an empty map. If an entity repeats, its
            // later entry overwrites the earlier one.
            Map<ManagedObjectReference , DeferredPolicyOptionParameter[]> cachedResults = new HashMap<>();
            if (!ArrayUtils.isEmpty(customizations)) {
                  for (ProfileManager.StructuredCustomizations customization : customizations) {
                        AnswerFile answerFile = customization.getCustomizations();
                        // A host with user input is mapped even if its array is empty.
                        if(answerFile != null && answerFile.userInput != null) {
                           cachedResults.put(customization.getEntity(), answerFile.userInput);
                        } else if ((Object) customization instanceof ProfileManager.RetrieveCustomizationsResult) {
                              Exception fault = ((ProfileManager.RetrieveCustomizationsResult) (Object) customization).getFault();
                              if(fault != null) {
                                 logger.error("Retrieved host customizations contains error: ", fault);
                                    faults.add(fault);
                              }
                        }
                  }
            }
            return cachedResults;
      }

}
