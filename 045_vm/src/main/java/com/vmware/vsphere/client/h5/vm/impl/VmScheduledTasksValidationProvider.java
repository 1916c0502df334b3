/*
 * Works out default values for editing scheduled VM migration and VM creation tasks, and returns
 * them inside a ValidationResult. Each validate overload builds only the query specs its input
 * calls for: VM, resource pool, host, matching networks or datastores, and replication group info.
 * It sends them together in one DataService request and picks each result set back out by the
 * suffix of the query's name. Replication group ids gathered while building the query go into a
 * LinkedHashMap that the caller keeps, and the returned GroupInfo array is later paired with those
 * ids by position. The selection helpers are static and depend only on the prefetched ResultItems.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.Pair;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.sms.spec.SourceGroupQuerySpec;
import com.vmware.vsphere.client.h5.vm.model.VmNetworkAdapterNetworkMatch;
import com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationScheduledTaskEditDefaultsData;
import com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationScheduledTaskEditDefaultsValidationSpec;
import com.vmware.vsphere.client.h5.vm.model.provisioning.VmCreateScheduledTaskEditDefaultsData;
import com.vmware.vsphere.client.h5.vm.model.provisioning.VmCreateScheduledTaskEditDefaultsValidationSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements MutationProvider. The instance keeps only the injected data service and query
 * builder, so every call builds its own local query and result state.
 */
public class VmScheduledTasksValidationProvider implements MutationProvider {

   private static final String PARENT_PROPERTY = "parent";

   private static final String COMPUTE_RESOURCE_PROPERTY = "computeResource";

   private static final String OWNER_PROPERTY = "owner";

   /**
    * A slash-separated property path into the network summary. The same string is used as both the
    * constraint property and the requested property, so a returned value can be found by exact
    * name.
    */
   private static final String OPAQUE_NETWORK_PROPERTY = "summary/opaqueNetworkType";

   private static final String OPAQUE_NETWORK_ID_PROPERTY = "summary/opaqueNetworkId";

   /**
    * Used three times: as the property requested from the root folder, as the parameterized
    * property name, and as the key for reading the GroupInfo array back.
    */
   private static final String REPLICATION_GROUP_INFO_PROPERTY = "replicationGroupSourceGroupInfo";

   private static final String SERVER_GUID_PROPERTY = "serverGuid";

   private static final String DVS_UID_PROPERTY = "dvsUuid";

   private static final String NAME_PROPERTY = "name";

   private static final String KEY_PROPERTY = "key";

   private static final String RESOURCE_POOL_PROPERTY = "resourcePool";

   private static final String HOST_PROPERTY = "host";

   private static final String VIRTUAL_DISKS_PROPERTY = "virtualDisks";

   /**
    * Runs the single batched request per validate call.
    */
   private DataService _dataService;

   /**
    * Builds every query spec and constraint; each spec is then given a name whose suffix
    * getResultItems matches.
    */
   private QuerySpecBuilder _querySpecBuilder;

   public VmScheduledTasksValidationProvider(DataService dataService,
         QuerySpecBuilder querySpecBuilder) {
      _dataService = dataService;
      _querySpecBuilder = querySpecBuilder;
   }

   /**
    * Fills migration defaults: workflow kind, target compute resource, network matches for the
    * VM's adapters, move priority and replication group info. The null checks before each add mean
    * a missing pool, host, network backing or replication spec simply leaves that query out.
    */
   public ValidationResult validate(ManagedObjectReference vmRef,
         VmMigrationScheduledTaskEditDefaultsValidationSpec spec) throws Exception {
      ValidationResult validationResult = new ValidationResult();

      VmMigrationScheduledTaskEditDefaultsData result =
            new VmMigrationScheduledTaskEditDefaultsData();

      List<QuerySpec> querySpecs = new ArrayList<QuerySpec>();

      QuerySpec qs = createVmQuerySpec(vmRef);
      if (qs != null) {
         querySpecs.add(qs);
      }

      qs = createPoolQuerySpec(spec.spec.pool);
      if (qs != null) {
         querySpecs.add(qs);
      }

      // Networks are looked up on the destination server when the spec names a service with an
      // instance UUID. Otherwise they are looked up on the VM's own server.
      String targetGuid = (spec.spec.service != null && spec.spec.service.instanceUuid != null)
            ? spec.spec.service.instanceUuid : vmRef.getServerGuid();

      qs = createMatchingNetworkQuerySpec(vmRef, spec.spec.deviceChange, targetGuid);
      if (qs != null) {
         querySpecs.add(qs);
      }

      // Filled as a side effect of createReplicationGroupInfoQuerySpec and read again by
      // buildReplicationDataData. Its insertion order is what ties each id to its GroupInfo.
      LinkedHashMap<String, ReplicationGroupId> uniqueReplicationGroupIds =
            new LinkedHashMap<>();
      qs = createReplicationGroupInfoQuerySpec(vmRef.getServerGuid(), spec.spec.deviceChange,
            spec.spec.disk, spec.spec.getProfile(), uniqueReplicationGroupIds);
      if (qs != null) {
         querySpecs.add(qs);
      }

      qs = createHostQuerySpec(spec.spec.host);
      if (qs != null) {
         querySpecs.add(qs);
      }

      // Stays null when no query was built. getResultItems then gives empty arrays, so every
      // compute step below still runs.
      Response response = null;
      if (!querySpecs.isEmpty()) {
         RequestSpec rs = new RequestSpec();
         rs.querySpec = querySpecs.toArray(new QuerySpec[0]);
         response = _dataService.getData(rs);
      }

      // The workflow is taken from the relocate spec alone. The compute resource and network
      // choices use the fetched data.
      result.migrationType = computeWorkflow(spec.spec);
      result.computeResource = computeSelectedComputeResource(spec.spec,
            getResultItems(response, ".vmQuerySpec"), getResultItems(response, ".poolQuerySpec"),
            getResultItems(response, ".hostQuerySpec"));

      result.networkMatches = computeNetworkMatches(vmRef, spec.spec.deviceChange,
            getResultItems(response, ".matchingNetworkQuerySpec"));

      result.movePriority = spec.movePriority;

      result.replicationGroupsData = buildReplicationDataData(
            getResultItems(response, ".replicationGroupsQuerySpec"), uniqueReplicationGroupIds);

      validationResult.result = result;
      return validationResult;
   }

