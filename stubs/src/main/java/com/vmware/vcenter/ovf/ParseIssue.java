// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

public class ParseIssue implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private LocalizableMessage message;

   public LocalizableMessage getMessage() {
      return message;
   }

   public void setMessage(LocalizableMessage message) {
      this.message = message;
   }
}
