/*
 * Applies three host mutations: changing a host's image profile, adding discovered hosts to an
 * inventory location, and deleting discovered hosts from the AutoDeployService. Each public method
 * catches exceptions inside its try block and stores them in an OperationResult rather than
 * throwing. Adding a host runs a fixed sequence per host: connect it under a folder, datacenter or
 * cluster; apply an image profile; optionally attach a host profile; write its UUID into a custom
 * field; optionally associate a script bundle. Server calls that return task references are
 * checked through the TaskMonitor's TaskInfo. The deploy service used at each step is looked up by
 * the server GUID carried on a managed object reference.
 */
package com.vmware.vsphere.client.h5.autodeploy.host.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.vmware.vim.binding.rbd.HostOps;
import com.vmware.vim.binding.rbd.PxeProfile;
import com.vmware.vim.binding.rbd.RuleManager;
import com.vmware.vim.binding.rbd.ScriptBundle;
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
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.host.AddDiscoveredHostsSpec;
import com.vmware.vsphere.client.h5.autodeploy.host.Attribute;
import com.vmware.vsphere.client.h5.autodeploy.host.DiscoveredHostIdentifier;
import com.vmware.vsphere.client.h5.autodeploy.host.EditDiscoveredHostsSpec;
import com.vmware.vsphere.client.h5.autodeploy.host.EditHostImageProfileSpec;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class AutoDeployHostMutationProvider provides application's mutations with host entities on AutoDeploy service.
 */
public class AutoDeployHostMutationProvider implements MutationProvider {

   private static final Log _logger =  LogFactory.getLog(AutoDeployHostMutationProvider.class);

   /** Name of the custom field that holds the host's machine identity */
   private static final String MACHINE_IDENTITY = "AutoDeploy.MachineIdentity";

   /**
    * Resolves an AutoDeployService from a server GUID; every method takes the GUID from the
    * reference it was given, so each step talks to the service of the server that owns that
    * reference.
    */
   private final AutoDeployServiceFactory _serviceFactory;
   private final QueryExecutor _queryExecutor;
   private final TaskMonitor _taskMonitor;

   /**
    * The Preconditions checks make a missing dependency fail with a NullPointerException at
    * construction, not on a later mutation.
    */
   public AutoDeployHostMutationProvider(AutoDeployServiceFactory serviceFactory, QueryExecutor queryExecutor, TaskMonitor taskMonitor) {
      _serviceFactory = Preconditions.checkNotNull(serviceFactory);
      _queryExecutor = Preconditions.checkNotNull(queryExecutor);
      _taskMonitor = Preconditions.checkNotNull(taskMonitor);
   }

