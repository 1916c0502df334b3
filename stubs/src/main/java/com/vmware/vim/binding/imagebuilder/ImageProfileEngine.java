// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ImageProfileEngine extends ManagedObject {
   ImageProfileEngine.Problem[] validate(ImageProfile imageProfile, ImageProfileEngine.ValidationOptionsSpec validationOptionsSpec);
   ManagedObjectReference exportProfile(ImageProfile imageProfile, ImageProfileEngine.BundleExportCustomisationSpec bundleExportCustomisationSpec);
   ImageProfileCompareResult diffProfile(ImageProfile referenceProfile, ImageProfile comparedProfile);
   public static class BadAcceptanceLevel extends ImageProfileEngine.Problem {
   }
   public static class BundleExportCustomisationSpec extends DataObject {
      public boolean force;
      public boolean noacceptancecheck;
   }
   public static class ExtensibilityRuleViolation extends ImageProfileEngine.Problem {
   }
   public static class FileConflicts extends ImageProfileEngine.Problem {
   }
   public static class MissingDependency extends ImageProfileEngine.Problem {
   }
   public static class PackageConflicts extends ImageProfileEngine.Problem {
   }
   public static class PackageObsoleted extends ImageProfileEngine.Problem {
   }
   public static class Problem extends DataObject {
      public String message;
      public String getMessage() {
         return message;
      }
   }
   public static class ProfileMissingComponents extends ImageProfileEngine.Problem {
   }
   public static class ProfileNotBootable extends ImageProfileEngine.Problem {
   }
   public static class ValidationOptionsSpec extends DataObject {
   }
}
