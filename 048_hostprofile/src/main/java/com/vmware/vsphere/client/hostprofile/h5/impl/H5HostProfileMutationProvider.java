/*
 * Exposes host profile operations to the mutation service, each taking a managed object reference
 * plus a spec type that selects the overload: compliance checks, profile import, clearing
 * validation state, cloning, and two remediation flows. Every public method builds an
 * OperationResult or ValidationResult and, except for the null-profile check in add and a few
 * unguarded 6.0 remediation steps, records failures in its error field rather than throwing. The
 * 6.0 remediation path runs in a fixed order: fetch host precheck data, validate host
 * customizations, generate per-host task lists from the validation parameters, keep hosts that
 * pass precheck, remediate them, wait for their tasks, then run a compliance check. The older
 * remediation path instead applies every fault-free host config spec from the apply-config service
 * in one profile manager call.
 */
package com.vmware.vsphere.client.hostprofile.h5.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.HostConfigFailed;
import com.vmware.vim.binding.vim.fault.InvalidProfileReferenceHost;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.hostprofile.HostProfileCompressUtil;
import com.vmware.vsphere.client.hostprofile.cluster.h5.ClusterHostProfileComplianceCheckSpec;
import com.vmware.vsphere.client.hostprofile.cluster.impl.Util;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigSpecData;
import com.vmware.vsphere.client.hostprofile.data.HostRequirements;
import com.vmware.vsphere.client.hostprofile.data.ImportProfileSpec;
import com.vmware.vsphere.client.hostprofile.data.RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.RemediationTaskListData;
import com.vmware.vsphere.client.hostprofile.data.h5.ClearValidationResultSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.DuplicateHostProfileSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.HostProfileCheckComplianceSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.ValidateHostCustomizationsSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.model.HostProfileCheckComplianceData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.H5PrecheckRemediation60Spec;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.H5Remediation60Spec;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.H5RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostPrecheck60AvailabilityData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostPrecheckResultData;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.HostRemediateResult;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.PreRemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.h5.remediate.Remediation60TaskResultItem;
import com.vmware.vsphere.client.hostprofile.impl.GenerateRemediationTasksAdapter;
import com.vmware.vsphere.client.hostprofile.impl.HostProfileMutationProvider;
import com.vmware.vsphere.client.hostprofile.impl.I18nUtil;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostApplyConfigService;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for host profile operations which expects hosts arguments to be passed as
 * managed object references.
 */
public class H5HostProfileMutationProvider implements MutationProvider {

   /**
    * Log entries are written under the HostProfileMutationProvider category, not under this
    * class's name.
    */
   private static final Log _logger = LogFactory
         .getLog(HostProfileMutationProvider.class);
   /**
    * Used both as the only requested property name and as the ParameterSpec property name in
    * generateTaskList, so the remediation tasks adapter sees the validation parameter attached to
    * exactly the property it is asked for.
    */
   private static final String REMEDIATION_TASKS_PROPERTY = "hostProfileRemediationTasks";

   /**
    * Reads per-host apply config specs and faults, which both the legacy remediation and its
    * validation are built on.
    */
   private final HostApplyConfigService _hostApplyConfigService;
   /**
    * Fetches host precheck and cluster membership model objects for lists of references.
    */
   private final QueryBindingService _queryBindingService;
   /**
    * Re-enters the mutation framework for customization validation, multi-host remediation and the
    * post-remediation compliance check.
    */
   private final MutationService _mutationService;
   /**
    * Turns validation parameters into a RemediationTaskListData per host through a property
    * request.
    */
   private final GenerateRemediationTasksAdapter _generateRemediationTasksAdapter;
   /**
    * Blocks on remediation tasks so the compliance check runs only after they finish.
    */
   private final TaskMonitor _taskMonitor;

   /**
    * All collaborators are injected and stored as given; none are checked for null here.
    */
   public H5HostProfileMutationProvider(final HostApplyConfigService hostApplyConfigService,
         final QueryBindingService queryBindingService,
         final MutationService mutationService,
         final GenerateRemediationTasksAdapter generateRemediationTasksAdapter,
         final TaskMonitor taskMonitor) {
      _hostApplyConfigService = hostApplyConfigService;
      _queryBindingService = queryBindingService;
      _mutationService = mutationService;
      _generateRemediationTasksAdapter = generateRemediationTasksAdapter;
      _taskMonitor = taskMonitor;
   }

