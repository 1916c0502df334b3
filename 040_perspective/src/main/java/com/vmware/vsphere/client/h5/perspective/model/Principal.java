package com.vmware.vsphere.client.h5.perspective.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A single sign-on principal that a perspective can be assigned to: a {@link User} or a
 * {@link Group}, told apart in JSON by the member "type" ("user" or "group").
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
      @JsonSubTypes.Type(value = User.class, name = "user"),
      @JsonSubTypes.Type(value = Group.class, name = "group") })
public abstract class Principal {

   private final String name;
   private final String domain;

   protected Principal(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }

   /**
    * The principal as the assignments are stored and looked up by: "name@domain" in lower case.
    */
   @Override
   public String toString() {
      return String.format("%s@%s", name, domain).toLowerCase();
   }
}
