/*
 * Turns vCenter task records into client task records and builds the data queries that fetch them.
 * getRecentTasksQuerySpec asks for the "info" property of tasks reached from an entity through the
 * recentTask relation. makeReplacementQuerySpec copies such a query and rewrites its entity and
 * result-count values. getClientTaskInfo copies TaskInfo fields and resolves references to UIDs
 * through the injected ObjectReferenceService; private helpers derive the state, initiator and
 * service name. Other methods look up the session user, decide whether a task belongs to a user,
 * and strip NoPermission faults from errors.
 */
package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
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
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.task.TaskSearchHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * TaskSearchHelperImpl is SearchHelper for the tasks provider. It contains
 * useful methods transforming objects and querySpec.
 */
public class TaskSearchHelperImpl implements TaskSearchHelper {

   /**
    * Property requested from Task objects; the result items built in TaskUtil use the same "info"
    * name.
    */
   private final String TASK_INFO = "info";

   /**
    * Relation followed from the queried entity to its tasks.
    */
   private final String RECENT_TASK = "recentTask";
   /**
    * Progress reported when the TaskInfo carries no progress value.
    */
   private final int PROGRESS_INDETERMINATE = -1;
   /**
    * Typed seed for List.toArray, so the filtered list comes back as an Exception[].
    */
   private final Exception[] EMPTY_EXCEPTION_ARRAY = new Exception[0];

   /**
    * Turns task, entity, result and root-folder references into UIDs in getClientTaskInfo.
    */
   private final ObjectReferenceService _objectReferenceService;

   public TaskSearchHelperImpl(ObjectReferenceService _objectReferenceService) {

      // Field initializers run before this constructor body, so TASK_INFO_PROP_SPEC_ARRAY,
      // declared further down, is already allocated when slot 0 is filled below.
      this._objectReferenceService = _objectReferenceService;

      // define property spec for Task
      TASK_INFO_PROP_SPEC_ARRAY[0] = new PropertySpec();
      TASK_INFO_PROP_SPEC_ARRAY[0].propertyNames = new String[] { TASK_INFO };
      TASK_INFO_PROP_SPEC_ARRAY[0].type = Task.class.getSimpleName();
   }

   /**
    * One spec array, filled by the constructor and assigned by reference to every ResourceSpec
    * that getRecentTasksQuerySpec builds, so those queries share it.
    */
   private final PropertySpec[] TASK_INFO_PROP_SPEC_ARRAY = new PropertySpec[1];