   /**
    * Starts a compliance check of the profile against every cluster it is attached to and every
    * attached host outside those clusters; only the two null checks read the spec. The task
    * reference goes into result.task.
    */
   public OperationResult apply(final ManagedObjectReference hostProfileRef,
         final HostProfileCheckComplianceSpec spec) {
      // Asserts fire only when assertions are enabled, so the explicit check below is what
      // actually guards production calls.
      assert (hostProfileRef != null);
      assert (spec != null);

      OperationResult result = new OperationResult();
      result.entity = hostProfileRef;
      try {
         // Throwing here instead of returning lets the shared catch block log the problem and
         // place the localized fault in result.error.
         if (hostProfileRef == null || spec == null) {
            throw new IllegalArgumentException(
                  I18nUtil.getLocalizedString("profile.error.invalidArguments"));
         }
         HostProfile hostProfile = (HostProfile) ManagedObjectUtil
               .getManagedObject(hostProfileRef);
         ComplianceManager manager = HostProfileUtils.getComplianceManager(hostProfileRef
               .getServerGuid());
         // If the profile has no attached entities and this array is null, the loops in the
         // helpers throw, and the catch block reports that as result.error.
         ManagedObjectReference[] associatedEntities = hostProfile.getEntity();
         // Separate clusters from standalone hosts.
         List<ManagedObjectReference> associatedClusters =
               getAssociatedClusters(associatedEntities);
         // A host that is also a member of an attached cluster is left out here, so it is checked
         // once through its cluster rather than twice; e.g. entities cluster C (hosts H1, H2) plus
         // hosts H2 and H3 give [C, H3].
         List<ManagedObjectReference> associatedStandaloneHosts =
               getAssociatedStandaloneHosts(associatedEntities);
         // Add clusters and hosts to one collection that contains all entities that require
         // compliance check execution.
         List<ManagedObjectReference> allEntities = new ArrayList<ManagedObjectReference>();
         // Clusters come first in the entity array, followed by standalone hosts, all checked
         // against the single profile.
         allEntities.addAll(associatedClusters);
         allEntities.addAll(associatedStandaloneHosts);

         // Execute compliance check on host profile
         result.task = manager.checkCompliance(
               new ManagedObjectReference[] { hostProfileRef },
               allEntities.toArray(new ManagedObjectReference[0]));
      } catch (Exception e) {
         // Any failure, including the argument check above, ends with no task and a fault in
         // result.error.
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Checks one cluster against a host profile, using spec.hostProfile when set and otherwise the
    * profile found attached to the cluster.
    */
   public OperationResult apply(final ManagedObjectReference clusterRef,
         final ClusterHostProfileComplianceCheckSpec spec) {
      assert (clusterRef != null);
      assert (spec != null);

      OperationResult result = new OperationResult();
      result.entity = clusterRef;
      try {
         if (clusterRef == null || spec == null) {
            throw new IllegalArgumentException(
                  I18nUtil.getLocalizedString("profile.error.invalidArguments"));
         }

         // The service content is needed only to resolve the attached profile when the spec names
         // none.
         ServiceInstanceContent serviceContent = Util.getServiceInstanceContent(clusterRef);
         ManagedObjectReference hostProfileRef = spec.hostProfile;
         // An explicit profile in the spec wins over the one attached to the cluster.
         if (hostProfileRef == null) {
            hostProfileRef = Util.findAssociatedHostProfile(serviceContent, clusterRef);
         }

         // In case there is no host profile assigned, return immediately.
         if (hostProfileRef == null) {
            // This result has neither task nor error, so callers must treat an empty result as
            // "nothing to check" rather than as a failure.
            return result;
         }

         // The compliance manager is chosen by the server GUID of the cluster reference, so the
         // profile is expected to live on the same server.
         ComplianceManager manager = HostProfileUtils
               .getComplianceManager(clusterRef.getServerGuid());
         result.task = manager.checkCompliance(
               new ManagedObjectReference[] { hostProfileRef }, new ManagedObjectReference[] { clusterRef });
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Creates a new profile on the server identified by vcRef, which is used only for its server
    * GUID.
    */
   public OperationResult apply(ManagedObjectReference vcRef, ImportProfileSpec zippedSpec) {

      /**
       * zippedSpec is translated to HostProfile.SerializedHostProfileSpec by uncompressing the
       * host profile config string. If profile creation fails with InvalidProfileReferenceHost,
       * the profile is created again with validation disabled.
       */
      OperationResult result = new OperationResult();
      HostProfile.SerializedHostProfileSpec spec = new HostProfile.SerializedHostProfileSpec();
      try {
         // The compressed config is expanded back to the serialized profile string; a failed unzip
         // lands in the catch block like any other error.
         String hostProfileConfig = HostProfileCompressUtil
               .unzip(zippedSpec.compressedProfileConfig);
         spec.setProfileConfigString(hostProfileConfig);
         spec.setName(zippedSpec.name);
         spec.setAnnotation(zippedSpec.annotation);
         spec.setEnabled(zippedSpec.enabled);

         ProfileManager profileManager = HostProfileUtils.getProfileManager(vcRef
               .getServerGuid());

         spec.validating = true;

         ManagedObjectReference newProfile = null;
         try {
            newProfile = profileManager.createProfile(spec);
         } catch (InvalidProfileReferenceHost noRefHostError) {
            spec.validating = false;
            newProfile = profileManager.createProfile(spec);
         }

         // Only result.result carries the new profile reference; result.entity stays unset for
         // imports.
         result.result = newProfile;

      } catch (Exception e) {
         _logger.error("Import profile failed", e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;

   }

   /**
    * Resets the stored validation state of the profile; failures are logged at warn level and
    * returned in result.error.
    */
   public OperationResult apply(ManagedObjectReference hpRef, ClearValidationResultSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hpRef;
      try {
         if (hpRef == null || spec == null) {
            throw new IllegalArgumentException(
                  I18nUtil.getLocalizedString("profile.error.invalidArguments"));
         }
         HostProfile profile = (HostProfile) ManagedObjectUtil.getManagedObject(hpRef);
         profile.ResetValidationState();
      } catch (Exception e) {
         _logger.warn("The HostProfile clear validation result failed ", e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;

   }

   /**
    * Legacy remediation: applies the stored per-host apply config specs in one profile manager
    * call and returns that task; entityRef serves only to find the profile manager by server GUID.
    */
   public OperationResult apply(final ManagedObjectReference entityRef,
         final H5RemediationSpec h5RemediationSpec) {
      ManagedObjectReference[] hosts = h5RemediationSpec.hostRefs;
      OperationResult operationResult = new OperationResult();
      // The second argument is passed as null; this call sits outside any try block, so exceptions
      // from it propagate to the caller.
      HostApplyConfigSpecData hostApplyConfigSpecData =
            _hostApplyConfigService.readHostApplyConfigData(hosts, null);
      if (hostApplyConfigSpecData != null) {

         // Hosts whose spec carries fault data are dropped and the reboot choice is written into
         // the rest.
         ProfileManager.ApplyHostConfigSpec[] applyHostConfigSpecs =
               getAllHostsApplyConfigSpecs(hostApplyConfigSpecData,
                     h5RemediationSpec.rebootHosts);

         // If every host faulted or the map was null, no task is started and the localized
         // remediation error is returned instead.
         if (applyHostConfigSpecs.length > 0) {
            try {
               // A null entityRef fails here inside the try block and is reported through
               // operationResult.error.
               ProfileManager profileManager =
                     HostProfileUtils.getProfileManager(entityRef.getServerGuid());
               operationResult.task =
                     profileManager.applyEntitiesConfiguration(applyHostConfigSpecs);
            } catch (Exception e) {
               _logger.error("Remediation operation failed.", e);
               operationResult.error = MixedUtil.getMethodFault(e);
            }
         } else {
            String errorMessage = I18nUtil.getLocalizedString("error.invokeRemediationFailed");
            Exception noHostsAreAvailableException = new RuntimeException(errorMessage);
            _logger.error("Remediation operation failed", noHostsAreAvailableException);
            operationResult.error = noHostsAreAvailableException;
         }
      } else {
         // No apply config data was returned for the hosts, so the operation fails with the
         // localized error.
         String errorMessage = I18nUtil.getLocalizedString("error.invokeRemediationFailed");
         Exception noApplyConfigDataException = new RuntimeException(errorMessage);
         _logger.error("Precheck operation failed.", noApplyConfigDataException);
         operationResult.error = noApplyConfigDataException;
      }
      return operationResult;
   }

   /**
    * Pre-remediation check for the legacy flow: pairs each host's precheck data with its apply
    * config spec and reports config read faults as one CompositeException.
    */
   public ValidationResult validate(ManagedObjectReference entity, PreRemediationSpec spec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;

      // Precheck objects are fetched for the hosts in spec.hosts; their order follows what the
      // query binding service returns.
      Collection<HostPrecheckResultData> precheckData =
            _queryBindingService.prepare(HostPrecheckResultData.class).fetch(
                  Arrays.asList(spec.hosts));
      /**
       * apply config data for the hosts
       */
      HostApplyConfigSpecData applyConfigSpecs =
            _hostApplyConfigService.readHostApplyConfigData(spec.hosts, null);
      /**
       * map containing remediation specs for hosts
       */
      Map<ManagedObjectReference, ProfileManager.ApplyHostConfigSpec> hostApplyConfigMap =
            applyConfigSpecs.hostApplyConfigMap;

      for (HostPrecheckResultData precheckResult : precheckData) {
         // The lookup uses the precheck item's provider reference; a host with no entry in the map
         // gets a null precheckRemediationResult.
         ProfileManager.ApplyHostConfigSpec hostApplyConfigSpec = hostApplyConfigMap.get(precheckResult.provider);
         precheckResult.precheckRemediationResult = hostApplyConfigSpec;
      }

      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = entity;
      // The per-host faults are bundled into one error, yet the precheck data is still returned so
      // callers can show both.
      if (applyConfigSpecs.faults.size() > 0) {
         validationResult.error = new CompositeException(applyConfigSpecs.faults);
      }
      validationResult.result = precheckData;
      return validationResult;

   }

   /**
    * Collects the apply specs that have no fault data and stamps each with the reboot flag; the
    * spec objects in the map are modified in place.
    */
   private ProfileManager.ApplyHostConfigSpec[]
         getAllHostsApplyConfigSpecs(final HostApplyConfigSpecData hostApplyConfigSpecData,
               final boolean rebootHosts) {
      List<ProfileManager.ApplyHostConfigSpec> configSpecs = new ArrayList<ProfileManager.ApplyHostConfigSpec>();
      Map<ManagedObjectReference, ProfileManager.ApplyHostConfigSpec> hostApplyConfigMap =
            hostApplyConfigSpecData.hostApplyConfigMap;
      if (hostApplyConfigMap != null) {
         for (ManagedObjectReference currentHost : hostApplyConfigMap.keySet()) {
            ProfileManager.ApplyHostConfigSpec currentApplyHostConfigSpec =
                  hostApplyConfigMap.get(currentHost);
            // A spec with fault data cannot be applied, so it is skipped instead of failing the
            // whole batch.
            if (currentApplyHostConfigSpec.faultData == null) {
               currentApplyHostConfigSpec.rebootHost = rebootHosts;
               configSpecs.add(currentApplyHostConfigSpec);
            }
         }
      }
      // Order follows the map's key iteration; e.g. three hosts with one faulted yield an array of
      // two.
      return configSpecs.toArray(new ProfileManager.ApplyHostConfigSpec[0]);
   }

   /**
    * Clones a host profile from its config info, validating against a reference host first and
    * retrying without validation if that host is rejected.
    */
   public OperationResult add(DuplicateHostProfileSpec cloneSpec) {
      // This is the one case thrown to the caller rather than put into result.error.
      if (cloneSpec.profileRef == null) {
         // There is no profile to clone.
         _logger.warn("The reference profile is undefined");
         throw new RuntimeException(
               I18nUtil.getLocalizedString("error.noReferenceProfile"));
      }
      OperationResult result = new OperationResult();
      try {
         HostProfile profile =
               (HostProfile) ManagedObjectUtil.getManagedObject(cloneSpec.profileRef);
         // Config info in the spec lets the caller clone edited settings; otherwise the source
         // profile's current config is copied.
         HostProfile.ConfigInfo oldConfigInfo = cloneSpec.configInfo;
         if (oldConfigInfo == null) {
            oldConfigInfo = (HostProfile.ConfigInfo) profile.getConfig();
         }
         HostProfile.CompleteConfigSpec duplicateSpec = new HostProfile.CompleteConfigSpec();
         duplicateSpec.applyProfile = oldConfigInfo.applyProfile;
         duplicateSpec.customComplyProfile = oldConfigInfo.customComplyProfile;
         duplicateSpec.disabledExpressionList = oldConfigInfo.disabledExpressionList;
         duplicateSpec.name = cloneSpec.profileName;
         duplicateSpec.annotation = cloneSpec.profileDescription;
         // The validator host falls back to the source profile's reference host when the spec
         // names none.
         if (cloneSpec.referenceHost == null) {
            duplicateSpec.validatorHost = profile.getReferenceHost();
         } else {
            duplicateSpec.validatorHost = cloneSpec.referenceHost;
         }
         // The clone is always created enabled and first tries with validation turned on.
         duplicateSpec.validating = true;
         duplicateSpec.enabled = true;

         ProfileManager profileManager = HostProfileUtils.getProfileManager(cloneSpec.profileRef
               .getServerGuid());

         ManagedObjectReference newProfileRef = null;
         try {
            // On InvalidProfileReferenceHost the same spec is resent with validation off, so the
            // clone is still created without a usable reference host.
            newProfileRef = profileManager.createProfile(duplicateSpec);
         } catch (InvalidProfileReferenceHost noRefHostError) {
            duplicateSpec.validating = false;
            newProfileRef = profileManager.createProfile(duplicateSpec);
         }
         // The reference host set here is cloneSpec.referenceHost as given, not the validator-host
         // fallback chosen above.
         HostProfile newProfile = (HostProfile) ManagedObjectUtil.getManagedObject(newProfileRef);
         newProfile.updateReferenceHost(cloneSpec.referenceHost);

         // The new profile reference goes into both entity and result.
         result.entity = newProfileRef;
         result.result = newProfileRef;

      } catch (Exception e) {
         _logger.warn("The HostProfile could not be duplicated. ", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * 6.0 remediation: prechecks, validates and plans every requested host, then remediates only
    * the hosts whose precheck says they are available.
    */
   public OperationResult apply(final ManagedObjectReference entityRef,
         final H5Remediation60Spec remediationSpec) {

      /**
       * Collect the precheck data for each host before performing the remediation.
       */
      Collection<HostPrecheck60AvailabilityData> precheckData =
            _queryBindingService.prepare(HostPrecheck60AvailabilityData.class).fetch(
                  Arrays.asList(remediationSpec.hostRefs));

      /**
       * Execute the validation to generate the needed input params for the remediation
       */
      ValidationResult validationResult =
            validate60HostCustomizations(remediationSpec.hostProfileRef, remediationSpec.hostRefs);

      // Replaced by the result of invoke60Remediation when at least one host is available.
      OperationResult operationResult = new OperationResult();

      /**
       * having a map containing all tasks for each host
       */
      Map<ManagedObjectReference, RemediationTaskListData> generateTaskListResult =
            generateTaskList(validationResult, remediationSpec.hostRefs);

      /**
       * Updating the precheck data with the remediation task list
       */
      for (HostPrecheck60AvailabilityData precheckResultData : precheckData) {
         // Hosts with no generated task list keep their precheck data unchanged.
         ManagedObjectReference hostRef = precheckResultData.getHostMor();
         if (generateTaskListResult.containsKey(hostRef)) {
            RemediationTaskListData remediationTaskListData = generateTaskListResult.get(hostRef);
            precheckResultData.setRemediationTaskList(remediationTaskListData);
         }
      }

      /**
       * extract all hosts that pass the precheck
       */
      List<ManagedObjectReference> availableHosts = extractAvailableHosts(precheckData);

      /**
       * Remediate the selected (passing the precheck) hosts
       */
      if (availableHosts.size() > 0) {
         // The validation parameter is cast without a type check to the per-host execution results
         // map that RemediationSpec expects.
         operationResult =
               invoke60Remediation(remediationSpec.hostProfileRef,
                     (Map<String, ExecuteResultWrapper>) validationResult.parameter,
                     availableHosts, remediationSpec.rebootHosts, generateTaskListResult);
      } else {
         // When no host passes precheck, nothing is remediated and no compliance check runs; only
         // the localized error is returned.
         String errorMessage = I18nUtil.getLocalizedString("error.invokeRemediationFailed");
         Exception noHostsAreAvailableException = new RuntimeException(errorMessage);
         _logger.error("Remediation operation failed", noHostsAreAvailableException);
         operationResult.error = noHostsAreAvailableException;
      }

      return operationResult;
   }

   /**
    * Runs the same precheck, validation and task-list steps as the 6.0 remediation but stops
    * before remediating, returning the annotated precheck data as the result.
    */
   public OperationResult apply(final ManagedObjectReference entityRef,
         final H5PrecheckRemediation60Spec precheckSpec) {

      /**
       * Collect the precheck data for each host before performing the remediation.
       */
      Collection<HostPrecheck60AvailabilityData> precheckData =
            _queryBindingService.prepare(HostPrecheck60AvailabilityData.class).fetch(
                  Arrays.asList(precheckSpec.hostRefs));

      /**
       * Execute the validation to generate the needed input params for the remediation
       */
      ValidationResult validationResult =
            validate60HostCustomizations(precheckSpec.hostProfileRef, precheckSpec.hostRefs);

      OperationResult operationResult = new OperationResult();

      /**
       * having a map containing all tasks for each host
       */
      Map<ManagedObjectReference, RemediationTaskListData> generateTaskListResult =
            generateTaskList(validationResult, precheckSpec.hostRefs);

      /**
       * Updating the precheck data with the remediation task list
       */
      for (HostPrecheck60AvailabilityData precheckResultData : precheckData) {
         ManagedObjectReference hostRef = precheckResultData.getHostMor();
         if (generateTaskListResult.containsKey(hostRef)) {
            RemediationTaskListData remediationTaskListData = generateTaskListResult.get(hostRef);
            precheckResultData.setRemediationTaskList(remediationTaskListData);
         }
      }

      // The result holds every fetched host, whether or not it passed precheck, so the caller can
      // show why hosts are unavailable.
      operationResult.result = precheckData;
      return operationResult;
   }

   /**
    * Requests the remediation tasks property for all given hosts from the adapter, passing the
    * validation parameter alongside that property, and maps each host to its task list.
    */
   private Map<ManagedObjectReference, RemediationTaskListData> generateTaskList(
         final ValidationResult validationResult, final ManagedObjectReference[] hostRefs) {
      PropertyRequestSpec propertyRequestSpec = new PropertyRequestSpec();
      PropertySpec propertySpec = new PropertySpec();
      ParameterSpec parameterSpec = new ParameterSpec();

      // The validation parameter is passed through unchanged; a failed validation with a null
      // parameter is still sent on.
      parameterSpec.parameter = validationResult.parameter;
      parameterSpec.propertyName = REMEDIATION_TASKS_PROPERTY;

      propertySpec.propertyNames = new String[] { REMEDIATION_TASKS_PROPERTY };
      propertySpec.parameters = new ParameterSpec[] { parameterSpec };

      propertyRequestSpec.objects = hostRefs;
      propertyRequestSpec.properties = new PropertySpec[] { propertySpec };

      // The adapter answers in the generic ResultSet form, which extractGenerateTaskListResult
      // converts into the host map.
      ResultSet result = _generateRemediationTasksAdapter.getProperties(propertyRequestSpec);
      Map<ManagedObjectReference, RemediationTaskListData> hostsConfigTaskMap =
            extractGenerateTaskListResult(result);
      return hostsConfigTaskMap;

   }

   /**
    * Builds a host-to-task-list map from the result set; a null result set or item array gives an
    * empty map.
    */
   private Map<ManagedObjectReference, RemediationTaskListData> extractGenerateTaskListResult(
         final ResultSet result) {
      Map<ManagedObjectReference, RemediationTaskListData> hostsConfigTaskMap =
            new HashMap<ManagedObjectReference, RemediationTaskListData>();
      // Items whose resource object is not a reference get null properties from the helper below
      // and are skipped.
      if (result != null) {
         ResultItem[] resultItems = result.items;
         if (resultItems != null) {
            for (ResultItem resultItem : resultItems) {
               ManagedObjectReference resourceObject =
                     extractGenerateTaskListResourceObjectForResultItem(resultItem);
               PropertyValue[] properties =
                     extractGenerateTaskListPropertiesForResultItem(resultItem);
               if (properties != null) {
                  for (PropertyValue propertyValue : properties) {
                     // Only RemediationTaskListData values are kept, so the map never holds null
                     // values; if one item has several such values, the last one wins.
                     if (propertyValue != null && propertyValue.value != null &&
                           propertyValue.value instanceof RemediationTaskListData) {
                        hostsConfigTaskMap.put(resourceObject,
                              (RemediationTaskListData) (propertyValue.value));
                     }
                  }
               }
            }
         }
      }
      return hostsConfigTaskMap;
   }

   /**
    * Returns the item's resource object only when it is a managed object reference, otherwise
    * null.
    */
   private ManagedObjectReference extractGenerateTaskListResourceObjectForResultItem(
         final ResultItem resultItem) {
      ManagedObjectReference resourceObject = null;
      if (resultItem != null && resultItem.resourceObject instanceof ManagedObjectReference) {
         resourceObject = (ManagedObjectReference) resultItem.resourceObject;
      }
      return resourceObject;
   }

   /**
    * Uses the same test as the method above, so properties are non-null only when the resource
    * object is a reference and the map never gets a null host key from a foreign item.
    */
   private PropertyValue[] extractGenerateTaskListPropertiesForResultItem(
         final ResultItem resultItem) {
      PropertyValue[] properties = null;
      if (resultItem != null && resultItem.resourceObject instanceof ManagedObjectReference) {
         properties = resultItem.properties;
      }
      return properties;
   }

   /**
    * Validates host customizations for the profile through the mutation service, forcing
    * validation on the given hosts and asking for the profile to be executed.
    */
   private ValidationResult validate60HostCustomizations(
         final ManagedObjectReference hostProfileRef, final ManagedObjectReference[] hostRefs) {
      // The constructor receives null; only the two fields set below are filled in.
      ValidateHostCustomizationsSpec validateHostCustomizationsSpec =
            new ValidateHostCustomizationsSpec(null);
      validateHostCustomizationsSpec.forceValidationOnHosts = hostRefs;
      validateHostCustomizationsSpec.executeProfile = true;
      // The returned parameter is used later both for task generation and as the hosts' execution
      // results in the remediation spec.
      ValidationResult validationResult =
            _mutationService.validate(hostProfileRef, validateHostCustomizationsSpec);
      return validationResult;
   }

   /**
    * Returns attached hosts that belong to none of the attached clusters, judged by the host sets
    * fetched for those clusters.
    */
   private List<ManagedObjectReference> getAssociatedStandaloneHosts(
         final ManagedObjectReference[] associatedEntitites) {
      List<ManagedObjectReference> associatedStandaloneHosts =
            new ArrayList<ManagedObjectReference>();
      // The cluster list is derived again here from the same entity array used by the caller.
      List<ManagedObjectReference> associatedClusters = getAssociatedClusters(associatedEntitites);

      // One compliance data object is fetched per attached cluster, each giving the cluster
      // reference and its host set.
      Collection<HostProfileCheckComplianceData> hostsAssociatedWithClusters =
            _queryBindingService.prepare(HostProfileCheckComplianceData.class)
                  .fetch(associatedClusters);

      Map<ManagedObjectReference, Set<ManagedObjectReference>> clustersWithAssociatedHosts =
            new LinkedHashMap<ManagedObjectReference, Set<ManagedObjectReference>>();

      for (HostProfileCheckComplianceData cluster : hostsAssociatedWithClusters) {
         clustersWithAssociatedHosts.put(cluster.getClusterMor(),
               cluster.getAssociatedHostsSet());
      }

      // Entity order is kept, so standalone hosts appear in the order the profile lists them.
      for (ManagedObjectReference entity : associatedEntitites) {
         // Entity types are compared with the binding interface's simple name, so only references
         // of type HostSystem count as hosts.
         boolean isEntityTypeHost = HostSystem.class.getSimpleName().equals(entity.getType());
         if (isEntityTypeHost && isHostStandalone(clustersWithAssociatedHosts, entity)) {
            associatedStandaloneHosts.add(entity);
         }
      }

      return associatedStandaloneHosts;
   }

   /**
    * A host is standalone when no cluster's host set contains it; an empty map makes every host
    * standalone.
    */
   private boolean isHostStandalone(
         final Map<ManagedObjectReference, Set<ManagedObjectReference>> clustersWithAssociatedHosts,
         final ManagedObjectReference host) {
      boolean isStandalone = true;
      // Each set is scanned until the first match; the cost grows with the number of attached
      // clusters.
      for (ManagedObjectReference cluster : clustersWithAssociatedHosts.keySet()) {
         if (clustersWithAssociatedHosts.get(cluster).contains(host)) {
            isStandalone = false;
            break;
         }
      }
      return isStandalone;
   }

   /**
    * Keeps entities whose type string equals the cluster binding's simple name, in their original
    * order.
    */
   private List<ManagedObjectReference> getAssociatedClusters(
         final ManagedObjectReference[] associatedEntities) {
      List<ManagedObjectReference> associatedClusters = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference entity : associatedEntities) {
         if (ClusterComputeResource.class.getSimpleName().equals(entity.getType())) {
            associatedClusters.add(entity);
         }
      }
      return associatedClusters;
   }

   /**
    * check the precheck result for each host and if it passed returns a list of
    * ManagedObjectReferences
    */
   private List<ManagedObjectReference> extractAvailableHosts(
         final Collection<HostPrecheck60AvailabilityData> precheckData) {
      // Hosts are taken in the order of the precheck collection.
      List<ManagedObjectReference> availableHosts = new ArrayList<ManagedObjectReference>();
      for (HostPrecheck60AvailabilityData data : precheckData) {
         HostRemediateResult precheckResult = data.getPrecheckResult();
         // A host with no precheck result is treated as unavailable and left out.
         if (precheckResult != null && precheckResult.isHostAvailableForRemediation()) {
            availableHosts.add(data.getHostMor());
         }
      }
      return availableHosts;
   }

   /**
    * Pairs each available host with the remediation requirements from its task list; hosts without
    * a task list are skipped, so the array can be shorter than availableHosts.
    */
   private HostRequirements[] extractHostsRequirements(
         final List<ManagedObjectReference> availableHosts,
         final Map<ManagedObjectReference, RemediationTaskListData> generateTaskListResult) {
      List<HostRequirements> hostRequirements = new ArrayList<HostRequirements>();
      for (ManagedObjectReference availableHost : availableHosts) {
         // Map values are never null, so taskListData is safe to read once the key is present.
         if (generateTaskListResult.containsKey(availableHost)) {
            RemediationTaskListData taskListData = generateTaskListResult.get(availableHost);
            HostRequirements requirements = new HostRequirements();
            requirements.hostRef = availableHost;
            requirements.remediationRequirements = taskListData.remediationRequirements;
            hostRequirements.add(requirements);
         }
      }
      return hostRequirements.toArray(new HostRequirements[0]);
   }

   /**
    * Builds one remediation spec for all available hosts, applies it through the mutation service,
    * and hands the per-host results to the compliance check step.
    */
   private OperationResult invoke60Remediation(final ManagedObjectReference hostProfileRef,
         final Map<String, ExecuteResultWrapper> hostExecutionResults,
         final List<ManagedObjectReference> availableHosts, final boolean rebootHosts,
         final Map<ManagedObjectReference, RemediationTaskListData> generateTaskListResult) {
      RemediationSpec spec = new RemediationSpec();
      spec.profileReference = hostProfileRef;
      spec.rebootHosts = rebootHosts;
      spec.hostsExecutionResults = hostExecutionResults;
      // Requirements exist only for hosts that both passed precheck and received a task list.
      spec.hostRequirements = extractHostsRequirements(availableHosts, generateTaskListResult);

      // All available hosts share the same spec, including the reboot choice and the full
      // execution results map.
      OperationResult[] remediationOperationResults =
            _mutationService.applyOnMultiEntity(availableHosts.toArray(new ManagedObjectReference[0]),
                  spec);

      // The returned result is the compliance check's, carrying remediation errors and task
      // outcomes as described there.
      OperationResult operationResult =
            invoke60ComplianceCheck(hostProfileRef, remediationOperationResults);
      return operationResult;
   }

   /**
    * After the remediation is done triggers compliance check on selected hostProfile.
    */
   private OperationResult invoke60ComplianceCheck(final ManagedObjectReference hostProfileRef,
         final OperationResult[] remediationOperationResults) {
      // Returned empty, with no compliance check, when the mutation service gives back no results.
      OperationResult operationResult = new OperationResult();

      /**
       * Collect the tasks information and map it with result data that are going to contain the
       * information about select hosts remediation status (errors)
       */
      List<ManagedObjectReference> remediationTasks = new ArrayList<ManagedObjectReference>();
      // Every remediation result is visited so all tasks are collected even after an error.
      if (remediationOperationResults != null) {
         // Only the last error seen is kept; e.g. if hosts A and B both fail, B's error survives
         // the loop.
         Exception remediationError = null;
         for (OperationResult remediateOperationResult : remediationOperationResults) {
            if (remediateOperationResult.error != null) {
               _logger.error("Remediation operation failed.", remediateOperationResult.error);
               // A failed remediation does not stop collecting the remaining tasks or the later
               // compliance check.
               remediationError = remediateOperationResult.error;
            }
            // Results without a task are not waited on.
            ManagedObjectReference remediateTask = (ManagedObjectReference) remediateOperationResult.task;
            if (remediateTask != null) {
               remediationTasks.add(remediateTask);
            }
         }
         /**
          * wait for all tasks to be done and invoke compliance check after that
          */
         try {
            // The task infos returned here are turned into per-host result items below.
            List<TaskInfo> remediationTasksInfos = _taskMonitor.monitorTasks(remediationTasks);
            /**
             * invoke the compliance check on specific hostProfile
             */
            HostProfileCheckComplianceSpec checkComplianceSpec =
                  new HostProfileCheckComplianceSpec();
            // An empty spec is passed, so the compliance check covers every entity the profile is
            // attached to, not only the remediated hosts.
            operationResult = _mutationService.apply(hostProfileRef, checkComplianceSpec);
            // The compliance error takes precedence; the remediation error is reported only when
            // the compliance check itself has none.
            if (operationResult.error == null) {
               operationResult.error = remediationError;
            }

            /**
             * put the task results to a map in the operation result parameters
             */
            if (remediationTasksInfos != null) {
               List<Remediation60TaskResultItem> remediation60TaskResultItems =
                     getRemediation60TaskResultItems(remediationTasksInfos);
               // Callers read the per-task outcomes from the parameter under the
               // remediation60TaskResultItems key.
               Map<String, Object> operationResultParams = new HashMap<String, Object>();
               operationResultParams.put("remediation60TaskResultItems",
                     remediation60TaskResultItems);
               operationResult.parameter = operationResultParams;
            }
         } catch (Exception e) {
            // An exception from waiting or from the compliance call replaces the error; if it came
            // from waiting, the result is still the empty one created above.
            _logger.error("Remediation task finished with error " + e);
            operationResult.error = e;
         }
      }
      return operationResult;
   }

   /**
    * Converts each finished task into an item holding state name, host and error list, in the
    * order the monitor returned them.
    */
   private List<Remediation60TaskResultItem> getRemediation60TaskResultItems(
         final List<TaskInfo> remediationTasksInfos) {
      List<Remediation60TaskResultItem> remediation60TaskResultItems =
            new ArrayList<Remediation60TaskResultItem>();
      for (TaskInfo remediationTaskInfo : remediationTasksInfos) {
         // A missing state is reported as an empty string rather than null.
         String status =
               remediationTaskInfo.state != null ? remediationTaskInfo.state.name() : "";
         ManagedObjectReference host =
               remediationTaskInfo.entity != null ? remediationTaskInfo.entity : null;
         // A HostConfigFailed task error contributes its failure list as the item's errors. Any
         // other task error becomes the single item error; errors are null when there is none.
         HostConfigFailed error =
               remediationTaskInfo.error instanceof HostConfigFailed ? (HostConfigFailed) remediationTaskInfo.error
                     : null;
         // A HostConfigFailed whose failure list is null leaves the item with no errors, since the
         // fallback below applies only to other error types.
         Exception[] remediationErrors =
               error != null && error.getFailure() != null ? error.getFailure() : null;
         // For example, a task failing with a plain fault yields a one-element array holding that
         // fault.
         if (error == null && remediationTaskInfo.error != null) {
            remediationErrors = new Exception[] { remediationTaskInfo.error };
         }
         Remediation60TaskResultItem taskResultItem =
               new Remediation60TaskResultItem(status, host, remediationErrors);
         remediation60TaskResultItems.add(taskResultItem);
      }
      return remediation60TaskResultItems;
   }

}
