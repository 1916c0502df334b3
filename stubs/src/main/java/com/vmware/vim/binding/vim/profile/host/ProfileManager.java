// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.Profile;
import com.vmware.vim.binding.vim.profile.ProfileCategoryMetadata;
import com.vmware.vim.binding.vim.profile.ProfileComponentMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.TypeName;

@com.vmware.vim.binding.vmodl.wsdlName("HostProfileManager")
public interface ProfileManager extends com.vmware.vim.binding.vim.profile.ProfileManager {
   HostProfileMetadata[] queryMetadata(ManagedObjectReference[] profile, String[] metadataTypes);
   ManagedObjectReference createProfile(Profile.CreateSpec createSpec);
   ManagedObjectReference applyEntitiesConfiguration(ApplyHostConfigSpec[] applyConfigSpecs);
   ManagedObjectReference applyHostConfiguration(ManagedObjectReference host, DynamicData configSpec, DeferredPolicyOptionParameter[] userInput);
   ManagedObjectReference generateTaskList(DynamicData configSpec, ManagedObjectReference host);
   ManagedObjectReference generateHostConfigTaskSpec(StructuredCustomizations[] hostsInfo);
   AnswerFileValidationResultMap[] validateHostCustomizations(HostToConfigSpecMap[] hostToConfigSpecMap, HostApplyProfile applyProfile);
   ManagedObjectReference updateHostCustomizations(HostToConfigSpecMap[] hostToConfigSpecMap);
   StructuredCustomizations[] retrieveHostCustomizationsForProfile(ManagedObjectReference[] hosts, HostApplyProfile applyProfile);
   StructuredCustomizations[] retrieveHostCustomizations(ManagedObjectReference[] hosts);
   AnswerFileStatusResult[] queryAnswerFileStatus(ManagedObjectReference[] host);
   ManagedObjectReference checkAnswerFileStatus(ManagedObjectReference[] host);
   AnswerFileValidationResult validateAnswerFile(ManagedObjectReference host, AnswerFileOptionsCreateSpec configSpec, HostApplyProfile applyProfile);
   ManagedObjectReference updateAnswerFile(ManagedObjectReference host, AnswerFileOptionsCreateSpec configSpec);
   AnswerFile retrieveAnswerFileForProfile(ManagedObjectReference host, HostApplyProfile applyProfile);
   AnswerFile retrieveAnswerFile(ManagedObjectReference host);
   ManagedObjectReference importCustomizations(CustomizationData customizationData, boolean validateOnly, boolean ignoreMissing, ManagedObjectReference hostProfile, ManagedObjectReference[] entities);
   ManagedObjectReference exportCustomizations(ManagedObjectReference[] entities, String format);
   ApplyProfile createDefaultProfile(TypeName profileType, String profileTypeName, ManagedObjectReference profile);
   ManagedObjectReference compositeProfile(ManagedObjectReference source, ManagedObjectReference[] targets, HostApplyProfile toBeMerged, HostApplyProfile toBeReplacedWith, ProfilePropertyPath[] toBeDeleted, ProfilePropertyPath[] enableStatusToBeCopied);
   ManagedObjectReference validateComposition(ManagedObjectReference source, ManagedObjectReference[] targets, HostApplyProfile toBeMerged, HostApplyProfile toReplaceWith, ProfilePropertyPath[] toBeDeleted, ProfilePropertyPath[] enableStatusToBeCopied, boolean errorOnly);

   public static class AnswerFileCreateSpec extends DynamicData {
      public Boolean validating;
   }

   public static class AnswerFileOptionsCreateSpec extends AnswerFileCreateSpec {
      public DeferredPolicyOptionParameter[] userInput;
   }

   /**
    * Lacks valid, which the vSphere API's answer file status defines beside invalid and unknown.
    */
   public enum AnswerFileStatus {
      invalid, unknown;
   }

   public static class AnswerFileValidationResult extends DynamicData {
      public String status;
      public ExecuteResult.ExecuteError[] error;
   }

   public static class AnswerFileValidationResultMap extends DynamicData {
      public ManagedObjectReference host;
      public MethodFault fault;
      public AnswerFileValidationResult validationResult;

