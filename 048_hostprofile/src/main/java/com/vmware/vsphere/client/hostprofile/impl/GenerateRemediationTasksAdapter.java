/*
 * Supplies the hostProfileRemediationTasks property for HostSystem objects by asking a vCenter
 * profile manager to generate a remediation task list from a host execute result that the caller
 * passes in. getProperties reads the per-host execute results from the request parameters and
 * resolves a fallback profile manager. It then builds one deferred Callable per valid host through
 * getRemediationTasks and runs them together on the shared thread pool. A second pass over the
 * same hosts pairs each result with its host by position. A host whose generation fails gets a
 * MethodFault on its RemediationTaskListData, and the same fault is gathered into a
 * CompositeException on the ResultSet.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.profile.host.ExecuteResult;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vim.profile.host.ProfileManager.ConfigTaskList;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil.TaskResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.hostprofile.data.ExecuteResultWrapper;
import com.vmware.vsphere.client.hostprofile.data.RemediationTaskListData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenerateRemediationTasksAdapter implements
      PropertyProviderAdapter {
   private static final Log _logger = LogFactory
         .getLog(GenerateRemediationTasksAdapter.class);
   /**
    * Serves both as the single property registered for HostSystem and as the parameter name that
    * getPropertyParameter matches.
    */
   private static final String REMEDIATION_TASKS_PROPERTY = "hostProfileRemediationTasks";

   private DataService _dataService;
   private TaskMonitor _taskMonitor;
   /**
    * Runs the per-host Callables built in getProperties.
    */
   private ThreadPoolExecutor _threadPool;

   public GenerateRemediationTasksAdapter(
         DataServiceExtensionRegistry hostExtReg,
         DataService dataService, ThreadPoolExecutor threadPool, 
         TaskMonitor taskMonitor) {
      // Registration declares one HostSystem property; the other fields are assigned only after
      // it.
      hostExtReg.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
      _threadPool = threadPool;
      _taskMonitor = taskMonitor;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo hostTypeInfo = new TypeInfo();
      hostTypeInfo.type = HostSystem.class.getSimpleName();
      hostTypeInfo.properties = new String[] { REMEDIATION_TASKS_PROPERTY };

      return new TypeInfo[] { hostTypeInfo };
   }

   private static PropertyValue buildPropertyValue(Object provider,
         String propertyName, Object propertyValue) {
      PropertyValue property = new PropertyValue();
      property.resourceObject = provider;
      property.propertyName = propertyName;
      property.value = propertyValue;

      return property;
   }

   private static ResultItem buildResultItem(ManagedObjectReference host,
         PropertyValue[] properties) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = host;
      resultItem.properties = properties;
      return resultItem;
   }

   /**
    * Returns the first Map-typed parameter attached to the remediation property, without checking
    * its entry types. Its keys are host reference strings in the ManagedObjectUtil.morefToString
    * form. When no such parameter exists, an empty map is returned, so every host later gets a
    * null execute result and an empty task list instead of an error.
    */
   private static Map<String, ExecuteResultWrapper> getPropertyParameter(
         PropertySpec[] specs) {
      // parameters are not used in this query, except for
      // the host execution results parameter
      for (PropertySpec propertySpec : specs) {
         for (ParameterSpec parameterSpec : propertySpec.parameters) {
            String propertyName = parameterSpec.propertyName;
            if (REMEDIATION_TASKS_PROPERTY.equals(propertyName)) {
               Object parameter = parameterSpec.parameter;
               if (parameter instanceof Map<?, ?>) {
                  return (Map<String, ExecuteResultWrapper>) parameter;
               }
            }
         }
      }
      _logger.warn("Could not find host execution results parameter");
      return new HashMap<String, ExecuteResultWrapper>();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vise.data.query.PropertyProviderAdapter#getProperties(com
    * .vmware.vise.data.query.PropertyRequestSpec)
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
      Validate.notNull(propertyRequest);

      Object[] hosts = propertyRequest.objects;
      PropertySpec[] properties = propertyRequest.properties;

      Map<String, ExecuteResultWrapper> executionResults = getPropertyParameter(properties);
      // One slot per requested object; invalid objects add no Callable, so the list may be shorter
      // than hosts.
      List<Callable<ConfigTaskList>> taskRequests = new ArrayList<Callable<ConfigTaskList>>(
            hosts.length);

      // The manager of the first valid host whose server lookup succeeds. Each host below uses the
      // manager of its own server, falling back to this one when that lookup fails.
      ProfileManager profileManager = null;
      // extract the profile manager for the vim server
      for (Object object : hosts) {
         // Only a reference whose type is HostSystem is asked for its server's manager; a failed
         // lookup moves on to the next host.
         if (isValidHostReference(object)) {
            try {
               String guid = ((ManagedObjectReference) object).getServerGuid();
               profileManager = HostProfileUtils.getProfileManager(guid);
               break;
            } catch (Exception e) {
               // ok to swallow. this is just an extra data fetcher; the
               // check for validity of inputs is done later on
            }
         }
      }
      // With no valid host, including an empty objects array, or with every lookup failing, the
      // whole request fails instead of returning an empty result.
      if (profileManager == null) {
         String errMsg = I18nUtil.getLocalizedString("profile.error.invalidArguments");
         throw new RuntimeException(errMsg);
      }

      for (Object object : hosts) {
         if (!isValidHostReference(object)) {
            _logger.info("The object[" + object
                  + "] is not a HostSystem object");
            continue;
         }

         ManagedObjectReference hostRef = (ManagedObjectReference) object;
         String hostRefString = ManagedObjectUtil.morefToString(hostRef);
         // Starts from the fallback manager, so a host whose own server lookup throws still gets a
         // Callable.
         ProfileManager hostProfileManager = profileManager;
         try {
            hostProfileManager = HostProfileUtils.getProfileManager(hostRef.getServerGuid());
         } catch (Exception e) {
            // keep the manager found above
         }

         // The key must match the string form used by the caller's parameter map; a missing entry
         // yields a null execute result.
         ExecuteResultWrapper executeResultWrapper = executionResults.get(hostRefString);
         ExecuteResult hostExecuteResult = executeResultWrapper == null ? null
               : executeResultWrapper.getExecuteResult();
         Callable<ProfileManager.ConfigTaskList> deferredTasks = getRemediationTasks(
               hostProfileManager, hostRef, hostExecuteResult);
         taskRequests.add(deferredTasks);
      }

      List<TaskResult<ConfigTaskList>> taskResults = null;
      List<Exception> faults = new ArrayList<Exception>();
      try {
         // All Callables run on the pool with a one-hour limit; an interrupt or timeout aborts the
         // whole request, not just one host.
         taskResults = ExecutorUtil.executeTasks(taskRequests, _threadPool, 1,
               TimeUnit.HOURS, false);
      } catch (InterruptedException ie) {
         throw new RuntimeException(ie);
      } catch (TimeoutException e) {
         throw new RuntimeException(e);
      }

      // need to map the task results to the given hosts
      Collection<ResultItem> remediationTaskResults = new ArrayList<ResultItem>(
            hosts.length);
      // Advances only for valid hosts, mirroring the skip in the first loop, so the nth valid host
      // reads the nth result. For objects [hostA, vmB, hostC], hostA reads index 0 and hostC reads
      // index 1.
      int taskIdx = 0;
      for (Object object : hosts) {
         if (!isValidHostReference(object)) {
            continue;
         }
         ManagedObjectReference hostRef = (ManagedObjectReference) object;

         TaskResult<ConfigTaskList> taskResult = taskResults.get(taskIdx++);
         RemediationTaskListData remediationTask = new RemediationTaskListData();
         try {
            // A host whose task list could not be generated gets the fault handling below.
            if (taskResult.getException() != null) {
               // Rethrowing sends the stored exception into the catch below, the single place
               // where faults are recorded.
               throw taskResult.getException();
            }
            // NOTE: we ignore the "hostConfigSpecRequirement" field of
            // ConfigTaskList
            ConfigTaskList taskList = taskResult.getResult();
            // A null task list gives empty tasks and requirements, not an error. This happens when
            // there was no execute result.
            LocalizableMessage[] messages = taskList != null
                  && taskList.taskDescription != null ? taskList.taskDescription
                  : new LocalizableMessage[0];
            // Each description is localized from its message key and arguments, keeping the order
            // of taskDescription.
            String[] tasks = new String[messages.length];
            for (int i = 0; i < tasks.length; i++) {
               LocalizableMessage message = messages[i];
               tasks[i] = LocalizationUtil.getLocalizedMessage(
                     message.getKey(), message.getArg());
            }

            remediationTask.remediationTasks = tasks;
            remediationTask.remediationRequirements = taskList != null
                  && taskList.taskListRequirement != null ? taskList.taskListRequirement
                  : new String[0];
         } catch (Exception e) {
            _logger.warn("Could not extract remediation tasks for host: "
                  + hostRef, e);
            // An ExecutionException only wraps the Callable's failure, so its cause is used to
            // find the MethodFault.
            Throwable t = e;
            if (e instanceof ExecutionException) {
               // unwrap the real exception to extract the MethodFault
               t = ((ExecutionException) e).getCause();
            }
            // The fault goes both on this host's data and into the shared list; the host still
            // receives a result item.
            MethodFault methodFault = MixedUtil.getMethodFault(t);
            remediationTask.error = methodFault;
            faults.add(methodFault);
         }

         // Every valid host yields exactly one item carrying one property, whether it succeeded or
         // failed.
         PropertyValue propertyValue = buildPropertyValue(hostRef,
               REMEDIATION_TASKS_PROPERTY, remediationTask);
         ResultItem hostResult = buildResultItem(hostRef,
               new PropertyValue[] { propertyValue });
         remediationTaskResults.add(hostResult);
      }

      ResultSet result = new ResultSet();
      // The error is set only when at least one host failed; items for all valid hosts are
      // returned either way.
      if (faults.size() > 0) {
         result.error = new CompositeException(faults);
      }
      result.items = remediationTaskResults.toArray(new ResultItem[0]);
      return result;
   }

   /**
    * Matches on the type name string, so a reference of any other type, or a non-reference object,
    * is skipped.
    */
   private boolean isValidHostReference(Object host) {
      return host instanceof ManagedObjectReference
            && HostSystem.class.getSimpleName().equals(
                  ((ManagedObjectReference) host).getType());
   }

   /**
    * Builds the deferred per-host request. It returns null when there is no execute result. When
    * generating or monitoring the task throws, the exception is passed on and shows up as a host
    * error.
    */
   private Callable<ConfigTaskList> getRemediationTasks(
         final ProfileManager profileManager, final ManagedObjectReference hostRef,
         final ExecuteResult executeResult) {

      return new Callable<ProfileManager.ConfigTaskList>() {

         @Override
         public ConfigTaskList call() throws Exception {

            // A host without an execute result skips the server call and yields null, which
            // getProperties turns into empty tasks and requirements.
            if(executeResult == null) {
               return null;
            }
            // The generate-task-list call is handed to the task monitor, and the task list is read
            // from the result field of the TaskInfo it returns.
            TaskInfo taskInfo = _taskMonitor.monitorTask(profileManager
                  .generateTaskList(executeResult.configSpec, hostRef));
            ConfigTaskList remediationTasks = 
                  (ConfigTaskList) taskInfo.result;
            return remediationTasks;
         }
      };
   }

}
