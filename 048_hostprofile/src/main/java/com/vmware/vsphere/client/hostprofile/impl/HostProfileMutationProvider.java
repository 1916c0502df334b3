package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.cluster.DrsConfigInfo;
import com.vmware.vim.binding.vim.fault.InvalidProfileReferenceHost;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ComplianceManager;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.HostProfile.ConfigInfo;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.ApplyHostConfigSpec;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.HostProfileMetadata;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.MetadataTypes;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.hostprofile.cluster.ClusterProfileComplianceCheckSpec;
import com.vmware.vsphere.client.hostprofile.cluster.impl.Util;
import com.vmware.vsphere.client.hostprofile.data.AddProfileSpec;
import com.vmware.vsphere.client.hostprofile.data.AttachEntitiesSpec;
import com.vmware.vsphere.client.hostprofile.data.ChangeReferenceHostSpec;
import com.vmware.vsphere.client.hostprofile.data.CopyHostProfileSettingsSpec;
import com.vmware.vsphere.client.hostprofile.data.DeferredHostSettingsSpec;
import com.vmware.vsphere.client.hostprofile.data.DetachEntitiesSpec;
import com.vmware.vsphere.client.hostprofile.data.DuplicateProfileSpec;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigData;
import com.vmware.vsphere.client.hostprofile.data.HostApplyConfigSpecData;
import com.vmware.vsphere.client.hostprofile.data.HostProfileComplianceCheckSpec;
import com.vmware.vsphere.client.hostprofile.data.HostProfileNameValidationSpec;
import com.vmware.vsphere.client.hostprofile.data.HostRemediateDataModel;
import com.vmware.vsphere.client.hostprofile.data.HostRemediateStateDataModel;
import com.vmware.vsphere.client.hostprofile.data.HostRequirements;
import com.vmware.vsphere.client.hostprofile.data.PreRemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.ProfileAssociatedEntitiesCheckComplianceSpec;
import com.vmware.vsphere.client.hostprofile.data.ProfileConfigSpec;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.RemediateHostConfigData;
import com.vmware.vsphere.client.hostprofile.data.RemediatePreCheckError;
import com.vmware.vsphere.client.hostprofile.data.RemediationSpec;
import com.vmware.vsphere.client.hostprofile.data.RemoveProfileSpec;
import com.vmware.vsphere.client.hostprofile.data.ResetHostCustomizationsSpec;
import com.vmware.vsphere.client.hostprofile.impl.hostcustomizations.HostApplyConfigService;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.ProcessUtil;
import com.vmware.vsphere.client.hostprofile.util.ProfileProcessor;
import com.vmware.vsphere.client.hostprofile.util.Unwrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostProfileMutationProvider implements MutationProvider {
   /**
    * Method name given to the scheduled task action in applyOnMultiEntityDeferred; the action is
    * built with one null argument, so the scheduler supplies the target when it runs.
    */
   private static final String CHECK_COMPLIANCE_WSDL_NAME = "CheckProfileCompliance_Task";

   private static final Log _logger = LogFactory.getLog(HostProfileMutationProvider.class);

   private static final String NEW_LINE_STRING = "\n";

   private static final String COLON_STRING = ":";

   /**
    * Starts each error line in the message that copying settings builds; target-specific lines
    * also get the tab padding below, so they appear indented under their profile's name.
    */
   private static final String LIST_ITEM_PREFIX_STRING = "* ";

   private static final String LIST_ITEM_PADDING_STRING = "\t";

   /**
    * Used both as the property constrained in the name-uniqueness query and as the property read
    * to label target profiles in copy-settings error messages.
    */
   private static final String HOST_PROFILE_NAME_PROPERTY = "name";


   /**
    * Needed to create scheduled tasks on objects and to build the data fetch commands that read
    * host state for remediation.
    */
   private DataService _dataService;
   
   /**
    * Blocks until server tasks finish: the composite-profile task of a settings copy and the host
    * customization tasks that must end before remediation starts.
    */
   private TaskMonitor _taskMonitor;

   private final QueryExecutor _queryExecutor;

   private final QuerySpecBuilder _querySpecBuilder;

   /**
    * Reads the per-host apply-configuration specs that the batch remediation path and the
    * pre-remediation check are built from.
    */
   private final HostApplyConfigService hostApplyConfigService;

   /**
    * Service for handling 'deferred' host settings operations
    */
   private final DeferredHostSettingsMutationProvider deferredHostSettingsMutationProvider;

   /**
    * Only stores the collaborators; none is checked for null here, so a missing one fails at first
    * use inside the method that needs it.
    */
   public HostProfileMutationProvider(
         DataService dataService,
         TaskMonitor taskMonitor,
         QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder,
         DeferredHostSettingsMutationProvider deferredHostSettingsMutationProvider,
         HostApplyConfigService hostApplyConfigService) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      
      
      this.deferredHostSettingsMutationProvider = deferredHostSettingsMutationProvider;
      this.hostApplyConfigService = hostApplyConfigService;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }



   /**
    * Saves an edited profile. When the spec carries an apply profile, it is first post-processed
    * against the policy metadata and then sent through update. On a ProfileUpdateFailed fault the
    * full metadata is fetched again so the server errors can be placed on the matching nodes of
    * the submitted tree, and the wrapper with categories and components is returned so the editor
    * can show each error where it belongs.
    */
   public OperationResult apply(ManagedObjectReference hpRef, ProfileConfigSpec spec) throws Exception {
      OperationResult result = new OperationResult();
      result.entity = hpRef;

      // Declared outside the try so the catch can tell a failure while building the spec (still
      // null, so only the fault is returned) from a failure of the server update.
      HostProfile.CompleteConfigSpec updateSpec = null;

      try {
         updateSpec = spec.getCompleteConfigSpec();
         HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(hpRef);
         
         // Post-processing needs only policy metadata and is skipped when no apply profile is
         // being changed, as in an edit of name or description alone.
         if (updateSpec.applyProfile != null) {
            HostProfileMetadata hostProfileMeta = HostProfileUtils.getHostProfileMetadata(
                  hpRef, new MetadataTypes[] { MetadataTypes.policy });
            PostProcessUtil.postProcessProfile(updateSpec.applyProfile,
                  hostProfileMeta.policyMetadata);
         }
         
         profile.update(updateSpec);
      } catch (Exception e) {
         _logger.error("The HostProfile update has failed.", e);
         result.error = MixedUtil.getMethodFault(e);

         // Only this fault type carries per-path errors that can be mapped onto the tree; any
         // other fault is returned without a result.
         if (result.error instanceof ProfileUpdateFailed && updateSpec != null) {
            HostProfileMetadata hostProfileMeta = HostProfileUtils.getHostProfileMetadata(hpRef,
                  new MetadataTypes[] { MetadataTypes.profile, MetadataTypes.policy,
                        MetadataTypes.category, MetadataTypes.component });

            ProfileWrapper pwResult = HostProfileUtils.placeErrorsInProfileTree(
                  updateSpec.applyProfile, hostProfileMeta.profileMetadata,
                  hostProfileMeta.policyMetadata, (ProfileUpdateFailed)result.error, true);

            // Categories and components are added after the errors are placed, so the UI can group
            // the flagged nodes the same way the editor does.
            pwResult = ProcessUtil.addCategoriesAndComponents(pwResult,
                  hostProfileMeta.profileCategoryMetadata, hostProfileMeta.profileComponentMetadata);
            result.result = pwResult;
         }
      }

      return result;
   }

   /**
    * Validates a {@link ProfileConfigSpec}
    */
   public ValidationResult validate(ManagedObjectReference hpRef, ProfileConfigSpec spec)
         throws Exception {
      // Checks an edited profile without saving it, in two stages. A local pass first places
      // errors with no fault, which flags parameters that have neither a value nor a default; if
      // any exist an IllegalArgumentException is thrown to skip the server call. Otherwise the
      // tree is post-processed and sent to the server's validate, whose ProfileUpdateFailed fault
      // is mapped onto the tree just as apply does.
      ValidationResult result = new ValidationResult();
      result.entity = hpRef;
      ProfileWrapper missingDefaultValuesResult = null;

      HostProfile.CompleteConfigSpec updateSpec = null;

      try {
         updateSpec = spec.getCompleteConfigSpec();
         HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(hpRef);

         HostProfileMetadata hostProfileMeta = HostProfileUtils.getHostProfileMetadata(hpRef,
               new MetadataTypes[] { MetadataTypes.profile, MetadataTypes.policy });

         // Passing a null fault with the false flag makes this pass report only locally detectable
         // gaps such as missing required values; its wrapper is kept in the outer variable so the
         // first catch can return it.
         missingDefaultValuesResult = HostProfileUtils.placeErrorsInProfileTree(
               updateSpec.applyProfile, hostProfileMeta.profileMetadata,
               hostProfileMeta.policyMetadata, null, false);

         //wsdl validation will not succeed if there are params that have no default value and
         // no values set.
         if (missingDefaultValuesResult.hasErrors()) {
            // The localized message becomes the fault text; the detailed locations travel in the
            // wrapper returned by the catch below.
            String errorMsg = I18nUtil.getLocalizedString("editProfile.missingRequiredParameters");
            throw new IllegalArgumentException(errorMsg);
         }

         PostProcessUtil.postProcessProfile(updateSpec.applyProfile,
               hostProfileMeta.policyMetadata);

         profile.validate(updateSpec);

      } catch (IllegalArgumentException illegal) {
         _logger.error("The HostProfile required parameters validation completed with errors", illegal);
         result.error = MixedUtil.getMethodFault(illegal);
         // Only category and component metadata is fetched here, because the local pass already
         // used the profile and policy metadata.
         HostProfileMetadata hostProfileMeta = HostProfileUtils.getHostProfileMetadata(hpRef,
               new MetadataTypes[] { MetadataTypes.category, MetadataTypes.component });
         result.result = ProcessUtil.addCategoriesAndComponents(missingDefaultValuesResult,
               hostProfileMeta.profileCategoryMetadata, hostProfileMeta.profileComponentMetadata);
      } catch (Exception e) {
         _logger.error("The HostProfile validation completed with errors", e);
         result.error = MixedUtil.getMethodFault(e);

         // Reached for faults from the server's validate or from building the spec; only a
         // ProfileUpdateFailed with a built spec produces a tree of errors.
         if (result.error instanceof ProfileUpdateFailed && updateSpec != null) {
            HostProfileMetadata hostProfileMeta = HostProfileUtils.getHostProfileMetadata(hpRef,
                  new MetadataTypes[] { MetadataTypes.profile, MetadataTypes.policy,
                        MetadataTypes.category, MetadataTypes.component });

            ProfileWrapper pwResult = HostProfileUtils.placeErrorsInProfileTree(
                  updateSpec.applyProfile, hostProfileMeta.profileMetadata,
                  hostProfileMeta.policyMetadata, (ProfileUpdateFailed)result.error, true);

            pwResult = ProcessUtil.addCategoriesAndComponents(pwResult,
                  hostProfileMeta.profileCategoryMetadata, hostProfileMeta.profileComponentMetadata);
            result.result = pwResult;
         }
      }

      return result;
   }

   /**
    * Moves entities to this profile. Entities to detach are released from whatever profile each is
    * associated with before the new ones are attached, so an entity can be switched in one
    * request; either step is skipped when its array is null or empty.
    */
   public OperationResult apply(
         ManagedObjectReference hpRef,
         AttachEntitiesSpec attachSpec) {

      OperationResult result = new OperationResult();
      result.entity = hpRef;
      try {
         HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(hpRef);

         if (!ArrayUtils.isEmpty(attachSpec.entitiesToDetach)) {
            // Failures here are recorded per profile inside detachEntities and are not copied into
            // this result, so the attach still runs.
            detachEntities(attachSpec.entitiesToDetach);
         }

         if (!ArrayUtils.isEmpty(attachSpec.entitiesToAttach)) {
            profile.associateEntities(attachSpec.entitiesToAttach);
         }
      } catch (Exception e) {
         _logger.warn("The HostProfile attach process has failed. ", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Returns one result per distinct associated profile, not per entity; entities without a
    * profile add no result, so the array may be shorter than the input or empty.
    */
   public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] entities,
         DetachEntitiesSpec spec) {
      OperationResult[] result = detachEntities(entities);
      return result;
   }

   /**
    * Imports a serialized profile. Creation is first tried with validation against a reference
    * host; when the server rejects the reference host the same spec is sent again without that
    * validation. The spec is changed in place, so after a retry the caller's spec has validating
    * set to false.
    */
   public OperationResult apply(
         ManagedObjectReference vcRef,
         HostProfile.SerializedHostProfileSpec spec) {
      OperationResult result = new OperationResult();
      try {
         ProfileManager profileManager = HostProfileUtils.getProfileManager(vcRef.getServerGuid());
         // First attempt with validation enabled.
         spec.validating = true;
         ManagedObjectReference newProfile = null;
         try {
            newProfile = profileManager.createProfile(spec);
         } catch (InvalidProfileReferenceHost noRefHostError) {
            // Retry creating the profile with host target validation disabled.
            spec.validating = false;
            newProfile = profileManager.createProfile(spec);
         }
         result.entity = newProfile;
         result.result = newProfile;
         // Waits until the new profile can be found by queries, so a refresh triggered by this
         // result already lists it.
         _queryExecutor.waitUntilSearchable(newProfile);
      } catch (Exception e) {
         _logger.error("Import profile failed", e);
         result.error = MixedUtil.getMethodFault(e);

      }
      return result;
   }

   /**
    * Splits the provided entities by their associated profile. For each profile will simply add the
    * supplied entity or for clusters will add the entity and each of its hosts if it's a
    * ClusterComputeResource
    */
   public static Map<ManagedObjectReference, Set<ManagedObjectReference>> splitByAssociatedProfile(
         QueryExecutor queryExecutor,
         ManagedObjectReference[] entities) {
      Map<ManagedObjectReference, Set<ManagedObjectReference>> result =
            new HashMap<ManagedObjectReference, Set<ManagedObjectReference>>();

      try {
         // Get the associated profiles for the entities
         PropertyValue[] profileValues = queryExecutor.getProperties(entities,
               new String[] { "associatedHostProfile" });

         for (PropertyValue profileValue : profileValues) {
            ManagedObjectReference entity = (ManagedObjectReference)profileValue.resourceObject;
            ManagedObjectReference profileRef = (ManagedObjectReference)profileValue.value;

            if (profileRef == null) {
               _logger.warn("Trying to detach an entity without a profile is a bug.");
            } else {
               // Add to the map to detach this entity
               Set<ManagedObjectReference> associated = result.get(profileRef);
               if (associated == null) {
                  associated = new HashSet<ManagedObjectReference>();
                  result.put(profileRef, associated);
               }
               associated.add(entity);

               // If this entity is a cluster then its hosts are added as well.
               if (entity.getType().equals(ClusterComputeResource.class.getSimpleName())) {
                  ManagedObjectReference[] hosts = (ManagedObjectReference[])queryExecutor
                        .getProperty(entity, "host");

                  if (hosts != null && hosts.length > 0) {
                     associated.addAll(Arrays.asList(hosts));
                  }
               }
            }
         }
      } catch (Exception e) {
         _logger.warn("Could not extract association profiles.", e);
      }

      return result;
   }

   /**
    * Sends one dissociate call per profile with all of its entities from splitByAssociatedProfile.
    * Each result's entity is the profile, not the detached object, and one profile's failure does
    * not stop the others.
    */
   private OperationResult[] detachEntities(ManagedObjectReference[] entities) {
      Map<ManagedObjectReference, Set<ManagedObjectReference>> associatedEntities =
            splitByAssociatedProfile(_queryExecutor, entities);

      // Sized from the map, so an input whose entities all lack a profile yields an empty array
      // with no calls made.
      OperationResult[] results = new OperationResult[associatedEntities.size()];
      int resultIndex = 0;

      for (Map.Entry<ManagedObjectReference, Set<ManagedObjectReference>> entry : associatedEntities
            .entrySet()) {
         OperationResult result = new OperationResult();
         result.entity = entry.getKey();

         try {
            HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(entry.getKey());
            Collection<ManagedObjectReference> morSet = entry.getValue();

            assert morSet != null;

            profile.dissociateEntities(morSet.toArray(new ManagedObjectReference[morSet.size()]));
         } catch (Exception e) {
            _logger.warn("The HostProfile detach process has failed. ", e);
            result.error = MixedUtil.getMethodFault(e);
         }

         results[resultIndex++] = result;
      }
      return results;
   }

   /**
    * Creates a profile by extracting a host's configuration. A missing host throws straight away,
    * before any result exists, instead of being returned as a fault. After creation the host is
    * also set as the new profile's reference host, and the call waits until the profile is
    * searchable.
    */
   public OperationResult add(HostProfile.HostBasedConfigSpec createSpec) {

      if (createSpec.host == null) {
         _logger.warn("The reference host is undefined");
         throw new RuntimeException(I18nUtil.getLocalizedString("error.noReferenceHost"));
      }

      OperationResult result = new OperationResult();
      try {
         ProfileManager profileManager = HostProfileUtils.getProfileManager(createSpec.host
               .getServerGuid());
         // The profile manager comes from the host's server, so the profile is created on the
         // server that manages that host.
         ManagedObjectReference newProfileRef = profileManager.createProfile(createSpec);

         // Set the reference host of the new profile to createSpec.host.
         HostProfile newProfile = (HostProfile)ManagedObjectUtil.getManagedObject(newProfileRef);
         newProfile.updateReferenceHost(createSpec.host);
         result.entity = newProfileRef;
         result.result = newProfileRef;
         _queryExecutor.waitUntilSearchable(newProfileRef);
      } catch (Exception e) {
         _logger.warn("The HostProfile could not be created. Arg = "
               + ObjectUtil.prettyPrint(createSpec), e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Creates a copy of a profile. The source configuration is taken from the spec when the caller
    * already has it, otherwise it is read from the source profile. Apply profile, custom
    * compliance profile and disabled expressions are copied while name, description and reference
    * host come from the spec, and the copy is created enabled. Creation uses the same
    * validate-then-retry-without-validation pattern as import, then sets the reference host and
    * waits for the copy to be searchable.
    */
   public OperationResult add(DuplicateProfileSpec cloneSpec) {

      if (cloneSpec.profileRef == null) {
         _logger.warn("The reference profile is undefined");
         throw new RuntimeException(I18nUtil.getLocalizedString("error.noReferenceProfile"));
      }

      OperationResult result = new OperationResult();
      try {
         // Duplicate the attributes of the original profile
         ConfigInfo oldConfigInfo = cloneSpec.configInfo;
         // Lets a caller that already loaded the configuration avoid a second read from the
         // server.
         if (oldConfigInfo == null) {
            HostProfile profile = (HostProfile)ManagedObjectUtil
                  .getManagedObject(cloneSpec.profileRef);
            oldConfigInfo = (ConfigInfo)profile.getConfig();
         }

         // Specify the parameters of the new profile
         HostProfile.CompleteConfigSpec duplicateSpec = new HostProfile.CompleteConfigSpec();

         // Import the source profile values
         duplicateSpec.applyProfile = oldConfigInfo.applyProfile;
         duplicateSpec.customComplyProfile = oldConfigInfo.customComplyProfile;
         duplicateSpec.disabledExpressionList = oldConfigInfo.disabledExpressionList;

         // Set the name , description and referenceHost for the new instance of the profile
         duplicateSpec.name = cloneSpec.profileName;
         duplicateSpec.annotation = cloneSpec.profileDescription;
         // The reference host from the spec validates the new profile during creation and is also
         // set as its reference host after creation.
         duplicateSpec.validatorHost = cloneSpec.referenceHost;

         // First attempt with validation enabled.
         duplicateSpec.validating = true;

         duplicateSpec.enabled = true;

         ProfileManager profileManager = HostProfileUtils.getProfileManager(cloneSpec.profileRef
               .getServerGuid());

         // Creating a new profile instance
         ManagedObjectReference newProfileRef = null;
         try {
            newProfileRef = profileManager.createProfile(duplicateSpec);
         } catch (InvalidProfileReferenceHost noRefHostError) {
            // Retry creating the profile with host target validation disabled.
            duplicateSpec.validating = false;
            // The retry reuses the whole spec with only host validation turned off, so a reference
            // host the server rejects does not block the copy.
            newProfileRef = profileManager.createProfile(duplicateSpec);
         }

         // Set the reference host of the new profile to cloneSpec.referenceHost.
         HostProfile newProfile = (HostProfile)ManagedObjectUtil.getManagedObject(newProfileRef);
         newProfile.updateReferenceHost(cloneSpec.referenceHost);
         result.entity = newProfileRef;
         result.result = newProfileRef;
         _queryExecutor.waitUntilSearchable(newProfileRef);
      } catch (Exception e) {
         _logger.warn("The HostProfile could not be duplicated. ", e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Single-profile form of removeOnMultiEntity; the one-element array gives exactly one result to
    * return.
    */
   public OperationResult remove(ManagedObjectReference profileRef, RemoveProfileSpec spec) {
      OperationResult[] results =
            removeOnMultiEntity(new ManagedObjectReference[] { profileRef }, spec);

      return results[0];
   }

   /**
    * Destroys each profile and records a separate result for each, so one failure does not stop
    * the rest. Every destroy call is made before any waiting starts, and the method then waits for
    * every profile in the input to drop out of search results, so the returned list can be
    * refreshed at once.
    */
   public OperationResult[] removeOnMultiEntity(
         ManagedObjectReference[] profiles,
         RemoveProfileSpec spec) {
      OperationResult[] results = new OperationResult[profiles.length];

      for (int i = 0; i < profiles.length; i++) {
         OperationResult result = new OperationResult();
         result.entity = profiles[i];
         try {
            HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(profiles[i]);
            profile.destroy();
         } catch (Exception e) {
            _logger.warn("The HostProfile could not be removed. ", e);
            result.error = MixedUtil.getMethodFault(e);
         }
         results[i] = result;
      }

      for (ManagedObjectReference profile : profiles) {
         _queryExecutor.waitUntilNotSearchable(profile);
      }

      return results;
   }

   /**
    * Changes the reference host, then updates the profile from a host-based spec that names the
    * same host with the host profile engine enabled. The steps run in this order, so if the update
    * fails the reference host has already been changed and the fault alone is returned.
    */
   public OperationResult apply(ManagedObjectReference profileRef, ChangeReferenceHostSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = profileRef;

      try {
         HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(profileRef);
         profile.updateReferenceHost(spec.host);
         HostProfile.HostBasedConfigSpec updateSpec = new HostProfile.HostBasedConfigSpec();

         updateSpec.host = spec.host;
         updateSpec.useHostProfileEngine = true;

         profile.update(updateSpec);

      } catch (Exception e) {
         _logger.warn("Change reference host failed. ", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Builds a default sub-profile of the requested type for the editor. The result is converted
    * with profile and policy metadata into a wrapper whose type name and, when empty, label are
    * set from addSpec.profileType; no update is sent to the host profile here.
    */
   public OperationResult apply(ManagedObjectReference profileRef, AddProfileSpec addSpec) {
      OperationResult result = new OperationResult();
      result.entity = profileRef;

      try {

         ProfileManager profileManager = HostProfileUtils.getProfileManager(profileRef.getServerGuid());

         ApplyProfile apResult = createDefaultProfile(profileRef, addSpec, profileManager);

         ProfileWrapper pwResult = wrapProfile(profileManager, profileRef, apResult);

         pwResult.profileTypeName = addSpec.profileType;

         // Falls back to the type as display text when the metadata gave the new node no label.
         if (StringUtils.isEmpty(pwResult.label)) {
            pwResult.label = addSpec.profileType;
         }

         result.result = pwResult;

      } catch (Exception e) {
         _logger.warn("Adding host sub-profile failed", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * The type name and type are passed in this order along with the owning profile, which the
    * server needs to know where the default profile will sit.
    */
   private ApplyProfile createDefaultProfile(
         ManagedObjectReference profileRef,
         AddProfileSpec addSpec,
         ProfileManager profileManager) {

      ApplyProfile result =
            profileManager.createDefaultProfile(addSpec.profileTypeName, addSpec.profileType,
                  profileRef);
      return result;
   }

   /**
    * Checks compliance for every entity attached to each given profile. A profile with no attached
    * entities adds no result. Each check is run through the per-entity overload with the profile
    * fixed in the spec, so entities are checked against this profile rather than the one their own
    * property names. If reading a profile fails, one result holding the raw exception, not a
    * converted fault, is added for that profile.
    */
   public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] hpRefs,
         ProfileAssociatedEntitiesCheckComplianceSpec checkComplianceSpec) {
      ArrayList<OperationResult> results = new ArrayList<OperationResult>();
      for (ManagedObjectReference hpRef : hpRefs) {
         try {
            HostProfile profile = (HostProfile)ManagedObjectUtil.getManagedObject(hpRef);
            ManagedObjectReference[] associatedEntities = profile.getEntity();
            if (associatedEntities == null) {
               continue;
            }

            HostProfileComplianceCheckSpec spec = new HostProfileComplianceCheckSpec();
            spec.hostProfile = hpRef;

            OperationResult[] operationResults = applyOnMultiEntity(associatedEntities, spec);
            results.addAll(Arrays.asList(operationResults));

         } catch (Exception e) {
            _logger.error(e);
            OperationResult result = new OperationResult();
            result.entity = hpRef;
            result.error = e;

            results.add(result);
         }
      }

      return results.toArray(new OperationResult[results.size()]);
   }

   /**
    * Schedules compliance checks rather than running them. The client schedule is turned into a
    * server spec whose action calls the compliance check. When the schedule already names a task,
    * that single task is updated and one result is returned whatever the profile count. Otherwise
    * one task is created per profile, each named from the base name, its index and the total, and
    * a failure for one profile is recorded in its own result.
    */
   public OperationResult[] applyOnMultiEntityDeferred(
         final ManagedObjectReference[] profiles,
         ProfileAssociatedEntitiesCheckComplianceSpec checkComplianceSpec,
         final ScheduledTaskSpec deferredSpec) throws Exception  {
      OperationResult[] result = null;

      //Construct a Vim ScheduledTaskSpec
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec scheduleSpec =
              SchedulingUtil.newVcScheduledTaskSpec(deferredSpec);

      // A single null argument fills the method's argument list; the target is fixed by the object
      // the task is created on below.
      scheduleSpec.action = SchedulingUtil.newMethodAction(CHECK_COMPLIANCE_WSDL_NAME, new Object[] { null });

      if (deferredSpec.scheduledTask != null) {
         //Update the existing scheduled task
         OperationResult operationResult = new OperationResult();
         try {
            ManagedObjectReference scheduleTask = SchedulingUtil.updateVcScheduledTask(deferredSpec,
                  scheduleSpec);
            operationResult.entity = scheduleTask;
         } catch (Exception e) {
            operationResult.error = MixedUtil.getMethodFault(e);
         }
         result = new OperationResult[] { operationResult };
      } else {
         String specName = deferredSpec.name;
         //Iterate the profiles
         result = new OperationResult[profiles.length];
         for (int i = 0; i < profiles.length; i++) {
            // The same spec object is reused on each pass with only the name changed. Example:
            // base name "Check" with three profiles gives names built from (Check, 0, 3), (Check,
            // 1, 3) and (Check, 2, 3).
            scheduleSpec.name = SchedulingUtil.formatTaskNameForBatch(specName, i, result.length);

            OperationResult operationResult = new OperationResult();
            try {
                    ManagedObjectReference scheduleTask = SchedulingUtil.createVcScheduledTaskForObject(
                            _dataService,
                            profiles[i],
                            scheduleSpec);
               operationResult.entity = scheduleTask;
            } catch (Exception e) {
               operationResult.error = MixedUtil.getMethodFault(e);
            }

            result[i] = operationResult;
         }
      }
      return result;
   }

   /**
    * One result per entity, in input order, each from the single-entity overload below.
    */
   public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] entities,
         HostProfileComplianceCheckSpec spec) {
      OperationResult[] results = new OperationResult[entities.length];
      int resultIndex = 0;
      for (ManagedObjectReference entity : entities) {

         OperationResult result = apply(entity, spec);
         results[resultIndex++] = result;
      }
      return results;
   }

   /**
    * Starts a compliance check for one entity. The profile named in the spec wins; otherwise the
    * entity's associatedHostProfile is used. An entity with neither returns a result with no
    * entity, task or error, which callers see as nothing to do. The result's entity is the
    * profile, and its task is the server task reference the caller can track.
    */
   public OperationResult apply(
         final ManagedObjectReference entityRef,
         final HostProfileComplianceCheckSpec spec) {
      assert (entityRef != null);
      assert (spec != null);

      OperationResult result = new OperationResult();
      try {
         // Asserts run only when enabled in the JVM, so this repeats the check and turns null
         // input into a localized fault in the result.
         if (entityRef == null || spec == null) {
            throw new IllegalArgumentException(
                  I18nUtil.getLocalizedString("profile.error.invalidArguments"));
         }

         ManagedObjectReference hostProfileRef = spec.hostProfile;

         if (hostProfileRef == null) {
            hostProfileRef = (ManagedObjectReference)_queryExecutor.getProperty(entityRef,
                  "associatedHostProfile");
         }

         // If an entity does not have an assigned cluster/host profile
         // do not attempt to check compliance
         if (hostProfileRef == null) {
            return result;
         }

         result.entity = hostProfileRef;

         List<ManagedObjectReference> profilesList = new ArrayList<ManagedObjectReference>();

         if (hostProfileRef != null) {
            profilesList.add(hostProfileRef);
         }

         ManagedObjectReference profiles[] = profilesList
               .toArray(new ManagedObjectReference[profilesList.size()]);

         ComplianceManager manager = HostProfileUtils.getComplianceManager(entityRef
               .getServerGuid());
         // One profile against one entity, so each returned task covers exactly this pair.
         result.task = manager.checkCompliance(profiles, new ManagedObjectReference[] { entityRef });
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Cluster form of the compliance check, which can involve both a cluster profile and a host
    * profile. Each one missing from the spec is looked up from the cluster. Only when neither
    * exists does it return a result with just the cluster as entity. Otherwise whatever profiles
    * exist, cluster first, are checked together against the cluster in one task.
    */
   public OperationResult apply(
         final ManagedObjectReference clusterRef,
         final ClusterProfileComplianceCheckSpec spec) {
      assert (clusterRef != null);
      assert (spec != null);

      OperationResult result = new OperationResult();
      result.entity = clusterRef;
      try {
         if (clusterRef == null || spec == null) {
            throw new IllegalArgumentException(
                  I18nUtil.getLocalizedString("profile.error.invalidArguments"));
         }

         ServiceInstanceContent serviceContent = Util.getServiceInstanceContent(clusterRef);
         ManagedObjectReference clusterProfileRef = spec.clusterProfile;
         ManagedObjectReference hostProfileRef = spec.hostProfile;

         if (clusterProfileRef == null) {
            clusterProfileRef = Util.findAssociatedClusterProfile(serviceContent, clusterRef);
         }
         if (hostProfileRef == null) {
            hostProfileRef = Util.findAssociatedHostProfile(serviceContent, clusterRef);
         }

         // If an entity does not have an assigned cluster/host profile
         // do not attempt to check compliance
         if (clusterProfileRef == null && hostProfileRef == null) {
            return result;
         }

         List<ManagedObjectReference> profilesList = new ArrayList<ManagedObjectReference>();

         if (clusterProfileRef != null) {
            profilesList.add(clusterProfileRef);
         }

         if (hostProfileRef != null) {
            profilesList.add(hostProfileRef);
         }

         ManagedObjectReference profiles[] = profilesList
               .toArray(new ManagedObjectReference[profilesList.size()]);

         ComplianceManager manager = HostProfileUtils
               .getComplianceManager(clusterRef.getServerGuid());
         result.task = manager.checkCompliance(profiles, new ManagedObjectReference[] { clusterRef });
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Converts a raw apply profile into the editor's wrapper form using the profile and policy
    * metadata of the given host profile.
    */
   private ProfileWrapper wrapProfile(
         ProfileManager profileManager,
         ManagedObjectReference profileRef,
         ApplyProfile apResult) throws Exception {

      HostProfileMetadata hostProfileMeta =
            HostProfileUtils.getHostProfileMetadata(profileRef, new MetadataTypes[] {
                  MetadataTypes.profile, MetadataTypes.policy });

      ProfileProcessor processor =
            ProfileProcessor.newInstance(hostProfileMeta.profileMetadata,
                  hostProfileMeta.policyMetadata);

      return processor.process(apResult);
   }

   /**
    * Entry point for remediating hosts. Empty host lists and a null spec return an empty array
    * after a warning. Deferred host customizations are saved first and their tasks awaited, so
    * remediation sees the new values. A profile with parallel operations enabled goes to the batch
    * path, which can work without precomputed execution results; the sequential path needs them
    * and returns nothing when they are missing.
    */
   public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] hosts,
         RemediationSpec spec) {
      if (hosts == null || hosts.length == 0) {
         _logger.warn("No hosts are retrieved for remediation operation");
         return new OperationResult[0];
      }

      if (spec == null) {
         _logger.warn("The execution results are required for remediation operation.");
         return new OperationResult[0];
      }

      //Apply the deferred host customization settings
      if (spec.deferredHostSettings != null) {
         updateHostCustomizations(hosts, spec);
      }

      if (isParallelOperationsEnabled(spec.profileReference)) {
         return applyHostProfileInBatch(hosts, spec);
      }

      if (spec.hostsExecutionResults == null) {
         _logger.warn("The execution results are required for remediation operation.");
         return new OperationResult[0];
      }

      return applyHostProfile(hosts, spec);
   }

   /**
    * Batch remediation on the profile's server. If the profile manager cannot be obtained, the
    * single returned result holds the fault and no entity. When the caller did not send host
    * requirements or execution results, the configuration is read and checked on the server side;
    * otherwise batch specs are built from what the caller sent.
    */
   private OperationResult[] applyHostProfileInBatch(ManagedObjectReference[] hosts, RemediationSpec spec) {
      ProfileManager profileManager = null;
      try {
         profileManager = HostProfileUtils.getProfileManager(spec.profileReference.getServerGuid());
      } catch (Exception e) {
         _logger.error("Can't get ProfileManager for the apply host profile operation in batch.", e);
         OperationResult operationResult = new OperationResult();
         operationResult.error = MixedUtil.getMethodFault(e);
         return new OperationResult[] {operationResult};
      }

      if (ArrayUtils.isEmpty(spec.hostRequirements) || spec.hostsExecutionResults == null){
         return checkHostRemediateRequirementsAndRemediate(hosts, spec, profileManager);
      } else {
         return remediateHosts(hosts, spec, profileManager);
      }
   }

   /**
    * Keys by the string form of each host reference so it can be looked up with the same strings
    * used for hostsExecutionResults. A null or empty input gives an empty map, and a host listed
    * twice keeps the later requirements.
    */
   private Map<String, String[]> createHostRequirementsMap(HostRequirements[] list) {
      Map<String, String[]> hostTaskListRequirements = new HashMap<String, String[]>();

      if (list != null && list.length > 0) {
         for (HostRequirements hostData : list) {
            String hostRefString = ManagedObjectUtil.morefToString(hostData.hostRef);
            hostTaskListRequirements.put(hostRefString, hostData.remediationRequirements);
         }
      }

      return hostTaskListRequirements;
   }

   /**
    * Applies each host on its own from its precomputed execution result. Hosts with no result, a
    * result carrying an error, or a needInput status are logged and skipped without a result, so
    * the array can be shorter than the input: three hosts, one needing input, give two results.
    * Each applied host's result holds its own task, or the raw exception when the call throws.
    */
   private OperationResult[] applyHostProfile(ManagedObjectReference[] hosts, RemediationSpec spec) {
      Collection<OperationResult> results = new ArrayList<OperationResult>(hosts.length);
      ProfileManager profileManager = null;

      for (ManagedObjectReference host : hosts) {
         String hostRefString = ManagedObjectUtil.morefToString(host);
         // Values of this map are read as ExecuteResultWrapper, keyed by the same string form
         // produced by morefToString.
         ExecuteResultWrapper executeResultWrapper =
               (ExecuteResultWrapper)spec.hostsExecutionResults.get(hostRefString);
         ExecuteResult executeResult =
               (executeResultWrapper == null ? null : executeResultWrapper.getExecuteResult());
         if (executeResult == null) {
            _logger.warn("The execution result could not be found for host: " + host);
            continue;
         }

         if (executeResult.error != null) {
            _logger.warn("Could not execute remediation for host with has errors: " + host);
            continue;
         }

         // A needInput status means customizations are still missing, so applying would not
         // complete.
         if (ExecuteResult.Status.needInput.toString().equals(executeResult.status)) {
            _logger.warn("Could not execute remediation for host which needs customizations: " + host);
            continue;
         }

         OperationResult hostResult = new OperationResult();
         hostResult.entity = host;
         try {
            if (profileManager == null) {
               // Fetched once, on the first host that gets this far, using the server GUID of the
               // first host in the array, and then reused for all remaining hosts.
               profileManager = HostProfileUtils.getProfileManager(hosts[0].getServerGuid());
            }
            hostResult.task = profileManager.applyHostConfiguration(host, executeResult.configSpec,
                  executeResult.requireInput);
         } catch (Exception e) {
            hostResult.error = e;
         }
         results.add(hostResult);
      }

      OperationResult[] result = results.toArray(new OperationResult[results.size()]);
      return result;
   }

   /**
    * Keeps only task values that are managed object references, skipping null tasks and failed
    * results; a null array gives an empty list.
    */
   private static List<ManagedObjectReference> getTasks(OperationResult[] operationResults) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      if (operationResults != null) {
         for (OperationResult operation : operationResults) {
            if (operation.task instanceof ManagedObjectReference) {
               result.add((ManagedObjectReference)operation.task);
            }
         }
      }
      return result;
   }

   /**
    * Clears stored host customizations. Each host gets its own profile manager call, sending an
    * answer file spec whose user input is an empty array. One result per host, in input order,
    * each with its task or fault; an empty or null host list returns an empty array.
    */
   public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] hosts,
         ResetHostCustomizationsSpec spec) {
      if (hosts == null || hosts.length == 0) {
         _logger.warn("No hosts are retrieved for reset HostCustomizations operation");
         return new OperationResult[0];
      }

      OperationResult results[] = new OperationResult[hosts.length];
      for (int idx = 0 ; idx < hosts.length; idx++) {
         ManagedObjectReference host = hosts[idx];
         OperationResult hostResult = new OperationResult();
         hostResult.entity = host;
         try {
            ProfileManager profileManager =
                  HostProfileUtils.getProfileManager(host.getServerGuid());
            ProfileManager.AnswerFileOptionsCreateSpec resetSpec =
                  new ProfileManager.AnswerFileOptionsCreateSpec();

            resetSpec.userInput = new DeferredPolicyOptionParameter[0];

            hostResult.task = profileManager.updateAnswerFile(host, resetSpec);

         } catch (Exception e) {
            _logger.warn("Exception occurred during persistence of deferred host settings ", e);
            hostResult.error = MixedUtil.getMethodFault(e);
         }

         results[idx] = hostResult;
      }

      return results;
   }

   /**
    * Checks whether a profile name is free. A null or blank name throws before any query. The
    * trimmed name is matched exactly against HostProfile names. The name counts as taken if any
    * match is a different object, or if any match exists while creating a new profile. Example:
    * renaming profile P to its current name finds only P and stays unique; a new profile with that
    * name is not unique. A query failure returns the fault with no result value.
    */
   public ValidationResult validate(
         ManagedObjectReference entity,
         HostProfileNameValidationSpec spec)
         throws Exception {
      if (spec.profileName == null) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.noProfileName"));
      }

      // Trimming here means "  Gold " is checked as "Gold", and a name of spaces only is rejected
      // just below.
      String profileName = spec.profileName.trim();

      if (profileName.isEmpty()) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.noProfileName"));
      }

      ValidationResult result = new ValidationResult();
      result.entity = entity;

      PropertyConstraint constraint =
            QueryUtil.createPropertyConstraint(
                  HostProfile.class.getSimpleName(),
                  HOST_PROFILE_NAME_PROPERTY,
                  Comparator.EQUALS,
                  profileName);

      QuerySpec query = _querySpecBuilder.buildQuerySpec(constraint,
            new String[] { HOST_PROFILE_NAME_PROPERTY });

      ResultSet resultSet;
      try {
         resultSet = _queryExecutor.getData(query);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
         return result;
      }

      boolean isNameUnique = true;
      if (resultSet.items.length > 0) {
         for (ResultItem item : resultSet.items) {
            // check if this is the same (renaming)
            if (!ManagedObjectUtil.areEqual((ManagedObjectReference)item.resourceObject, entity) ||
                  spec.isNewHostProfile) {
               isNameUnique = false;
               break;
            }
         }
      }

      result.result = isNameUnique;
      return result;
   }

   /**
    * Copies selected settings from a source profile into the target profiles. Argument checks
    * throw before any result exists. The wrapper is first stripped of host-specific parts, then
    * unwrapped and sent as one composite-profile task, and the call blocks until that task ends.
    * Task errors and per-target errors are then joined into one message placed in the result's
    * error, while the result still lists the targets as affected entities.
    */
   public OperationResult apply(
         ManagedObjectReference sourceHostProfileRef,
         CopyHostProfileSettingsSpec spec) {
      if (sourceHostProfileRef == null) {
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("copyHostProfileSettings.emptySourceHostProfile"));
      }

      if (spec == null) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("copyHostProfileSettings.emptySpec"));
      }

      if (spec.targetHostProfilesRefs == null || spec.targetHostProfilesRefs.length == 0) {
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("copyHostProfileSettings.emptyTargetHostProfiles"));
      }

      if (spec.profileWrapper == null) {
         throw new IllegalArgumentException(
               I18nUtil.getLocalizedString("copyHostProfileSettings.emptyCopySettingsObject"));
      }

      // Remove host specific stuff
      ProfileWrapperUtil.patchHostApplyProfileWrapperToBeMerged(spec.profileWrapper, false);

      OperationResult result = new OperationResult();
      result.entity = sourceHostProfileRef;
      try {
         ProfileManager profileManager = HostProfileUtils.getProfileManager(sourceHostProfileRef.getServerGuid());
         HostApplyProfile applyProfile = Unwrapper.unwrap(spec.profileWrapper);

         // Not delayed, with the targets as affected entities, so the UI refreshes them once the
         // call returns even if some targets reported errors.
         result.effect = new OperationEffect();
         result.effect.isDelayed = false;
         result.effect.affectedEntites = spec.targetHostProfilesRefs;
         // Copy the given settings of the source host profile to all the target host profiles
         ManagedObjectReference compositeProfileTaskRef = profileManager.compositeProfile(
               sourceHostProfileRef, spec.targetHostProfilesRefs, applyProfile,
               null, null, null);

         // Blocks until the task finishes, so the errors read below are final.
         TaskInfo compositeProfileTaskInfo = _taskMonitor.monitorTask(compositeProfileTaskRef);

         // Names are read only to label error messages; a target missing from this map falls back
         // to its reference text.
         PropertyValue[] targetProfilesNamePropertyValues = _queryExecutor.getProperty(
               spec.targetHostProfilesRefs, HOST_PROFILE_NAME_PROPERTY);

         // Map containing the host profile refs and target profile names as values
         Map<ManagedObjectReference,String> targetProfileToNameMap = new HashMap<ManagedObjectReference, String>();
         if (targetProfilesNamePropertyValues != null) {
            for (PropertyValue propertyValue : targetProfilesNamePropertyValues) {
               targetProfileToNameMap.put((ManagedObjectReference) propertyValue.resourceObject,
                     (String) propertyValue.value);
            }
         }

         // List with the general error messages (not related to specific host profiles task)
         List<String> generalErrorMessages = new ArrayList<String>();

         // Map with the host profiles and their corresponding error message(s)
         Map<ManagedObjectReference, List<String>> targetProfileToErrorMessages =
               new HashMap<ManagedObjectReference, List<String>>();

         // An error on the task as a whole becomes a general message, separate from the per-target
         // ones.
         if (compositeProfileTaskInfo.error != null) {
            generalErrorMessages.add(compositeProfileTaskInfo.error.getMessage());
         }

         // The instanceof test also skips a task that ended with no result.
         if(compositeProfileTaskInfo.result instanceof ProfileManager.CompositionResult) {
            ProfileManager.CompositionResult compositeProfileResult =
                  (ProfileManager.CompositionResult)compositeProfileTaskInfo.result;

            if (compositeProfileResult.errors != null) {
               for (LocalizableMessage localizableMessage : compositeProfileResult.errors) {
                  String errorMessage =
                        HostProfileUtils.getLocalizedMessage(localizableMessage);

                  generalErrorMessages.add(errorMessage);
               }
            }

            if (compositeProfileResult.results != null) {
               for (ProfileManager.CompositionResult.ResultElement compositeProfileResultElement : compositeProfileResult.results) {
                  // Push the host profile(s) with errors in the map
                  if (!ArrayUtils.isEmpty(compositeProfileResultElement.errors)) {
                     List<String> targetProfileErrorMessages = new ArrayList<String>();
                     for (LocalizableMessage errorMessage : compositeProfileResultElement.errors) {
                        String message = HostProfileUtils.getLocalizedMessage(errorMessage);
                        targetProfileErrorMessages.add(message);
                     }

                     targetProfileToErrorMessages.put(compositeProfileResultElement.target, targetProfileErrorMessages);
                  }
               }
            }
         }

         // Check if any error message(s) should be propagated to the UI:
         if (generalErrorMessages.size() != 0 || targetProfileToErrorMessages.size() != 0) {
            StringBuilder errorMessageBuilder = new StringBuilder();

            // General error messages (not related to specific host profiles task)
            for (String generalErrorMessage : generalErrorMessages) {
               errorMessageBuilder.append(LIST_ITEM_PREFIX_STRING).append(generalErrorMessage)
                     .append(NEW_LINE_STRING);
            }
            errorMessageBuilder.append(NEW_LINE_STRING);

            // Add all host profiles error messages to the result message:
            for (ManagedObjectReference targetProfileRef : targetProfileToErrorMessages.keySet()) {
               String targetProfileName = targetProfileToNameMap.get(targetProfileRef);
               if (targetProfileName == null) {
                  targetProfileName = targetProfileRef.toString();
               }

               // Target profile name
               errorMessageBuilder.append(targetProfileName).append(COLON_STRING).
                     append(NEW_LINE_STRING);

                  // Host profile validation error messages belongs to the target profile, all messages are separated by new line
               for (String targetProfileErrorMessage : targetProfileToErrorMessages.get(targetProfileRef)) {
                  errorMessageBuilder.append(LIST_ITEM_PADDING_STRING)
                        .append(LIST_ITEM_PREFIX_STRING).append(targetProfileErrorMessage)
                        .append(NEW_LINE_STRING);
               }
               errorMessageBuilder.append(NEW_LINE_STRING);
            }

            String errorMessage = errorMessageBuilder.toString();
            // Removes the leading and trailing whitespace left by the fixed blank lines, including
            // the one added even when there are no general messages.
            errorMessage = StringUtils.strip(errorMessage);

            // Propagate the result error message(s) by putting a new Exception in the OperationResult
            result.error = new Exception(errorMessage);
         }
      } catch (Exception e) {
         _logger.error("Copy Host Profile settings has failed", e);

         // Walks to the innermost cause, stopping at a cause that points to itself, so the fault
         // shown is the root failure rather than a wrapper.
         Throwable cause = e;
         while ((cause.getCause() != null) && (cause.getCause() != cause)) {
            cause = cause.getCause();
         }
         result.error = MixedUtil.getMethodFault(cause);
      }
      return result;
   }

   /**
    * A failed read returns false, and so does a null property value, whose unboxing throws and is
    * caught; either way remediation takes the per-host path.
    */
   private boolean isParallelOperationsEnabled(ManagedObjectReference entity) {
      boolean result = false;
      try {
         result = (Boolean) _queryExecutor.getProperty(entity, "isParallelOperationsEnabled");
      } catch (Exception e) {
         _logger.error("Can't retrieve 'isParallelOperationsEnabled' property", e);
      }
      return result;
   }

   /**
    * Saves the deferred customizations for all given hosts, skipping validation on them, then
    * waits for every task that was returned. Any failure is only logged, so remediation still
    * continues with whatever customizations were saved.
    */
   private void updateHostCustomizations(ManagedObjectReference[] hosts, RemediationSpec spec) {
      try {
         DeferredHostSettingsSpec deferredSettingsSpec =
               new DeferredHostSettingsSpec();
         deferredSettingsSpec.skipValidationOnHosts = hosts;

         OperationResult[] hostCustomizationResults =
               deferredHostSettingsMutationProvider.applyDeferredHostSettings(spec.profileReference, deferredSettingsSpec, spec.deferredHostSettings);

         List<ManagedObjectReference> hostCustomizationTasks = getTasks(hostCustomizationResults);
         _taskMonitor.monitorTasks(hostCustomizationTasks);
      } catch (Exception e) {
         _logger.warn("Exception happens during host remediation: ", e);
      }
   }

   /**
    * Server-side precheck for batch remediation. It fetches each host's state and reads the apply
    * specs without extra customizations. If any host fails canStartRemediate, nothing is applied
    * and a single error result describes all hosts. Otherwise every spec in the map is sent in one
    * batch, in the map's order rather than the input order.
    */
   private OperationResult[] checkHostRemediateRequirementsAndRemediate(
         ManagedObjectReference[] hosts,
         RemediationSpec spec,
         ProfileManager profileManager) {
      Class<HostRemediateStateDataModel> queryDataModel = HostRemediateStateDataModel.class;
      DataFetchCommand fetchService = DataFetchCommandFactory.getDataFetchCommand(_dataService);
      Collection<HostRemediateStateDataModel> hostStatResults =
            fetchService.execute(queryDataModel, hosts);
      HostApplyConfigSpecData applyConfigSpecs =
            hostApplyConfigService.readHostApplyConfigData(hosts, null);

      Map<ManagedObjectReference, ProfileManager.ApplyHostConfigSpec> hostApplyConfigMap =
            applyConfigSpecs.hostApplyConfigMap;
      for (HostRemediateStateDataModel hostState : hostStatResults) {
         ProfileManager.ApplyHostConfigSpec hostApplyConfigSpec =
               hostApplyConfigMap.get(hostState.provider);

         // One failing host stops the whole batch, so hosts are not remediated partially.
         if (!canStartRemediate(hostState, hostApplyConfigSpec)) {
            OperationResult operationResult =
                  createRemediatePreCheckErrorOpResult(hostStatResults, hostApplyConfigMap);
            return new OperationResult[] {operationResult};
         }
      }

      return applyEntitiesConfiguration(profileManager, hostApplyConfigMap.values().toArray(
            new ProfileManager.ApplyHostConfigSpec[hostApplyConfigMap.size()]));
   }

   /**
    * Copies the execution result fields into a batch spec and adds the reboot flag and the
    * requirements; the requirements are null when the caller sent none for this host.
    */
   private ProfileManager.ApplyHostConfigSpec createApplyConfigSpec(ManagedObjectReference hostRef,
         ExecuteResult executeResult, String[] remediationRequirements, boolean rebootHosts) {
      ProfileManager.ApplyHostConfigSpec applyConfigSpec = new ApplyHostConfigSpec();

      applyConfigSpec.configSpec = executeResult.configSpec;
      applyConfigSpec.host = hostRef;
      applyConfigSpec.status = executeResult.status;
      applyConfigSpec.requireInput = executeResult.requireInput;
      applyConfigSpec.rebootHost = rebootHosts;
      applyConfigSpec.taskListRequirement = remediationRequirements;

      return applyConfigSpec;
   }

   /**
    * Builds batch specs from the caller's execution results and requirements, skipping hosts with
    * no result, an error or a needInput status as the per-host path does. All remaining hosts go
    * into one batch call; if none remain, an empty array is returned.
    */
   private OperationResult[] remediateHosts(ManagedObjectReference[] hosts, RemediationSpec spec,
         ProfileManager profileManager) {
      Map<String, String[]> hostRequirementsMap = createHostRequirementsMap(spec.hostRequirements);
      ArrayList<ApplyHostConfigSpec> applyConfigSpecs = new ArrayList<ApplyHostConfigSpec>();

      for (ManagedObjectReference host : hosts) {
         String hostRefString = ManagedObjectUtil.morefToString(host);
         ExecuteResultWrapper executeResultWrapper =
               (ExecuteResultWrapper)spec.hostsExecutionResults.get(hostRefString);
         ExecuteResult executeResult =
               (executeResultWrapper == null ? null : executeResultWrapper.getExecuteResult());
         if (executeResult == null) {
            _logger.warn("The execution result could not be found for host: " + host);
         } else if (executeResult.error != null) {
            _logger.warn("Could not execute remediation for host with errors: " + host);
         } else if (ExecuteResult.Status.needInput.toString().equals(executeResult.status)) {
            _logger.warn("Could not execute remediation for host which needs customizations: " + host);
         } else {
            ApplyHostConfigSpec applyConfigSpec =
                  createApplyConfigSpec(host, executeResult,
                        hostRequirementsMap.get(hostRefString), spec.rebootHosts);
            applyConfigSpecs.add(applyConfigSpec);
         }
      }

      if (applyConfigSpecs.isEmpty()) {
         _logger.warn("Could not execute remediation for provided hosts.");
         return new OperationResult[0];
      }

      return applyEntitiesConfiguration(profileManager,
            applyConfigSpecs.toArray(new ApplyHostConfigSpec[applyConfigSpecs.size()]));
   }

   /**
    * Builds the pre-check error: each host state that has a spec adds its config data, and hosts
    * without one add nothing. The message depends on coverage. Example: three host states with
    * specs for all three use remediate.hostRemediateCannotStart; with only two specs,
    * remediate.hostRemediateCannotStartPreCheckError is used.
    */
   private OperationResult createRemediatePreCheckErrorOpResult(Collection<HostRemediateStateDataModel> dataQueryResults,
         Map<ManagedObjectReference, ApplyHostConfigSpec> hostApplyConfigMap) {
      OperationResult operationResult = new OperationResult();
      List<HostApplyConfigData> hostApplyConfigList = new ArrayList<HostApplyConfigData>();

      for (HostRemediateStateDataModel model : dataQueryResults) {
         ProfileManager.ApplyHostConfigSpec hostApplyConfigSpec =
               hostApplyConfigMap.get(model.provider);
         if (hostApplyConfigSpec != null) {
            HostApplyConfigData hostApplyConfigData = HostProfileUtils
                  .createHostApplyConfigData(hostApplyConfigSpec);
            hostApplyConfigList.add(hostApplyConfigData);
         }
      }
      RemediatePreCheckError error;
      if (dataQueryResults.size() == hostApplyConfigList.size()) {
         error = new RemediatePreCheckError(I18nUtil.getLocalizedString("remediate.hostRemediateCannotStart"));
      } else {
         error = new RemediatePreCheckError(I18nUtil.getLocalizedString("remediate.hostRemediateCannotStartPreCheckError"));
      }

      error.hostApplyConfigs = hostApplyConfigList
            .toArray(new HostApplyConfigData[hostApplyConfigList
                  .size()]);
      operationResult.error = error;

      return operationResult;
   }

   /**
    * A host can start only with a spec whose status is success. With no task requirements that is
    * enough. With requirements the host must be in maintenance mode or in a cluster with DRS
    * enabled and fully automated. Example: success, one requirement, not in maintenance mode, DRS
    * enabled but partially automated gives false; with fully automated DRS it gives true.
    */
   private boolean canStartRemediate(
         HostRemediateStateDataModel hostState,
         ApplyHostConfigSpec spec) {
      if (spec == null) {
         return false;
      }

      if (!ExecuteResult.Status.success.name().equals(spec.getStatus())) {
         return false;
      }

      if (spec.taskListRequirement == null || spec.taskListRequirement.length == 0) {
         return true;
      }

      if (!hostState.inMaintenanceMode
            && !(hostState.clusterDrsEnabled && DrsConfigInfo.DrsBehavior.fullyAutomated == hostState.defaultDrsBehavior)) {
         return false;
      }

      return true;
   }

   /**
    * The whole batch becomes one server task, so exactly one result is returned, with no entity
    * and either the task or the fault.
    */
   private OperationResult[] applyEntitiesConfiguration(ProfileManager profileManager,
         ProfileManager.ApplyHostConfigSpec[] applyConfigSpecs) {
      OperationResult operationResult = new OperationResult();
      try {
         operationResult.task = profileManager.applyEntitiesConfiguration(applyConfigSpecs);
      } catch (Exception e) {
         _logger.error("Apply host profile operation in batch failed.", e);
         operationResult.error = MixedUtil.getMethodFault(e);
      }

      OperationResult[] result = { operationResult};
      return result;
   }

   /**
    * Gathers what the UI shows before remediation. Host state is fetched, and apply specs are read
    * with the caller's customizations. Each fetched host gets one entry with its DRS, maintenance
    * mode, name and icon data, plus config data when a spec exists. Faults from reading the specs
    * are combined into one CompositeException, and the entries are returned alongside it.
    */
   public ValidationResult validate(ManagedObjectReference entity, PreRemediationSpec spec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;
      Class<HostRemediateDataModel> queryDataModel = HostRemediateDataModel.class;
      DataFetchCommand fetchService = DataFetchCommandFactory.getDataFetchCommand(_dataService);
      Collection<HostRemediateDataModel> hostStatResults =
            fetchService.execute(queryDataModel, spec.hosts);

      HostApplyConfigSpecData applyConfigSpecs =
            hostApplyConfigService.readHostApplyConfigData(spec.hosts, spec.hostCustomizations);
      Map<ManagedObjectReference, ProfileManager.ApplyHostConfigSpec> hostApplyConfigMap =
            applyConfigSpecs.hostApplyConfigMap;

      List<RemediateHostConfigData> remediateHostConfigList = new ArrayList<RemediateHostConfigData>();
      for (HostRemediateDataModel hostState : hostStatResults) {
         ProfileManager.ApplyHostConfigSpec hostApplyConfigSpec =
               hostApplyConfigMap.get(hostState.provider);
         RemediateHostConfigData remediateHostConfigData = new RemediateHostConfigData();
         // A host with no spec keeps null config data, and the UI sees that as missing
         // configuration.
         if (hostApplyConfigSpec != null) {
            remediateHostConfigData.hostApplyConfigData = HostProfileUtils
                  .createHostApplyConfigData(hostApplyConfigSpec);
         }
         remediateHostConfigData.defaultDrsBehavior = hostState.defaultDrsBehavior;
         remediateHostConfigData.clusterDrsEnabled = hostState.clusterDrsEnabled;
         remediateHostConfigData.hostName = hostState.hostName;
         remediateHostConfigData.inMaintenanceMode = hostState.inMaintenanceMode;
         remediateHostConfigData.hostPrimaryIconId = hostState.hostPrimaryIconId;

         remediateHostConfigList.add(remediateHostConfigData);
      }

      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = entity;
      // The error is set next to the result array, not in place of it, so hosts that could be read
      // are still shown.
      if (applyConfigSpecs.faults.size() > 0) {
         validationResult.error = new CompositeException(applyConfigSpecs.faults);
      }
      validationResult.result = remediateHostConfigList.toArray(new RemediateHostConfigData[remediateHostConfigList.size()]);
      return validationResult;
   }
}
