// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class EulaParams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private List<String> eulas;
   private Boolean allEULAAccepted;

   public List<String> getEulas() {
      return eulas;
   }

   public void setEulas(List<String> eulas) {
      this.eulas = eulas;
   }

   public Boolean getAllEULAAccepted() {
      return allEULAAccepted;
   }

   public void setAllEULAAccepted(Boolean allEULAAccepted) {
      this.allEULAAccepted = allEULAAccepted;
   }
}
