// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class ArgumentScriptParametersList implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private List<ArgumentScriptParameter> parameters;

   public List<ArgumentScriptParameter> getParameters() {
      return parameters;
   }

   public void setParameters(List<ArgumentScriptParameter> parameters) {
      this.parameters = parameters;
   }
}
