package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of an Active Directory domain to join or leave, with the
 * credentials of an account of that domain
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveDirectoryDomainSpec {
   private String adDomain;
   private String ouUnit;
   private String username;
   private String password;

   public String getAdDomain() {
      return adDomain;
   }

   public void setAdDomain(String adDomain) {
      this.adDomain = adDomain;
   }

   public String getOuUnit() {
      return ouUnit;
   }

   public void setOuUnit(String ouUnit) {
      this.ouUnit = ouUnit;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
