// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.profile.host;

public interface ProfileManager {
   public static class AnswerFileOptionsCreateSpec {
   }
   public enum AnswerFileStatus {
      invalid, unknown;
   }
   public static class AnswerFileValidationResult {
   }
   public static class AnswerFileValidationResultMap {
   }
   public static class ApplyHostConfigResult {
      public enum Status {
         compliant, needInput, nonCompliant, running, success, unknown;
      }
   }
   public static class ApplyHostConfigSpec {
   }
   public static class CompositionResult {
      public static class ResultElement {
      }
   }
   public static class CompositionValidationResult {
      public static class ResultElement {
      }
   }
   public static class ConfigTaskList {
   }
   public static class CustomizationData {
   }
   public static class EntityCustomizations {
   }
   public static class FormattedCustomizations {
   }
   public static class HostProfileMetadata {
   }
   public static class HostToConfigSpecMap {
   }
   public static class ImportCustomizationsResult {
      public static class EntityCustomizationsResult {
      }
   }
   public enum MetadataTypes {
      category, component, policy, profile;
   }
   public static class RetrieveCustomizationsResult {
   }
   public static class StructuredCustomizations {
   }
   public enum TaskListRequirement {
      maintenanceModeRequired, rebootRequired;
   }
}
