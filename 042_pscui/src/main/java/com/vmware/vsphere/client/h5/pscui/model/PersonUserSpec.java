/*
 * Models a user as a name and domain, two account flags, and two nested objects bound from their
 * own JSON sub-objects. A body like {"name": "bwayne", "details": {"firstName": "Bruce"},
 * "passwordDetails": {"password": "Secret!234"}} leaves domain null, both flags and editOwnDetails
 * false, and oldPassword null inside passwordDetails.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of a user; editOwnDetails marks a change users make to their own
 * account
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonUserSpec {
   private String name;
   private String domain;
   /**
    * Primitive, so a body without disabled reads as false, the same as an explicit false. The same
    * holds for locked and editOwnDetails.
    */
   private boolean disabled;
   private boolean locked;
   private PersonDetailsSpec details;
   /**
    * Null when the JSON sends no passwordDetails, so readers must check it before asking for a
    * password.
    */
   private PasswordDetails passwordDetails;
   private boolean editOwnDetails;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDomain() {
      return domain;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public boolean isDisabled() {
      return disabled;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   public boolean isLocked() {
      return locked;
   }

   public void setLocked(boolean locked) {
      this.locked = locked;
   }

   public PersonDetailsSpec getDetails() {
      return details;
   }

   public void setDetails(PersonDetailsSpec details) {
      this.details = details;
   }

   public PasswordDetails getPasswordDetails() {
      return passwordDetails;
   }

   public void setPasswordDetails(PasswordDetails passwordDetails) {
      this.passwordDetails = passwordDetails;
   }

   public boolean isEditOwnDetails() {
      return editOwnDetails;
   }

   public void setEditOwnDetails(boolean editOwnDetails) {
      this.editOwnDetails = editOwnDetails;
   }

   /**
    * The new password of a user and, when users change their own, the current one.
    */
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class PasswordDetails {
      private String password;
      /**
       * Stays null when the JSON carries only the new password.
       */
      private String oldPassword;

      public String getPassword() {
         return password;
      }

      public void setPassword(String password) {
         this.password = password;
      }

      public String getOldPassword() {
         return oldPassword;
      }

      public void setOldPassword(String oldPassword) {
         this.oldPassword = oldPassword;
      }
   }
}
