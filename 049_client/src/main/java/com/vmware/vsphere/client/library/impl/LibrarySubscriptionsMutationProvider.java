/*
 * Performs subscription mutations for a content library and checks a placement target for
 * subscribed libraries. Edit and create each issue one asynchronous vAPI subscription call and
 * wait for its activation task. Bulk delete builds one callable per subscription id, runs them
 * together on a shared thread pool and hands the caller's HTTP request to each worker. Validation
 * picks a check by the managed object type of the target, querying host state, DRS and the
 * assign-VM privilege, and on success returns the resource pool and compute resource to use. Every
 * async callback is built from the task monitor, which is supplied by setter rather than by the
 * constructor.
 */
package com.vmware.vsphere.client.library.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.content.library.Subscriptions;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.error.transform.ErrorTransformUtil;
import com.vmware.vsphere.client.library.data.SubscriptionsClusterData;
import com.vmware.vsphere.client.library.data.SubscriptionsResourcePoolData;
import com.vmware.vsphere.client.library.data.SusbcriptionsHostData;
import com.vmware.vsphere.client.library.model.ComputeResourceSubscriptionResult;
import com.vmware.vsphere.client.library.specs.ComputeResourceSubscriptionSpec;
import com.vmware.vsphere.client.library.specs.CreateSubscriptionSpec;
import com.vmware.vsphere.client.library.specs.DeleteSubscriptionsSpec;
import com.vmware.vsphere.client.library.specs.EditSubscriptionSpec;
import com.vmware.vsphere.client.library.util.LibraryUtil;
import com.vmware.vsphere.client.vapi.tasks.VapiAsyncCallback;
import com.vmware.vsphere.client.vapi.tasks.VapiTaskMonitor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link MutationProvider} for create, edit, <code>destroy</code> and
 * placement validation of subscription entities
 *
 */
public class LibrarySubscriptionsMutationProvider implements MutationProvider {

   // Privileges
   private static final String ASSIGN_VM_TO_POOL_PRIVILEGE = "Resource.AssignVMToPool";

   private static final Log _logger = LogFactory
         .getLog(LibrarySubscriptionsMutationProvider.class);

   /**
    * Service that receives the create, update and delete calls; it and the next two fields are set
    * once in the constructor.
    */
   private final Subscriptions _subscriptionsService;
   private final QueryBindingService _queryBindingService;
   /**
    * Runs the per-subscription delete callables; invokeAll blocks the calling thread until every
    * one has finished.
    */
   private final ThreadPoolExecutor _threadPoolExecutor;

   /**
    * Passed into every VapiAsyncCallback; it is assigned only through setVapiTaskMonitor and holds
    * null until that setter runs.
    */
   private VapiTaskMonitor _vapiTaskMonitor;

   /**
    * Must be called before any apply or removeOnMultiEntity call, since those build their
    * callbacks from this monitor.
    */
   public void setVapiTaskMonitor(VapiTaskMonitor vapiTaskMonitor) {
      this._vapiTaskMonitor = vapiTaskMonitor;
   }

   public LibrarySubscriptionsMutationProvider(
         Subscriptions subscriptionsService,
         QueryBindingServiceFactory queryBindingServiceFactory,
         ThreadPoolExecutor threadPoolExecutor) {
      this._subscriptionsService = subscriptionsService;
      // The binding service is obtained once here and reused for every validation query.
      this._queryBindingService = queryBindingServiceFactory
            .getQueryBindingService();
      this._threadPoolExecutor = threadPoolExecutor;
   }

   /**
    * Changes only the placement of the existing subscription named by subscriptionId in the
    * library identified by the URI. Exceptions from the update call or the wait are caught and
    * returned in result.error instead of being thrown.
    */
   public OperationResult apply(final URI libraryUri,
         final EditSubscriptionSpec editSubscriptionSpec) {
      OperationResult result = new OperationResult();
      String libraryId = VapiUriSchemeUtil.getId(libraryUri);
      String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);

      // The callback is tied to the library's node UUID and supplies both the invocation config
      // passed to the service and the activation id logged below.
      VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<>(
            _vapiTaskMonitor, libraryNodeUuid);

