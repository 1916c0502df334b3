/*
 * Plain public fields, with no behavior, for a task's display data: identity and source, state and
 * progress, target entity, result, timing and place in a task chain.
 */
package com.vmware.vise.core.model.monitor;

import java.util.Date;

/**
 * A task as the client shows it: a server task or a task of the client itself.
 */
public class ClientTaskInfo {
   public String key;
   public Object taskRef;
   public String taskUid;
   public String serverGuid;
   public String source;
   public String service;
   public String description;
   public String details;
   public String initiator;
   public TaskState state;
   public Exception error;
   public boolean cancelable;
   public boolean pausable;
   public int progress;

   public Object entity;
   public String entityUid;
   public String entityName;
   public String entityType;
   public String rootFolderUid;

   public Object result;
   public String resultName;
   public String resultType;
   public String resultEntityUid;

   public Date queueTime;
   public Date startTime;
   public Date completionTime;
   /**
    * Each duration appears as a number and as text; nothing here keeps the two in step, so whoever
    * sets one must set the other.
    */
   public long queuedForMilliseconds;
   public String timeInQueueString;
   public long timeInExecution;
   public String timeInExecutionString;

   public int eventChainId;
   public String parentTaskKey;
   public String rootTaskKey;
}
