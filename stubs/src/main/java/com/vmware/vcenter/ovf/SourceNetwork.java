// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/** A network of the OVF package and the network it is mapped to (by id). */
public class SourceNetwork implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   private String description;
   private String target;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getTarget() {
      return target;
   }

   public void setTarget(String target) {
      this.target = target;
   }
}
