// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

public class ImageProfileEngine {
   public static class BadAcceptanceLevel {
   }
   public static class BundleExportCustomisationSpec {
   }
   public static class ExtensibilityRuleViolation {
   }
   public static class FileConflicts {
   }
   public static class MissingDependency {
   }
   public static class PackageConflicts {
   }
   public static class PackageObsoleted {
   }
   public static class Problem {
   }
   public static class ProfileMissingComponents {
   }
   public static class ProfileNotBootable {
   }
   public static class ValidationOptionsSpec {
   }
}
