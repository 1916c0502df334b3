/*
 * Applies AutoDeployService changes to hosts. One entry point changes the image profile
 * associations of an existing host. The other adds discovered hosts under a folder, datacenter or
 * cluster and then sets each one up. For each discovered host, addMulti builds a connect spec and
 * waits on the add-host task through the task monitor. It then starts an image profile apply task,
 * optionally associates a host profile, and writes the host's UUID into the machine-identity
 * custom field. Failures are caught per host and stored in that host's OperationResult, so one bad
 * host does not stop the rest.
 */
package com.vmware.vsphere.client.autodeploy.host.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.autodeploy.host.AddDiscoveredHostsSpec;
import com.vmware.vsphere.client.autodeploy.host.Attribute;
import com.vmware.vsphere.client.autodeploy.host.DiscoveredHostIdentifier;
import com.vmware.vsphere.client.autodeploy.host.EditHostImageProfileSpec;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoDeployHostMutationProvider implements MutationProvider {

   private static final Log _logger =
         LogFactory.getLog(AutoDeployHostMutationProvider.class);
   /**
    * Looks up the AutoDeployService for a server GUID; used both when editing a host's image
    * profiles and when adding hosts.
    */
   private final AutoDeployServiceFactory _serviceFactory;
   /**
    * Reads single properties, such as an image profile's name or a datacenter's host folder.
    */
   private final QueryExecutor _queryExecutor;
   /**
    * Blocks on add-host tasks until they finish, so their TaskInfo state and result can be
    * inspected.
    */
   private final TaskMonitor _taskMonitor;

   // Name of the custom field that holds the machine identity of a host.
   private static final String MACHINE_IDENTITY = "AutoDeploy.MachineIdentity";

   /**
    * All three collaborators are required; a null argument fails at construction with
    * NullPointerException rather than on first use.
    */
   public AutoDeployHostMutationProvider(
      AutoDeployServiceFactory serviceFactory, QueryExecutor queryExecutor,
      TaskMonitor taskMonitor) {
      _serviceFactory = Preconditions.checkNotNull(serviceFactory);
      _queryExecutor = Preconditions.checkNotNull(queryExecutor);
      _taskMonitor = Preconditions.checkNotNull(taskMonitor);
   }

   /**
    * Disassociation runs before association, so a spec naming both profiles moves the host from
    * one to the other; each step is skipped when its field is null. Only the association step sets
    * result.task, so a disassociate-only edit returns no task. Any exception is caught and stored
    * in result.error instead of being thrown.
    */
   public OperationResult apply(ManagedObjectReference hostRef, EditHostImageProfileSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         // This check is inside the try block, so a null host is reported through result.error
         // rather than thrown to the caller.
         Preconditions.checkNotNull(hostRef, "The host cannot be null.");
         AutoDeployService autoDeployService =
               _serviceFactory.getService(hostRef.getServerGuid());

         if (spec.imageProfileToDisassociate != null) {
            PxeProfile pxeProfile = (PxeProfile) autoDeployService
                  .getManagedObject(spec.imageProfileToDisassociate);
            pxeProfile.dissociateEntities(new ManagedObjectReference[] { hostRef });
         }

         if (spec.imageProfileToAssociate != null) {
            RuleManager ruleManager = autoDeployService.getRuleManager();
            // The image profile is given by URI, but the rule manager applies it by name, so the
            // name property is read first.
            String imageProfileName =
                  (String) _queryExecutor.getProperty(spec.imageProfileToAssociate, "name");
            result.task = ruleManager.applyImageProfile(new ManagedObjectReference[] { hostRef },
                  imageProfileName, null, spec.skipImageProfileSignatureCheck);
         }
      } catch (Exception ex) {
         result.error = ex;
         _logger.error(ex);
      }

      return result;
   }

   /**
    * Only the first spec is processed; any further specs are ignored after the warning. An empty
    * array throws at specs[0]. The spec-level null checks below throw out of the method, unlike
    * per-host failures, which are captured. The returned array holds one result per entry of
    * hostsToAdd, in the same order.
    */
   public OperationResult[] addMulti(AddDiscoveredHostsSpec[] specs) {
      if (specs.length != 1) {
         _logger.warn("Received more than one AddDiscoveredHostSpec.");
      }

      AddDiscoveredHostsSpec spec = specs[0];

      Preconditions.checkNotNull(spec.imageProfile,
            "The host image profile cannot be null.");
      Preconditions.checkNotNull(spec.location,
            "The host location cannot be null.");
      Preconditions.checkNotNull(spec.hostsToAdd,
            "Hosts to add cannot be null");

      OperationResult[] result = new OperationResult[spec.hostsToAdd.length];
      for(int i = 0; i < spec.hostsToAdd.length; i++) {
         DiscoveredHostIdentifier hostId = spec.hostsToAdd[i];
         OperationResult resultForHost = new OperationResult();
         // The host name is used as the entity because the host has no managed object reference
         // until it has been added.
         resultForHost.entity = hostId.hostName;
         try {
            Preconditions.checkNotNull(hostId.hostName, "The host name cannot be null.");
            Preconditions.checkNotNull(hostId.uuid, "The host UUID cannot be null.");

            ConnectSpec connectSpec = createConnectSpec(hostId);

            Optional<ManagedObjectReference> host =
                  addHost(spec.location, connectSpec);

            // addHost returns null for a location that is not a Folder, Datacenter or cluster, and
            // for a cluster add with no reference result. A standalone add that finds no host
            // returns absent. Both cases become an error for this host.
            if (host == null || !host.isPresent()) {
               throw new IllegalStateException("The host could not be added to the location.");
            }
            ManagedObjectReference hostRef = host.get();
            // The apply task is returned for the caller to track and is not monitored here, unlike
            // the add-host task.
            resultForHost.task =
                  addImageProfile(hostRef, spec.imageProfile,
                        spec.skipImageProfileSignatureCheck);

            if (spec.hostProfile != null) {
               attachHostProfile(hostRef, spec.hostProfile);
            }

            // If this step or the host profile step fails, the host stays added, but its result
            // carries the error and no result reference.
            addHostAttribute(hostRef, hostId.uuid);
            resultForHost.result = hostRef;
         } catch (Exception ex) {
            resultForHost.error = ex;
            _logger.error(ex);
         }

         result[i] = resultForHost;
      }

      return result;
   }

   /**
    * @return Returns an optional with the added host managed object reference
    * if successful, or absent or null otherwise;
    */
   private Optional<ManagedObjectReference> addHost(ManagedObjectReference location,
         ConnectSpec connectSpec) throws Exception {
      Optional<ManagedObjectReference> host = null;
      // Dispatches on the location's type. A Datacenter is first resolved to its hostFolder, so
      // both the Folder and Datacenter cases end in a standalone add.
      if(ManagedObjectUtil.isOfType(location, "Folder")) {
         host = addStandaloneHost(location, connectSpec);
      } else if (ManagedObjectUtil.isOfType(location, "Datacenter")) {
         ManagedObjectReference hostFolder =
               (ManagedObjectReference) _queryExecutor.getProperty(location,"hostFolder");
         host = addStandaloneHost(hostFolder, connectSpec);
      } else if (ManagedObjectUtil.isOfType(location, "ClusterComputeResource")) {
         host = addHostToCluster(location, connectSpec);
      }

      return host;
   }

   /**
    * @return Returns an optional with the added host managed object reference
    * if successful or absent otherwise;
    */
   private Optional<ManagedObjectReference> addStandaloneHost(
         ManagedObjectReference folder, ConnectSpec connectSpec) throws Exception {
      Optional<ManagedObjectReference> host = Optional.absent();
      Folder hostFolder = (Folder) ManagedObjectUtil.getManagedObject(folder);

      ManagedObjectReference task =
            hostFolder.addStandaloneHost(connectSpec, null, false, null);

      // monitorTask waits for the task to finish; a task error is rethrown as-is so that addMulti
      // records it for this host.
      TaskInfo addHostTaskInfo = _taskMonitor.monitorTask(task);
      if (addHostTaskInfo.error != null) {
         throw addHostTaskInfo.error;
      }

      // A standalone add yields the new ComputeResource, not the host, so the host is taken as the
      // first entry of its host list; a null or empty list gives absent.
      if (TaskInfo.State.success.equals(addHostTaskInfo.state) &&
            (addHostTaskInfo.result instanceof ManagedObjectReference)) {
         ManagedObjectReference computeResourceRef =
               (ManagedObjectReference) addHostTaskInfo.result;
         ComputeResource computeResource =
               (ComputeResource) ManagedObjectUtil.getManagedObject(computeResourceRef);
         ManagedObjectReference[] hosts =
               MoreObjects.firstNonNull(computeResource.getHost(), new ManagedObjectReference[0]);
         host = Optional.fromNullable(hosts.length > 0 ? hosts[0] : null);
      }

      return host;
   }

   /**
    * @return Returns an optional with the added host managed object reference
    * if successful or null otherwise;
    */
   private Optional<ManagedObjectReference> addHostToCluster(
         ManagedObjectReference clusterRef, ConnectSpec connectSpec) throws Exception {
      Optional<ManagedObjectReference> host = null;
      ClusterComputeResource cluster =
            (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
      ManagedObjectReference task = cluster.addHost(connectSpec, false, null, null);

      TaskInfo addHostTaskInfo = _taskMonitor.monitorTask(task);
      if (addHostTaskInfo.error != null) {
         throw addHostTaskInfo.error;
      }

      // Unlike the standalone path, the task result here is the host reference itself; any other
      // outcome leaves host null rather than absent.
      if (TaskInfo.State.success.equals(addHostTaskInfo.state)
            && (addHostTaskInfo.result instanceof ManagedObjectReference)) {
         host = Optional.fromNullable((ManagedObjectReference) addHostTaskInfo.result);
      }

      return host;
   }

   /**
    * Starts the image profile apply task for one host, using the AutoDeployService of that host's
    * server, and returns the task reference without waiting on it.
    */
   private ManagedObjectReference addImageProfile(ManagedObjectReference host,
         URI imageProfile, Boolean skipImageProfileSignatureCheck)
               throws Exception {
      AutoDeployService autoDeployService =
            _serviceFactory.getService(host.getServerGuid());
      RuleManager ruleManager = autoDeployService.getRuleManager();
      String imageProfileName =
            (String) _queryExecutor.getProperty(imageProfile, "name");

      ManagedObjectReference task =
            ruleManager.applyImageProfile(new ManagedObjectReference[] { host },
                  imageProfileName, null, skipImageProfileSignatureCheck);

      return task;
   }

   private void attachHostProfile(ManagedObjectReference host,
         ManagedObjectReference hostProfile) throws Exception {
      // Associates the host profile with the new host directly on the profile object; no task is
      // returned or awaited.
      HostProfile profile =
            (HostProfile) ManagedObjectUtil.getManagedObject(hostProfile);
      profile.associateEntities(new ManagedObjectReference[] { host });
   }

   private static ConnectSpec createConnectSpec(DiscoveredHostIdentifier hostId) {
      // Only the host name is set; the UUID is not passed here but is written later as a custom
      // field value.
      ConnectSpec connectSpec = new ConnectSpec();
      connectSpec.hostName = hostId.hostName;

      return connectSpec;
   }

   private void addHostAttribute(ManagedObjectReference hostRef,
         String uuid) throws Exception {
      CustomFieldsManager fieldManager = getCustomFieldManager(hostRef.getServerGuid());
      // The value has the form key=uuid; for example, with key K and uuid abc the stored value is
      // "K=abc".
      String value = String.format("%s=%s", Attribute.UUID.getKey(), uuid);
      // A null definition list is treated as empty. If no definition has the machine-identity
      // name, nothing is written and no error is raised. Each definition with that name receives
      // the value.
      CustomFieldsManager.FieldDef[] fieldDefs = fieldManager.getField();
      // The custom field definition is matched by its name.
      for (CustomFieldsManager.FieldDef def :
            (fieldDefs != null ? fieldDefs : new CustomFieldsManager.FieldDef[0])) {
         if (MACHINE_IDENTITY.equals(def.getName())) {
            fieldManager.setField(hostRef, def.getKey(), value);
         }
      }
   }


   /**
    * Goes from the session's VcService for the server GUID, through the service instance content,
    * to the CustomFieldsManager reference, and resolves that reference to its managed object.
    */
   private CustomFieldsManager getCustomFieldManager(String serverGuid) throws Exception {
      VcService service = VimSessionUtil.getService(serverGuid);
      ServiceInstance instance = service.getServiceInstance();
      ServiceInstanceContent content = instance.getContent();
      ManagedObjectReference fieldManagerRef = content.getCustomFieldsManager();
      CustomFieldsManager fieldManager = (CustomFieldsManager) ManagedObjectUtil.getManagedObject(fieldManagerRef);
      return fieldManager;
   }
}
