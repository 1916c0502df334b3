/*
 * Turns vSphere task data into client-side task records and builds the data-service queries that
 * fetch it; all methods are static and share only the constants below. getRecentTasksQuerySpec
 * asks a task manager for its recent tasks' info property, and makeReplacementQuerySpec re-targets
 * such a query to another entity and result limit without touching the caller's spec.
 * getClientTaskInfo maps one TaskInfo into a ClientTaskInfo, using the private helpers for state,
 * initiator and service name. taskBelongsToUser and filterPermissionExceptions help callers filter
 * the tasks and errors they display.
 */
package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskReason;
import com.vmware.vim.binding.vim.TaskReasonAlarm;
import com.vmware.vim.binding.vim.TaskReasonSchedule;
import com.vmware.vim.binding.vim.TaskReasonSystem;
import com.vmware.vim.binding.vim.TaskReasonUser;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for work with Task search
 */
public class TaskSearchUtil {

   final private static String TASK_INFO = "info";
   final private static String RECENT_TASK = "recentTask";
   /**
    * Stored as progress when the server sends none, so the client can tell an unknown progress
    * from a real 0.
    */
   final private static int PROGRESS_INDETERMINATE = -1;

   /**
    * Creates the Query Specification (root node + relational filter
    * + property spec)
    *
    * @param taskManager - ManagedObjectReference
    * @return - the query spec
    */
   public static QuerySpec getRecentTasksQuerySpec(ManagedObjectReference taskManager) {
      QuerySpec qs = new QuerySpec();
      ObjectIdentityConstraint oc =
            QueryUtil.createObjectIdentityConstraint(taskManager);
      // Follows the recentTask relation from the task manager, limited to objects of type Task.
      RelationalConstraint rc = QueryUtil.createRelationalConstraint(RECENT_TASK,
            oc, true, Task.class.getSimpleName());

      ResourceSpec rs = new ResourceSpec();
      rs.constraint = rc;
      PropertySpec ps = new PropertySpec();
      // Only the info property is requested for each matched Task.
      ps.propertyNames = new String[] {TASK_INFO};
      ps.type = Task.class.getSimpleName();
      rs.propertySpecs = new PropertySpec[] {ps};
      qs.resourceSpec = rs;
      return qs;
   }

   /**
    * Creates replacement query for additional query.
    *
    * @param spec query
    * @param mor new mor
    * @param count new maximum results per source
    * @return new query by clonning one
    */
   public static QuerySpec makeReplacementQuerySpec(QuerySpec spec,
         ManagedObjectReference mor, int count) {
      // The shallow copy still shares resourceSpec with the caller's spec, so each level is copied
      // again below before anything is edited.
      QuerySpec newSpec =
            (QuerySpec)ObjectUtil.shallowCopy(spec, QuerySpec.class);
      // Only a CompositeConstraint is searched; any other constraint is left as it is. Matching
      // property constraints are replaced by edited copies.
      if (newSpec.resourceSpec.constraint instanceof CompositeConstraint ) {
         // Copying resourceSpec, the composite and its nested array keeps the caller's query
         // unchanged, so one base spec can be reused for many replacements.
         newSpec.resourceSpec =
               ObjectUtil.shallowCopy(spec.resourceSpec, ResourceSpec.class);
         CompositeConstraint composite = ObjectUtil.shallowCopy(
               (CompositeConstraint)newSpec.resourceSpec.constraint, CompositeConstraint.class);
         // The cloned array still holds the original constraints; each PropertyConstraint is
         // copied before it is edited and stored back at the same index.
         composite.nestedConstraints = composite.nestedConstraints.clone();
         newSpec.resourceSpec.constraint = composite;
         for (int i = 0; i < composite.nestedConstraints.length; i++) {
            Constraint nestedConstraint = composite.nestedConstraints[i];
            if (nestedConstraint instanceof PropertyConstraint) {
               PropertyConstraint prop = ObjectUtil.shallowCopy(
                     (PropertyConstraint)nestedConstraint, PropertyConstraint.class);
               composite.nestedConstraints[i] = prop;
               // Example: nested constraints [info.entity, info.maxResultsPerSource, info.state]
               // end up holding mor, count and an unchanged copy of the third, in the same order.
               if (prop.propertyName.equals("info.entity")) {
                  prop.comparableValue = mor;
               } else if (prop.propertyName.equals("info.maxResultsPerSource")) {
                  prop.comparableValue = count;
               }
            }
         }
      }
      return newSpec;
   }