      SubscriptionsTypes.UpdateSpec updateSpec = new SubscriptionsTypes.UpdateSpec();
      updateSpec.setSubscribedLibraryPlacement(
            editSubscriptionSpec.updateSpecPlacement);

      _logger.info("Initiating create subscription library. Client token: "
            + asyncCallback.getActivationId());
      try {
         this._subscriptionsService.update(libraryId,
               editSubscriptionSpec.subscriptionId,
               updateSpec,
               asyncCallback,
               asyncCallback.getInvocationConfig());
         // Blocks until the activation task of the async call is available; that task is what the
         // client receives.
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         String errorMsg = "Create library subscription failed: ";
         _logger.error(errorMsg, e);
         result.error = ErrorTransformUtil.convertError(e);
      }
      return result;
   }

   /**
    * Creates a subscription in the library identified by the URI, with the same call-then-wait
    * pattern and error handling as the edit overload.
    */
   public OperationResult apply(final URI libraryUri,
         final CreateSubscriptionSpec subscriptionSpec) {

      OperationResult result = new OperationResult();
      String libraryId = VapiUriSchemeUtil.getId(libraryUri);
      String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);

      // A new random token is generated on each call and passed to the service as the client
      // token.
      String clientToken = UUID.randomUUID().toString();
      VapiAsyncCallback<String> asyncCallback = new VapiAsyncCallback<>(
            _vapiTaskMonitor, libraryNodeUuid);

      SubscriptionsTypes.CreateSpec createSpec = new SubscriptionsTypes.CreateSpec();
      // Only the subscribed library is set on the create spec; no other field of it is filled
      // here.
      createSpec.setSubscribedLibrary(subscriptionSpec.createSpecSubscribedLibrary);
      _logger.info("Initiating create subscription library. Client token: "
            + asyncCallback.getActivationId());
      try {
         this._subscriptionsService.create(clientToken,
               libraryId,
               createSpec,
               asyncCallback,
               asyncCallback.getInvocationConfig());
         result.task = asyncCallback.waitForActivationTask();
      } catch (Exception e) {
         String errorMsg = "Create library subscription failed: ";
         _logger.error(errorMsg, e);
         result.error = ErrorTransformUtil.convertError(e);
      }
      return result;
   }

   /**
    * All ids in the spec are deleted against the first URI only; any further URIs are not read. A
    * null or empty URI array yields an empty result array. Example: three ids give three callables
    * and, if none is cancelled, three results in the order of the ids.
    */
   public OperationResult[] removeOnMultiEntity(final URI[] libraryUris,
         final DeleteSubscriptionsSpec subscriptionsSpec) {
      if (ArrayUtils.isEmpty(libraryUris)) {
         return new OperationResult[0];
      }

      OperationResult[] results = null;
      try {
         // If building or running the requests throws, the whole call collapses into a single
         // error result below instead of one result per id.
         results = invokeTasks(
               buildRequests(libraryUris[0], subscriptionsSpec.subscriptions));
      } catch (Exception e) {
         String errorMsg = "Delete library subscription failed: ";
         OperationResult result = new OperationResult();
         _logger.error(errorMsg, e);
         result.error = ErrorTransformUtil.convertError(e);
         return new OperationResult[] { result };
      }
      return results;
   }

   public ValidationResult validate(ComputeResourceSubscriptionSpec checkSpec) {
      // Dispatches on the target's type; a target that is not a host, resource pool or cluster
      // falls through to the invalid-selection error.
      if (ManagedObjectUtil.isOfType(checkSpec.targetRef, HostSystem.class)) {
         return validateHost(checkSpec.targetRef);
      } else if (ManagedObjectUtil.isOfType(checkSpec.targetRef, ResourcePool.class)) {
         return validateRp(checkSpec.targetRef);
      } else if (ManagedObjectUtil.isOfType(checkSpec.targetRef, ClusterComputeResource.class)) {
         return validateCluster(checkSpec.targetRef);
      }

      // This error result has no result object attached, unlike the errors of the type-specific
      // checks.
      ValidationResult result = new ValidationResult();
      String errMsg = LibraryUtil.getLocalizedString("destinationValidation.invalidSelection");
      result.error = ErrorTransformUtil.convertError(errMsg);
      return result;
   }

   /**
    * The result object is created up front, so an error return still carries an empty
    * ComputeResourceSubscriptionResult. On success the host's resource pool and the host itself
    * are returned.
    */
   private ValidationResult validateHost(ManagedObjectReference destinationRef) {
      ValidationResult result = new ValidationResult();
      result.result = new ComputeResourceSubscriptionResult();

      // One query fetches connection state, maintenance flags, disabled methods, privileges and
      // the resource pool for the host.
      SusbcriptionsHostData hostData = (SusbcriptionsHostData) _queryBindingService.prepare(SusbcriptionsHostData.class).fetch(destinationRef);
      if (!isHostAvailable(hostData)) {
         String errMsg = LibraryUtil.getLocalizedString("destinationValidation.HostNotConnected");
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }
      if (!hasAssignVmToPoolPrivilige(hostData.privileges)) {
         String errMsg = LibraryUtil.getLocalizedString("destinationValidation.HostNoPrivilege");
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }
      ((ComputeResourceSubscriptionResult) result.result).resourcePool = hostData.resourcePool;
      ((ComputeResourceSubscriptionResult) result.result).computeResource = destinationRef;
      return result;
   }

   /**
    * On success the pool itself is the resource pool and its owner becomes the compute resource.
    */
   private ValidationResult validateRp(ManagedObjectReference destinationRef) {
      ValidationResult result = new ValidationResult();
      result.result = new ComputeResourceSubscriptionResult();

      SubscriptionsResourcePoolData rpData = (SubscriptionsResourcePoolData) _queryBindingService.prepare(SubscriptionsResourcePoolData.class).fetch(destinationRef);
      // An empty host list fails here, because the scan finds no available host; the message
      // depends on whether the pool has a parent cluster.
      if (!isAtLeastOneHostConnected(rpData.hostsData)) {
         String key;
         if (rpData.cluster != null) {
            key = "destinationValidation.ParentClusterNoConnectedHostsFound";
         } else {
            key = "destinationValidation.ParentHostNotConnected";
         }
         String errMsg = LibraryUtil.getLocalizedString(key);
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }
      if (!hasAssignVmToPoolPrivilige(rpData.privileges)) {
         String errMsg = LibraryUtil.getLocalizedString("destinationValidation.ResourcePoolNoPrivilege");
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }
      ((ComputeResourceSubscriptionResult) result.result).resourcePool = destinationRef;
      ((ComputeResourceSubscriptionResult) result.result).computeResource = rpData.owner;
      return result;
   }

   /**
    * Checks run in order: connected hosts, then DRS, then privilege, and the first failure decides
    * the message.
    */
   private ValidationResult validateCluster(ManagedObjectReference destinationRef) {
      ValidationResult result = new ValidationResult();
      result.result = new ComputeResourceSubscriptionResult();

      SubscriptionsClusterData clusterData = (SubscriptionsClusterData) _queryBindingService.prepare(SubscriptionsClusterData.class).fetch(destinationRef);
      // A cluster with no hosts skips the connectivity check and can still pass if DRS is on and
      // the privilege is granted.
      if (!(ArrayUtils.isEmpty(clusterData.hostsData))) {
         if (!isAtLeastOneHostConnected(clusterData.hostsData)) {
            String errMsg = LibraryUtil.getLocalizedString("destinationValidation.NoConnectedHostsFound");
            result.error = ErrorTransformUtil.convertError(errMsg);
            return result;
         }
      }
      if (!clusterData.drsEnabled) {
         String errMsg = LibraryUtil.getLocalizedString("destinationValidation.nonDrsCluster");
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }
      if (!hasAssignVmToPoolPrivilige(clusterData.privileges)) {
         String errMsg = LibraryUtil.getLocalizedString("destinationValidation.ClusterNoPrivilege");
         result.error = ErrorTransformUtil.convertError(errMsg);
         return result;
      }
      ((ComputeResourceSubscriptionResult) result.result).resourcePool = clusterData.resourcePool;
      ((ComputeResourceSubscriptionResult) result.result).computeResource = destinationRef;
      return result;
   }

   /**
    * Returns true at the first available host; an empty array returns false.
    */
   private boolean isAtLeastOneHostConnected(
         SusbcriptionsHostData[] hostsData) {
      for (SusbcriptionsHostData hostData : hostsData) {
         if (isHostAvailable(hostData)) {
            return true;
         }
      }
      return false;
   }

   /**
    * A host counts as available when connected, not in maintenance mode and not in transition.
    * Example: disabledMethods holding only EnterMaintenanceMode_Task leaves it not in transition,
    * while holding both maintenance methods marks it in transition and so unavailable.
    */
   private boolean isHostAvailable(SusbcriptionsHostData hostData) {
      // A null connection state is treated as connected.
      boolean isHostConnected = hostData.connectionState == null
            || hostData.connectionState == HostSystem.ConnectionState.connected;
      boolean isHostInMaintenanceMode = hostData.inMaintenanceMode;
      boolean isHostInTransition = false;
      if (hostData.disabledMethods != null) {
         List<String> arrayList = Arrays.asList(hostData.disabledMethods);
         isHostInTransition = arrayList
               .contains("EnterMaintenanceMode_Task")
               && arrayList
                     .contains("ExitMaintenanceMode_Task");
      }
      return isHostConnected
            && !isHostInMaintenanceMode
            && !isHostInTransition;
   }

   /**
    * The HTTP request is read once on the calling thread, so each pool thread can be given the
    * caller's request.
    */
   private List<Callable<OperationResult>> buildRequests(URI libraryUri,
         String[] subscriptions) {
      List<Callable<OperationResult>> tasks = new ArrayList<>();

      HttpServletRequest httpRequest = SessionUtil.getHttpRequest();

      for (String subscription : subscriptions) {
         tasks.add(createCallable(httpRequest, libraryUri, subscription));
      }
      return tasks;
   }

   /**
    * Futures come back in task order. An interrupt returns an empty array after logging. An
    * ExecutionException from get propagates to removeOnMultiEntity, which turns it into a single
    * error result.
    */
   private OperationResult[] invokeTasks(List<Callable<OperationResult>> tasks)
         throws InterruptedException, ExecutionException {
      List<Future<OperationResult>> tasksResults = null;
      try {
         tasksResults = _threadPoolExecutor.invokeAll(tasks);
      } catch (InterruptedException ex) {
         _logger.error("Deleting of subscriptions was interrupted.", ex);
         return new OperationResult[0];
      }

      if (CollectionUtils.isEmpty(tasksResults)) {
         return new OperationResult[0];
      }

      List<OperationResult> results = new ArrayList<>();
      for (Future<OperationResult> taskResult : tasksResults) {
         // Cancelled futures have no value and get would throw, so they are skipped; the returned
         // array can thus be shorter than the task list.
         if (taskResult.isCancelled()) {
            continue;
         }

         results.add(taskResult.get());
      }
      return results.toArray(new OperationResult[results.size()]);
   }

   private Callable<OperationResult> createCallable(
         final HttpServletRequest httpRequest, final URI libraryUri,
         final String subscription) {
      return new Callable<OperationResult>() {
         @Override
         public OperationResult call() throws Exception {
            OperationResult result = new OperationResult();
            // Installs the caller's request on the worker thread before any service call is made
            // from it.
            SessionUtil.setHttpRequest(httpRequest);
            String libraryId = VapiUriSchemeUtil.getId(libraryUri);
            String libraryNodeUuid = VapiUriSchemeUtil.getNodeUuid(libraryUri);

            VapiAsyncCallback<Void> asyncCallback = new VapiAsyncCallback<>(
                  _vapiTaskMonitor, libraryNodeUuid);
            // Failures are caught per subscription, so one failed delete does not stop the others
            // and shows up only in its own result.
            try {
               _subscriptionsService.delete(libraryId, subscription,
                     asyncCallback, asyncCallback.getInvocationConfig());
               result.task = asyncCallback.waitForActivationTask();
            } catch (Exception e) {
               String errorMsg = "Delete library subscription failed: ";
               _logger.error(errorMsg, e);
               result.error = ErrorTransformUtil.convertError(e);
            }
            return result;
         }
      };
   }

   /**
    * Granted only when the assign-VM-to-pool privilege is among the privileges fetched for the
    * target.
    */
   private boolean hasAssignVmToPoolPrivilige(String[] privileges) {
      return AuthorizationUtil.isPrivilegeGranted(new String[] { ASSIGN_VM_TO_POOL_PRIVILEGE }, privileges);
   }
}