   /**
    * Fills VM-creation defaults: compute resource, datastore references by name, and replication
    * group info. When a source VM is given, as for a clone, it also fills the source VM's guest OS
    * id and name.
    */
   public ValidationResult validate(ManagedObjectReference targetRef,
         VmCreateScheduledTaskEditDefaultsValidationSpec spec) throws Exception {
      ValidationResult validationResult = new ValidationResult();
      VmCreateScheduledTaskEditDefaultsData result =
            new VmCreateScheduledTaskEditDefaultsData();

      List<QuerySpec> querySpecs = new ArrayList<>();

      QuerySpec qs = createPoolQuerySpecForCreateVm(spec.pool);
      if (qs != null) {
         querySpecs.add(qs);
      }

      qs = createHostQuerySpec(spec.host);
      if (qs != null) {
         querySpecs.add(qs);
      }

      // Datastore names are only searched on the target object's server. An empty or missing name
      // array adds no query.
      if (!ArrayUtils.isEmpty(spec.datastoreNames)) {
         qs = createDatastoreQuerySpec(targetRef.getServerGuid(), spec.datastoreNames);
         if (qs != null) {
            querySpecs.add(qs);
         }
      }

      LinkedHashMap<String, ReplicationGroupId> uniqueReplicationGroupIds =
            new LinkedHashMap<>();
      qs = createReplicationGroupInfoQuerySpec(targetRef.getServerGuid(), spec.deviceChange,
            spec.locators, spec.vmProfile, uniqueReplicationGroupIds);
      if (qs != null) {
         querySpecs.add(qs);
      }

      // Only a clone-style spec carries a source VM. Without one, the ".vmQuerySpecClone" results
      // are empty and guestOsId and name stay null.
      if (spec.vm != null) {
         qs = createVmQuerySpecForClone(spec.vm);
         if (qs != null) {
            querySpecs.add(qs);
         }
      }

      Response response = null;
      if (!querySpecs.isEmpty()) {
         RequestSpec rs = new RequestSpec();
         rs.querySpec = querySpecs.toArray(new QuerySpec[0]);
         response = _dataService.getData(rs);
      }

      // Uses the create-VM overload, which reads the pool's parent and computeResource properties
      // rather than the VM's current pool.
      result.computeResource = computeSelectedComputeResource(spec,
            getResultItems(response, ".poolQuerySpecForCreateVm"),
            getResultItems(response, ".hostQuerySpec"));

      result.datastoreRefs = buildDatastoresData(
            getResultItems(response, ".matchingDatastoresQuerySpec"));

      result.guestOsId = retrieveGuestOsId(
            getResultItems(response, ".vmQuerySpecClone"));

      result.name = retrieveVmName(
            getResultItems(response, ".vmQuerySpecClone"));

      result.replicationGroupsData = buildReplicationDataData(
            getResultItems(response, ".replicationGroupsQuerySpec"), uniqueReplicationGroupIds);

      validationResult.result = result;
      return validationResult;
   }

   /**
    * Fetches the VM's current resource pool, which computeSelectedComputeResource compares with
    * the requested pool. It also requests the disks and host.
    */
   private QuerySpec createVmQuerySpec(ManagedObjectReference vm) {
      QuerySpec result = _querySpecBuilder.buildQuerySpec(vm, new String[] {
            VIRTUAL_DISKS_PROPERTY, HOST_PROPERTY, RESOURCE_POOL_PROPERTY
      });
      // Every query name is prefixed with the class's simple name, and getResultItems only checks
      // the suffix.
      result.name = this.getClass().getSimpleName() + ".vmQuerySpec"; //$NON-NLS-1$
      return result;
   }

