package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

/**
 * Class which holds information from the validation of a image profile
 */
public class ImageProfileValidationData {

   // Holds the validation error message (if any)
   public String validationError;

   /**
    * One entry per group of related problems. A group whose containsErrors is false holds only
    * warnings.
    */
   public ProblemGroup[] problemGroups;

   /**
    * Internal (inner) class which holds information
    * for a problem group.
    */
   public static class ProblemGroup {

      // Holds information for the problem group (eg. which VIB(s) are involved)
      public String groupTitle;

      // Holds information if the problem group has errors or only warnings.
      public boolean containsErrors;

      /**
       * Messages belonging to this group.
       */
      public String[] problems;
   }


}
