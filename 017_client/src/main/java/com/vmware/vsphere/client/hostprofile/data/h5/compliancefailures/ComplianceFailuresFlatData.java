/*
 * Read-only grid row for one compliance failure, copied field by field from a compliance failure
 * value together with its category name. No value is checked, so any getter may return null.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.compliancefailures;

/**
 * DTO class that is used for creating the datagrid for compliance failures.
 *
 */
public class ComplianceFailuresFlatData {

   private final String category;
   private final String failureMessage;
   private final String hostValue;
   private final String parameterName;
   private final String profileInstance;
   private final String profilePath;
   private final String profileValue;

   /**
    * The parameter list ends with profileValue and then profilePath, while the fields declare
    * profilePath before profileValue. Callers passing strings by position must follow the
    * constructor order, as the factory does; swapping the two would silently mislabel the grid's
    * profile columns.
    */
   public ComplianceFailuresFlatData(String category, String failureMessage, String hostValue, String parameterName,
         String profileInstance, String profileValue, String profilePath) {
      super();
      this.category = category;
      this.failureMessage = failureMessage;
      this.hostValue = hostValue;
      this.parameterName = parameterName;
      this.profileInstance = profileInstance;
      this.profileValue = profileValue;
      this.profilePath = profilePath;
   }

   public String getCategory() {
      return category;
   }

   public String getFailureMessage() {
      return failureMessage;
   }

   public String getHostValue() {
      return hostValue;
   }

   public String getParameterName() {
      return parameterName;
   }

   public String getProfileInstance() {
      return profileInstance;
   }

   public String getProfileValue() {
      return profileValue;
   }

   public String getProfilePath() {
      return profilePath;
   }

}
