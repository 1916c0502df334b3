package com.vmware.vsphere.client.h5.poweractions.model;

import java.util.Calendar;

/**
 * A {@code ExecuteScriptResult} object
 * contains the status and the result of the script execution
 */
public class ExecuteScriptResult {
   public String runspaceId;
   public String id;
   public String name;
   public String status;
   public String result;
   public String error;
   /**
    * Calendar is mutable, so copy these before sharing them elsewhere.
    */
   public Calendar startTime;
   public Calendar endTime;
}
