package com.vmware.vsphere.client.common.error;

import com.vmware.vise.core.model.data;

/**
 * To be supplied by the user when requesting error details from the server.
 */
@data
public class ErrorReportArgs {
   /**
    * The ID of the event that created the error.
    */
   public String eventId;

   /**
    * The task ID related to the error.
    */
   public String taskId;

   /**
    * ID of the parent task if the error originates from a sub-task.
    */
   public String parentTaskId;

   /**
    * Specifies which server is reporting the error.
    */
   public String serverGuid;
}
