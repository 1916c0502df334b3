/*
 * Holds a user's descriptive fields as five independent optional strings. Whatever the JSON leaves
 * out stays null, so a body of only {"firstName": "Bruce"} gives a spec with firstName set and the
 * other four null.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of the details of a user
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersonDetailsSpec {
   private String firstName;
   private String lastName;
   private String description;
   private String email;
   private String upn;

   public String getFirstName() {
      return firstName;
   }

   public void setFirstName(String firstName) {
      this.firstName = firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public void setLastName(String lastName) {
      this.lastName = lastName;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public String getUpn() {
      return upn;
   }

   public void setUpn(String upn) {
      this.upn = upn;
   }
}
