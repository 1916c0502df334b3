/*
 * Principal subtype for a user, which Jackson tags with the type name "user" and builds from the
 * name and domain fields.
 */
package com.vmware.vsphere.client.h5.perspective.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("user")
public class User extends Principal {

   @JsonCreator
   public User(@JsonProperty("name") String name,
               @JsonProperty("domain") String domain) {
      super(name, domain);
   }
}
