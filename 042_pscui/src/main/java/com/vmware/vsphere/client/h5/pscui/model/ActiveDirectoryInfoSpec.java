/*
 * Holds the state of the SSO server's Active Directory join as four strings that Jackson binds
 * through the setters. Any string missing from the JSON stays null, and properties the class lacks
 * are skipped instead of failing the read.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of the join of the SSO server to an Active Directory domain
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActiveDirectoryInfoSpec {
   private String joinStatus;
   private String name;
   private String alias;
   private String dn;

   public String getJoinStatus() {
      return joinStatus;
   }

   public void setJoinStatus(String joinStatus) {
      this.joinStatus = joinStatus;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getAlias() {
      return alias;
   }

   public void setAlias(String alias) {
      this.alias = alias;
   }

   public String getDn() {
      return dn;
   }

   public void setDn(String dn) {
      this.dn = dn;
   }
}
