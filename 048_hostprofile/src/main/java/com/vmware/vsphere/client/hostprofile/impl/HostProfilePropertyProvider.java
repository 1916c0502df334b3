/*
 * Serves computed host profile properties: each annotated getter takes a managed object reference
 * and returns summaries, compliance counts, permission flags, export data or a settings diff. Most
 * getters read the profile's "entity" property through the query executor and then filter or count
 * the referenced hosts and clusters. Checks that need a server call, such as customization export
 * or composition validation, go through the ProfileManager and block on the task monitor until the
 * task ends; a task error is rethrown. Permission getters reuse one another:
 * getCanEditHostCustomizations calls getCanRemediate, which in turn uses the privilege and
 * associated-profile helpers.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.profile.ComplianceResult;
import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.hostprofile.BoundedPriorityQueue;
import com.vmware.vsphere.client.hostprofile.data.CopyHostProfileSettingsDiffData;
import com.vmware.vsphere.client.hostprofile.data.CopyHostProfileSettingsDiffElementData;
import com.vmware.vsphere.client.hostprofile.data.CopyHostProfileSettingsDiffSpec;
import com.vmware.vsphere.client.hostprofile.data.HostProfileComplianceSummaryData;
import com.vmware.vsphere.client.hostprofile.data.ProfileSummaryData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.util.ProfilePathUtil;
import com.vmware.vsphere.client.hostprofile.util.Unwrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostProfilePropertyProvider implements PropertyProviderBean {
   /**
    * Only stores the collaborators; no server call happens here, so a failed lookup shows up on
    * the first getter that uses one of them.
    */
   public HostProfilePropertyProvider(QueryExecutor queryExecutor,
                                      TaskMonitor taskMonitor,
                                      LegacyAuthorizationService authorizationService,
                                      QueryService queryService) {
      _queryExecutor = queryExecutor;
      _authorizationService = authorizationService;
      _taskMonitor = taskMonitor;
      _queryService = queryService;
   }

   /**
    * Picks where the description comes from: a host profile whose user holds Profile.Edit has its
    * stored config description read directly, and anything else, including cluster profiles, asks
    * the server through retrieveDescription. Each section's label is then overwritten in place
    * with text localized from its catalog key prefix plus ".label". Every section must have a
    * non-null description or the loop fails. Returns null when there is no description or it has
    * no sections, which getComponentSummary treats as empty.
    */
   @type("HostProfile,ClusterProfile")
   public Profile.Description getOverallSummary(ManagedObjectReference profileRef) throws Exception {
      Profile hostProfile = (Profile) ManagedObjectUtil.getManagedObject(profileRef);
      Profile.Description description = null;
      if (hasProfilePrivilege(PROFILE_EDIT_PRIVILIGE, profileRef)
            && ManagedObjectUtil.isOfType(profileRef, HostProfile.class)) {
         HostProfile.ConfigInfo configInfo = (HostProfile.ConfigInfo) hostProfile.getConfig();
         description = configInfo.description;
      } else {
         description = hostProfile.retrieveDescription();
      }
      if (description != null && description.section != null) {
         String messageCatalogKeySuffix = ".label";
         for(Profile.Description.Section s : description.section) {
            String localizedDescription = LocalizationUtil.getLocalizedMessage(s.description.messageCatalogKeyPrefix + messageCatalogKeySuffix,
                                                                               s.description.messageArg);
            s.description.label = localizedDescription;
         }
         return description;
      } else {
         return null;
      }
   }

   /**
    * The privileges come from the root folder of the server that owns the reference, so the
    * profile itself serves only to pick the server. Only the first property value returned is
    * used, cast to a string array; null means no data came back.
    */
   @type("HostProfile")
   public String[] getGrantedPrivileges(ManagedObjectReference mor) throws Exception {
      VcService service = VimSessionUtil.getService(mor.getServerGuid());
      ServiceInstanceContent content = service.getServiceInstanceContent();
      ManagedObjectReference rootFolderRef = content.rootFolder;
      PropertyValue[] privilegeData = _authorizationService.getPrivileges(
                                                            new ManagedObjectReference[] {rootFolderRef});
      return (privilegeData != null &&
                privilegeData.length > 0) ? (String[]) privilegeData[0].value : null;
   }

   /**
    * Counts only HostSystem entities; attached clusters are skipped. For example, three hosts with
    * statuses compliant, nonCompliant and null give attached 3, compliant 1, nonCompliant 1,
    * unknown 1. A status string that matches no enum constant makes valueOf throw instead of
    * counting as unknown.
    */
   @type("HostProfile")
   public HostProfileComplianceSummaryData getHostComplianceSummary(
         ManagedObjectReference profileRef) throws Exception {
      HostProfileComplianceSummaryData result = new HostProfileComplianceSummaryData();
      ManagedObjectReference[] entitiesRef = (ManagedObjectReference[]) _queryExecutor
            .getProperty(profileRef, "entity");
      if (entitiesRef == null || entitiesRef.length == 0) {
         return result;
      }
      PropertyValue[] complianceValues = _queryExecutor.getProperty(entitiesRef,
            "hostProfileCompliance");
      // Each property value carries its entity in resourceObject, so the type check below works on
      // the value itself and does not depend on the order of the entitiesRef array.
      for (PropertyValue complianceProperty : complianceValues) {
         ManagedObjectReference entityRef = (ManagedObjectReference) complianceProperty.resourceObject;
         if (HostSystem.class.getSimpleName().equals(entityRef.getType())) {
            ComplianceResult complianceResult = (ComplianceResult) complianceProperty.value;
            ComplianceResult.Status complianceStatus = null;
            if (complianceResult.complianceStatus != null) {
               complianceStatus = ComplianceResult.Status.valueOf(complianceResult.complianceStatus);
            }
            ++result.attachedHostCount;
            if (ComplianceResult.Status.compliant.equals(complianceStatus)) {
               ++result.compliantHostCount;
            } else if (ComplianceResult.Status.nonCompliant.equals(complianceStatus)) {
               ++result.nonCompliantHostCount;
            } else {
               // A missing status and any status other than compliant or nonCompliant, such as
               // running, both land in the unknown bucket.
               ++result.unknownCompliantHostCount;
            }
         }
      }
      return result;
   }

   /**
    * Collects only the non-compliant host results into a bounded queue whose capacity is the
    * lastModified argument, ordered by checkTime, then drains it into an array. Which results
    * survive when more than the bound arrive depends on BoundedPriorityQueue. A profile with no
    * entities returns an empty array, never null.
    */
   @type("HostProfile")
   public ComplianceResult[] getNonCompliantHostsResult(
         ManagedObjectReference profileRef,
         int lastModified) throws Exception {
      ManagedObjectReference[] entitiesRef = (ManagedObjectReference[]) _queryExecutor
            .getProperty(profileRef, "entity");
      if (entitiesRef == null || entitiesRef.length == 0) {
         return new ComplianceResult[0];
      }
      PropertyValue[] complianceValues = _queryExecutor.getProperty(entitiesRef,
            "hostProfileCompliance");
      BoundedPriorityQueue<ComplianceResult> queue = new BoundedPriorityQueue<>(lastModified,
            new Comparator<ComplianceResult>() {
               @Override
               public int compare(ComplianceResult complianceResult1,
                                   ComplianceResult complianceResult2) {
                  // Compares checkTime values directly, so every queued result must have a
                  // non-null checkTime.
                  return complianceResult1.checkTime.compareTo(complianceResult2.checkTime);
               }
            });
      for (PropertyValue complianceProperty : complianceValues) {
         ManagedObjectReference entityRef = (ManagedObjectReference) complianceProperty.resourceObject;
         if (HostSystem.class.getSimpleName().equals(entityRef.getType())) {
            ComplianceResult complianceResult = (ComplianceResult) complianceProperty.value;
            ComplianceResult.Status complianceStatus = null;
            if (complianceResult.complianceStatus != null) {
               complianceStatus = ComplianceResult.Status.valueOf(complianceResult.complianceStatus);
            }
            if (ComplianceResult.Status.nonCompliant.equals(complianceStatus)) {
               queue.offer(complianceResult);
            }
         }
      }
      ComplianceResult[] result = queue.pollAll(new ComplianceResult[0]);
      return result;
   }

   /**
    * Reads the host's "cluster" property and returns true only when that cluster is itself one of
    * the profile's attached entities. A standalone host, with no cluster, always yields false.
    */
   private boolean isParentAttached(ManagedObjectReference[] entities,
                                    ManagedObjectReference hostEntity) throws Exception {
      ManagedObjectReference parent = (ManagedObjectReference) _queryExecutor
         .getProperty(hostEntity, "cluster");
      boolean parentAttached = false;
      if (parent != null) {
         for (ManagedObjectReference mor : entities) {
            if (parent.equals(mor)) {
               parentAttached = true;
               break;
            }
         }
         return parentAttached;
      } else {
         return parentAttached;
      }
   }

   /**
    * Keeps every non-host entity and every host whose cluster is not also attached. For example,
    * entities [cluster C, host H1 in C, standalone host H2] give [C, H2], because H1 is covered
    * through C. Costs one query per attached host. A null entity list gives an empty array.
    */
   @type("HostProfile")
   public ManagedObjectReference[] getDetachableEntity(ManagedObjectReference profileRef) throws Exception {
      ManagedObjectReference[] entities = (ManagedObjectReference[]) _queryExecutor
         .getProperty(profileRef, "entity");
      Collection<ManagedObjectReference> detachableEntities = new ArrayList<>();
      if (entities != null) {
         for (ManagedObjectReference entity : entities) {
            if (!entity.getType().equals(HostSystem.class.getSimpleName()) ||
                !isParentAttached(entities, entity)) {
               detachableEntities.add(entity);
            }
         }
      }
      return detachableEntities.toArray(new ManagedObjectReference []{});
   }

   /**
    * Flattens the description into one row per message: each row pairs the localized section label
    * with the localized message text. Sections without messages add no rows. A null reference or
    * missing description gives an empty array.
    */
   @type("HostProfile")
   public ProfileSummaryData[] getComponentSummary(ManagedObjectReference profileRef) throws Exception {
      ArrayList <ProfileSummaryData> aList = new ArrayList <ProfileSummaryData> ();

      if (profileRef == null) {
         return new ProfileSummaryData [0];
      }

      Profile.Description description = getOverallSummary(profileRef);
      if (description == null) {
         return new ProfileSummaryData [0];
      }
      String messageCatalogKeySuffix = ".label";
      for (Profile.Description.Section section : description.section) {
         if (section.message == null) {
            continue;
         }
         for (LocalizableMessage message : section.message) {
            // Rebuilds the same section label that getOverallSummary already stored, once for
            // every message in the section.
            String strSection = LocalizationUtil.getLocalizedMessage(section.description.messageCatalogKeyPrefix + messageCatalogKeySuffix, section.description.messageArg);
            String strMessage = LocalizationUtil.getLocalizedMessage(message.getKey(), message.getArg());
            aList.add (new ProfileSummaryData (strSection, strMessage));
         }
      }

      ProfileSummaryData[] result = new ProfileSummaryData[aList.size()];
      return aList.toArray(result);
   }

   /**
    * Unlike the other getters, this one never throws: a failure is logged and turned into a method
    * fault in result.error, leaving result.result unset. On success result.result holds the
    * profile tree wrapped together with its profile, policy, category and component metadata.
    */
   @type("HostProfile")
   public OperationResult getHostApplyProfileData(ManagedObjectReference profileRef) {
      OperationResult result = new OperationResult();
      try {
         ProfileManager.HostProfileMetadata hostProfileMeta =
                 HostProfileUtils.getHostProfileMetadata(profileRef, new ProfileManager.MetadataTypes[]{
                         ProfileManager.MetadataTypes.profile,ProfileManager.MetadataTypes.policy,
                         ProfileManager.MetadataTypes.category,ProfileManager.MetadataTypes.component});
         result.result = ProfilePathUtil.buildProfileWrapper(profileRef,
                 hostProfileMeta.profileMetadata,
                 hostProfileMeta.policyMetadata,
                 hostProfileMeta.profileCategoryMetadata,
                 hostProfileMeta.profileComponentMetadata);
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
         _logger.error("Error while retrieving HostApplyProfileData", e);
      }
      return result;
   }
   
   /**
    * A host profile exports for all of its attached hosts; a host or cluster reference is passed
    * on as given. The export is requested in "csv" form and the call blocks until the task
    * finishes. Only the first entry of the task result is read, and null comes back when nothing
    * was exported.
    */
   @type("HostProfile,HostSystem,ClusterComputeResource")
   public String getHostCustomizationsExportData(ManagedObjectReference entity) throws Exception {
      ManagedObjectReference[] entities = null;
      if (ManagedObjectUtil.isOfType(entity, HostProfile.class)) {
         entities = getAttachedHosts(entity);
      } else {
         entities = new ManagedObjectReference[] { entity };
      }
      // safety check
      if (entities == null || entities.length == 0) {
         _logger.error("There are no entities from which to export host customizations.");
         return null;
      }

      ProfileManager profileManager = HostProfileUtils.getProfileManager(entity.getServerGuid());

      ManagedObjectReference taskRef = profileManager.exportCustomizations(entities, "csv");

      // Blocks until the export task ends; a task error is rethrown as is, so callers see the
      // server's fault rather than a null result.
      TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
      if (taskInfo.error != null) {
         throw taskInfo.error;
      }

      ProfileManager.CustomizationData taskResult = (ProfileManager.CustomizationData) taskInfo.result;
      ProfileManager.FormattedCustomizations customizations = null;
      if (taskResult != null && taskResult.entityCustomizations != null &&
          taskResult.entityCustomizations.length > 0) {
         customizations = (ProfileManager.FormattedCustomizations) taskResult.entityCustomizations[0];
      }
      return customizations != null ? customizations.formattedCustomizations : null;
   }
   
   /**
    * Returns only the HostSystem references among the profile's entities, or null both when there
    * are no entities and when none of them is a host, so callers must test for null and not just
    * for an empty array.
    */
   private ManagedObjectReference[] getAttachedHosts(ManagedObjectReference profileRef) throws Exception {
      ManagedObjectReference[] entitiesRef = (ManagedObjectReference[]) _queryExecutor
            .getProperty(profileRef, "entity");
      // safety checks
      if (entitiesRef == null || entitiesRef.length == 0) {
         return null;
      }

      ArrayList<ManagedObjectReference> hostMors = null;
      if ((entitiesRef != null) || (entitiesRef.length > 0)) {
         hostMors = new ArrayList<>();
         for (ManagedObjectReference entity : entitiesRef) {
            if (ManagedObjectUtil.isOfType(entity, HostSystem.class)) {
               hostMors.add(entity);
            }
         }
      } 
      return (hostMors != null && !hostMors.isEmpty()) ? hostMors
            .toArray(new ManagedObjectReference[hostMors.size()]) : null;
   }
   
   /**
    * Requires the entity's isBulkAnswerFileEnabled property to be true. A profile then also needs
    * at least one attached host, a cluster needs at least one host found through its "host"
    * relation, and any other entity, such as a single host, is accepted.
    */
   @type("HostProfile,HostSystem,ClusterComputeResource")
   public boolean getExportHostCustomizationsAvailable(ManagedObjectReference entity) throws Exception {
      Boolean isBulkAnswerFileEnabled = (Boolean) _queryExecutor.getProperty(entity
            , "isBulkAnswerFileEnabled");
      // Unboxes the queried Boolean, so the property must be present on every annotated type.
      if (!isBulkAnswerFileEnabled) {
        return false;
      }
      if (ManagedObjectUtil.isOfType(entity, HostProfile.class)) {
         ManagedObjectReference[] entities = getAttachedHosts(entity);
         return (entities != null &&  entities.length != 0);
      }
      if (ManagedObjectUtil.isOfType(entity, ClusterComputeResource.class)) {
         PropertyValue[] pv = _queryExecutor.getPropertiesForRelatedObjects(entity
               , "host"
               , HostSystem.class.getSimpleName()
               , new String[] { "name" });
         return (pv != null &&  pv.length != 0);
      }
      return true;
   }

   /**
    * Returns the server's serialized form of the profile unchanged; the reference must point to a
    * host profile or the cast fails.
    */
   @type("HostProfile")
   public String getHostProfileExportData(ManagedObjectReference profileRef) throws Exception {
      HostProfile profile = (HostProfile) ManagedObjectUtil.getManagedObject(profileRef);
      String serializedProfile = profile.exportProfile();
      return serializedProfile;
   }
   
   /**
    * Editing needs the same bulk answer file flag as export and then the full remediation check,
    * so the result is true only when both hold.
    */
   @type("HostProfile,HostSystem,ClusterComputeResource")
   public boolean getCanEditHostCustomizations(ManagedObjectReference entity) throws Exception {
      Boolean isBulkAnswerFileEnabled = (Boolean) _queryExecutor.getProperty(entity
            , "isBulkAnswerFileEnabled");
      if (!isBulkAnswerFileEnabled) {
        return false;
      }
      return getCanRemediate(entity);
   }
   
   /**
    * For a profile, true when at least one host is attached, with no privilege check. For a host
    * or cluster, there must be an associated host profile and the user must hold Profile.Edit, and
    * a cluster must also contain at least one host.
    */
   @type("HostProfile,HostSystem,ClusterComputeResource")
   public boolean getCanRemediate(ManagedObjectReference entity) throws Exception {
      // Fetched before the type check, so even the host profile branch, which never uses it, needs
      // a reachable profile manager.
      ProfileManager profileManager = HostProfileUtils.getProfileManager(entity.getServerGuid());
      if (ManagedObjectUtil.isOfType(entity, HostProfile.class)) {
         ManagedObjectReference[] entities = getAttachedHosts(entity);
         return (entities != null && entities.length != 0);
      } else {
         ManagedObjectReference assosseatedProfile = getAssociatedHostProfile(profileManager, entity);
         if (assosseatedProfile == null || !hasProfilePrivilege(PROFILE_EDIT_PRIVILIGE, assosseatedProfile)) {
            return false;
         }
         if (ManagedObjectUtil.isOfType(entity, ClusterComputeResource.class)) {
            PropertyValue[] pv = _queryExecutor.getPropertiesForRelatedObjects(entity
                  , "host"
                  , HostSystem.class.getSimpleName()
                  , new String[] { "name" });
            return (pv != null &&  pv.length != 0);
         }
         return true;
      }
   }
   
   /**
    * Returns the first associated profile whose type is HostProfile, skipping other kinds such as
    * cluster profiles; null when none is found.
    */
   private ManagedObjectReference getAssociatedHostProfile(ProfileManager profileManager,
                                                           ManagedObjectReference entity) throws Exception {
      ManagedObjectReference[] profiles = profileManager.findAssociatedProfile(entity);
      if (profiles != null) {
         for (ManagedObjectReference profile : profiles) {
            if (profile.getType().equals(HostProfile.class.getSimpleName())) { 
               return profile;
            }
         }
      }
      return null;
   }

   /**
    * Needs an exact, case-sensitive match against the granted privilege list. Because
    * getGrantedPrivileges reads the root folder, this effectively checks the privilege at the root
    * of the profile's server.
    */
   private Boolean hasProfilePrivilege(String priviliage,
                                       ManagedObjectReference hostProfile) throws Exception {
      String[] grantedPrivileges = getGrantedPrivileges(hostProfile);
      if (grantedPrivileges == null) {
         return false;
      }
      for (String grantedPrivilege : grantedPrivileges) {
         if (grantedPrivilege.equals(priviliage)) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Checks the inputs, then asks the server to validate merging the source settings into each
    * target profile and turns the task result into localized errors plus one diff element per
    * target. With returnOnlyErrors set, no metadata is fetched and the elements carry only status
    * and errors. The source wrapper is patched in place before it is unwrapped.
    */
   @type("HostProfile")
   public CopyHostProfileSettingsDiffData getCopyHostProfileSettingsDiff(
      ManagedObjectReference sourceHostProfileRef,
      CopyHostProfileSettingsDiffSpec spec) throws Exception {

      if (sourceHostProfileRef == null) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                                "copyHostProfileSettingsDiff.emptySourceHostProfile"));
      }
      if (spec == null) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                  "copyHostProfileSettingsDiff.emptySpec"));
      }
      if (spec.targetHostProfilesRefs == null || spec .targetHostProfilesRefs.size() == 0) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                                "copyHostProfileSettingsDiff.emptyTargetHostProfiles"));
      }
      if (spec .sourceProfileWrapper== null) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString(
                                "copyHostProfileSettingsDiff.emptyCopySettingsObject"));
      }

      // Prepares the caller's wrapper for merging with the flag false before unwrapping; the diffs
      // built below are patched with true instead.
      ProfileWrapperUtil.patchHostApplyProfileWrapperToBeMerged(spec.sourceProfileWrapper, false);

      ProfileManager profileManager = HostProfileUtils.getProfileManager(sourceHostProfileRef.getServerGuid());

      HostApplyProfile applyProfile =
                Unwrapper.unwrap(spec.sourceProfileWrapper);

      // The three null arguments leave those validateComposition options unset; returnOnlyErrors
      // is passed through so the server can skip computing diffs.
      ManagedObjectReference validationTask = profileManager.validateComposition(sourceHostProfileRef,
                (ManagedObjectReference[]) spec.targetHostProfilesRefs.toArray(new ManagedObjectReference[0]),
                applyProfile, null, null, null, spec.returnOnlyErrors);

      TaskInfo validationTaskInfo = _taskMonitor.monitorTask(validationTask);
      if (validationTaskInfo.error != null) {
         throw validationTaskInfo.error;
      }
      ProfileManager.CompositionValidationResult validationResult = (ProfileManager.CompositionValidationResult) validationTaskInfo.result;

      CopyHostProfileSettingsDiffData resultDiff = new CopyHostProfileSettingsDiffData();
      // Both lists start empty rather than null, so the client can read them even when validation
      // reports nothing.
      resultDiff.errorMessages = new ArrayList<>();
      resultDiff.elements = new ArrayList<>();
      if (validationResult.errors != null) {
         for (LocalizableMessage error : validationResult.errors) {
            String errorMessage = HostProfileUtils.getLocalizedMessage(error);
            resultDiff.errorMessages.add(errorMessage);
         }
      }

      // Metadata for the source and all targets comes back in one batch keyed by reference; when
      // only errors are wanted the map stays empty.
      Map<ManagedObjectReference , ProfileManager.HostProfileMetadata> hostProfilesMeta = new HashMap<>();
      if (!spec.returnOnlyErrors) {
         List<ManagedObjectReference> hostProfilesRefs = new ArrayList<>();
         hostProfilesRefs.add(sourceHostProfileRef);
         hostProfilesRefs.addAll(spec .targetHostProfilesRefs);
         hostProfilesMeta = HostProfileUtils.getHostProfilesMetadata(hostProfilesRefs.toArray(new ManagedObjectReference[0]), new ProfileManager.MetadataTypes[]{
                 ProfileManager.MetadataTypes.profile,ProfileManager.MetadataTypes.policy,
                 ProfileManager.MetadataTypes.category,ProfileManager.MetadataTypes.component});
      }

      // Null when returnOnlyErrors is set; it is only dereferenced inside the guarded block below,
      // so that case does not fail.
      ProfileManager.HostProfileMetadata sourceHostProfileMeta = hostProfilesMeta.get(sourceHostProfileRef);

      if (validationResult.results != null) {
         for (ProfileManager.CompositionValidationResult.ResultElement validationResultElement : validationResult .results) {
            CopyHostProfileSettingsDiffElementData resultDiffElement = new CopyHostProfileSettingsDiffElementData();
            resultDiffElement.errorMessages = new ArrayList<>();
            resultDiffElement.isSuccessful = false;
            resultDiffElement.targetProfileRef = validationResultElement .target;

            if (validationResultElement.errors != null) {
               for (LocalizableMessage error : validationResultElement .errors) {
                  String errorMessage = HostProfileUtils.getLocalizedMessage(error);
                  resultDiffElement.errorMessages.add(errorMessage);
               }
            }

            // Only the exact status "success" marks an element successful; any other status, or
            // none, leaves it false.
            if (VALIDATE_COMPOSITION_DIFF_STATUS_SUCCESS.equals(validationResultElement
                     .status)) {
               resultDiffElement.isSuccessful = true;
            }

            // Looked up by the element's target reference, which must be one of the requested
            // targets for the metadata to be found.
            ProfileManager.HostProfileMetadata targetHostProfileMeta = hostProfilesMeta.get(validationResultElement.target);

            if (!spec.returnOnlyErrors) {
               if (validationResultElement.sourceDiffForToBeMerged != null) {
                  // The source side of the diff and the settings to be added are wrapped with the
                  // source profile's metadata; the target side uses the target's metadata.
                  resultDiffElement.sourceDiff = ProfilePathUtil.buildProfileWrapper(
                                  validationResultElement.sourceDiffForToBeMerged,
                                  sourceHostProfileMeta.profileMetadata,
                                  sourceHostProfileMeta.policyMetadata,
                                  sourceHostProfileMeta.profileCategoryMetadata,
                                  sourceHostProfileMeta.profileComponentMetadata);
                  ProfileWrapperUtil.patchHostApplyProfileWrapperToBeMerged(resultDiffElement.sourceDiff, true);
               }

               if (validationResultElement.targetDiffForToBeMerged != null) {
                  resultDiffElement.targetDiff = ProfilePathUtil.buildProfileWrapper(
                        validationResultElement.targetDiffForToBeMerged,
                        targetHostProfileMeta.profileMetadata,
                        targetHostProfileMeta.policyMetadata,
                        targetHostProfileMeta.profileCategoryMetadata,
                        targetHostProfileMeta.profileComponentMetadata);
                  ProfileWrapperUtil.patchHostApplyProfileWrapperToBeMerged(resultDiffElement.targetDiff, true);
               }

               if (validationResultElement.toBeAdded != null) {
                  resultDiffElement.toBeAdded = ProfilePathUtil.buildProfileWrapper(
                        validationResultElement.toBeAdded,
                        sourceHostProfileMeta.profileMetadata,
                        sourceHostProfileMeta.policyMetadata,
                        sourceHostProfileMeta.profileCategoryMetadata,
                        sourceHostProfileMeta.profileComponentMetadata);
                  ProfileWrapperUtil.patchHostApplyProfileWrapperToBeMerged(resultDiffElement.toBeAdded, true);
               }
            }
            resultDiff.elements.add( resultDiffElement);
         }
      }
      return resultDiff;
   }

   /**
    * Compared for exact equality with the privilege strings read from the root folder.
    */
   private static final String PROFILE_EDIT_PRIVILIGE                   = "Profile.Edit";
   /**
    * Compared with each validation element's status to set isSuccessful.
    */
   private static final String VALIDATE_COMPOSITION_DIFF_STATUS_SUCCESS = "success";
   private static final Log    _logger                                   = LogFactory
                                                                            .getLog(HostProfilePropertyProvider.class);
   private final LegacyAuthorizationService _authorizationService;
   /**
    * Shared by the export and validation calls to wait for server tasks to finish.
    */
   private TaskMonitor                      _taskMonitor;
   /**
    * Used by almost every getter to read entity, compliance, cluster and bulk answer file
    * properties.
    */
   private final QueryExecutor              _queryExecutor;
   private final QueryService               _queryService;
}
