// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.task;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** The state of a task. */
public class Info implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Only these four task fields exist in this stub; the vAPI task Info also has others, such as
    * start and end times.
    */
   private Status status;
   private LocalizableMessage description;
   private Progress progress;
   private ApiError error;

   public Status getStatus() {
      return status;
   }

   public void setStatus(Status status) {
      this.status = status;
   }

   public LocalizableMessage getDescription() {
      return description;
   }

   public void setDescription(LocalizableMessage description) {
      this.description = description;
   }

   public Progress getProgress() {
      return progress;
   }

   public void setProgress(Progress progress) {
      this.progress = progress;
   }

   public ApiError getError() {
      return error;
   }

   public void setError(ApiError error) {
      this.error = error;
   }
}
