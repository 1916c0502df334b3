package com.vmware.vsphere.client.cm.impl;

import com.google.common.base.Strings;
import com.vmware.vim.binding.sca.ServiceInstanceContent;
import com.vmware.vim.binding.sca.configuration.ConfigurationUpdate;
import com.vmware.vim.binding.sca.configuration.Parameter;
import com.vmware.vim.binding.sca.configuration.ServiceConfigurationManager;
import com.vmware.vim.binding.sca.configuration.response.ResponseError;
import com.vmware.vim.binding.sca.configuration.response.UpdateResponse;
import com.vmware.vim.binding.sca.fault.ServiceManagerFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.core.model.monitor.TaskState;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.common.PathParam;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.sca.ScaService;
import com.vmware.vise.vim.sca.ScaServiceManager;
import com.vmware.vsphere.client.cm.ServiceOperationSpec;
import com.vmware.vsphere.client.cm.ServiceStartupTypeSpec;
import com.vmware.vsphere.client.cm.util.CmReferenceUtil;
import com.vmware.vsphere.client.cm.util.CmUtil;
import com.vmware.vsphere.client.cm.util.ScmUtil;
import com.vmware.vsphere.client.security.impl.VCAuthorizationUtil;
import com.vmware.vsphere.client.task.TaskRegistry;

import java.net.URI;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for services.
 */
public class ServicesMutationProvider implements MutationProvider {
   /** Logger */
   private static final Log _logger = LogFactory.getLog(ServicesMutationProvider.class);

   /** The services which need to have the roles cache invalidated on start */
   private static final String[] ADD_PRIVILEGES_ON_START_SERVICE_IDS = {"imagebuilder"};

   private final ScaServiceManager _scaServiceManager;
   private final VmonServiceControlProvider _vmonControlProvider;
   private final TaskRegistry _clientTaskRegistry;
   private final UserSessionService _userSessionService;

   /**
    * Constructor.
    *
    * @param scaServiceManager
    * @param vmonControlProvider
    * @param clientTaskRegistry
    * @param userSessionService
    */
   public ServicesMutationProvider(ScaServiceManager scaServiceManager,
            VmonServiceControlProvider vmonControlProvider,
            TaskRegistry clientTaskRegistry,
            UserSessionService userSessionService) {
      _scaServiceManager = scaServiceManager;
      _vmonControlProvider = vmonControlProvider;
      _clientTaskRegistry = clientTaskRegistry;
      _userSessionService = userSessionService;
   }

   /**
    * Apply start, stop or restart service operations.
    *
    * @param target - reference of the service to be operated on
    * @param spec the start, stop or restart service operation spec: action to be performed
    * @return the operation result
    */
   public OperationResult apply(URI target, ServiceOperationSpec spec) {
      // The task is built before the try, so the catch and finally blocks always have a task to
      // finish.
      ClientTaskInfo clientTask = createClientTaskInfo(target, spec);
      try {
         // The instance returned by the registry replaces the local one, and later updates go to
         // that instance. If addTask throws, the locally built task is finished instead.
         clientTask = _clientTaskRegistry.addTask(clientTask);
         OperationResult result = _vmonControlProvider.apply(target, spec);
         // Invalidated only after a successful START of a listed service, never on failure, stop
         // or restart.
         if (result.error == null && shouldInvalidateRolesCache(target, spec)) {
            VCAuthorizationUtil.invalidateRolesCache();
         }
         clientTask.progress = 100;
         if (result.error == null) {
            clientTask.state = TaskState.SUCCESS;
         } else {
            clientTask.state = TaskState.ERROR;
            clientTask.error = result.error;
         }
         return result;
      } catch (Exception e) {
         // Exceptions are turned into a result with result.error set, so callers never see them
         // thrown.
         clientTask.error = e;
         clientTask.progress = 100;
         clientTask.state = TaskState.ERROR;
         OperationResult result = new OperationResult();
         result.entity = target;
         result.error = e;
         return result;
      } finally {
         // Runs after both returns. It guarantees that every registered task ends at 100% in
         // SUCCESS or ERROR with a completion time. This covers paths where the state was never
         // set, which end as SUCCESS.
         if (clientTask.progress != 100) {
            clientTask.progress = 100;
         }
         if (clientTask.state != TaskState.SUCCESS && clientTask.state != TaskState.ERROR) {
            clientTask.state = TaskState.SUCCESS;
         }
         clientTask.completionTime = Calendar.getInstance().getTime();
         _clientTaskRegistry.updateTask(clientTask);
      }
   }

   /**
    * Apply startup type changes for a service.
    *
    * @param target - reference of the service to be operated on
    * @param spec the startup type for service operation spec
    * @return the operation result
    */
   public OperationResult apply(URI target, ServiceStartupTypeSpec spec) {
      return _vmonControlProvider.apply(target, spec);
   }

