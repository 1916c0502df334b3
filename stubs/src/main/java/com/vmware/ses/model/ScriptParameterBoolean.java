// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class ScriptParameterBoolean implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   private String script;
   private Boolean value;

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

   public Boolean getValue() {
      return value;
   }

   public void setValue(Boolean value) {
      this.value = value;
   }
}
