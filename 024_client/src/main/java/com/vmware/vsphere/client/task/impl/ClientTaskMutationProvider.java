/*
 * Creates and updates client-side task records kept in a TaskRegistry. add validates a creation
 * spec, copies its matching public fields onto a new ClientTaskInfo by reflection, fills in a
 * missing entity name, type and server GUID, stamps the times and registers the task. apply finds
 * an existing task by key and either cancels it, also stopping any future and closeable that
 * TaskUtil holds for that key, or copies the state spec's fields onto it and updates the registry.
 * Both methods report failures through the returned OperationResult's error rather than by
 * throwing.
 */
package com.vmware.vsphere.client.task.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.task.ClientTaskCreationSpec;
import com.vmware.vsphere.client.task.ClientTaskStateSpec;
import com.vmware.vsphere.client.task.TaskRegistry;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides create and update methods for client-side tasks.
 */
public class ClientTaskMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory
         .getLog(ClientTaskMutationProvider.class);

   private final TaskRegistry _taskRegistry;
   private final DataService _dataService;

   /**
    * Set of field names declared on {@link ClientTaskInfo}, used for fast
    * field name lookups.
    */
   private static final Set<String> _clientTaskInfoFieldNames =
         new HashSet<String>();

   static {
      // getDeclaredFields also returns private and static fields, but setTaskValues resolves each
      // name with getField, which sees only public ones; a matching name that is not public makes
      // getField throw, and add or apply returns that as an error.
      for (Field field : ClientTaskInfo.class.getDeclaredFields()) {
         _clientTaskInfoFieldNames.add(field.getName());
      }
   }

   public ClientTaskMutationProvider(DataService dataService,
         TaskRegistry taskRegistry) {
      // Asserts run only with -ea; without it, null arguments are stored unchecked.
      assert dataService != null && taskRegistry != null;
      _dataService = dataService;
      _taskRegistry = taskRegistry;
   }

   public OperationResult add(ClientTaskCreationSpec creationSpec) {

      OperationResult result = new OperationResult();

      // Validation comes first, so the code below can rely on a non-empty description, a non-null
      // entity and state, and on serverGuid, entityName and entityType being set whenever entity
      // is not a ManagedObjectReference.
      String specErrorKey = validateCreationSpec(creationSpec);
      if (specErrorKey != null) {
         _logger.error("Invalid task creation spec: " + specErrorKey);
         result.error =
               new Exception(TaskUtil.getLocalizedString(specErrorKey));
         return result;
      }

      // Initialize task's instance using values from spec
      ClientTaskInfo task = new ClientTaskInfo();
      try {
         // This reflective copy is how state, entity, entityName, entityType and serverGuid reach
         // the task before the checks below read them.
         setTaskValues(task, creationSpec);
      } catch (Exception e) {
         _logger.error("Exception copying values to task: " + e);
         result.error = new Exception(e.getMessage());
         return result;
      }

      // Validation requires entityName for non-MoRef entities, so this branch is reached only for
      // a MoRef; a failed name lookup becomes the result's error.
      if (StringUtil.isNullOrEmpty(task.entityName)) {
         // Should be a valid MoRef here
         assert task.entity instanceof ManagedObjectReference;
         // Need non-null entity name
         try {
            task.entityName = (String) QueryUtil.getProperty(_dataService,
                  task.entity, "name");
         } catch (Exception e) {
            result.error = e;
            return result;
         }
      }

      if (StringUtil.isNullOrEmpty(task.entityType)) {
         assert task.entity instanceof ManagedObjectReference;
         // The type comes from the MoRef when the spec gave none; if the spec gave one, validation
         // has already checked that it equals this type.
         task.entityType = ((ManagedObjectReference) task.entity).getType();
      }

      if (creationSpec.entity instanceof ManagedObjectReference) {
         ManagedObjectReference taskTarget =
               (ManagedObjectReference) task.entity;
         // A GUID from the spec wins over the MoRef's GUID; a mismatch is only logged.
         if (StringUtil.isNullOrEmpty(task.serverGuid)) {
            task.serverGuid = taskTarget.getServerGuid();
         } else if (!taskTarget.getServerGuid().equals(task.serverGuid)) {
            _logger.warn("TaskCreationSpec server GUID does not match "
                  + "task entity");
         }
      }

      // For example, a RUNNING spec gives equal queue and start times, a SUCCESS spec sets queue,
      // start and completion times all to the same instant, and a QUEUED spec sets only queueTime.
      task.queueTime = new Date();
      if (creationSpec.state != TaskState.QUEUED) {
         task.startTime = task.queueTime;
      }

      if (creationSpec.state == TaskState.CANCELED
            || creationSpec.state == TaskState.ERROR
            || creationSpec.state == TaskState.SUCCESS) {
         task.completionTime = task.queueTime;
      }

      // setTaskException reads task.state, which holds the state copied from the spec above.
      setTaskException(task, creationSpec);

      // Set service from server guid
      task.service = VcServiceUtil.getServiceName(task.serverGuid);

      // Source and initiator are specific to VC client tasks
      task.source = TaskUtil.getLocalizedString("source.vCenter");

      // Set current user name
      task.initiator =
            (String) SessionUtil.getData("USER_NAME");

      // Add task to task registry

      ClientTaskInfo newTask = null;
      // With a terminalState, the registry's two-argument addTask is used; the registered task the
      // registry returns, not the local instance, is placed in the result.
      if (creationSpec.terminalState == null) {
         // Simple task creation
         newTask = _taskRegistry.addTask(task);
      } else {
         newTask =
               _taskRegistry.addTask(task, creationSpec.terminalState);
      }

      result.result = newTask;

      return result;
   }

   public OperationResult apply(String dataObjectId,
         ClientTaskStateSpec stateSpec) {
      OperationResult result = new OperationResult();

      if (StringUtil.isNullOrEmpty(dataObjectId)) {
         _logger.error("Task key in state spec is null or empty");
         String exception =
               TaskUtil
                     .getLocalizedString("error.clientTaskMutationProvider.update.spec.taskKeyInvalid");
         result.error = new Exception(exception);
         return result;
      }

      // An unknown key is reported as an error before the spec is looked at.
      ClientTaskInfo task = _taskRegistry.getTask(dataObjectId);
      if (task == null) {
         _logger.error("Task key in state spec does not match an existing task");
         String exception =
               TaskUtil
                     .getLocalizedString("error.clientTaskMutationProvider.update.spec.taskNotFound");
         result.error = new Exception(exception);
         return result;
      }

      // cancel task
      if ((TaskState.RUNNING.equals(task.state) || TaskState.QUEUED
            .equals(task.state))
            && TaskState.CANCELED.equals(stateSpec.state)) {

         // Mutate task state to CANCELED
         task.state = TaskState.CANCELED;
         // Only a RUNNING or QUEUED task takes this path; a CANCELED spec for a task in any other
         // state falls through to the generic field copy below. The registry is updated before the
         // underlying work is stopped.
         task.completionTime = new Date();
         _taskRegistry.updateTask(task);

         // Cancel actual task - if callback exists.
         // eg. The invocation is done directly. It is not registered with
         // Future.
         Pair<Future<?>, Closeable> callbackPair =
               TaskUtil.getClientTaskFutureCloseablePair(dataObjectId);
         // With no registered pair, the task is still marked canceled and the result carries no
         // error.
         if (callbackPair == null) {
            return result;
         }

         // Cancel the future first, then close closeable.
         Future<?> future = callbackPair.first;
         if (future != null) {
            // cancel(true) allows the running thread to be interrupted.
            future.cancel(true);
         }
         Closeable closeable = callbackPair.second;
         if (closeable != null) {
            try {
               closeable.close();
            } catch (Exception e) {
               // A failed close is only logged, so the cancel still returns without an error.
               _logger.error("The closeable cannot be closed.", e);
            }
         }
         return result;
      }

      try {
         // Every matching public field is copied, nulls included, so a null field in the state
         // spec overwrites the task's current value.
         setTaskValues(task, stateSpec);
      } catch (Exception e) {
         _logger.error("Exception copying values to task: " + e);
         result.error = new Exception(e.getMessage());
         return result;
      }

      setTaskException(task, stateSpec);

      // Immediately set the completion time
      if (task.completionTime == null && isInFinishedState(task)) {
         // completionTime is set only once; a value already on the task is kept.
         task.completionTime = new Date();
      }

      _taskRegistry.updateTask(task);

      return result;
   }

   /**
    * A spec field is copied only when ClientTaskInfo has a field of the same name and exactly the
    * same type; a spec field whose type is a subclass of the task field's type is skipped, because
    * the types are compared with equals and not for assignability.
    */
   private void setTaskValues(ClientTaskInfo task, Object spec)
         throws SecurityException, NoSuchFieldException,
         IllegalArgumentException, IllegalAccessException {
      for (Field field : spec.getClass().getFields()) {
         String fieldName = field.getName();
         if (!_clientTaskInfoFieldNames.contains(fieldName)) {
            continue;
         }
         Field taskField = ClientTaskInfo.class.getField(fieldName);
         Class<?> taskFieldInfo = taskField.getType();
         Class<?> specFieldInfo = field.getType();
         // Creation spec field must match task field in type
         if (!taskFieldInfo.equals(specFieldInfo)) {
            continue;
         }

         taskField.set(task, field.get(spec));
      }
   }

   private void setTaskException(ClientTaskInfo task, ClientTaskStateSpec spec) {
      boolean errorState = task.state == TaskState.ERROR;
      boolean hasErrorMessage = !StringUtil.isNullOrEmpty(spec.errorMessage);

      // When the state is not ERROR or the message is empty, task.error is left unchanged, so an
      // error set earlier stays in place.
      if (errorState && hasErrorMessage) {
         // The parametrized form keeps the message and its params separate, so the message can be
         // localized later.
         if (ArrayUtil.isNullOrEmpty(spec.errorMessageParams)) {
            // Normal exception
            task.error = new Exception(spec.errorMessage);
         } else {
            // Exception with params (useful e.g. for localization)
            task.error =
                  new ParametrizedMessageException(spec.errorMessage,
                        spec.errorMessageParams);
         }
      }
   }

   private boolean isInFinishedState(ClientTaskInfo task) {
      // CANCELED, ERROR and SUCCESS are the finished states, the same three that add treats as
      // complete when it stamps completionTime.
      return (task.state == TaskState.CANCELED || task.state == TaskState.ERROR || task.state == TaskState.SUCCESS) ? true
                                                                                                                   : false;
   }

   /**
    * Checks run in a fixed order, and the first failure decides the result: it returns a
    * localization key, or null when the spec is valid. For example, a spec with no description and
    * no entity yields only missingDescription.
    */
   private String validateCreationSpec(ClientTaskCreationSpec creationSpec) {
      String errorMessage = null;

      if (StringUtil.isNullOrEmpty(creationSpec.description)) {
         errorMessage =
               "error.clientTaskMutationProvider.create.spec.missingDescription";
      } else if (creationSpec.entity == null) {
         errorMessage =
               "error.clientTaskMutationProvider.create.spec.missingEntity";
      } else if (creationSpec.state == null) {
         errorMessage =
               "error.clientTaskMutationProvider.create.spec.missingState";
      } else if (!(creationSpec.entity instanceof ManagedObjectReference)) {
         // We couldn't find the proper MoRef to the entity
         // We need to manually set the entity reference type, name and
         // server GUID
         if (StringUtil.isNullOrEmpty(creationSpec.serverGuid)) {
            errorMessage =
                  "error.clientTaskMutationProvider.create.spec.serverGuid";
         } else if (StringUtil.isNullOrEmpty(creationSpec.entityName)) {
            errorMessage =
                  "error.clientTaskMutationProvider.create.spec.missingEntityName";
         } else if (StringUtil.isNullOrEmpty(creationSpec.entityType)) {
            errorMessage =
                  "error.clientTaskMutationProvider.create.spec.missingEntityType";
         }
      } else {
         ManagedObjectReference entity =
               (ManagedObjectReference) creationSpec.entity;
         // An entityType that differs from the MoRef's own type is rejected; an empty entityType
         // is allowed, and add fills it in later.
         if (!StringUtil.isNullOrEmpty(creationSpec.entityType)) {
            if (!creationSpec.entityType.equals(entity.getType())) {
               errorMessage =
                     "error.clientTaskMutationProvider.create.spec.badEntityType";
            }
         }
      }

      return errorMessage;
   }
}