   /**
    * Updates settings resource for the involved service with updated values.
    *
    * Target is a reference to the service.
    * Parameters are the setting key/value pairs being updated.
    * Resource is in the target value path of the mutation mapping.
    *
    * @param target service on which update is issued
    * @param args map of new values. Key is the service resource key, and value representing new
    *    value for that resource key.
    * @param resourceKey resource key, for which the update applies
    * @return operation result
    */
   @MutationMapping(type = "cm:Service",
          property = "settings.{resourceKey*}")
   public OperationResult apply(URI target, Map<String, Object> args,
          @PathParam(value = "resourceKey") String resourceKey) {

      OperationResult result = new OperationResult();
      result.entity = target;

      String serviceId = CmReferenceUtil.getId(target);
      // Any missing input returns an invalid-argument fault without contacting the server.
      if (target == null || args == null || serviceId == null || resourceKey == null) {
         _logger.error("ServicesMutationProvider: Invalid entity or arguments.");
         result.error = CmUtil.getFault("error.invalidArgument");
         return result;
      }

      Parameter[] parameters = ScmUtil.convertToParameterArray(args);
      // A null conversion result is treated like missing arguments.
      if (parameters == null) {
         _logger.error("ServicesMutationProvider: Null parameters.");
         result.error = CmUtil.getFault("error.invalidArgument");
         return result;
      }

      String serverName = CmReferenceUtil.getServerId(target);
      ScaService scaService = _scaServiceManager.getService(serverName);
      ServiceInstanceContent sic = scaService.getServiceContent();
      ServiceConfigurationManager scm = (ServiceConfigurationManager) scaService
            .getManagedObject(sic.configManager);

      ConfigurationUpdate config = new ConfigurationUpdate();
      config.setResourceKey(resourceKey);
      config.setUpdate(parameters);

      try {
         // Only ServiceManagerFault is caught here. Other exceptions from update or from the
         // lookups above propagate to the caller.
         UpdateResponse response = scm.update(serviceId, config);
         // A successful response gives a null error, so result.error stays unset.
         result.error = getErrorFromResponse(response);
      } catch (ServiceManagerFault e) {
         _logger.error(e.getMessage());
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Joins all errors into one fault message: the localized header, then one line per error, with
    * a "name: " prefix when a name is present. Example: errors named "port" and "" give
    * "header\nport: msgA\nmsgB".
    */
   private static MethodFault getErrorFromResponse(UpdateResponse r) {
      if (r.success) {
         return null;
      }

      ResponseError[] errors = r.errors;
      StringBuilder sb =
            new StringBuilder(CmUtil.getLocalizedString("serviceConfiguration.errors"));
      if (errors != null) {
         for (ResponseError e : errors) {
            sb.append("\n");
            if (!Strings.isNullOrEmpty(e.getName())) {
               sb.append(e.getName());
               sb.append(": ");
            }
            sb.append(CmUtil.getLocalizedMessage(e.getError()));
         }
      }

      return new MethodFault(sb.toString());
   }

   /**
    * Check if the roles cache should be invalidated.
    *
    * @param target
    * @param spec
    */
   private static boolean shouldInvalidateRolesCache(URI target, ServiceOperationSpec spec) {
      // Only START qualifies; the id must then exactly match an entry in
      // ADD_PRIVILEGES_ON_START_SERVICE_IDS, case-sensitively.
      if (!ServiceOperationSpec.Operation.START.equals(spec.operation)) {
         return false;
      }

      String targetServiceId = CmReferenceUtil.getId(target);

      for (String serviceId : ADD_PRIVILEGES_ON_START_SERVICE_IDS) {
         if (serviceId.equals(targetServiceId)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Creates a client task info from a VMon service operation spec.
    *
    * @param target - target URI of the mutation
    * @param spec
    */
   private ClientTaskInfo createClientTaskInfo(URI target, ServiceOperationSpec spec) {
      ClientTaskInfo clientTask = new ClientTaskInfo();

      clientTask.cancelable = false;
      clientTask.pausable = false;
      clientTask.startTime = Calendar.getInstance().getTime();
      clientTask.entity = target;
      clientTask.progress = 0;
      clientTask.state = TaskState.RUNNING;
      // The VMon service operation spec has the service name for more readable display
      clientTask.entityName = spec.serviceName;
      clientTask.entityType = "cm:Service";
      clientTask.initiator = _userSessionService.getUserSession().userName;
      // The key is derived from the enum name, e.g. RESTART gives "serviceAction.restart", so each
      // operation needs a matching localized string.
      clientTask.description =
            CmUtil.getLocalizedString("serviceAction." + spec.operation.name().toLowerCase());
      clientTask.taskRef = generateTaskReference();

      return clientTask;
   }

   /**
    * Returns a new task reference with a random id.
    */
   private ManagedObjectReference generateTaskReference() {
      // A random UUID gives each task a distinct reference, so updateTask can tell tasks apart.
      return new ManagedObjectReference("cm:ServiceTask",
         UUID.randomUUID().toString(), "");
   }
}
