package com.vmware.vsphere.client.common.compositecommand;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.networking.util.I18nUtil;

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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CommandExecutionEngine orchestrates the execution of commands - starts
 * and monitors them, starts the dependent commands, when the initial command
 * completes (enqueues corresponding command).
 * 
 */
public class CommandExecutionEngine {

   private static final Log _logger = LogFactory
            .getLog(CommandExecutionEngine.class);

   /**
    * At most this many commands sit in _runningCommands at once; the rest wait in _pendingCommands
    * until a poll frees a slot.
    */
   private static final int DEFAULT_MAX_NUMBER_OF_PARALLEL_TASKS = 4;

   /**
    * The polling interval when waiting for task to complete. (in milliseconds)
    */
   private static final int DEFAULT_POLL_INTERVAL = 1000;

   /**
    * The root spec is the spec that describes the root command in the tree 
    * (the command that is actually entry point).
    */
   private BaseCommandSpec _rootSpec;

   private DataService _dataService;

   private CommandFactory _commandFactory;

   /**
    * Set by the first execute() call and never reset, so each engine runs its tree once.
    */
   private Boolean _executionStarted = false;

   private Queue<BaseCommand> _pendingCommands;

   private List<BaseCommand> _runningCommands;

   private List<BaseCommand> _completeCommands;

   private OperationResult _result;

   private List<Exception> _commandErrors;
   
   private Set<ManagedObjectReference> _affectedEntities;

   /**
    * 
    * Initializes a new instance of the CommandExecutionEngine class.
    * 
    * @param rootSpec
    *           The root spec.
    * @param dataService
    *           The data service.
    * @param commandFactory
    *           The command factory.
    * @param result
    *           The result. Optional argument - the value might be set or null.
    * @throws IllegalArgumentException
    *            when the dataService or commandFactory arguments is null;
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
      // A null result is replaced with a fresh one, so _result is never null inside the engine.
      if (result != null) {
         _result = result;
      } else {
         _result = new OperationResult();
      }
   }

   /**
    * 
    * Initializes a new instance of the CommandExecutionEngine class.
    * 
    * @param rootSpec
    *           The root spec.
    * @param dataService
    *           The data service.
    * @param commandFactory
    *           The command factory.
    */
   public CommandExecutionEngine(BaseCommandSpec rootSpec,
            DataService dataService, CommandFactory commandFactory) {
      this(rootSpec, dataService, commandFactory, new OperationResult());
   }

