package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of an identity source (provider): its domain type and name
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentitySourceSpec {
   private String domainType;
   private String name;

   public String getDomainType() {
      return domainType;
   }

   public void setDomainType(String domainType) {
      this.domainType = domainType;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
