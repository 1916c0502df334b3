// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item.updatesession;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/** Whether a kind of preview warning is ignored. */
public class WarningBehavior implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private Boolean ignored;

   public Boolean getIgnored() {
      return ignored;
   }

   public void setIgnored(Boolean ignored) {
      this.ignored = ignored;
   }
}