   /**
    * Executes the command tree.
    */
   public void execute() {

      if (_executionStarted) {
         // The execution engine is based on one time execution. A new engine
         // should be created to run another command.
         return;
      }

      // indicate to the engine, that an execution is in progress
      _executionStarted = true;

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
         // initialize execution engine
         initEngine();

         // Only the root is queued here; dependent specs become commands later, after their parent
         // succeeds. A null root spec or a factory returning null yields an empty list, so the
         // loop below never runs.
         _pendingCommands.addAll(getCommandFromSpec(
                  new BaseCommandSpec[] { _rootSpec }, null));

         // Ends when nothing is queued or running. Commands that fail to start go straight to the
         // complete list, so they never hold the loop open.
         while (!_pendingCommands.isEmpty() || !_runningCommands.isEmpty()) {
            // trigger execution of commands until the limit of parallel 
            // running commands is reached. After that check on running commands
            // status before continue the execution
            runPendingCommands();
            
            // The sleep sits between starting and polling, so every level of the tree costs at
            // least one interval: a chain of three dependent commands takes at least 3 seconds.
            Thread.sleep(DEFAULT_POLL_INTERVAL);

            updateRunningCommandsProgress();

            // remove complete commands and queue their dependents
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
         // Any exception here, including an interrupt during the sleep, stops the loop without
         // waiting for running commands. processResult below still runs and replaces this error if
         // any command had already failed.
         _result.error = MixedUtil.getMethodFault(ex); 
         if (ex instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
      }

      // set result
      processResult();

      if (_logger.isInfoEnabled()) {
         _logger.info(String.format("Finished command tree execution {%s}",
                  executionUuid.toString()));
      }
   }

   /**
    * Trigger execution of pending commands until the maximal number of running
    * commands is reached. If a command cannot be started, it is marked as failed,
    * however no exception is thrown from this method.
    * 
    * @throws Exception 
    *         In most of the cases it is a RuntimeException. In case that 
    *         message formatting throws exception or in case something unexpected
    *         happens - the exception is propagated up the call stack.
    */
   private void runPendingCommands() throws Exception {
      while (!_pendingCommands.isEmpty() 
            && _runningCommands.size() < DEFAULT_MAX_NUMBER_OF_PARALLEL_TASKS) {
         
         // True only for the very first command taken from the queue. If that one fails to start
         // it lands in _completeCommands, so no later command sets the result entity.
         boolean isFirstCommand = _completeCommands.isEmpty() 
               && _runningCommands.isEmpty();
         
         BaseCommand newCommand = _pendingCommands.remove();
         
         try {
            // The command joins _runningCommands only after run() and the task lookup succeed; a
            // throw sends it to failCommand, which marks it FAILED and completes it, so its
            // dependents are never queued.
            runCommand(newCommand);
            // the MOR of the first command in the chain is considered to be 
            // the entity affected by the operation.
            if (isFirstCommand) {
               _result.entity = newCommand.runtimeInfo.mutatedMor;
            }
         } catch (Exception ex) {
            failCommand(newCommand, ex);
         }
      }
   }

   public OperationResult getResult() {
      return _result;
   }

   /**
    * Valid only after execute() has finished; the list is assigned in processResult.
    */
   public Collection<Exception> getCommandExecutionErrors() {
      return Collections.unmodifiableCollection(_commandErrors);
   }

   /**
    * 
    * @return True if and only if all commands from the execution chain
    *         succeeded.
    */
   public boolean isExecutionSuccessful() {
      // Needs execute() to have run, since the list is created then. Dependents of a failed
      // command never start and are not checked; an empty tree counts as success.
      if (!_pendingCommands.isEmpty() || !_runningCommands.isEmpty()) {
         return false;
      }
      for (BaseCommand command : _completeCommands) {
         if (command.runtimeInfo.state != CommandState.SUCCEEDED) {
            return false;
         }
      }

      return true;
   }

   /**
    * 
    * Initializes all needed members before the execution can be started.
    * 
    */
   private void initEngine() {

      _pendingCommands = new LinkedList<BaseCommand>();
      _runningCommands = new ArrayList<BaseCommand>();
      _completeCommands = new ArrayList<BaseCommand>();
      _affectedEntities = new HashSet<ManagedObjectReference>();
   }

   /**
    * 
    * Create commands from the specs and return the List of the commands.
    * 
    * If the commandFactory fails to get command for one of the specs in the
    * spec array, it will not be included in the result list, but a warning will
    * be logged.
    * 
    * @param spec
    *           An array of specs that identify the commands to be created.
    * @param parentCommand The parent command to the commands being created. If
    * parentCommand is null, it indicates that we are creating a command at the
    * root level.
    * @return A List containing the created commands, or null if no specs are given.
    */
   private List<BaseCommand> getCommandFromSpec(BaseCommandSpec[] spec,
            BaseCommand parentCommand) {
      // Null only for a missing or empty array; when every entry is null or rejected by the
      // factory the result is an empty, non-null list.
      if (spec == null || spec.length == 0) {
         return null;
      }

      List<BaseCommand> commands = new ArrayList<BaseCommand>();

      for (int i = 0; i < spec.length; i++) {
         if (spec[i] == null) {
            _logger.warn("Empty command specification is not expected");
         } else {
            BaseCommand command = _commandFactory.createCommand(
                     spec[i], parentCommand, _dataService);
            if (command != null) {
               commands.add(command);
            } else {
               _logger.warn("Command cannot be created for command specification: " 
                     + spec[i].toString());
            }
         }
      }
      return commands;
   }

   private void runCommand(BaseCommand command) throws Exception {
      command.run();

      if (command instanceof TaskCommand) {
         // Overwritten by every task command started, so it ends up holding the task of the last
         // one launched.
         _result.task = ((TaskCommand) command).getTask()._getRef();
      }

      _runningCommands.add(command);
   }

   private void failCommand(BaseCommand command, Exception ex) {
      if (_logger.isErrorEnabled()) {
         String specDump = CommandDebugUtil.dumpCommandSpec(command
                  .getCommandSpec(), false);
         String message = String.format(
                  "Error thrown while executing command:%n%s%n", specDump);
         _logger.error(message, ex);
      }

      command.runtimeInfo.state = CommandState.FAILED;
      command.runtimeInfo.error = ex;

      _completeCommands.add(command);
   }

   private List<TaskCommand> getRunningTaskCommands() {
      List<TaskCommand> commands = new LinkedList<TaskCommand>();
      if (_runningCommands != null) {
         for (BaseCommand command : _runningCommands) {
            if (command instanceof TaskCommand) {
               commands.add((TaskCommand) command);
            }
         }
      }

      return commands;
   }
   
   private List<FutureCommand> getRunningFutureCommands() {
      List<FutureCommand> commands = new LinkedList<FutureCommand>();
      if (_runningCommands != null) {
         for (BaseCommand command : _runningCommands) {
            if (command instanceof FutureCommand) {
               commands.add((FutureCommand) command);
            }
         }
      }

      return commands;
   }

   private void updateRunningCommandsProgress() {
      updateRunningTaskCommandsProgress();
      updateRunningFutureTaskCommandsProgress();
   }
   
   private void updateRunningTaskCommandsProgress() {
      List<TaskCommand> taskCommands = getRunningTaskCommands();
      if (!taskCommands.isEmpty()) {
         Map<ManagedObjectReference, TaskCommand> morCommandMap = 
               buildTaskCommandByMorMap(taskCommands);
         // A failed retrieval is only logged; the task commands keep their previous state and are
         // queried again on the next poll.
         try {
            Map<ManagedObjectReference, TaskInfo> taskInfoMap = 
                  retrieveTaskInfos(morCommandMap.keySet());

            for (Map.Entry<ManagedObjectReference, TaskInfo> entry : taskInfoMap
                     .entrySet()) {
               ManagedObjectReference mor = entry.getKey();
               TaskCommand taskCommand = morCommandMap.get(mor);

               TaskInfo taskInfo = entry.getValue();
               // Tasks absent from the query result, or with no info, keep their previous runtime
               // info until a later poll.
               if (taskCommand != null && taskInfo != null) {
                  taskCommand.updateRuntimeInfo(taskInfo);
               }
            }
         } catch (Exception ex) {
            _logger.error("Data for running tasks' state was not retrieved!", ex);
         }
      }
   }
   
   private Map<ManagedObjectReference, TaskInfo> retrieveTaskInfos(
         Collection<ManagedObjectReference> moRefList) throws Exception {
      if (moRefList == null) {
         return null;
      }

      ManagedObjectReference[] moRefs = moRefList
               .toArray(new ManagedObjectReference[moRefList.size()]);

      // One batched query for the "info" property of all running tasks rather than one call per
      // task.
      PropertyValue[] result = QueryUtil.getProperty(_dataService, moRefs,
               "info");

      Map<ManagedObjectReference, TaskInfo> map = 
            new HashMap<ManagedObjectReference, TaskInfo>();

      if (result != null) {
         for (PropertyValue pv : result) {
            ManagedObjectReference mor = (ManagedObjectReference) pv.resourceObject;
            TaskInfo taskInfo = (TaskInfo) pv.value;

            map.put(mor, taskInfo);
         }
      }

      return map;
   }
   
   private void updateRunningFutureTaskCommandsProgress() {
      List<FutureCommand> futureCommands = getRunningFutureCommands();
      for (FutureCommand futureCommand : futureCommands) {
         futureCommand.updateRuntimeInfo();
      }
   }

   private Map<ManagedObjectReference, TaskCommand> buildTaskCommandByMorMap(
         List<TaskCommand> taskCommands) {
      Map<ManagedObjectReference, TaskCommand> morCommandMap = 
            new HashMap<ManagedObjectReference, TaskCommand>();
      for (TaskCommand taskCommand : taskCommands) {
         Task task = taskCommand.getTask();
         if (task != null) {
            morCommandMap.put(task._getRef(), taskCommand);
         }
      }

      return morCommandMap;
   }
   
   private void processCompleteCommands() {
      List<BaseCommand> completeCommands = removeCompleteCommands();

      if (completeCommands.size() > 0) {
         for (BaseCommand command : completeCommands) {
            // Every finished command is recorded, but only SUCCEEDED ones queue their dependents;
            // any other state ends that branch of the tree.
            _completeCommands.add(command);

            if (command.runtimeInfo.state == CommandState.SUCCEEDED) {
               enqueueDependentCommands(command);
            }
         }
      }
   }
   
   private void enqueueDependentCommands(BaseCommand command) {
      BaseCommandSpec[] dependentSpecs = command.getCommandSpec().dependentSpecs;
      if (dependentSpecs != null) {
         List<BaseCommand> nextCommands = getCommandFromSpec(dependentSpecs,
                  command);

         if (nextCommands != null) {
            _pendingCommands.addAll(nextCommands);
         }
      }
   }
   
   private List<BaseCommand> removeCompleteCommands() {
      List<BaseCommand> completeCommands = new LinkedList<BaseCommand>();
      for (BaseCommand command : _runningCommands) {
         if (command.isComplete()) {
            completeCommands.add(command);
            
            // Created and mutated MORs are collected whether the command succeeded or not;
            // commands failed in failCommand never reach here and add nothing.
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
         // Removed after the loop, since removing while iterating _runningCommands would throw
         // ConcurrentModificationException.
         _runningCommands.removeAll(completeCommands);
      }

      return completeCommands;
   }

   /**
    * 
    * Analyze _completeCommands and prepare identified errors to be stored in
    * the _commandErrors member. Other execution results are aggregated and 
    * stored in {@link #_result}.
    * 
    */
   private void processResult() {      
      aggregateCommandErrors();
      aggregateAffectedEntities();
   }

   /**
    * 
    * Goes through {@link #_completeCommands} and aggregates the errors of all
    * failed commands into the {@link #_commandErrors} list. If at least one
    * command in the operations tree succeeded, the result error holds only one
    * generic message. If no command succeeded, the result error is the error
    * of the first failed command.
    * 
    */
   private void aggregateCommandErrors() {
      boolean successfulTasksFound = false;
      _commandErrors = new ArrayList<Exception>();

      // Example: with two FAILED and one SUCCEEDED command, _commandErrors holds two faults and
      // the result error is the generic message; with two FAILED and none succeeded it is the
      // first failure's fault.
      for (BaseCommand command : _completeCommands) {
         if (command.runtimeInfo.state == CommandState.FAILED) {
            _commandErrors.add(
                  MixedUtil.getMethodFault(command.runtimeInfo.error));
         } else if (command.runtimeInfo.state == CommandState.SUCCEEDED) {
            successfulTasksFound = true;
         }
      }

      // With no failed commands the result error is left as is, which keeps any error set in the
      // catch block of execute().
      if (!_commandErrors.isEmpty()) {
         if (!successfulTasksFound) {
            _result.error = MixedUtil.getMethodFault(_commandErrors.get(0));
         } else {
            String message = I18nUtil
                     .text("commandExecutionEngine.nestedCommandErrorMessage");
            _result.error = MixedUtil.getMethodFault(new Exception(message)); 
         }
      }
   }
   
   private void aggregateAffectedEntities() {
      // The effect is set only when something was affected; the set drops duplicate MORs and its
      // array order is not defined.
      if (_affectedEntities != null && _affectedEntities.size() > 0) {
         OperationEffect operationEffect = new OperationEffect();
         operationEffect.affectedEntites = 
               _affectedEntities.toArray(new Object[_affectedEntities.size()]);
         
         _result.effect = operationEffect;
      }
   }
}