   /**
    * Extracts several information fields out of a TaskInfo object.
    *
    * @param taskInfo - the TaskInfo object send by the server
    * @return {@link ClientTaskInfo}
    */
   public static ClientTaskInfo getClientTaskInfo(TaskInfo taskInfo) {
      ClientTaskInfo cti = new ClientTaskInfo();
      cti.key = taskInfo.key;
      cti.taskRef = taskInfo.task;

      // The source of the task is always reported as vCenter.
      cti.source = TaskUtil.getLocalizedString("source.vCenter");
      // Try to get a human readable message for the task.
      cti.description = getTaskDescription(taskInfo);
      cti.entity = taskInfo.entity;
      cti.entityName = taskInfo.entityName;
      // Stays null for tasks that have no entity.
      cti.entityType = (taskInfo.entity != null)?  taskInfo.entity.getType() : null;
      if (taskInfo.result != null) {
         cti.result = taskInfo.result;
         if (taskInfo.result instanceof ManagedObjectReference) {
            cti.resultType = ((ManagedObjectReference)taskInfo.result).getType();
         }
      }

      // A successful *.destroy task drops its entity reference, while entityName is still kept for
      // display.
      if (taskInfo.descriptionId.endsWith(".destroy") &&
            TaskInfo.State.success.compareTo(taskInfo.state) == 0) {
         cti.entity = null;
      }

      cti.state = getState(taskInfo);
      // The server error is copied only when the mapped state is ERROR; other states leave
      // cti.error unset.
      if (cti.state == TaskState.ERROR) {
         cti.error = taskInfo.error;
      }
      cti.initiator = getInitiator(taskInfo);
      cti.service = getServiceName(taskInfo);
      cti.cancelable = taskInfo.cancelable;
      // Tasks built here are never marked pausable.
      cti.pausable = false;

      if (taskInfo.progress != null) {
         cti.progress = taskInfo.progress;
      } else {
         cti.progress = PROGRESS_INDETERMINATE;
      }

      if (taskInfo.description != null) {
         cti.details = taskInfo.description.getMessage();
      }

      if (taskInfo.queueTime != null)  {
         // Dates are passed on as epoch milliseconds through getTime.
         cti.queueTime = taskInfo.queueTime.getTime();
      }

      if (taskInfo.startTime != null)  {
         cti.startTime = taskInfo.startTime.getTime();
      }

      if (taskInfo.completeTime != null)  {
         cti.completionTime = taskInfo.completeTime.getTime();
      }

      cti.eventChainId = taskInfo.eventChainId;
      cti.parentTaskKey = taskInfo.parentTaskKey;
      cti.rootTaskKey = taskInfo.rootTaskKey;
      // taskInfo.task is dereferenced here with no null check, so every TaskInfo passed in must
      // carry its task reference.
      cti.serverGuid = taskInfo.task.getServerGuid();

      return cti;
   }

   /**
    * Returns the user name of the current session on the vCenter that owns serverObject, or an
    * empty string when no service is found for its server guid or it has no user session.
    */
   public static String getSessionUser(ManagedObjectReference serverObject) {
      String sessionUser = "";

      VcService vcService = VimSessionUtil.getService(serverObject.getServerGuid());

      if (vcService != null) {
         UserSession userSession = vcService.getConnectionInfo().getUserSession();

         if (userSession != null) {
            sessionUser = userSession.userName;
         }
      }
      return sessionUser;
   }

   /**
    * Finds the server guid from the task's entity or, failing that, from the task reference
    * itself; returns null when both are missing.
    */
   private static String getServiceName(TaskInfo taskInfo) {
      ManagedObjectReference entity;
      if (taskInfo.entity != null) {
         entity = taskInfo.entity;
      } else if (taskInfo.task != null) {
         entity = taskInfo.task;
      } else {
         return null;
      }
      String serverGuid = entity.getServerGuid();
      return VcServiceUtil.getServiceName(serverGuid);
   }


