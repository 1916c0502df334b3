// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class ScriptExecutionRequest implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String runspaceId;
   private String name;
   private String script;
   private List<Structure> scriptParameters;
   private String outputObjectsFormat;

   public String getRunspaceId() {
      return runspaceId;
   }

   public void setRunspaceId(String runspaceId) {
      this.runspaceId = runspaceId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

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