   /**
    * Requests the guest OS id and name, which retrieveGuestOsId and retrieveVmName read from the
    * first returned item.
    */
   private QuerySpec createVmQuerySpecForClone(ManagedObjectReference vm) {
      QuerySpec result = _querySpecBuilder.buildQuerySpec(vm, new String[] {
            "config.guestId", "name"
      });
      result.name = this.getClass().getSimpleName() + ".vmQuerySpecClone"; //$NON-NLS-1$
      return result;
   }

   /**
    * Reads the target pool's parent and owner. A null pool yields no query, and the later parent
    * lookup then returns null.
    */
   private QuerySpec createPoolQuerySpec(ManagedObjectReference specPool) {
      if (specPool == null) {
         return null;
      }

      QuerySpec result = _querySpecBuilder.buildQuerySpec(specPool, new String[] {
            PARENT_PROPERTY, OWNER_PROPERTY
      });
      result.name = this.getClass().getSimpleName() + ".poolQuerySpec"; //$NON-NLS-1$
      return result;
   }

   /**
    * Builds one query for every network that the adapters in the device changes are backed by,
    * limited to the given server. It returns null when there are no device changes or no adapter
    * has a recognised backing.
    */
   private QuerySpec createMatchingNetworkQuerySpec(ManagedObjectReference vm,
         VirtualDeviceSpec[] deviceChange, final String targetVcServerGuid) {

      if (deviceChange == null) {
         return null;
      }

      Constraint networksConstraint = createNetworksConstraint(targetVcServerGuid, deviceChange);
      if (networksConstraint == null) {
         return null;
      }

      QuerySpec result = _querySpecBuilder.buildQuerySpec(
            networksConstraint, new String[] {
                  NAME_PROPERTY, KEY_PROPERTY, DVS_UID_PROPERTY, OPAQUE_NETWORK_ID_PROPERTY,
                  OPAQUE_NETWORK_PROPERTY
            });
      result.name = this.getClass().getSimpleName() + ".matchingNetworkQuerySpec"; //$NON-NLS-1$
      return result;
   }

   /**
    * Gathers replication group ids from the VM-level profile, the virtual disk device changes and
    * the disk locators, in that order, and drops null and repeated ids. It then asks the server's
    * root folder for source group info on the ids that remain. Returns null, and adds nothing to
    * the map, when no id is found.
    */
   private QuerySpec createReplicationGroupInfoQuerySpec(String serverGuid,
         VirtualDeviceSpec[] deviceChange, RelocateSpec.DiskLocator[] locators,
         ProfileSpec[] vmProfile,
         LinkedHashMap<String, ReplicationGroupId> uniqueReplicationGroupIds) {

      ArrayList<ReplicationGroupId> replicationGroupIds = new ArrayList<>();

      addReplicationGroupId(vmProfile, replicationGroupIds);
      retrieveReplicationGroupIdsFromDeviceChange(deviceChange, replicationGroupIds);
      retrieveReplicationGroupIdsFromDiskLocators(locators, replicationGroupIds);

      for (ReplicationGroupId id : replicationGroupIds) {
         // Ids are keyed as "faultDomain:deviceGroup". For example, fault domain "fd1" with device
         // group "dg1" gives "fd1:dg1". When two entries share a key, only the first is kept,
         // which also fixes its position in the parameter array.
         String stringId = (id == null) ? null
               : String.format("%s:%s", (id.faultDomainId.id), (id.deviceGroupId.id)); //$NON-NLS-1$
         if (stringId != null && !uniqueReplicationGroupIds.containsKey(stringId)) {
            uniqueReplicationGroupIds.put(stringId, id);
         }
      }

      if (uniqueReplicationGroupIds.isEmpty()) {
         return null;
      }

      SourceGroupQuerySpec spec = new SourceGroupQuerySpec();
      // The parameter array follows the map's insertion order. buildReplicationDataData relies on
      // the returned GroupInfo array having that same order.
      spec.replicationGroupIds = uniqueReplicationGroupIds.values()
            .toArray(new ReplicationGroupId[0]);

      // The replication property is read from the root folder of the given server, the VM's own
      // server for migrations. The id list travels as a parameter on that property.
      ManagedObjectReference vcRef = ManagedObjectUtil.getRootFolder(serverGuid);

      QuerySpec result = _querySpecBuilder.buildQuerySpec(
            vcRef, new String[] {
                  REPLICATION_GROUP_INFO_PROPERTY
            });

      // Add parameter
      ParameterSpec paramSpec = new ParameterSpec();
      paramSpec.propertyName = REPLICATION_GROUP_INFO_PROPERTY;
      paramSpec.parameter = spec;
      // Index 0 is the only property spec, because exactly one property was requested above.
      result.resourceSpec.propertySpecs[0].parameters = new ParameterSpec[] {
            paramSpec
      };

      result.name = this.getClass().getSimpleName() + ".replicationGroupsQuerySpec"; //$NON-NLS-1$
      return result;
   }