   /**
    * Picks a display name by reason type: user name, the literal "System", alarm name or schedule
    * name; any other or missing reason gives null.
    */
   private static String getInitiator(TaskInfo taskInfo) {
      String initiator = null;

      TaskReason reason = taskInfo.reason;
      if (reason instanceof TaskReasonUser) {
         initiator = ((TaskReasonUser)reason).userName;
      } else if (reason instanceof TaskReasonSystem) {
         initiator = "System";
      } else if (reason instanceof TaskReasonAlarm) {
         initiator = ((TaskReasonAlarm)reason).alarmName;
      } else if (reason instanceof TaskReasonSchedule) {
         initiator = ((TaskReasonSchedule)reason).name;
      }
      return initiator;
   }

   private static TaskState getState(TaskInfo taskInfo) {
      // A running task whose cancelled flag is set is reported as CANCELED; a state not listed
      // here maps to null.
      switch (taskInfo.state) {
      case error:
         return TaskState.ERROR;
      case queued:
         return TaskState.QUEUED;
      case running:
         if (taskInfo.isCancelled()) {
            return TaskState.CANCELED;
         } else {
            return TaskState.RUNNING;
         }
      case success:
         return TaskState.SUCCESS;
      default:
         return null;
      }
   }

   /**
    * Returns false only when the reason is a TaskReasonUser with a non-null name that differs from
    * userName, ignoring case; "Admin" against "admin" matches, and any missing input counts as a
    * match.
    */
   public static boolean taskBelongsToUser(TaskInfo taskInfo, String userName) {
      if (taskInfo != null && taskInfo.reason != null && userName != null) {
         if (taskInfo.reason instanceof TaskReasonUser) {
            TaskReasonUser reasonUser = (TaskReasonUser)taskInfo.reason;
            if (reasonUser.userName != null) {
               return reasonUser.userName.equalsIgnoreCase(userName);
            }
         }
      } else {
         return true;
      }
      return true;
   }

   /**
    * Gets localized task description for given task.
    *
    * @param taskInfo - the task info
    * @return the localized label, or the description id if there is none.
    */
   public static String getTaskDescription(TaskInfo taskInfo) {
      // A descriptionId of "X.destroy" is looked up as "X.destroy.label". Without a localized
      // label (the catalog answers the key itself), the raw id is returned.
      String taskLabel = taskInfo.descriptionId + ".label";
      // The second argument is null, so no message parameters are substituted.
      String localizedValue = LocalizationUtil.getLocalizedMessage(taskLabel, null);
      if (localizedValue != null && !localizedValue.equals(taskLabel)) {
         return localizedValue;
      } else {
         return taskInfo.descriptionId;
      }
   }

   public static Exception filterPermissionExceptions(Exception e) {
      // Removes NoPermission faults; returns null when nothing else is left.
      if (!(e instanceof MethodFault)) {
         // Only a MethodFault's direct cause is examined; other exceptions and deeper nested
         // causes pass through unchanged.
         return e;
      }
      MethodFault mf = (MethodFault)e;
      Throwable cause = mf.getCause();
      if (cause instanceof NoPermission) {
         return null;
      }
      if (cause instanceof CompositeException) {
         CompositeException compExc = (CompositeException)cause;
         Exception [] oldExceptions = compExc.getExceptions();
         List<Exception> filteredList = new ArrayList<Exception>();

         // Tracks whether anything was removed, so an unchanged composite is not rewritten.
         boolean listChanged = false;
         for (Exception exc : oldExceptions) {
            if (exc instanceof NoPermission) {
               listChanged = true;
            } else {
               filteredList.add(exc);
            }
         }

         if (listChanged) {
            // Example: [NoPermission, NoPermission] gives null, while [NoPermission, X] leaves
            // only X in the composite.
            if (filteredList.size() == 0) {
               return null;
            } else {
               Exception[] newExceptions = new Exception[filteredList.size()];
               filteredList.toArray(newExceptions);
               // The composite is changed in place and set again as the fault's cause, so the
               // caller's exception object is modified and the same e is returned.
               compExc.setExceptions(newExceptions);
               mf.setFaultCause(compExc);
            }
         }

      }
      return e;
   }
}
