// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;
import java.util.Calendar;

import com.vmware.vapi.bindings.Structure;

public class StreamRecord implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private Calendar time;
   private String message;

   public Calendar getTime() {
      return time;
   }

   public void setTime(Calendar time) {
      this.time = time;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
