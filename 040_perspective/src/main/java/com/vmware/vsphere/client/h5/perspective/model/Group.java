/*
 * Principal subtype for a group, which Jackson tags with the type name "group" and builds from the
 * name and domain fields.
 */
package com.vmware.vsphere.client.h5.perspective.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("group")
public class Group extends Principal {

   @JsonCreator
   public Group(@JsonProperty("name") String name,
                @JsonProperty("domain") String domain) {
      super(name, domain);
   }
}
