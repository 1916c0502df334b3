package com.vmware.vsphere.client.h5.host.hci;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vcint.vlcm.ClusterHostSeedingWorkflowSpec;
import com.vmware.vim.binding.vcint.vlcm.ClusterWorkflowManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.LifecycleOperationResult;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.host.hci.model.BatchAddHostsSpec;
import com.vmware.vsphere.client.h5.host.hci.model.ClusterFolderData;
import com.vmware.vsphere.client.h5.host.hci.model.HostConnectionData;
import com.vmware.vsphere.client.h5.host.hci.model.HostConnectionSpec;
import com.vmware.vsphere.client.h5.host.hci.model.HostSeedingSpec;
import com.vmware.vsphere.client.h5.host.hci.model.StandaloneHostData;
import com.vmware.vsphere.client.h5.host.hci.model.VerifyLifecycleCompatibilitySpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property and mutation provider bean for clusters and the hosts being added to them
 */
public class HciClusterPropertyProvider implements PropertyProviderBean, MutationProvider {
   private static final Log _logger = LogFactory.getLog(HciClusterPropertyProvider.class);

   private static final String DC_PROPERTY = "dc";
   private static final String HOST_FOLDER_PROPERTY_NAME = "hostFolder";

   private static final String IS_STANDALONE_PROPERTY = "isStandalone";
   private static final String NAME_PROPERTY = "name";

   private static final String DATASTORE_RELATION_PROPERTY = "datastore";
   private static final String NETWORK_RELATION_PROPERTY = "network";

   private static final String POWERED_ON_VMS_PROPERTY = "poweredOnVMs";

   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   private final QueryBindingService _queryBindingService;