   /**
    * Dissociates the old image profile directly on its PxeProfile object, then applies the new one
    * by name through the RuleManager. The entity is the host even on failure, result.result is
    * never set, and a task error or any exception ends up in result.error.
    */
   public OperationResult apply(ManagedObjectReference hostRef, EditHostImageProfileSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         // The check sits inside the try, so a null host yields a result carrying the error
         // instead of an exception escaping to the caller.
         Preconditions.checkNotNull(hostRef, "The host cannot be null.");
         AutoDeployService autoDeployService = _serviceFactory.getService(hostRef
               .getServerGuid());
         // Dissociate the old image profile before associating the new one
         if (spec.imageProfileToDisassociate != null) {
            PxeProfile pxeProfile = (PxeProfile)
                  autoDeployService.getManagedObject(spec.imageProfileToDisassociate);
            pxeProfile.dissociateEntities(new ManagedObjectReference[]{hostRef});

         }
         if (spec.imageProfileToAssociate != null) {
            RuleManager ruleManager = autoDeployService.getRuleManager();
            // applyImageProfile takes a profile name rather than a reference, so the name property
            // is read through the query executor first.
            String imageProfileName = (String) _queryExecutor.getProperty(spec.imageProfileToAssociate, "name");
            ManagedObjectReference taskRef = ruleManager.applyImageProfile(
                  new ManagedObjectReference[] { hostRef }, imageProfileName, null,
                  spec.skipImageProfileSignatureCheck);
            TaskInfo taskInfo = _taskMonitor.monitorTask(taskRef);
            // A failed apply task is reported through the result, not thrown, unlike the add-host
            // path.
            if (taskInfo.error != null) {
               result.error = taskInfo.error;
            }
         }
      } catch (Exception ex) {
         result.error = ex;
         _logger.error(ex);
      }
      return result;
   }

   /**
    * Only the first spec is read; any others are logged and ignored. Each host gets its own
    * OperationResult at the same index, and a failure on one host does not stop the loop from
    * processing the rest.
    */
   public OperationResult[] addMulti(AddDiscoveredHostsSpec[] specs) {
      if (specs.length != 1) {
         _logger.warn("Received more than one AddDiscoveredHostSpec.");
      }
      AddDiscoveredHostsSpec spec = specs[0];
      // These checks run before the loop and outside any try, so a null location or host list
      // throws to the caller instead of becoming per-host errors.
      Preconditions.checkNotNull(spec.location, "The host location cannot be null.");
      Preconditions.checkNotNull(spec.hostsToAdd, "Hosts to add cannot be null");
      OperationResult[] result = new OperationResult[spec.hostsToAdd.length];
      for (int i = 0; i < spec.hostsToAdd.length; i++) {
         DiscoveredHostIdentifier hostId = spec.hostsToAdd[i];
         OperationResult resultForHost = new OperationResult();
         try {
            // Per-host checks sit inside the try, so a host missing its name or UUID only fails
            // that host's result.
            Preconditions.checkNotNull(hostId.hostName, "The host name cannot be null.");
            Preconditions.checkNotNull(hostId.uuid, "The host UUID cannot be null.");
            ConnectSpec connectSpec = createConnectSpec(hostId);
            Optional<ManagedObjectReference> host = addHost(spec.location, connectSpec);
            // If the add task yields no host, this host's result has no entity, result or error.
            if (host.isPresent()) {
               ManagedObjectReference hostRef = host.get();
               // The entity is set before the follow-up steps, so if any of them throws, the error
               // result still names the host that was already added.
               resultForHost.entity = hostRef;
               // Image profile, host profile, UUID attribute and script bundle are applied in this
               // order; an exception in one skips all later steps for this host.
               addImageProfile(hostRef, spec.imageProfile, spec.skipImageProfileSignatureCheck);
               if (spec.hostProfile != null) {
                  attachHostProfile(hostRef, spec.hostProfile);
               }
               addHostAttribute(hostRef, hostId.uuid);
               if(spec.scriptBundle != null) {
                  associateScriptBundle(hostRef, spec.scriptBundle);
               }
               // result is set only once every step has succeeded; an error result has an entity
               // but no result.
               resultForHost.result = hostRef;
            }
         } catch (Exception ex) {
            resultForHost.error = ex;
            _logger.error(ex);
         }
         result[i] = resultForHost;
      }
      return result;
   }

   /**
    * The root folder is used only for its server GUID. The result entity is the service's HostOps
    * reference with that GUID set on it, and result.result is TRUE only when deleteDiscoveredHosts
    * returns without throwing.
    */
   public OperationResult apply(
         ManagedObjectReference rootFolder, EditDiscoveredHostsSpec spec) {
      OperationResult result = new OperationResult();
      try {
         Preconditions.checkNotNull(spec.hostIds);
         String serverGuid = rootFolder.getServerGuid();
         AutoDeployService adService = _serviceFactory.getService(serverGuid);
         ManagedObjectReference resultEntity =
               adService.getServiceContent().hostOps;
         resultEntity.setServerGuid(serverGuid);
         result.entity = resultEntity;
         HostOps hostOps = adService.getHostOps();
         hostOps.deleteDiscoveredHosts(spec.hostIds);
         result.result = Boolean.TRUE;
      } catch (Exception ex) {
         result.error = ex;
         _logger.error(ex);
      }
      return result;
   }

   /**
    * Picks the add call by the type of the location: a Folder is used directly, a Datacenter is
    * replaced by its hostFolder property, and a cluster uses the cluster add. Any other type
    * returns absent without an error, so the caller leaves that host's result empty.
    */
   private Optional<ManagedObjectReference> addHost(ManagedObjectReference location, ConnectSpec connectSpec) throws Exception {
      Optional<ManagedObjectReference> host = Optional.absent();
      if (ManagedObjectUtil.isOfType(location, "Folder")) {
         host = addStandaloneHost(location, connectSpec);
      } else if(ManagedObjectUtil.isOfType(location, "Datacenter")) {
         ManagedObjectReference hostFolder = (ManagedObjectReference) _queryExecutor.getProperty(location, "hostFolder");
         host = addStandaloneHost(hostFolder, connectSpec);
      } else if(ManagedObjectUtil.isOfType(location, "ClusterComputeResource")) {
         host = addHostToCluster(location, connectSpec);
      }
      return host;
   }

   /**
    * The task result here is the new compute resource, not the host, so the host is read as the
    * first entry of its host list. For a resource with hosts [h1] the method returns h1; a null or
    * empty list gives absent.
    */
   private Optional<ManagedObjectReference> addStandaloneHost(
         ManagedObjectReference folder, ConnectSpec connectSpec) throws Exception {
      Optional<ManagedObjectReference> host = Optional.absent();
      Folder hostFolder = (Folder) ManagedObjectUtil.getManagedObject(folder);
      ManagedObjectReference task = hostFolder.addStandaloneHost(connectSpec, null, false, null);
      TaskInfo addHostTaskInfo = _taskMonitor.monitorTask(task);
      if (addHostTaskInfo.error != null) {
         // TaskInfo.error is thrown as is, so addMulti records it as that host's error.
         throw addHostTaskInfo.error;
      }
      if (TaskInfo.State.success.equals(addHostTaskInfo.state)
            && addHostTaskInfo.result instanceof  ManagedObjectReference) {
         ManagedObjectReference computeResourceRef = (ManagedObjectReference) addHostTaskInfo.result;
         ComputeResource computeResource = (ComputeResource) ManagedObjectUtil.getManagedObject(computeResourceRef);
         ManagedObjectReference[] hosts = MoreObjects.firstNonNull(computeResource.getHost(), new ManagedObjectReference[0]);
         host = Optional.fromNullable(hosts.length > 0 ? hosts[0]:null);
      }
      return host;
   }

   private Optional<ManagedObjectReference> addHostToCluster(ManagedObjectReference clusterRef, ConnectSpec connectSpec) throws Exception {
      Optional<ManagedObjectReference> host = Optional.absent();
      ClusterComputeResource cluster = (ClusterComputeResource) ManagedObjectUtil.getManagedObject(clusterRef);
      ManagedObjectReference task = cluster.addHost(connectSpec, false, null, null);
      TaskInfo addHostTaskInfo = _taskMonitor.monitorTask(task);
      if (addHostTaskInfo.error != null) {
         throw addHostTaskInfo.error;
      }
      if (TaskInfo.State.success.equals(addHostTaskInfo.state)
            && addHostTaskInfo.result instanceof  ManagedObjectReference) {
         // A cluster add task returns the host reference itself, so no compute resource lookup is
         // needed.
         host = Optional.<ManagedObjectReference>fromNullable((ManagedObjectReference) addHostTaskInfo.result);
      }
      return host;

   }

   /**
    * With no image profile URI, no name lookup happens and the initial name is passed to
    * applyImageProfile as it is. A task error is thrown so the caller records it for the host; the
    * returned reference is not used by addMulti.
    */
   private Optional<ManagedObjectReference> addImageProfile(
         ManagedObjectReference host, URI imageProfile, Boolean skipImageProfileSignatureCheck)
         throws Exception {
      AutoDeployService autoDeployService = _serviceFactory.getService(host
            .getServerGuid());
      RuleManager ruleManager = autoDeployService.getRuleManager();
      String imageProfileName = "";
      if (imageProfile != null) {
         imageProfileName = (String) _queryExecutor.getProperty(imageProfile, "name");
      }
      ManagedObjectReference task = ruleManager.applyImageProfile(
            new ManagedObjectReference[] { host }, imageProfileName, null,
            skipImageProfileSignatureCheck);

      Optional<ManagedObjectReference> imageProfileRef = null;
      TaskInfo taskInfo = _taskMonitor.monitorTask(task);
      if (taskInfo.error != null) {
         throw taskInfo.error;
      }
      if (TaskInfo.State.success.equals(taskInfo.state) && taskInfo.result instanceof ManagedObjectReference) {
         imageProfileRef = Optional.fromNullable((ManagedObjectReference) taskInfo.result);
      }
      return imageProfileRef;
   }

   private void attachHostProfile(
         ManagedObjectReference host, ManagedObjectReference hostProfile)
         throws Exception {
      // The host profile object is resolved through ManagedObjectUtil, while the script bundle
      // below comes from the AutoDeployService.
      HostProfile profile = (HostProfile) ManagedObjectUtil
            .getManagedObject(hostProfile);
      profile.associateEntities(new ManagedObjectReference[] {host});
   }

   private void associateScriptBundle(
         ManagedObjectReference host,
         ManagedObjectReference scriptBundleRef) {
      AutoDeployService autoDeployService = _serviceFactory.getService(host
            .getServerGuid());
      ScriptBundle scriptBundle = (ScriptBundle) autoDeployService
            .getManagedObject(scriptBundleRef);
      scriptBundle.associateEntities(new ManagedObjectReference[] {host});
   }

   /**
    * Only the host name goes into the spec; the UUID is kept out of it and stored afterwards as a
    * custom field by addHostAttribute.
    */
   private static ConnectSpec createConnectSpec(DiscoveredHostIdentifier hostId) {
      ConnectSpec connectSpec = new ConnectSpec();
      connectSpec.hostName = hostId.hostName;
      return connectSpec;
   }

   /**
    * Writes "key=uuid" (for example K=abc when Attribute.UUID's key is K and the UUID is abc) to
    * every field definition named MACHINE_IDENTITY. If no such definition exists, nothing is
    * written and no error is raised.
    */
   private void addHostAttribute(ManagedObjectReference hostRef, String uuid) throws Exception {
      CustomFieldsManager fieldManager = getCustomFieldManager(hostRef.getServerGuid());
      String value = String.format("%s=%s", Attribute.UUID.getKey(), uuid);
      CustomFieldsManager.FieldDef[] fieldDefs = fieldManager.getField();
      for (CustomFieldsManager.FieldDef def :
            (fieldDefs != null ? fieldDefs : new CustomFieldsManager.FieldDef[0])) {
         if (MACHINE_IDENTITY.equals(def.getName())) {
            fieldManager.setField(hostRef, def.getKey(), value);
         }
      }
   }

   /**
    * Follows the server's service instance content to its custom fields manager and turns that
    * reference into a usable object.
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
