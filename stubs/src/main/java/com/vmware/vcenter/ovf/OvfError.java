// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;
import java.util.List;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** An error about an OVF package: parse issues, a message about the input, or the server's error. */
public class OvfError extends OvfMessage implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private List<ParseIssue> issues;
   private LocalizableMessage message;
   private Structure error;

   public List<ParseIssue> getIssues() {
      return issues;
   }

   public void setIssues(List<ParseIssue> issues) {
      this.issues = issues;
   }

   public LocalizableMessage getMessage() {
      return message;
   }

   public void setMessage(LocalizableMessage message) {
      this.message = message;
   }

   public Structure getError() {
      return error;
   }

   public void setError(Structure error) {
      this.error = error;
   }
}