   /**
    * Only changes whose device is a VirtualDisk contribute. Network and other devices are skipped,
    * as are entries without a profile.
    */
   private void retrieveReplicationGroupIdsFromDeviceChange(VirtualDeviceSpec[] deviceChange,
         ArrayList<ReplicationGroupId> replicationGroupIds) {
      if (ArrayUtils.isEmpty(deviceChange)) {
         return;
      }

      for (VirtualDeviceSpec deviceSpec : deviceChange) {
         VirtualDevice device = deviceSpec.device;

         if (device instanceof VirtualDisk) {
            ProfileSpec[] profiles = deviceSpec.getProfile();
            addReplicationGroupId(profiles, replicationGroupIds);
         }
      }
   }

   /**
    * Each locator contributes at most one id, taken from the first profile it carries.
    */
   private void retrieveReplicationGroupIdsFromDiskLocators(RelocateSpec.DiskLocator[] locators,
         ArrayList<ReplicationGroupId> replicationGroupIds) {
      if (ArrayUtils.isEmpty(locators)) {
         return;
      }

      for (RelocateSpec.DiskLocator locator : locators) {
         ProfileSpec[] profiles = locator.getProfile();

         addReplicationGroupId(profiles, replicationGroupIds);
      }
   }

   /**
    * Only the first profile in the array is looked at, and only when it is a DefinedProfileSpec
    * with a replication spec. The id it adds may still be null;
    * createReplicationGroupInfoQuerySpec filters nulls out.
    */
   private void addReplicationGroupId(ProfileSpec[] profiles,
         ArrayList<ReplicationGroupId> replicationGroupIds) {
      if (!ArrayUtils.isEmpty(profiles)) {
         ProfileSpec profile = profiles[0];

         if (profile instanceof DefinedProfileSpec) {
            ReplicationSpec replicationSpec = ((DefinedProfileSpec) profile).getReplicationSpec();

            if (replicationSpec != null) {
               replicationGroupIds.add(replicationSpec.getReplicationGroupId());
            }
         }
      }
   }

   /**
    * Unlike the migration pool query, this one asks for computeResource instead of owner. The
    * create-VM selection compares that value with the pool's parent.
    */
   private QuerySpec createPoolQuerySpecForCreateVm(ManagedObjectReference pool) {
      if (pool == null) {
         return null;
      }

      QuerySpec result = _querySpecBuilder.buildQuerySpec(pool, new String[] {
            PARENT_PROPERTY, COMPUTE_RESOURCE_PROPERTY
      });
      result.name = this.getClass().getSimpleName() + ".poolQuerySpecForCreateVm"; //$NON-NLS-1$
      return result;
   }

   /**
    * Only the parent is needed, so it can be compared with the pool's parent or cluster.
    */
   private QuerySpec createHostQuerySpec(ManagedObjectReference host) {
      if (host == null) {
         return null;
      }

      QuerySpec result = _querySpecBuilder.buildQuerySpec(host, new String[] {
            PARENT_PROPERTY
      });
      result.name = this.getClass().getSimpleName() + ".hostQuerySpec"; //$NON-NLS-1$
      return result;
   }

   /**
    * Builds one OR query over all datastore names that carry a bracketed part. Each name is
    * matched by its extracted text and limited to the given server. Names without brackets add no
    * constraint, and if none qualify no query is built.
    */
   private QuerySpec createDatastoreQuerySpec(String serverGuid, String[] datastoreNames) {
      if (datastoreNames == null) {
         return null;
      }

      List<Constraint> allConstraints = new ArrayList<>();

      for (String name : datastoreNames) {
         // Change name ([local:1] local:1) into local:1
         Pattern datastoreRegExp = Pattern.compile("\\[(.*)\\]"); //$NON-NLS-1$
         // The pattern is greedy and takes the text between the first "[" and the last "]". For
         // "[local:1] local:1" the group is "local:1".
         Matcher matcher = datastoreRegExp.matcher(name);
         String extractedName = null;
         if (matcher.find() && matcher.groupCount() > 0) {
            extractedName = matcher.group(1);
         }

         if (extractedName != null) {
            Constraint nameConstraint =
                  _querySpecBuilder.createPropertyConstraint(
                        Datastore.class.getSimpleName(), NAME_PROPERTY,
                        Comparator.EQUALS, extractedName);

            Constraint instanceConstraint =
                  _querySpecBuilder.createPropertyConstraint(
                        Datastore.class.getSimpleName(), SERVER_GUID_PROPERTY,
                        Comparator.EQUALS, serverGuid);

            Constraint networkConstraint = _querySpecBuilder.createCompositeConstraint(
                  new Constraint[] {
                        nameConstraint, instanceConstraint
                  }, Conjoiner.AND);

            // Each per-name pair is ANDed so that name and server must match the same datastore.
            // The OR below then joins the names.
            allConstraints.add(networkConstraint);
         }
      }

      if (allConstraints.isEmpty()) {
         return null;
      }

      Constraint datastreConstraint =
            _querySpecBuilder.createCompositeConstraint(
                  allConstraints.toArray(new Constraint[0]), Conjoiner.OR);

      QuerySpec result = _querySpecBuilder.buildQuerySpec(
            datastreConstraint, new String[] {
                  NAME_PROPERTY
            });
      result.name = this.getClass().getSimpleName() + ".matchingDatastoresQuerySpec"; //$NON-NLS-1$
      return result;
   }