   /**
    * {@inheritDoc}
    */
   @Override
   public QuerySpec getRecentTasksQuerySpec(ManagedObjectReference entity) {
      QuerySpec qs = new QuerySpec();

      // define relationships
      RelationalConstraint objRel = QueryUtil.createRelationalConstraint(
            RECENT_TASK, QueryUtil.createObjectIdentityConstraint(entity), true,
            Task.class.getSimpleName());

      // define resource spec
      ResourceSpec rs = new ResourceSpec();
      // Selects Task objects related to the given entity through recentTask.
      rs.constraint = objRel;
      rs.propertySpecs = TASK_INFO_PROP_SPEC_ARRAY;
      qs.resourceSpec = rs;

      return qs;
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public QuerySpec makeReplacementQuerySpec(QuerySpec qs, 
         ManagedObjectReference parameter, int numberOfResults) {
      // Before any write, each level changed below is replaced by its own shallowCopy or clone
      // result: the query, its resource spec, the composite constraint, its nested array and each
      // PropertyConstraint.
      QuerySpec replacement = ObjectUtil.shallowCopy(qs, QuerySpec.class);
      replacement.resourceSpec = ObjectUtil.shallowCopy(qs.resourceSpec, ResourceSpec.class);
      Constraint constraint = replacement.resourceSpec.constraint;
      // Only a CompositeConstraint is rewritten; any other constraint stays as it is in the copied
      // resource spec.
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cComposite = ObjectUtil.shallowCopy(
               (CompositeConstraint) constraint, CompositeConstraint.class);
         cComposite.nestedConstraints = cComposite.nestedConstraints.clone();
         replacement.resourceSpec.constraint = cComposite;
         for (int i = 0; i < cComposite.nestedConstraints.length; i++) {
            Constraint c = cComposite.nestedConstraints[i];
            if (c instanceof PropertyConstraint) {
               PropertyConstraint pc = ObjectUtil.shallowCopy(
                     (PropertyConstraint) c, PropertyConstraint.class);
               cComposite.nestedConstraints[i] = pc;
               // For example, a composite holding "info.entity" and "info.maxResultsPerSource"
               // constraints comes back comparing the first to parameter and the second to
               // numberOfResults, say 50. Property constraints with other names keep their copied
               // values.
               if (pc.propertyName.equals("info.entity")) {
                  pc.comparableValue = parameter;
               } else if (pc.propertyName.equals("info.maxResultsPerSource")) {
                  pc.comparableValue = numberOfResults;
               }
            }
         }
      }
      return replacement;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ClientTaskInfo getClientTaskInfo(TaskInfo taskInfo) {
      // A null registry makes getServiceName resolve the name through VcServiceUtil.
      return getClientTaskInfo(taskInfo, null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ClientTaskInfo getClientTaskInfo(TaskInfo taskInfo,
         LinkedVcGroupRegistry vcGroupRegistry) {
      ClientTaskInfo clientTaskInfo = new ClientTaskInfo();
      clientTaskInfo.key = taskInfo.key;
      clientTaskInfo.taskRef = taskInfo.task;
      // The source is always the "source.vCenter" string from the TaskService bundle.
      clientTaskInfo.source = TaskUtil.getLocalizedString("source.vCenter");

      if (taskInfo.task != null) {
         clientTaskInfo.taskUid = _objectReferenceService.getUid(taskInfo.task);
      }

      if (taskInfo.entity != null) {
         clientTaskInfo.entityUid = _objectReferenceService
               .getUid(taskInfo.entity);
         // UID of the root folder of the server the entity belongs to
         clientTaskInfo.rootFolderUid = _objectReferenceService
               .getUid(ManagedObjectUtil.getRootFolder(taskInfo.entity
                     .getServerGuid()));
      }

      if (taskInfo.result != null) {
         clientTaskInfo.resultEntityUid = _objectReferenceService
               .getUid(taskInfo.result);
      }

      // Label from the "<descriptionId>.label" lookup, or the raw descriptionId when no label is
      // found.
      clientTaskInfo.description = getTaskDescription(taskInfo);

      clientTaskInfo.entity = taskInfo.entity;
      clientTaskInfo.entityName = taskInfo.entityName;
      clientTaskInfo.entityType = taskInfo.entity != null ? taskInfo.entity
            .getType() : null;

      // The result object of a task can be a moRef, in which case the result
      // type is the type of the result object.
      if (taskInfo.result != null) {
         clientTaskInfo.result = taskInfo.result;
         if (taskInfo.result instanceof ManagedObjectReference) {
            clientTaskInfo.resultType = ((ManagedObjectReference) taskInfo.result)
                  .getType();
         }
      }

      // A successful destroy task leaves no entity behind, so clear it.
      if (taskInfo.descriptionId != null
            && taskInfo.descriptionId.endsWith(".destroy")
            && 0 == taskInfo.state.compareTo(TaskInfo.State.success)) {
         // Only the reference is cleared; entityUid, entityName and entityType set above stay
         // filled.
         clientTaskInfo.entity = null;
      }

      // Now when we've extracted the relevant info from the task, we can compute state:
      clientTaskInfo.state = getState(taskInfo);

      // The error is copied only when the mapped state is ERROR; a cancelled running task keeps no
      // error here.
      if (clientTaskInfo.state == TaskState.ERROR) {
         clientTaskInfo.error = taskInfo.error;
      }

      clientTaskInfo.initiator = getInitiator(taskInfo);

      clientTaskInfo.service = getServiceName(taskInfo, vcGroupRegistry);

      clientTaskInfo.cancelable = taskInfo.cancelable;
      // Pausing is never offered for these tasks.
      clientTaskInfo.pausable = false;
      if (taskInfo.progress != null) {
         clientTaskInfo.progress = taskInfo.progress;
      } else {
         // A missing progress value becomes -1.
         clientTaskInfo.progress = PROGRESS_INDETERMINATE;
      }

      if (taskInfo.description != null) {
         clientTaskInfo.details = taskInfo.description.getMessage();
      }

      if (taskInfo.queueTime != null) {
         clientTaskInfo.queueTime = taskInfo.queueTime.getTime();
      }

      if (taskInfo.startTime != null) {
         clientTaskInfo.startTime = taskInfo.startTime.getTime();
      }

      // Time in queue is both formatted and raw data
      if (taskInfo.queueTime != null && taskInfo.startTime != null) {
         // Example: queued at 10:00:00.000 and started at 10:00:02.500 gives 2500 ms, which is
         // then formatted as a time span.
         clientTaskInfo.queuedForMilliseconds = taskInfo.startTime
               .getTimeInMillis() - taskInfo.queueTime.getTimeInMillis();
         clientTaskInfo.timeInQueueString = FormatUtil.getTimeSpanFormatted(
               clientTaskInfo.queuedForMilliseconds, FormatUtil.MILLISECOND);
      }

      if (taskInfo.completeTime != null) {
         clientTaskInfo.completionTime = taskInfo.completeTime.getTime();
      }

      // Time in execution is both formatted and raw data
      if (clientTaskInfo.startTime != null
            && clientTaskInfo.completionTime != null) {
         // Uses the Date values copied above; a start at 10:00:02 and a completion at 10:00:07
         // give 5000 ms.
         clientTaskInfo.timeInExecution = 
            clientTaskInfo.completionTime.getTime() - clientTaskInfo.startTime.getTime();
         clientTaskInfo.timeInExecutionString = FormatUtil.getTimeSpanFormatted(
               clientTaskInfo.timeInExecution, FormatUtil.MILLISECOND);
      }

      clientTaskInfo.eventChainId = taskInfo.eventChainId;
      clientTaskInfo.parentTaskKey = taskInfo.parentTaskKey;
      clientTaskInfo.rootTaskKey = taskInfo.rootTaskKey;
      if (taskInfo.task != null) {
         // The server GUID comes from the task reference, not the entity.
         clientTaskInfo.serverGuid = taskInfo.task.getServerGuid();
      }
      
      return clientTaskInfo;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getSessionUser(ManagedObjectReference entity) {
      // Stays empty when no service is found for the entity's server or the connection has no user
      // session.
      String sessionUser = "";
      // entity must be non-null, since its server GUID is read here.
      VcService vcService = VimSessionUtil.getService(entity.getServerGuid());
      if (vcService != null) {
         UserSession userSession = vcService.getConnectionInfo()
               .getUserSession();
         if (userSession != null) {
            sessionUser = userSession.userName;
         }
      }
      return sessionUser;
   }

   private String getServiceName(TaskInfo task,
         LinkedVcGroupRegistry vcGroupRegistry) {
      ManagedObjectReference moRef;

      // The entity's server is preferred; the task reference is used only when no entity is set,
      // and with neither there is no name.
      if (task.entity != null) {
         moRef = task.entity;
      } else if (task.task != null) {
         moRef = task.task;
      } else {
         return null;
      }

      String serviceGuid = moRef.getServerGuid();

      if (vcGroupRegistry == null) {
         // we do not need a linked group to resolve the service name
         return VcServiceUtil.getServiceName(serviceGuid);
      }

      LinkedVcGroup linkedGroup = vcGroupRegistry
            .getLinkedGroupByServiceUuid(serviceGuid);

      // A service that is in no known linked group has no name.
      if (linkedGroup == null) {
         return null;
      }

      // Our task entity belongs to a specific vCenter service, so get
      // its corresponding vimService in order to display the
      // service instance name
      ServiceEndpointEx vimServiceEndpoint = linkedGroup.getServiceEndpoint(
            serviceGuid, ServiceDirectory.ServiceProtocol.vimApi);
      // Only the vimApi endpoint's instance name is used; without that endpoint the result is
      // null.
      if (vimServiceEndpoint != null) {
         return vimServiceEndpoint.instanceName;
      }

      return null;
   }

   private String getInitiator(TaskInfo task) {
      // Empty string when the reason is null or of a type not listed below.
      String initiator = "";
      TaskReason reason = task.reason;
      if (reason instanceof TaskReasonUser) {
         initiator = ((TaskReasonUser) reason).userName;
      } else if (reason instanceof TaskReasonSystem) {
         // System-initiated tasks get the fixed, unlocalized text "System".
         initiator = "System";
      } else if (reason instanceof TaskReasonAlarm) {
         initiator = ((TaskReasonAlarm) reason).alarmName;
      } else if (reason instanceof TaskReasonSchedule) {
         initiator = ((TaskReasonSchedule) reason).name;
      }
      return initiator;
   }

   private TaskState getState(TaskInfo taskInfo) {
      if(taskInfo.state == null) {
         return null;
      }
      switch (taskInfo.state) {
      case queued:
         return TaskState.QUEUED;
      case running:
         // A running task that reports cancellation maps to CANCELED; a queued task is always
         // QUEUED.
         if (taskInfo.isCancelled()) {
            return TaskState.CANCELED;
         } else {
            return TaskState.RUNNING;
         }
         
      case success:
         return TaskState.SUCCESS;
      case error:
         return TaskState.ERROR;
      }
      // Any state value not handled above maps to null.
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean taskBelongsToUser(TaskInfo taskInfo, String sessionUserName) {
      // A null user name turns off filtering, so every task is kept.
      if (sessionUserName == null) {
         return true;
      }
      // With a user name given, a task with no reason is hidden.
      if (taskInfo == null || taskInfo.reason == null) {
         return false;
      }
      if (taskInfo.reason instanceof TaskReasonUser) {
         TaskReasonUser user = (TaskReasonUser) taskInfo.reason;
         if (user.userName != null) {
            // Compared without case, so "Admin" matches a session user "admin".
            return user.userName.equalsIgnoreCase(sessionUserName);
         }
         // if a task does not have a user name but it is initiated by user then
         // we want to be defensive and to display it for all users
         return true;
      }
      // Tasks started by the system, an alarm or a schedule are visible to every user.
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getTaskDescription(TaskInfo taskInfo) {
      // Looks up the key descriptionId + ".label" and falls back to the raw descriptionId when no
      // localized label exists (the catalog answers the key itself).
      String key = taskInfo.descriptionId + ".label";
      String label = LocalizationUtil.getLocalizedMessage(key, (Object[]) null);
      if (label != null && !label.equals(key)) {
         return label;
      }
      return taskInfo.descriptionId;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Exception filterPermissionExceptions(Exception exception) {
      // Only a MethodFault's cause is inspected; other exceptions pass through unchanged.
      if (!(exception instanceof MethodFault)) {
         return exception;
      }

      MethodFault methodFault = (MethodFault) exception;
      Throwable cause = methodFault.getCause();

      // A fault caused directly by NoPermission is dropped entirely.
      if (cause instanceof NoPermission) {
         // no need to display security exceptions
         return null;
      }

      if (cause instanceof CompositeException) {
         CompositeException compositeException = (CompositeException) cause;
         Exception[] innerExceptions = compositeException.getExceptions();
         List<Exception> filteredExceptions = new ArrayList<Exception>();
         boolean noPermissionExceptionsFound = false;
         for (Exception innerException : innerExceptions) {
            if (innerException instanceof NoPermission) {
               noPermissionExceptionsFound = true;
            } else {
               filteredExceptions.add(innerException);
            }
         }

         // The composite is changed in place only when a NoPermission was found. Example:
         // [NoPermission, X] becomes [X] and the fault is returned; [NoPermission] alone yields
         // null.
         if (noPermissionExceptionsFound) {
            if (filteredExceptions.size() == 0) {
               return null;
            }

            compositeException.setExceptions(filteredExceptions
                  .toArray(EMPTY_EXCEPTION_ARRAY));
            // The trimmed composite is set again as the fault's cause.
            methodFault.setFaultCause(compositeException);
         }
      }

      // Returned after any trimming; composites with no NoPermission entries keep all their
      // exceptions.
      return exception;
   }
}
