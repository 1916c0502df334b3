// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

public class ScriptExecutionStreams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private List<StreamRecord> error;
   private List<StreamRecord> warning;
   private List<StreamRecord> information;
   private List<StreamRecord> verbose;

   public List<StreamRecord> getError() {
      return error;
   }

   public void setError(List<StreamRecord> error) {
      this.error = error;
   }

   public List<StreamRecord> getWarning() {
      return warning;
   }

   public void setWarning(List<StreamRecord> warning) {
      this.warning = warning;
   }

   public List<StreamRecord> getInformation() {
      return information;
   }

   public void setInformation(List<StreamRecord> information) {
      this.information = information;
   }

   public List<StreamRecord> getVerbose() {
      return verbose;
   }

   public void setVerbose(List<StreamRecord> verbose) {
      this.verbose = verbose;
   }
}