      public ManagedObjectReference getHost() {
         return host;
      }

      public AnswerFileValidationResult getValidationResult() {
         return validationResult;
      }
   }

   public static class ApplyHostConfigResult extends DynamicData {
      public String status;
      public MethodFault[] errors;

      public enum Status {
         canceled, check_compliance_failed, compliant, exit_maintenancemode_failed, failed, needInput,
         nonCompliant, reboot_failed, running, state_not_satisfied, stateless_reboot_failed, success,
         unknown;
      }
   }

   public static class ApplyHostConfigSpec extends ExecuteResult {
      public ManagedObjectReference host;
      public Boolean rebootHost;
      public String[] taskListRequirement;
      public LocalizableMessage[] taskDescription;
      public MethodFault faultData;

      public ManagedObjectReference getHost() {
         return host;
      }

      public MethodFault getFaultData() {
         return faultData;
      }
   }

   public static class CompositionResult extends DynamicData {
      public LocalizableMessage[] errors;
      public ResultElement[] results;

      public static class ResultElement extends DynamicData {
         public ManagedObjectReference target;
         public String status;
         public LocalizableMessage[] errors;
      }
   }

   public static class CompositionValidationResult extends DynamicData {
      public LocalizableMessage[] errors;
      public ResultElement[] results;

      public static class ResultElement extends DynamicData {
         public ManagedObjectReference target;
         public String status;
         public LocalizableMessage[] errors;
         public HostApplyProfile sourceDiffForToBeMerged;
         public HostApplyProfile targetDiffForToBeMerged;
         public HostApplyProfile toBeAdded;
      }
   }

   public static class ConfigTaskList extends DynamicData {
      public LocalizableMessage[] taskDescription;
      public String[] taskListRequirement;
   }

   public static class CustomizationData extends DynamicData {
      public String customizationsFormat;
      public EntityCustomizations[] entityCustomizations;

      public void setCustomizationsFormat(String customizationsFormat) {
         this.customizationsFormat = customizationsFormat;
      }

      public void setEntityCustomizations(EntityCustomizations[] entityCustomizations) {
         this.entityCustomizations = entityCustomizations;
      }
   }

   public static class EntityCustomizations extends DynamicData {
   }

   public static class FormattedCustomizations extends EntityCustomizations {
      public String format;
      public String formattedCustomizations;
   }

   public static class HostProfileMetadata extends DynamicData {
      public ProfileMetadata[] profileMetadata;
      public PolicyMetadata[] policyMetadata;
      public ProfileCategoryMetadata[] profileCategoryMetadata;
      public ProfileComponentMetadata[] profileComponentMetadata;
   }

   public static class HostToConfigSpecMap extends DynamicData {
      public ManagedObjectReference host;
      public AnswerFileCreateSpec configSpec;

      public void setHost(ManagedObjectReference host) {
         this.host = host;
      }

      public void setConfigSpec(AnswerFileCreateSpec configSpec) {
         this.configSpec = configSpec;
      }
   }

   public static class ImportCustomizationsResult extends DynamicData {
      public EntityCustomizationsResult[] entityResults;
      public ImportIssues importIssues;

      public static class EntityCustomizationsResult extends DynamicData {
         public ManagedObjectReference entity;
         public AnswerFile customizations;
      }

      public static class ImportIssues extends DynamicData {
         public LocalizableMessage[] errors;
         public LocalizableMessage[] warnings;
      }
   }

   public enum MetadataTypes {
      category, component, policy, profile;
   }

   public static class RetrieveCustomizationsResult extends DynamicData {
      public MethodFault fault;

      public MethodFault getFault() {
         return fault;
      }
   }

   public static class StructuredCustomizations extends DynamicData {
      public ManagedObjectReference entity;
      public AnswerFile customizations;

      public ManagedObjectReference getEntity() {
         return entity;
      }

      public void setEntity(ManagedObjectReference entity) {
         this.entity = entity;
      }

      public AnswerFile getCustomizations() {
         return customizations;
      }

      public void setCustomizations(AnswerFile customizations) {
         this.customizations = customizations;
      }
   }

   public enum TaskListRequirement {
      maintenanceModeRequired, rebootRequired;
   }
}