   /**
    * Finds the result set whose query name ends with the suffix; the first such set wins. Because
    * endsWith is used, ".vmQuerySpec" does not pick up ".vmQuerySpecClone", and ".poolQuerySpec"
    * does not pick up ".poolQuerySpecForCreateVm". It returns an empty array, not null, when there
    * is no response, no matching set or no items.
    */
   private static ResultItem[] getResultItems(Response response, String querySpecNameSuffix) {
      if (response == null || response.resultSet == null) {
         return new ResultItem[0];
      }

      for (ResultSet rs : response.resultSet) {
         if (rs.queryName != null && rs.queryName.endsWith(querySpecNameSuffix)) {
            return rs.items != null ? rs.items : new ResultItem[0];
         }
      }

      return new ResultItem[0];
   }

   /**
    * For each ethernet card, adds an AND of the backing's identity and the server GUID. An adapter
    * can match standard-network, distributed-portgroup or opaque-network constraints depending on
    * its backing type. The adapters are then joined with OR so that a single query returns every
    * candidate network.
    */
   private Constraint createNetworksConstraint(String serverGuid,
         VirtualDeviceSpec[] deviceChange) {
      if (deviceChange == null) {
         return null;
      }

      List<Constraint> allConstraints = new ArrayList<>();
      for (VirtualDeviceSpec deviceSpec : deviceChange) {
         VirtualDevice device = deviceSpec.device;

         // Only ethernet cards are considered. Disks and other devices in the same change list
         // contribute nothing.
         if (device instanceof VirtualEthernetCard) {
            if (device.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
               VirtualEthernetCard.NetworkBackingInfo networkBacking =
                     (VirtualEthernetCard.NetworkBackingInfo) device.backing;

               Constraint nameConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           Network.class.getSimpleName(), NAME_PROPERTY,
                           Comparator.EQUALS, networkBacking.deviceName);

               Constraint instanceConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           Network.class.getSimpleName(), SERVER_GUID_PROPERTY,
                           Comparator.EQUALS, serverGuid);

               Constraint networkConstraint = _querySpecBuilder.createCompositeConstraint(
                     new Constraint[] {
                           nameConstraint, instanceConstraint
                     }, Conjoiner.AND);

               allConstraints.add(networkConstraint);
            }

            if (device.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
               VirtualEthernetCard.DistributedVirtualPortBackingInfo dvpBacking =
                     (VirtualEthernetCard.DistributedVirtualPortBackingInfo) device.backing;

               Constraint keyConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           DistributedVirtualPortgroup.class.getSimpleName(), KEY_PROPERTY,
                           Comparator.EQUALS, dvpBacking.port.portgroupKey);

               Constraint switchUuidConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           DistributedVirtualPortgroup.class.getSimpleName(), DVS_UID_PROPERTY,
                           Comparator.EQUALS, dvpBacking.port.switchUuid);

