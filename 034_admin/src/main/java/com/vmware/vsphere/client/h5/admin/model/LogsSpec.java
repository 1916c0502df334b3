/*
 * Value object carrying a logs request: target object, manifest selection, encryption password,
 * chosen hosts and a flag for vCenter logs. Its fields are private, so Jackson reaches them only
 * through the accessor pairs. NON_EMPTY leaves out null or empty strings and null or empty arrays
 * when it serializes, and ignoreUnknown skips extra incoming properties.
 */
package com.vmware.vsphere.client.h5.admin.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Value object holding the data which will be posted to the server to trigger
 * support bundle generation
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogsSpec {

   private String targetObjectReference;
   private String selectedManifestString;
   private String encryptPassword;
   /**
    * The setter stores the caller's array reference and the getter hands back that same reference,
    * so a change made through either one shows up in both places.
    */
   private String[] selectedHosts;
   /**
    * Primitive field, so it reads false unless a setter call or the incoming JSON sets it.
    */
   private boolean vCenterLogsIncluded;

   public String getTargetObjectReference() {
      return targetObjectReference;
   }

   public void setTargetObjectReference(String targetObjectReference) {
      this.targetObjectReference = targetObjectReference;
   }

   public String getSelectedManifestString() {
      return selectedManifestString;
   }

   public void setSelectedManifestString(String selectedManifestString) {
      this.selectedManifestString = selectedManifestString;
   }

   public String getEncryptPassword() {
      return encryptPassword;
   }

   public void setEncryptPassword(String encryptPassword) {
      this.encryptPassword = encryptPassword;
   }

   public String[] getSelectedHosts() {
      return selectedHosts;
   }

   public void setSelectedHosts(String[] selectedHosts) {
      this.selectedHosts = selectedHosts;
   }

   /**
    * Reads the same flag the setter below writes; there is no other path to it.
    */
   public boolean isvCenterLogsIncluded() {
      return vCenterLogsIncluded;
   }

   public void setvCenterLogsIncluded(boolean vCenterLogsIncluded) {
      this.vCenterLogsIncluded = vCenterLogsIncluded;
   }

}
