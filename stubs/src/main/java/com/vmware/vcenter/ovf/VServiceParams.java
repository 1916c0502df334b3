// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class VServiceParams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private List<VServiceDependency> dependencies;

   public List<VServiceDependency> getDependencies() {
      return dependencies;
   }

   public void setDependencies(List<VServiceDependency> dependencies) {
      this.dependencies = dependencies;
   }
}
