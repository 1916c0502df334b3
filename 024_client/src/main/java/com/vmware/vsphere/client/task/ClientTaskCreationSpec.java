/*
 * Describes a client-side task to create. It adds to the inherited state, progress and error
 * fields the server GUID, description, display and control flags, the target entity and an
 * optional result and terminal state.
 */
package com.vmware.vsphere.client.task;

import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.core.model.optional;

@data
public class ClientTaskCreationSpec extends ClientTaskStateSpec {

   public String serverGuid;

   public String description;

   @optional
   public String details;

   @optional
   public String primaryIconId;

   @optional
   public String labelIds;

   @optional
   public boolean cancelable;

   @optional
   public boolean pausable;

   /**
    * Held as a plain Object, so any value type is accepted; its name and type are carried
    * separately in entityName and entityType.
    */
   public Object entity;

   public String entityName;

   public String entityType;

   @optional
   public Object result;

   @optional
   public String resultName;

   @optional
   public String resultType;

   @optional
   public TaskState terminalState;
}
