// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class ScriptParameterStringArray implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String name;
   private String script;
   private List<String> value;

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

   public List<String> getValue() {
      return value;
   }

   public void setValue(List<String> value) {
      this.value = value;
   }
}
