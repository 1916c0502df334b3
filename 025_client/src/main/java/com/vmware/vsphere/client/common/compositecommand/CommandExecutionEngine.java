/*
 * Runs a tree of command specs and folds the outcome into one OperationResult. The root spec, and
 * later the dependentSpecs of each succeeded command, are turned into commands by the
 * CommandFactory and queued. A polling loop starts queued commands while fewer than 16 run,
 * sleeps, refreshes task commands with one batched "info" query through the DataService and future
 * commands one by one, then moves finished commands to the complete list. Afterwards errors,
 * affected entities and one task reference are written into the result, and execute does all this
 * at most once per instance.
 */
package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.util.ServerModulesCommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandExecutionEngine {
   private static final Log _logger = LogFactory
         .getLog(CommandExecutionEngine.class);

   /**
    * Caps the size of the running list, counting task and future commands alike; once 16 are
    * running, further queued commands wait for a later loop pass.
    */
   private static final int DEFAULT_MAX_NUMBER_OF_PARALLEL_TASKS = 16;
   /**
    * Sleep between polls in milliseconds; tests can change it through setPoolInterval.
    */
   private static final int DEFAULT_POLL_INTERVAL = 1000;

   /**
    * One-shot guard: a second call to execute returns at once, so the lists and result of the
    * first run are never rebuilt.
    */
   private Boolean _executionStarted = false;
   private BaseCommandSpec _rootSpec;
   private DataService _dataService;
   private CommandFactory _commandFactory;
   private Queue<BaseCommand> _pendingCommands;
   private List<BaseCommand> _runningCommands;
   private List<BaseCommand> _completeCommands;
   private OperationResult _result;
   private List<Exception> _commandErrors;
   private long _pollInterval; // msec
   /**
    * A set, so an entity created or mutated by several commands is reported only once.
    */
   private Set<ManagedObjectReference> _affectedEntities;

   /**
    * Delegates with a fresh result, so getResult never returns null.
    */
   public CommandExecutionEngine(BaseCommandSpec rootSpec,
         DataService dataService, CommandFactory commandFactory) {

      this(rootSpec, dataService, commandFactory, new OperationResult());
   }

   /**
    * rootSpec is not checked here; a null root only yields a warning and an empty run once execute
    * builds the root command.
    */
   public CommandExecutionEngine(BaseCommandSpec rootSpec,
         DataService dataService, CommandFactory commandFactory,
         OperationResult result) {

      _rootSpec = rootSpec;

      if (dataService == null) {
         throw new IllegalArgumentException(
               "Invalid argument: dataService can't be null!");
      }

      if (commandFactory == null) {
         throw new IllegalArgumentException(
               "Invalid argument: commandFactory can't be null!");
      }

      _dataService = dataService;
      _commandFactory = commandFactory;
      _pollInterval = DEFAULT_POLL_INTERVAL;

      // A caller may pass its own result to have the engine fill it; null falls back to a new one.
      if (result != null) {
         _result = result;
      } else {
         _result = new OperationResult();
      }
   }

   public void execute() {
      // The lists are created only in execute, so getters that read them must not be called before
      // it.
      if (_executionStarted) {
         return;
      }
      _executionStarted = true;
      // Random id that ties the start, error and finish log lines of one run together.
      UUID executionUuid = UUID.randomUUID();
      if (_logger.isInfoEnabled()) {
         _logger.info(String.format("Running command tree execution {%s}",
               executionUuid.toString()));
      }
      if (_logger.isDebugEnabled()) {
         _logger.debug(String.format("Executing command tree for spec%n%s",
               CommandDebugUtil.dumpCommandSpec(_rootSpec, true)));
      }
      try {
         // Must run first: every later step and processResult read these lists.
         initEngine();

         // create and run the root command
         _pendingCommands.addAll(getCommandFromSpec(new BaseCommandSpec[] { _rootSpec },
               null));

         // Loops until nothing is queued or running; each pass starts commands, sleeps one poll
         // interval, refreshes progress and then collects finished commands, so a command started
         // in a pass is first checked after that sleep. A dependent spec joins the queue only
         // after its parent is seen as succeeded, so it waits at least one more pass.
         while (!_pendingCommands.isEmpty() || !_runningCommands.isEmpty()) {
            // run eligible commands
            runPendingCommands();

            // poll progress on running commands
            Thread.sleep(_pollInterval);
            updateRunningCommandsProgress();

            // take completed commands off runningCommands and enqueue the
            // eligible commands
            processCompleteCommands();
         }
      } catch (Exception ex) {
         if (_logger.isErrorEnabled()) {
            String message = String.format(
                  "Generic error in command tree execution {%s} for spec:%n%s",
                  executionUuid.toString(),
                  CommandDebugUtil.dumpCommandSpec(_rootSpec, true));

            _logger.error(message, ex);
         }
         // observe the operation has an error
         _result.error = MixedUtil.getMethodFault(ex);
         // Any exception, including an interrupted sleep, ends the loop, and the interrupt flag is
         // restored for the caller. processResult still runs afterwards, and when a command failed
         // it replaces the error set here.
         if (ex instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
      }

      // build result for the operation
      processResult();

      if (_logger.isInfoEnabled()) {
         _logger.info(String.format("Finished command tree execution {%s}",
               executionUuid.toString()));
      }
   }

   /**
    * Commands leave the queue in FIFO order. A command whose run throws never enters the running
    * list, so it does not use up a slot.
    */
   private void runPendingCommands() throws Exception {
      while (!_pendingCommands.isEmpty()
            && _runningCommands.size() < DEFAULT_MAX_NUMBER_OF_PARALLEL_TASKS) {

         // Computed before the command runs, so it is true only for the very first command taken
         // from the queue in this execution, the root.
         boolean isFirstCommand = _completeCommands.isEmpty()
               && _runningCommands.isEmpty();
         BaseCommand newCommand = _pendingCommands.remove();
         try {
            runCommand(newCommand);

            // For multi-task operations, set result entity to the entity
            // mutated by the first task
            if (isFirstCommand) {
               // Read right after run returns, so the root's mutatedMor counts only if its run set
               // it; a later value is not copied here.
               _result.entity = newCommand.runtimeInfo.mutatedMor;
            }
         } catch (Exception ex) {
            // The exception stays inside this command: the loop carries on with the other queued
            // commands.
            failCommand(newCommand, ex);
         }
      }
   }

   public OperationResult getResult() {
      return _result;
   }

   /**
    * Read-only view built by processResult; it is null until execute has run.
    */
   public Collection<Exception> getCommandExecutionErrors() {
      return Collections.unmodifiableCollection(_commandErrors);
   }

   /**
    * False while commands are still pending or running, as after an aborted execute; otherwise
    * looks at completed commands, so it returns true when none completed. Call it after execute,
    * once the lists exist.
    */
   public boolean isExecutionSuccessful() {
      if (!_pendingCommands.isEmpty() || !_runningCommands.isEmpty()) {
         return false;
      }
      for (BaseCommand c : _completeCommands) {
         if (c.runtimeInfo.state != CommandState.SUCCEEDED) {
            return false;
         }
      }

      return true;
   }

   /**
    * Converts to milliseconds with truncation, for example 2 SECONDS gives 2000 and 500
    * MICROSECONDS gives 0, which makes each poll sleep zero.
    */
   @VisibleForTesting
   void setPoolInterval(long value, TimeUnit timeUnit) {
      _pollInterval = TimeUnit.MILLISECONDS.convert(value, timeUnit);
   }

   private void initEngine() {
      _pendingCommands = new LinkedList<BaseCommand>();
      _runningCommands = new ArrayList<BaseCommand>();
      _completeCommands = new ArrayList<BaseCommand>();
      _affectedEntities = new HashSet<ManagedObjectReference>();
   }

   /**
    * Creates one command per spec with the given parent; null specs and specs the factory rejects
    * by returning null are skipped with a warning, so the list can be shorter than the array or
    * empty.
    */
   private List<BaseCommand> getCommandFromSpec(BaseCommandSpec[] spec,
         BaseCommand parentCommand) {
      // Null here, not an empty list, so a caller that may pass an empty array must check before
      // addAll.
      if ((spec == null) || (spec.length == 0)) {
         return null;
      }

      List<BaseCommand> commands = new ArrayList<BaseCommand>();

      for (int i = 0; i < spec.length; i++) {
         if (spec[i] == null) {
            _logger.warn("Empty command specification is not expected");
            continue;
         }

         BaseCommand command = _commandFactory.createCommand(spec[i],
               parentCommand, _dataService);

         if (command != null) {
            commands.add(command);
         } else {
            _logger
                  .warn("Command cannot be created for command specification: "
                        + spec[i].toString());
         }
      }

      return commands;
   }

   /**
    * The command joins the running list only after run returns normally; if run throws, the caller
    * fails it instead.
    */
   private void runCommand(final BaseCommand command) throws Exception {
      command.run();
      _runningCommands.add(command);
   }

   /**
    * Puts the command straight on the complete list with state FAILED, bypassing the running list,
    * so its created or mutated entities are not collected and its dependents are never queued.
    */
   private void failCommand(final BaseCommand command, final Exception ex) {
      if (_logger.isErrorEnabled()) {
         String specDump = CommandDebugUtil.dumpCommandSpec(
               command.getCommandSpec(), false);
         String message = String.format(
               "Error thrown while executing command:%n%s%n", specDump);
         _logger.error(message, ex);
      }
      command.runtimeInfo.state = CommandState.FAILED;
      command.runtimeInfo.error = ex;
      _completeCommands.add(command);
   }

   /**
    * Used for task commands whose launch produced no task, since there is nothing to query for
    * them.
    */
   private void succeedCommandDueToMissingTask(final BaseCommand command) {
      _logger
            .info(String.format(
                  "Task object is missing from the command. Assuming command is success!\n--> commandSpec =  %s",
                  ObjectUtil.prettyPrint(command.getCommandSpec())));

      command.runtimeInfo.state = CommandState.SUCCEEDED;
   }

   private List<TaskCommand> getRunningTaskCommands() {
      List<TaskCommand> commands = new LinkedList<TaskCommand>();

      if (_runningCommands != null) {
         for (BaseCommand c : _runningCommands) {
            if (c instanceof TaskCommand) {
               commands.add((TaskCommand) c);
            }
         }
      }

      return commands;
   }

   private List<FutureCommand> getRunningFutureCommands() {
      List<FutureCommand> commands = new LinkedList<FutureCommand>();

      if (_runningCommands != null) {
         for (BaseCommand c : _runningCommands) {
            if (c instanceof FutureCommand) {
               commands.add((FutureCommand) c);
            }
         }
      }

      return commands;
   }

   /**
    * Task commands are refreshed first, then future commands; state changed here is picked up by
    * processCompleteCommands in the same pass.
    */
   private void updateRunningCommandsProgress() {
      updateRunningTaskCommandsProgress();
      updateRunningFutureTaskCommandsProgress();
   }

   /**
    * Commands with no task are marked succeeded and left out of the reference map, so only real
    * task references go into the query.
    */
   private void updateRunningTaskCommandsProgress() {
      List<TaskCommand> taskCommands = getRunningTaskCommands();
      if (taskCommands.isEmpty()) {
         return;
      }

      // Task commands without a task are succeeded right away
      updateRunningTaskCommandsProgressForNullTasks(taskCommands);

      // Maintain a map of MOR values of the tasks of all the running commands
      // so we can refer to find the task commands by their MOR
      Map<ManagedObjectReference, TaskCommand> morCommandMap = buildTaskCommandByMorMap(taskCommands);

      // If the batch query throws, no task command changes this pass and all are queried again on
      // the next poll; their missing-info counters are not advanced.
      try {
         Map<ManagedObjectReference, TaskInfo> taskInfoMap = retrieveTaskInfos(morCommandMap
               .keySet());

         // update running task commands's state
         // All the remaining running task commands have valid task references
         for (Map.Entry<ManagedObjectReference, TaskInfo> entry : taskInfoMap
               .entrySet()) {
            // Only tasks present in the query result reach updateRuntimeInfo: one returned with a
            // null info counts as a miss there, while one absent from the result is not touched
            // this pass.
            ManagedObjectReference mor = entry.getKey();
            TaskCommand taskCommand = morCommandMap.get(mor);
            TaskInfo taskInfo = entry.getValue();

            // NOTE:
            // when the taskInfo object is missing from the server, it doesn't
            // mean the task completed successfully, but the command will
            // assume success after repeated misses.
            if (taskCommand != null) {
               taskCommand.updateRuntimeInfo(taskInfo);
            }
         }
      } catch (Exception ex) {
         // When the data was not retrieved, the running commands are not
         // updated and they will be attempted again in the next poll
         _logger.error("Data for running tasks' state was not retrieved!", ex);
      }
   }

   private void updateRunningTaskCommandsProgressForNullTasks(
         List<TaskCommand> taskCommands) {
      // Special case is when the task command has no task at all,
      // succeed it.
      for (TaskCommand taskCommand : taskCommands) {
         Task task = taskCommand.getTask();
         if (task == null) {
            succeedCommandDueToMissingTask(taskCommand);
         }
      }
   }

   /**
    * Returns null only for a null collection; an empty or null query result gives an empty map.
    */
   private Map<ManagedObjectReference, TaskInfo> retrieveTaskInfos(
         Collection<ManagedObjectReference> moRefList) throws Exception {

      if (moRefList == null) {
         return null;
      }

      // Refresh tasks' state
      ManagedObjectReference[] moRefs = moRefList
            .toArray(new ManagedObjectReference[moRefList.size()]);

      // One query for the "info" property of all tasks at once, rather than one round trip per
      // task.
      PropertyValue[] result = QueryUtil.getProperty(_dataService, moRefs,
            "info");

      Map<ManagedObjectReference, TaskInfo> map = new HashMap<ManagedObjectReference, TaskInfo>();
      if (result != null) {
         for (PropertyValue pv : result) {
            ManagedObjectReference mor = (ManagedObjectReference) pv.resourceObject;
            TaskInfo taskInfo = (TaskInfo) pv.value;

            map.put(mor, taskInfo);
         }
      }

      return map;
   }

   /**
    * Each running future command refreshes its own state; no shared query is involved.
    */
   private void updateRunningFutureTaskCommandsProgress() {
      List<FutureCommand> futureCommands = getRunningFutureCommands();

      for (FutureCommand futureCommand : futureCommands) {
         futureCommand.updateRuntimeInfo();
      }
   }

   /**
    * Keyed by task reference, so if two commands hold the same reference the later one in the list
    * replaces the earlier and only it receives updates.
    */
   private Map<ManagedObjectReference, TaskCommand> buildTaskCommandByMorMap(
         final List<TaskCommand> taskCommands) {
      Map<ManagedObjectReference, TaskCommand> morCommandMap = new HashMap<ManagedObjectReference, TaskCommand>();
      for (TaskCommand taskCommand : taskCommands) {
         Task task = taskCommand.getTask();
         if (task != null) {
            morCommandMap.put(task._getRef(), taskCommand);
         }
      }
      return morCommandMap;
   }

   /**
    * Finished commands keep their finishing order on the complete list, and aggregateTasks later
    * relies on that order.
    */
   private void processCompleteCommands() {
      // Update runningCommands to move out the completed commands
      List<BaseCommand> completeCommands = removeCompleteCommands();

      // Parse out new commands which are dependent on the completed commands
      // and enqueue them..
      if (completeCommands.size() > 0) {
         for (BaseCommand completeCommand : completeCommands) {

            _completeCommands.add(completeCommand);

            // Only a succeeded command releases its dependents: below a failed or otherwise
            // finished command the whole subtree is never created or run.
            if (completeCommand.runtimeInfo.state == CommandState.SUCCEEDED) {
               enqueueDependentCommands(completeCommand);
            }
         }
      }

      return;
   }

   /**
    * The finished command is passed as parent, so a factory using resolveCommandSpec can fill a
    * spec with no mor from the parent's createdMor, then mutatedMor, then the parent spec's mor.
    */
   private void enqueueDependentCommands(final BaseCommand completeCommand) {
      BaseCommandSpec commandSpec = completeCommand.getCommandSpec();
      BaseCommandSpec[] dependentSpecs = commandSpec.dependentSpecs;

      if (dependentSpecs != null) {
         // New commands go to the back of the queue, so dependents run after commands already
         // waiting.
         List<BaseCommand> nextCommands = getCommandFromSpec(dependentSpecs,
               completeCommand);
         if (nextCommands != null) {
            _pendingCommands.addAll(nextCommands);
         }
      }
   }

   /**
    * Finished commands are collected first and removed afterwards, since removing from the list
    * while iterating over it would fail.
    */
   private List<BaseCommand> removeCompleteCommands() {
      List<BaseCommand> completeCommands = new LinkedList<BaseCommand>();

      for (BaseCommand command : _runningCommands) {
         if (command.isComplete()) {
            completeCommands.add(command);

            // Entities are recorded only for commands that finish through the running list.
            if (command.runtimeInfo != null) {
               if (command.runtimeInfo.createdMor != null) {
                  _affectedEntities.add(command.runtimeInfo.createdMor);
               }

               if (command.runtimeInfo.mutatedMor != null) {
                  _affectedEntities.add(command.runtimeInfo.mutatedMor);
               }
            }
         }
      }

      if (completeCommands.size() > 0) {
         _runningCommands.removeAll(completeCommands);
      }

      return completeCommands;
   }

   /**
    * Errors come first so the result error is settled before entities and the task are added.
    */
   private void processResult() {
      aggregateCommandErrors();
      aggregateAffectedEntities();
      aggregateTasks();
   }

   /**
    * Commands in states other than FAILED or SUCCEEDED count toward neither case.
    */
   private void aggregateCommandErrors() {
      boolean successfulTasksFound = false;
      _commandErrors = new ArrayList<Exception>();
      for (BaseCommand command : _completeCommands) {
         if (command.runtimeInfo.state == CommandState.FAILED) {
            _commandErrors.add(MixedUtil
                  .getMethodFault(command.runtimeInfo.error));
         } else if (command.runtimeInfo.state == CommandState.SUCCEEDED) {
            successfulTasksFound = true;
         }
      }

      // With no failed command the error left by execute, if any, is kept.
      if (!_commandErrors.isEmpty()) {
         // If every finished command failed, the first failure in completion order is reported.
         // If, say, one of three failed and two succeeded, a generic localized message replaces
         // the specific errors, which stay available through getCommandExecutionErrors.
         if (!successfulTasksFound) {
            _result.error = MixedUtil.getMethodFault(_commandErrors.get(0));
         } else {
            // Partial failure: report a generic nested command error
            String message = ServerModulesCommonUtil
                  .text("commandExecutionEngine.nestedCommandErrorMessage");
            _result.error = MixedUtil.getMethodFault(new Exception(message));
         }
      }
   }

   /**
    * The effect is set only when at least one entity was recorded; HashSet iteration gives no
    * defined order to the array.
    */
   private void aggregateAffectedEntities() {
      // aggregate the affected entities
      if (_affectedEntities != null && _affectedEntities.size() > 0) {
         OperationEffect operationEffect = new OperationEffect();
         operationEffect.affectedEntites = _affectedEntities
               .toArray(new Object[_affectedEntities.size()]);
         _result.effect = operationEffect;
      }
   }

   /**
    * Scans the complete list in completion order; non-task commands are skipped.
    */
   private void aggregateTasks() {
      // try first command which is marked as result task provider and has a
      // non-null task
      ManagedObjectReference taskRef = null;
      TaskCommand lastCommand = null;
      for (BaseCommand command : _completeCommands) {
         if (!(command instanceof TaskCommand)) {
            continue;
         }

         // Tracks the latest task command seen; after a full scan without a match it is the last
         // task command of the run.
         lastCommand = (TaskCommand) command;
         if (command.getCommandSpec() != null
               && command.getCommandSpec().isResultTaskProvider
               && lastCommand.getTask() != null) {
            taskRef = lastCommand.getTask()._getRef();
            break;
         }
      }

      // otherwise use the task of the last task command, or leave
      // result.task property null

      if (taskRef != null) {
         _result.task = taskRef;
      } else if (lastCommand != null && lastCommand.getTask() != null) {
         // Fallback to the last task command only. If that one has no task, the result task stays
         // unset even when an earlier task command had one; for example with tasks T1 and then a
         // null task, no task is reported.
         _result.task = lastCommand.getTask()._getRef();
      }
   }
}
