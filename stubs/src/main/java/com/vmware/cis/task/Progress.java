// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.task;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

public class Progress implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private long total;
   private long completed;

   public long getTotal() {
      return total;
   }

   public void setTotal(long total) {
      this.total = total;
   }

   public long getCompleted() {
      return completed;
   }

   public void setCompleted(long completed) {
      this.completed = completed;
   }
}
