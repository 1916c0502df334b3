/*
 * Models a group as a name, a domain and a nested details object, each bound from JSON. A body
 * like {"name": "Operators", "domain": "vsphere.local", "details": {"description": "Ops"}} fills
 * all three, while an absent details leaves that field null.
 */
package com.vmware.vsphere.client.h5.pscui.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * REST api representation of a group
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupSpec {
   private String name;
   private String domain;
   private GroupDetailsSpec details;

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

   public GroupDetailsSpec getDetails() {
      return details;
   }

   public void setDetails(GroupDetailsSpec details) {
      this.details = details;
   }
}
