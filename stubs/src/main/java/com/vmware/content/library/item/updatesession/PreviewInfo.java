// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.updatesession;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

/** What the import of the session's files would bring, and the warnings about it. */
public class PreviewInfo implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String state;
   private List<PreviewWarningInfo> warnings;

   public String getState() {
      return state;
   }

   public void setState(String state) {
      this.state = state;
   }

   public List<PreviewWarningInfo> getWarnings() {
      return warnings;
   }

   public void setWarnings(List<PreviewWarningInfo> warnings) {
      this.warnings = warnings;
   }
}
