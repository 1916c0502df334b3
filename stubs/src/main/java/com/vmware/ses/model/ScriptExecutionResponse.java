// Stands in for the maker's library: only what this project calls.
package com.vmware.ses.model;

import java.io.Serializable;
import java.util.Calendar;

import com.vmware.vapi.bindings.Structure;

/** A run of a script: its state (e.g. "running") and, when it failed, the reason. */
public class ScriptExecutionResponse implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private String id;
   private String name;
   private String state;
   private String reason;
   private Calendar startTime;
   private Calendar endTime;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getState() {
      return state;
   }

   public void setState(String state) {
      this.state = state;
   }

   public String getReason() {
      return reason;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }

   public Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(Calendar startTime) {
      this.startTime = startTime;
   }

   public Calendar getEndTime() {
      return endTime;
   }

   public void setEndTime(Calendar endTime) {
      this.endTime = endTime;
   }
}