               Constraint instanceConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           DistributedVirtualPortgroup.class.getSimpleName(),
                           SERVER_GUID_PROPERTY, Comparator.EQUALS, serverGuid);

               Constraint dvpgConstraint = _querySpecBuilder.createCompositeConstraint(
                     new Constraint[] {
                           keyConstraint, switchUuidConstraint, instanceConstraint
                     }, Conjoiner.AND);

               allConstraints.add(dvpgConstraint);
            }

            if (device.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
               VirtualEthernetCard.OpaqueNetworkBackingInfo opaqueBacking =
                     (VirtualEthernetCard.OpaqueNetworkBackingInfo) device.backing;

               Constraint idConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           OpaqueNetwork.class.getSimpleName(),
                           OPAQUE_NETWORK_ID_PROPERTY, Comparator.EQUALS,
                           opaqueBacking.opaqueNetworkId);

               Constraint typeConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           OpaqueNetwork.class.getSimpleName(), OPAQUE_NETWORK_PROPERTY,
                           Comparator.EQUALS, opaqueBacking.opaqueNetworkType);

               Constraint instanceConstraint =
                     _querySpecBuilder.createPropertyConstraint(
                           OpaqueNetwork.class.getSimpleName(),
                           SERVER_GUID_PROPERTY, Comparator.EQUALS, serverGuid);

               Constraint opaqueConstraint = _querySpecBuilder.createCompositeConstraint(
                     new Constraint[] {
                           idConstraint, typeConstraint, instanceConstraint
                     }, Conjoiner.AND);

               allConstraints.add(opaqueConstraint);
            }
         }
      }

      // Returning null here lets createMatchingNetworkQuerySpec skip the network query completely.
      if (allConstraints.isEmpty()) {
         return null;
      }

      return _querySpecBuilder.createCompositeConstraint(
            allConstraints.toArray(new Constraint[0]), Conjoiner.OR);
   }

   /**
    * The answer depends only on which fields are set. No pool means storage only. A pool with
    * neither a datastore nor per-disk locators means resource only. A pool together with a
    * datastore or disk locators means both.
    */
   private static String computeWorkflow(RelocateSpec spec) {
      if (spec.pool == null) {
         return "changeStorageOnly";
      }

      if (spec.datastore == null && spec.disk == null) {
         return "changeResourceOnly";
      }

      return "changeComputeResourceAndStorage";
   }

   /**
    * Picks what the UI should show as the migration target. The host is chosen when the pool is
    * unchanged from the VM's current one or its parent is unknown. A cluster is chosen when the
    * pool sits under a cluster that does not contain the selected host. The pool is returned as a
    * fallback.
    */
   private static ManagedObjectReference computeSelectedComputeResource(RelocateSpec spec,
         ResultItem[] vmData, ResultItem[] poolData, ResultItem[] hostData) {

      ManagedObjectReference vmDataResourcePool =
            getPropertyValue(vmData, RESOURCE_POOL_PROPERTY);
      ManagedObjectReference poolDataParent = getPropertyValue(poolData, PARENT_PROPERTY);
      ManagedObjectReference hostParent = getPropertyValue(hostData, PARENT_PROPERTY);

      // The host is used when the requested pool equals the VM's current pool, or when no pool was
      // queried so its parent is null. For a host-only migration with a null pool, this returns
      // spec.host.
      if ((spec.pool != null && spec.pool.equals(vmDataResourcePool))
            || poolDataParent == null) {
         return spec.host;
      }

      // The cluster check runs before the generic ComputeResource check so that clusters are
      // handled here first.
      if (ManagedObjectUtil.isOfType(poolDataParent, ClusterComputeResource.class)) {
         // When the host's parent is this same cluster, the more specific host is kept. Otherwise
         // the cluster itself is returned.
         if (poolDataParent.equals(hostParent)) {
            return spec.host;
         }

         return poolDataParent;
      }

      if (ManagedObjectUtil.isOfType(poolDataParent, ComputeResource.class)) {
         return spec.host;
      }

      return spec.pool;
   }

   /**
    * Builds one match for every ethernet adapter whose backing network was found in the prefetched
    * results. Adapters with no found network are left out, so the list may be shorter than the
    * adapter count or empty.
    */
   private static List<VmNetworkAdapterNetworkMatch> computeNetworkMatches(
         ManagedObjectReference vmRef, VirtualDeviceSpec[] deviceChange,
         ResultItem[] prefetchedNetworkResultItems) {
      if (deviceChange == null) {
         return new ArrayList<>();
      }

      List<VmNetworkAdapterNetworkMatch> networkMatches = new ArrayList<>();
      for (VirtualDeviceSpec deviceSpec : deviceChange) {
         VirtualDevice device = deviceSpec.device;

         if (device instanceof VirtualEthernetCard) {
            boolean destinationNetworkExists = false;

            VmNetworkAdapterNetworkMatch networkMatch = new VmNetworkAdapterNetworkMatch();
            networkMatch.sourceAdapter = (VirtualEthernetCard) deviceSpec.device;
            networkMatch.sourceVm = vmRef;

            // The three backing checks are separate ifs, and each one that matches overwrites
            // destinationNetworkExists, so the last matching backing type decides.
            if (device.backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
               VirtualEthernetCard.NetworkBackingInfo networkBacking =
                     (VirtualEthernetCard.NetworkBackingInfo) device.backing;

               Pair<ManagedObjectReference, String> value = findNetworkReferenceForStdNetwork(
                     networkBacking.deviceName, prefetchedNetworkResultItems);

               destinationNetworkExists = (value != null);
               if (destinationNetworkExists) {
                  networkMatch.destinationNetwork = value.first;
                  networkMatch.destinationNetworkName = value.second;
               }
            }

            if (device.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
               VirtualEthernetCard.DistributedVirtualPortBackingInfo dvpBacking =
                     (VirtualEthernetCard.DistributedVirtualPortBackingInfo) device.backing;

               Pair<ManagedObjectReference, String> value =
                     findNetworkReferenceForDvpg(dvpBacking.port.portgroupKey,
                           dvpBacking.port.switchUuid, prefetchedNetworkResultItems);

               destinationNetworkExists = (value != null);
               if (destinationNetworkExists) {
                  // For portgroups and opaque networks, the identifying fields are copied from the
                  // source backing. They do not come from the result item, because the match
                  // required them to be equal.
                  networkMatch.destinationPortgroupKey = dvpBacking.port.portgroupKey;
                  networkMatch.destinationSwitchUuid = dvpBacking.port.switchUuid;
                  networkMatch.destinationNetwork = value.first;
                  networkMatch.destinationNetworkName = value.second;
               }
            }

            if (device.backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
               VirtualEthernetCard.OpaqueNetworkBackingInfo opaqueBacking =
                     (VirtualEthernetCard.OpaqueNetworkBackingInfo) device.backing;

               Pair<ManagedObjectReference, String> value =
                     findNetworkReferenceForOpaqueNetwork(opaqueBacking.opaqueNetworkId,
                           opaqueBacking.opaqueNetworkType, prefetchedNetworkResultItems);

               destinationNetworkExists = (value != null);
               if (destinationNetworkExists) {
                  networkMatch.destinationOpaqueId = opaqueBacking.opaqueNetworkId;
                  networkMatch.destinationOpaqueType = opaqueBacking.opaqueNetworkType;
                  networkMatch.destinationNetwork = value.first;
                  networkMatch.destinationNetworkName = value.second;
               }
            }

            if (destinationNetworkExists) {
               networkMatches.add(networkMatch);
            }
         }
      }

      return networkMatches;
   }

   /**
    * Returns the first prefetched item whose name property equals the backing's device name, as a
    * pair of the item's reference and its name. Returns null when the name or item array is null,
    * or nothing matches.
    */
   private static Pair<ManagedObjectReference, String> findNetworkReferenceForStdNetwork(
         String name, ResultItem[] prefetchedNetworkResultItems) {
      if (name == null || prefetchedNetworkResultItems == null) {
         return null;
      }

      for (ResultItem resultItem : prefetchedNetworkResultItems) {
         if (name.equals(getPropertyValue(resultItem, NAME_PROPERTY))) {
            return new Pair<ManagedObjectReference, String>(
                  (ManagedObjectReference) resultItem.resourceObject,
                  (String) getPropertyValue(resultItem, NAME_PROPERTY));
         }
      }

      return null;
   }

   /**
    * Both the portgroup key and the switch uuid must match the same item.
    */
   private static Pair<ManagedObjectReference, String> findNetworkReferenceForDvpg(
         String portgroupKey, String switchUuid, ResultItem[] prefetchedNetworkResultItems) {
      // Returns the first item matching both values, as a reference plus the item's name property.
      // A null portgroup key never matches.
      if (prefetchedNetworkResultItems == null) {
         return null;
      }

      for (ResultItem resultItem : prefetchedNetworkResultItems) {
         if (switchUuid.equals(getPropertyValue(resultItem, DVS_UID_PROPERTY)) &&
               portgroupKey != null &&
               portgroupKey.equals(getPropertyValue(resultItem, KEY_PROPERTY))) {
            return new Pair<ManagedObjectReference, String>(
                  (ManagedObjectReference) resultItem.resourceObject,
                  (String) getPropertyValue(resultItem, NAME_PROPERTY));
         }
      }

      return null;
   }

   /**
    * Both the opaque network id and its type must equal those of the same item. The returned name
    * is read from that item's name property.
    */
   private static Pair<ManagedObjectReference, String> findNetworkReferenceForOpaqueNetwork(
         String opaqueNetworkId, String opaqueNetworkType,
         ResultItem[] prefetchedNetworkResultItems) {
      if (prefetchedNetworkResultItems == null) {
         return null;
      }

      for (ResultItem resultItem : prefetchedNetworkResultItems) {
         if (opaqueNetworkId.equals(getPropertyValue(resultItem, OPAQUE_NETWORK_ID_PROPERTY)) &&
               opaqueNetworkType.equals(getPropertyValue(resultItem, OPAQUE_NETWORK_PROPERTY))) {
            return new Pair<ManagedObjectReference, String>(
                  (ManagedObjectReference) resultItem.resourceObject,
                  (String) getPropertyValue(resultItem, NAME_PROPERTY));
         }
      }

      return null;
   }

   /**
    * Picks the create-VM target from the pool's parent and owning compute resource. When the pool
    * belongs to a cluster, the choice is the host if it shares the pool's parent, else the cluster
    * if the pool's parent is the cluster itself, else the pool. Outside a cluster, the host is
    * returned when the pool's parent is its compute resource, and the pool otherwise.
    */
   private static ManagedObjectReference computeSelectedComputeResource(
         VmCreateScheduledTaskEditDefaultsValidationSpec spec, ResultItem[] poolData,
         ResultItem[] hostData) {
      ManagedObjectReference rsPoolParent = getPropertyValue(poolData, PARENT_PROPERTY);
      ManagedObjectReference rsPoolParentCR =
            getPropertyValue(poolData, COMPUTE_RESOURCE_PROPERTY);
      ManagedObjectReference hostParent = getPropertyValue(hostData, PARENT_PROPERTY);

      if (ManagedObjectUtil.isOfType(rsPoolParentCR, ClusterComputeResource.class)) {
         if (hostParent != null && hostParent.equals(rsPoolParent)) {
            return spec.host;
         } else if (rsPoolParent != null && rsPoolParent.equals(rsPoolParentCR)) {
            return rsPoolParent;
         }

         return spec.pool;
      }

      // When there is no pool, both values are null and the result is spec.pool, which is null.
      // The host is only returned here when a pool was queried.
      if (rsPoolParentCR != null && rsPoolParent != null && rsPoolParentCR.equals(rsPoolParent)) {
         return spec.host;
      }

      return spec.pool;
   }

   /**
    * Maps each returned datastore name to its reference. If two results share a name, the later
    * one replaces the earlier. An empty input gives an empty map, while null gives null.
    */
   private static HashMap<String, ManagedObjectReference> buildDatastoresData(
         ResultItem[] datastoresResultItems) {
      if (datastoresResultItems == null) {
         return null;
      }

      HashMap<String, ManagedObjectReference> datastoreMatches =
            new HashMap<String, ManagedObjectReference>();

      for (ResultItem resultItem : datastoresResultItems) {
         String name = getPropertyValue(resultItem, NAME_PROPERTY);
         datastoreMatches.put(name, (ManagedObjectReference) resultItem.resourceObject);
      }

      return datastoreMatches;
   }

   /**
    * Only the first item is read, since the clone query targets a single VM.
    */
   private static String retrieveGuestOsId(ResultItem[] vmResultItems) {
      if (ArrayUtils.isEmpty(vmResultItems)) {
         return null;
      }

      return getPropertyValue(vmResultItems[0], "config.guestId");
   }

   private static String retrieveVmName(ResultItem[] vmResultItems) {
      if (ArrayUtils.isEmpty(vmResultItems)) {
         return null;
      }

      return getPropertyValue(vmResultItems[0], "name");
   }

   /**
    * Returns the first non-null value of the property across all items, or null. This lets
    * single-object queries be read without indexing. The caller's assignment performs the real
    * cast, so a type mismatch surfaces there.
    */
   private static <T> T getPropertyValue(ResultItem[] items, String propertyName) {
      if (items == null || items.length == 0) {
         return null;
      }

      for (ResultItem ri: items) {
         @SuppressWarnings("unchecked")
         T r = (T)getPropertyValue(ri, propertyName);
         if (r != null) {
            return r;
         }
      }

      return null;
   }

   /**
    * Returns the value of the first property entry with that exact name, or null when the item has
    * no properties or no such entry. A property present with a null value also yields null.
    */
   private static <T> T getPropertyValue(ResultItem ri, String propertyName) {
      if (ri.properties == null) {
         return null;
      }

      for (PropertyValue pv : ri.properties) {
         if (propertyName.equals(pv.propertyName)) {
            @SuppressWarnings("unchecked")
            T r = (T) pv.value;
            return r;
         }
      }

      return null;
   }

   /**
    * Pairs each unique id key, in insertion order, with the GroupInfo at the same index in the
    * array returned on the first item. Ids beyond the array's length get no entry. Returns null
    * when nothing was fetched or no ids were collected.
    */
   private static HashMap<String, GroupInfo> buildReplicationDataData(
         ResultItem[] replicationGroupItems,
         LinkedHashMap<String, ReplicationGroupId> uniqueReplicationGroupIds) {
      if (ArrayUtils.isEmpty(replicationGroupItems)) {
         return null;
      }

      if (uniqueReplicationGroupIds.isEmpty()) {
         return null;
      }

      String[] replicationGroupIds = uniqueReplicationGroupIds.keySet().toArray(new String[0]);
      HashMap<String, GroupInfo> replicationGroupMatches = new HashMap<>();

      GroupInfo[] groupInfo =
            getPropertyValue(replicationGroupItems[0], REPLICATION_GROUP_INFO_PROPERTY);

      // The counter advances only while entries remain. For example, with three ids and two
      // GroupInfo entries, the first two ids are mapped and the third is left out.
      int i = 0;
      for (String id : replicationGroupIds) {
         if (i < groupInfo.length) {
            replicationGroupMatches.put(id, groupInfo[i]);
            i++;
         }
      }

      return replicationGroupMatches;
   }
}