   public HciClusterPropertyProvider(final QueryExecutor queryExecutor,
         final QuerySpecBuilder querySpecBuilder,
         final QueryBindingService queryBindingService) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      _queryBindingService = queryBindingService;
   }

   /**
    * Defines the property for retrieving all standalone hosts
    *
    * @param clusterMoRef The MoRef of the cluster
    * @return An array containing all standalone host models in the datacenter of the given cluster
    *
    * @throws Exception If exception is thrown during any part of the retrieval of the standalone hosts
    *
    */
   @type("ClusterComputeResource")
   public StandaloneHostData[] getStandaloneHosts(
         ManagedObjectReference clusterMoRef) throws Exception {
      // Standalone hosts are limited to the datacenter that contains the given cluster.
      ManagedObjectReference datacenterRef = (ManagedObjectReference) _queryExecutor.getProperty(clusterMoRef, DC_PROPERTY);

      PropertyConstraint isStandaloneConstraint = _querySpecBuilder.createPropertyConstraint(
            HostSystem.class.getSimpleName(), IS_STANDALONE_PROPERTY,
            Comparator.EQUALS, true);

      PropertyConstraint dcConstraint = _querySpecBuilder.createPropertyConstraint(
            HostSystem.class.getSimpleName(), DC_PROPERTY, Comparator.EQUALS, datacenterRef);

      // Both constraints must hold: the host is standalone and it is in that datacenter.
      Constraint constraint = _querySpecBuilder.combineIntoSingleConstraint(
            new Constraint[] {isStandaloneConstraint, dcConstraint}, Conjoiner.AND);
      QuerySpec query = _querySpecBuilder.buildQuerySpec(constraint, new String[]{NAME_PROPERTY});

      ResultSet resultSet = _queryExecutor.getData(query);

      List<ManagedObjectReference> hostRefs = new ArrayList<>();
      // Each result item's resource object is expected to be a host MoRef.
      for (ResultItem item : resultSet.items) {
         hostRefs.add((ManagedObjectReference)item.resourceObject);
      }

      Collection<StandaloneHostData> result = _queryBindingService.prepare(StandaloneHostData.class).fetch(hostRefs);

      return result.toArray(new StandaloneHostData[result.size()]);
   }

   /**
    * Defines the property for retrieving names of all powered on virtual machines on a specific host
    *
    * @param hostRef The MoRef of the host
    *
    * @return The names of all powered on virtual machines on the given host
    *
    * @throws Exception If exception is thrown during any part of the retrieval of the virtual machines
    */
   @type("HostSystem")
   public String[] getPoweredOnVmNames(ManagedObjectReference hostRef) throws Exception {
      ManagedObjectReference[] vms = (ManagedObjectReference[]) _queryExecutor.getProperty(hostRef, POWERED_ON_VMS_PROPERTY);

      // A host with no powered-on VMs yields an empty array instead of null.
      if (vms != null) {
         PropertyValue[] vmNames = _queryExecutor.getProperty(vms, NAME_PROPERTY);
         return getNamePropertyValues(vmNames);
      } else {
         return new String[0];
      }
   }

   /**
    * Defines the property for retrieving the names of all datastores that are visible on a specific host
    *
    * @param hostRef The MoRef of the host
    *
    * @return All datastore names visible on the given host
    *
    * @throws Exception If exception is thrown during any part of the retrieval of the datastores
    */
   @type("HostSystem")
   public String[] getDatastoreNames(ManagedObjectReference hostRef) throws Exception {
      PropertyValue[] datastores = _queryExecutor.getPropertyForRelatedObjects(
            hostRef, DATASTORE_RELATION_PROPERTY, Datastore.class.getSimpleName(), NAME_PROPERTY);

      return getNamePropertyValues(datastores);
   }

   /**
    * Defines the property for retrieving the names of all networks that are associated with a specific host
    *
    * @param hostRef The MoRef of the host
    *
    * @return All networks names associated with the given host
    *
    * @throws Exception If exception is thrown during any part of the retrieval of the networks
    */
   @type("HostSystem")
   public String[] getNetworkNames(ManagedObjectReference hostRef) throws Exception {
      // Related networks are queried by the generic "AnyNetwork" type, so all network kinds are
      // included.
      PropertyValue[] networks = _queryExecutor.getPropertyForRelatedObjects(hostRef,
            NETWORK_RELATION_PROPERTY, "AnyNetwork", NAME_PROPERTY);

      return getNamePropertyValues(networks);
   }

   /**
    * Defines the mutation validator
    * Runs batchQueryConnectInfo on the dc to which belongs the cluster and returns the results from the function
    *
    * @param clusterRef The MoRef of the cluster on which the wizard to run is called
    * @param specs The specs containing input data for validating connectivity to the hosts
    *
    * @return A ValidationResult containing in its result field the result data for the batchQueryConnectInfo
    * function or in the error field the exception that was thrown if that is the case
    */
   public ValidationResult validate(final ManagedObjectReference clusterRef,
         final HostConnectionSpec[] specs) {
      ValidationResult validationResult = new ValidationResult();

      // Null or empty specs return an empty HostConnectionData without querying the datacenter.
      if (ArrayUtils.isEmpty(specs)) {
         validationResult.result = new HostConnectionData();
         return validationResult;
      }

      // This runs outside the try, so an exception while building specs propagates instead of
      // being stored in the error field.
      ConnectSpec[] connectSpecs = createConnectSpecs(specs, false);

      try {
         Datacenter dc = retrieveDc(clusterRef);
         Datacenter.BasicConnectInfo[] basicConnectInfos =
               dc.batchQueryConnectInfo(connectSpecs);
         HostConnectionData result = new HostConnectionData(basicConnectInfos);
         validationResult.result = result;
      } catch (Exception ex) {
         validationResult.error = ex;
         _logger.error(ex);
      }

      return validationResult;
   }

   /**
    * Defines the mutation validator
    * Runs verifyLifecycleCompatibility on the given parent folder for the cluster with the inventory hosts and the extra non inventory ones
    *
    * @param clusterRef The MoRef of the cluster on which the wizard to run is called
    * @param spec The spec containing all info needed to call the function
    *
    * @return A ValidationResult containing in its result field an array containing the hosts that are not compatible
    * or in the error field the exception that was thrown if that is the case
    */
   public ValidationResult validate(final ManagedObjectReference clusterRef,
         final VerifyLifecycleCompatibilitySpec spec) {
      ValidationResult validationResult = new ValidationResult();
      // nonInventoryHosts is read before the try and must not be null.
      ConnectSpec[] connectSpecs = createConnectSpecs(spec.nonInventoryHosts, false);

      try {
         Folder parentFolder = (Folder) ManagedObjectUtil.getManagedObject(spec.parent);
         LifecycleOperationResult operationResult = parentFolder.verifyLifecycleCompatibility(clusterRef, spec.inventoryHosts,
               connectSpecs);

         // Only the hosts reported as unsupported are returned; the rest of the operation result
         // is dropped.
         validationResult.result = operationResult.unsupportedHosts;
      } catch (Exception ex) {
         validationResult.error = ex;
         _logger.error(ex);
      }

      return validationResult;
   }

   /**
    * Defines the mutation
    * Adds the hosts to the cluster, either through the cluster host seeding workflow
    * or by calling batchAddHostsToCluster on the host folder of the cluster
    *
    * @param clusterRef The MoRef of the cluster on which the wizard to run is called
    * @param spec The spec containing input data for adding the hosts
    *
    * @return An OperationResult containing the task that will perform the operation passed
    */
   public OperationResult apply(final ManagedObjectReference clusterRef,
         final BatchAddHostsSpec spec) {
      OperationResult opResult = new OperationResult();

      try {
         ClusterFolderData clusterFolderData = _queryBindingService.prepare(ClusterFolderData.class)
               .fetch(clusterRef);

         // Stops here if the cluster's host folder could not be resolved, before any connect specs
         // are built.
         if (clusterFolderData.hostFolder == null) {
            throw new Exception(String.format("Failed to retrieve %1s for %2s",
                  HOST_FOLDER_PROPERTY_NAME, clusterRef.toString()));
         }

         Folder folder = (Folder) ManagedObjectUtil.getManagedObject(clusterFolderData.hostFolder);

         ConnectSpec[] connectSpecs = createConnectSpecs(spec.hostConnectionSpecs, true);

         List<Folder.NewHostSpec> newHostSpecs = new ArrayList<>();
         for (ConnectSpec connectSpec : connectSpecs) {
            Folder.NewHostSpec newHostSpec = new Folder.NewHostSpec();
            newHostSpec.hostCnxSpec = connectSpec;
            newHostSpecs.add(newHostSpec);
         }

         String desiredHostState = null;
         // Hosts are added in maintenance state only while the HCI workflow is in_progress or
         // done; otherwise desiredHostState stays null.
         if (isHciWorkflowStateValid(clusterFolderData.hciConfigInfo)) {
            desiredHostState = Folder.DesiredHostState.maintenance.name();
         }

         ManagedObjectReference taskRef = null;
         // A seeding spec routes the request to the cluster workflow manager; otherwise the host
         // folder adds the hosts. The host folder lookup and its null check above apply to both
         // paths.
         if (spec.hostSeedingSpec != null) {
            ClusterHostSeedingWorkflowSpec.AddHostsSpec addHostsSpec =
                  new ClusterHostSeedingWorkflowSpec.AddHostsSpec(newHostSpecs.toArray(
                        new Folder.NewHostSpec[newHostSpecs.size()]),
                  spec.existingHostMoRefs, desiredHostState);

            ClusterHostSeedingWorkflowSpec clusterHostSeedingWorkflowSpec =
                  getClusterHostSeedingWorkflowSpec(spec.hostSeedingSpec, clusterRef, addHostsSpec);
            ClusterWorkflowManager clusterWorkflowManager =
                  getClusterWorkflowManager(clusterRef.getServerGuid());
            taskRef = clusterWorkflowManager.executeClusterHostSeedingWorkflow(clusterHostSeedingWorkflowSpec);
         } else {
            taskRef = folder.batchAddHostsToCluster(clusterRef,
                  newHostSpecs.toArray(new Folder.NewHostSpec[newHostSpecs.size()]),
                  spec.existingHostMoRefs, null, desiredHostState);
         }

         opResult.task = taskRef;
      } catch (Exception ex) {
         // Any failure, including a missing host folder or VcService, is returned as a method
         // fault in the error field, and no task is set.
         opResult.error = MixedUtil.getMethodFault(ex);
      }

      return opResult;
   }

   private Datacenter retrieveDc(ManagedObjectReference clusterRef) throws Exception {
      ManagedObjectReference dcMoref = (ManagedObjectReference) _queryExecutor.getProperty(clusterRef, DC_PROPERTY);

      // A cluster without a datacenter throws here; the validate callers catch it into their error
      // field.
      if (dcMoref == null) {
         throw new Exception(String.format("Failed to retrieve %1s for %2s",
               DC_PROPERTY, clusterRef.toString()));
      }

      Datacenter dc = (Datacenter) ManagedObjectUtil.getManagedObject(dcMoref);
      return dc;
   }

   private ConnectSpec[] getConnectSpecs(HostConnectionSpec[] specs) {
      ConnectSpec[] result = new ConnectSpec[specs.length];

      for (int i = 0; i < specs.length; i++) {
         HostConnectionSpec hostConnectionSpec = specs[i];
         ConnectSpec connectSpec = new ConnectSpec();
         connectSpec.hostName = hostConnectionSpec.hostname;
         connectSpec.userName = hostConnectionSpec.username;
         connectSpec.password = hostConnectionSpec.password;

         result[i] = connectSpec;
      }

      return result;
   }

   private ConnectSpec[] createConnectSpecs(HostConnectionSpec[] specs, boolean replaceNegativePort) {
      // The result has one spec per input, in the same order; specs must not be null, and an empty
      // array gives an empty result.
      ConnectSpec[] result = new ConnectSpec[specs.length];
      for (int i = 0; i < specs.length; i++) {
         ConnectSpec item = new ConnectSpec();
         HostConnectionSpec spec = specs[i];
         item.hostName = spec.hostname;
         item.userName = spec.username;
         item.password = spec.password;
         // Port -1 becomes null only when replaceNegativePort is true, so validation sends -1
         // unchanged while apply and seeding send null; any other port, such as 443, is copied as
         // is.
         item.port = replaceNegativePort && spec.port == -1 ? null : spec.port;
         item.sslThumbprint = spec.sslThumbprint;
         // Every spec built here has force set, whichever caller uses it.
         item.force = true;

         result[i] = item;
      }

      return result;
   }

   private String[] getNamePropertyValues(PropertyValue[] propertyValues) {
      List<String> result = new ArrayList<>();

      for (PropertyValue value : propertyValues) {
         // Only values for the name property are kept, and other properties are skipped.
         // propertyValues must not be null.
         if (value.propertyName.equals(NAME_PROPERTY)) {
            result.add((String)value.value);
         }
      }

      return result.toArray(new String[result.size()]);
   }

   /**
    * Null config info counts as not valid, so hosts are not sent to maintenance state.
    */
   private boolean isHciWorkflowStateValid(ClusterComputeResource.HCIConfigInfo hciConfigInfo) {
      return hciConfigInfo != null &&
            (ClusterComputeResource.HCIWorkflowState.in_progress.name()
                  .equals(hciConfigInfo.workflowState) ||
             ClusterComputeResource.HCIWorkflowState.done.name()
                   .equals(hciConfigInfo.workflowState));
   }

   private ClusterHostSeedingWorkflowSpec getClusterHostSeedingWorkflowSpec(
         HostSeedingSpec spec, ManagedObjectReference clusterRef,
         ClusterHostSeedingWorkflowSpec.AddHostsSpec addHostsSpec) throws Exception {
      ClusterHostSeedingWorkflowSpec.HostsSeedSpec.SingleHostSpec singleHostSpec =
            new ClusterHostSeedingWorkflowSpec.HostsSeedSpec.SingleHostSpec();
      // A new host connection takes precedence; existingHostMor is used only when newHost is null.
      if (spec.newHost != null) {
         ConnectSpec[] connectSpecs = createConnectSpecs(new HostConnectionSpec[]{spec.newHost}, true);
         if (connectSpecs.length <= 0) {
            _logger.error("No connection spec generated");
            throw new Exception("No connectuion spec generated");
         }
         ConnectSpec connectSpec = connectSpecs[0];
         singleHostSpec.setNewHostCnxSpec(connectSpec);
      } else {
         singleHostSpec.setExistingHost(spec.existingHostMor);
      }
      ClusterHostSeedingWorkflowSpec.HostsSeedSpec hostsSeedSpec =
            new ClusterHostSeedingWorkflowSpec.HostsSeedSpec(singleHostSpec);
      ClusterHostSeedingWorkflowSpec.ClusterSpec.ManagementSpec clusterManagementSpec =
            new ClusterHostSeedingWorkflowSpec.ClusterSpec.ManagementSpec(clusterRef);
      ClusterHostSeedingWorkflowSpec.ClusterSpec clusterSpec =
            new ClusterHostSeedingWorkflowSpec.ClusterSpec();
      clusterSpec.setManagementSpec(clusterManagementSpec);
      return new ClusterHostSeedingWorkflowSpec(hostsSeedSpec, clusterSpec, addHostsSpec);
   }

   private ClusterWorkflowManager getClusterWorkflowManager(String vcId) throws Exception {
      VcService vcService = VimSessionUtil.getService(vcId);
      // A vCenter with no service in the current session is logged and reported as an exception.
      if (vcService == null) {
         _logger.error("No VcService found in session for VC ID: " + vcId);
         throw new Exception("No VcService found in session for VC ID: " + vcId);
      }

      // The manager has a fixed type and id and is scoped to the given vCenter by vcId.
      ManagedObjectReference clusterWorkflowManagerMor =
            new ManagedObjectReference("VcintVlcmClusterWorkflowManager",
                  "vcint-cluster-workflow-manager", vcId);
      return (ClusterWorkflowManager) vcService.getManagedObject(clusterWorkflowManagerMor);
   }
}
