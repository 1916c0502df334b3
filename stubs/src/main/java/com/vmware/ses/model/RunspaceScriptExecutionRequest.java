// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class RunspaceScriptExecutionRequest implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String script;
   private List<Structure> scriptParameters;
   private String outputObjectsFormat;

   public String getScript() {
      return script;
   }

   public void setScript(String script) {
      this.script = script;
   }

   public List<Structure> getScriptParameters() {
      return scriptParameters;
   }

   public void setScriptParameters(List<Structure> scriptParameters) {
      this.scriptParameters = scriptParameters;
   }

   public String getOutputObjectsFormat() {
      return outputObjectsFormat;
   }

   public void setOutputObjectsFormat(String outputObjectsFormat) {
      this.outputObjectsFormat = outputObjectsFormat;
   }
}
