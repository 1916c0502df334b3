/*
 * Builds the chain of commands that upgrades a distributed switch's network resource control, read
 * from the data service for the switch given at construction. build() reads the switch's pools,
 * config version and UUID. When user-defined pools exist, it also reads the port groups and ports
 * tied to those pools. It then chains commands that unassign those pools from port groups and
 * ports, delete the pools and bump the switch version. When share migration is requested, VM
 * reconfigure commands run after the version bump so that each NIC keeps the share level its pool
 * gave it. The builder keeps what it reads in fields, so each instance should be built only once.
 */
package com.vmware.vsphere.client.dvs.impl;

import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.SharesInfo;
import com.vmware.vim.binding.vim.StringPolicy;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsResControlUpgradeSpec;
import com.vmware.vsphere.client.dvs.api.spec.ResControlUpgradeVersionCommandSpec;
import com.vmware.vsphere.client.dvs.ports.DistributedVirtualPortQuerySpecBuilder;
import com.vmware.vsphere.client.dvs.specs.DvsReconfigurePortsCommandSpec;
import com.vmware.vsphere.client.dvs.specs.DvsRemoveNetworkResourcePoolSpec;
import com.vmware.vsphere.client.dvs.specs.resmgmt.DvPortgroupNrpUnassignCommandSpec;
import com.vmware.vsphere.client.network.vm.api.spec.VmReconfigureCommandSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Not thread-safe: build() fills the instance fields step by step, and the later spec-creating
 * methods read what the earlier query methods stored.
 */
class DvsResControlUpgradeCommandBuilder {

   private static final String RELATION_PORT_GROUP_VMS = "vm";
   private static final String PROP_DVS_UUID = "uuid";
   private static final String PROP_DVS_NRPS = "networkResourcePool";
   private static final String PROP_DVS_CONFIG_VERSION = "config.configVersion";
   private static final String PROP_PORT_GROUP_KEY = "key";
   private static final String PROP_PORT_GROUP_NRP_KEY =
         "config.defaultPortConfig.networkResourcePoolKey.value";
   private static final String PROP_PORT_GROUP_CONFIG_VERSION = "config.configVersion";
   private static final String PROP_VM_CHANGE_VERSION = "config.changeVersion";
   private static final String PROP_FT_ROLE_PROPERTY = "ftRole";
   private static final String PROP_TEMPLATE = "config.template";
   private static final String PROP_VM_DEVICES = "virtualEthernetDistributedBacking";
   private static final String PROP_NETIORM_POLICY_OVERRIDE = "config.policy.networkResourcePoolOverrideAllowed";
   private static final String PROP_PORT_PORT_KEY = "key";
   private static final String PROP_PORT_PORT_GROUP_KEY = "portgroupKey";
   private static final String PROP_PORT_PORT_CONFIG_VERSION = "configVersion";
   private static final String PROP_PORT_NRP_POLICY = "networkResourcePoolKeyPolicy";
   private static final String PROP_PORT_CONNECTED_ENTITY = "connectedEntityReference";
   private static final String PROP_PORT_CONFLICT = "conflict";

   /**
    * Upper bound on port config specs per reconfigure-ports command; larger sets of overridden
    * ports are split into several commands.
    */
   private static final int MAX_PORTS_PER_COMMAND = 200;

   private final DataService _dataService;
   private final ManagedObjectReference _dvsRef;
   private final DvsResControlUpgradeSpec _spec;

   /**
    * Filled by initializeDvsProperties(); the version bump command carries it.
    */
   private String _dvsConfigVersion;
   private String _dvsUuid;
   private NetworkResourcePool[] _pools;
   /**
    * Keys of the switch's pools that DvsUtil does not classify as system pools; an empty array
    * means no unassign, delete or share migration work is planned.
    */
   private String[] _userDefinedNrpKeys;
   /**
    * Port groups assigned to a pool, keyed by port group reference; stays null when there are no
    * user-defined pools, so readers null-check it.
    */
   private Map<Object, Map<String, Object>> _pgProps;
   // DistributedVirtualPorts that override the pool with a non-default one.
   private final Map<Object, Map<String, Object>> _portProps;
   // DistributedVirtualPort keys that override the pool with the default one.
   private final Set<String> _defaultNrpPortKeys;

   /**
    * All three arguments are required; a null one fails fast with NullPointerException rather than
    * later inside build().
    */
   public DvsResControlUpgradeCommandBuilder(final DataService dataService,
                                             final ManagedObjectReference dvsRef,
                                             final DvsResControlUpgradeSpec spec) {
      if (dataService == null) {
         throw new NullPointerException("Parameter 'dataService' is required.");
      }

      if (dvsRef == null) {
         throw new NullPointerException("Parameter 'dvsRef' is required.");
      }

      if (spec == null) {
         throw new NullPointerException("Parameter 'spec' is required.");
      }

      _dataService = dataService;
      _dvsRef = dvsRef;
      _spec = spec;
      _portProps = new HashMap<Object, Map<String, Object>>();
      _defaultNrpPortKeys = new HashSet<String>();
   }

   /**
    * Returns the head of a linear chain: port group unassigns, then port unassign batches, then
    * pool deletion, then the version bump. With no user-defined pools the chain is just the
    * version bump. Calling it twice would add ports again into the same _portProps and
    * _defaultNrpPortKeys.
    */
   public BaseCommandSpec build() throws Exception {
      initializeDvsProperties();
      if (_userDefinedNrpKeys.length > 0) {
         // Port group and port data are only needed to detach user-defined pools, so these queries
         // are skipped when there are none.
         initializePortgroupProperties();
         initializePortProperties();
      }

      List<BaseCommandSpec> upgradeSpecs = new ArrayList<BaseCommandSpec>();

      DvsRemoveNetworkResourcePoolSpec deleteNrpsSpec = null;
      if (_userDefinedNrpKeys.length > 0) {
         upgradeSpecs.addAll(createPortGroupNrpUnassignSpecs());
         upgradeSpecs.addAll(createPortNrpUnassignSpecs());

         // Pools can only be deleted after every port group and port reference to them has been
         // removed, which is why this spec follows the unassign specs in the list.
         deleteNrpsSpec = new DvsRemoveNetworkResourcePoolSpec();
         deleteNrpsSpec.keys = _userDefinedNrpKeys;
         deleteNrpsSpec.mor = _dvsRef;
         upgradeSpecs.add(deleteNrpsSpec);
      }

      ResControlUpgradeVersionCommandSpec versionBumpSpec = new ResControlUpgradeVersionCommandSpec();
      versionBumpSpec.mor = _dvsRef;
      versionBumpSpec.configVersion = _dvsConfigVersion;
      upgradeSpecs.add(versionBumpSpec);

      // Links each spec to the next through dependentSpecs. It must run before the VM specs are
      // attached, because the version bump is last in the list and chaining leaves its
      // dependentSpecs untouched.
      chainSpecs(upgradeSpecs);

      // VM share migration reads the pool shares captured before deletion and runs only after the
      // version bump, as dependents of that last command.
      if (_spec.migrateShares && _userDefinedNrpKeys.length > 0) {
         Collection<VmReconfigureCommandSpec> vmSpecs = createMigrateNrpSharesSpecs();
         versionBumpSpec.dependentSpecs = vmSpecs.toArray(new VmReconfigureCommandSpec[vmSpecs.size()]);
      }

      if (deleteNrpsSpec != null) {
         deleteNrpsSpec.dependentSpecs = new BaseCommandSpec[] { versionBumpSpec };
      }

      // The first command in the list starts the chain.
      return upgradeSpecs.get(0);
   }

   /**
    * Overwrites dependentSpecs of every spec except the last. For specs [A, B, C] it yields A→B
    * and B→C, while C keeps whatever dependents it had.
    */
   private static void chainSpecs(final List<BaseCommandSpec> specs) {
      BaseCommandSpec lastSpec = null;
      for (BaseCommandSpec spec : specs) {
         if (lastSpec != null) {
            lastSpec.dependentSpecs = new BaseCommandSpec[] { spec };
         }
         lastSpec = spec;
      }
   }

   @SuppressWarnings("unchecked")
   private void initializeDvsProperties() throws Exception {
      // DVS Properties
      Map<Object, Map<String, Object>> dvsResults = Util.propertyValuesToMap(
            QueryUtil.getProperties(
                  _dataService,
                  _dvsRef,
                  new String[] {
                        PROP_DVS_UUID,
                        PROP_DVS_CONFIG_VERSION,
                        PROP_DVS_NRPS }));
      // Exactly one property row is expected for the single switch reference; anything else stops
      // the build before any command is made.
      if (dvsResults.size() != 1) {
         throw new RuntimeException("Could not retrive DVS configVersion and resource pools");
      }

      Map<String, Object> dvsProps = dvsResults.values().iterator().next();
      // May be null when the switch has no pools; extractUserDefinedResourcePoolKeys() then yields
      // an empty array.
      _pools = (NetworkResourcePool[]) dvsProps.get(PROP_DVS_NRPS);
      _dvsConfigVersion = (String) dvsProps.get(PROP_DVS_CONFIG_VERSION);
      _dvsUuid = (String) dvsProps.get(PROP_DVS_UUID);

      _userDefinedNrpKeys = extractUserDefinedResourcePoolKeys();
   }

   private void initializePortgroupProperties() throws Exception {
      // The port group filter comes from DvsUtil.createPortGroupsWithNrpConstraint; the same
      // constraint selects VMs later, so both queries cover the same port groups.
      QuerySpec query = QueryUtil.buildQuerySpec(
            DvsUtil.createPortGroupsWithNrpConstraint(_dvsRef),
            new String[] {
                  PROP_PORT_GROUP_CONFIG_VERSION,
                  PROP_PORT_GROUP_KEY,
                  PROP_PORT_GROUP_NRP_KEY });
      // Query the port groups assigned to a resource pool.
      _pgProps = Util.resultSetToMap(
            Util.validateResultSet(
                  "query-portgroup-properties",
                  QueryUtil.getData(_dataService, query)));
   }

   /**
    * Collects the ports of port groups that allow pool overrides and the standalone
    * ports whose pool is overridden.
    */
   private void initializePortProperties() throws Exception {
      // NetIORM policy overridable port groups.
      ResultSet resultSet = DvsUtil.retrievePortGroupsByOverridablePolicy(
            _dataService,
            _dvsRef,
            PROP_NETIORM_POLICY_OVERRIDE,
            new String[] { PROP_PORT_GROUP_KEY });
      // Only the keys of port groups whose policy allows a pool override are needed; ports in
      // other port groups can't carry their own pool setting.
      Map<Object, Map<String, Object>> results = Util.resultSetToMap(
            Util.validateResultSet(
                  "query-portgroup-nrp-overrides",
                  resultSet));
      List<String> overrideAllowedPgList = new ArrayList<String>();
      for(Map<String, Object> pgProps : results.values()) {
         String key = (String) pgProps.get(PROP_PORT_GROUP_KEY);
         overrideAllowedPgList.add(key);
      }

      String[] portPropertyNames = new String[] {
            PROP_PORT_PORT_KEY,
            PROP_PORT_PORT_GROUP_KEY,
            PROP_PORT_PORT_CONFIG_VERSION,
            PROP_PORT_NRP_POLICY,
            PROP_PORT_CONNECTED_ENTITY,
            PROP_PORT_CONFLICT };

      // With no overridable port groups, the per-port-group query is skipped and only standalone
      // ports are examined.
      if (overrideAllowedPgList.size() > 0) {
         String[] portgroupKeys = overrideAllowedPgList.toArray(
               new String[overrideAllowedPgList.size()]);

         // Query all ports that belong to overrideAllow port groups.
         QuerySpec querySpec = new DistributedVirtualPortQuerySpecBuilder()
               .queryName("fetch-ports-for-port-groups")
               .dvs(_dvsRef)
               .filterPortgroupKey(portgroupKeys)
               .propertyNames(portPropertyNames).build();
         // Results of both port queries are merged through addPortProps; a port returned twice
         // keeps one map entry per result key.
         addPortProps(Util.resultSetToMap(
               Util.validateResultSet(
                     "fetch-ports-for-port-groups",
                     QueryUtil.getData(_dataService, querySpec))));
      }

      // Query all standalone ports.
      QuerySpec querySpec = new DistributedVirtualPortQuerySpecBuilder()
            .queryName("fetch-standalone-ports")
            .dvs(_dvsRef)
            .filterInside(false)
            .propertyNames(portPropertyNames).build();
      addPortProps(Util.resultSetToMap(
            Util.validateResultSet(
                  "fetch-standalone-ports",
                  QueryUtil.getData(_dataService, querySpec))));
   }

   /**
    * Keeps only ports with a key, a config version and an explicit, non-inherited, non-empty pool
    * policy. A value of "-1" puts the key in _defaultNrpPortKeys. Any other value stores the full
    * property map in _portProps for unassignment and share lookup.
    */
   private void addPortProps(final Map<Object, Map<String, Object>> portProps) {
      @SuppressWarnings("unchecked")
      Iterator<Map.Entry<Object, Map<String, Object>>> it =
         portProps.entrySet().iterator();
      while(it.hasNext()) {
         Map.Entry<Object, Map<String, Object>> entry = it.next();
         String key = (String) entry.getValue().get(PROP_PORT_PORT_KEY);
         String configVersion = (String) entry.getValue().get(PROP_PORT_PORT_CONFIG_VERSION);
         StringPolicy policy = (StringPolicy) entry.getValue().get(PROP_PORT_NRP_POLICY);
         if (StringUtils.isNotEmpty(key)
               && StringUtils.isNotEmpty(configVersion)
               && policy != null
               && !policy.inherited
               && StringUtils.isNotEmpty(policy.value)) {
            // Example: a policy of (inherited=false, "pool-a") goes to _portProps;
            // (inherited=false, "-1") adds only the port key to the default set; an inherited
            // policy is ignored.
            if (!policy.value.equals("-1")) {
               _portProps.put(entry.getKey(), entry.getValue());
            } else {
               _defaultNrpPortKeys.add(key);
            }
         }
      }
   }

   /**
    * One unassign command per port group in _pgProps, each carrying the port group's configVersion
    * read earlier. An empty or null _pgProps yields an empty list.
    */
   private List<DvPortgroupNrpUnassignCommandSpec> createPortGroupNrpUnassignSpecs() {
      List<DvPortgroupNrpUnassignCommandSpec> pgSpecs = new ArrayList<DvPortgroupNrpUnassignCommandSpec>();
     // nrp unassign command specs
     if (_pgProps != null) {
        @SuppressWarnings("unchecked")
        Iterator<Map.Entry<Object, Map<String, Object>>> it =
           _pgProps.entrySet().iterator();
        while(it.hasNext()) {
          Map.Entry<Object, Map<String, Object>> entry = it.next();
          DvPortgroupNrpUnassignCommandSpec pgSpec = new DvPortgroupNrpUnassignCommandSpec();
          pgSpec.mor = (ManagedObjectReference) entry.getKey();
          pgSpec.configVersion = (String) ((Map<?, ?>) entry.getValue()).get(PROP_PORT_GROUP_CONFIG_VERSION);
          pgSpecs.add(pgSpec);
        }
     }
     return pgSpecs;
   }

   /**
    * Resets each overridden port's pool to "-1". Ports in the default set already hold "-1" and
    * are not touched.
    */
   private List<DvsReconfigurePortsCommandSpec> createPortNrpUnassignSpecs() {
      List<DvsReconfigurePortsCommandSpec> portCommandSpecs =
         new ArrayList<DvsReconfigurePortsCommandSpec>();
      List<DistributedVirtualPort.ConfigSpec> portConfigSpecs =
         new ArrayList<DistributedVirtualPort.ConfigSpec>();
      Iterator<Map<String, Object>> it = _portProps.values().iterator();
      while(it.hasNext()) {
         Map<String, Object> portProps = it.next();
         DistributedVirtualPort.ConfigSpec spec =
            new DistributedVirtualPort.ConfigSpec();
         spec.key = (String) portProps.get(PROP_PORT_PORT_KEY);
         spec.configVersion = (String) portProps.get(PROP_PORT_PORT_CONFIG_VERSION);
         spec.operation = ConfigSpecOperation.edit.name();
         spec.setting = new DistributedVirtualPort.Setting();
         String pgKey = (String) portProps.get(PROP_PORT_PORT_GROUP_KEY);
         // A standalone port has no port group to inherit from, so it gets an explicit
         // non-inherited "-1". A port inside a port group is set back to inheriting.
         if (StringUtils.isEmpty(pgKey)) {
            spec.setting.networkResourcePoolKey =
               new StringPolicy(false, "-1");
         } else {
            spec.setting.networkResourcePoolKey =
               new StringPolicy(true, "-1");
         }
         portConfigSpecs.add(spec);

         // Flushes a batch when it reaches MAX_PORTS_PER_COMMAND or the iterator is exhausted. For
         // 450 ports this gives batches of 200, 200 and 50. For no ports it gives no command.
         if (!(portConfigSpecs.size() < MAX_PORTS_PER_COMMAND && it.hasNext())) {
            DvsReconfigurePortsCommandSpec portCommandSpec =
               new DvsReconfigurePortsCommandSpec();
            portCommandSpec.mor = _dvsRef;
            portCommandSpec.configSpecs = portConfigSpecs.toArray(
                  new DistributedVirtualPort.ConfigSpec[
                     portConfigSpecs.size()]);
            portCommandSpecs.add(portCommandSpec);
            // Clearing after toArray is needed; the command holds the copied array, and the list
            // is reused for the next batch.
            portConfigSpecs.clear();
         }
      }
      return portCommandSpecs;
   }

   private String[] extractUserDefinedResourcePoolKeys() {
      List<String> poolKeys = new ArrayList<String>();

      if (_pools != null) {
         for (NetworkResourcePool pool : _pools) {
            // System pools are left in place; only the other keys are unassigned and deleted.
            if (!DvsUtil.isSystemNetworkResourcePool(pool.key)) {
               poolKeys.add(pool.key);
            }
         }
      }

      return poolKeys.toArray(new String[poolKeys.size()]);
   }

   private Collection<VmReconfigureCommandSpec> createMigrateNrpSharesSpecs()
         throws Exception {
      // VMs connected to ports using user-defined pools
      Map<Object, Map<String, Object>> vmProps =
         retrieveHardwareForVmsAssociatedWithNrp();

      // With no candidate VMs, the lookup maps are not built and the version bump gets an empty
      // dependents array.
      if (vmProps.size() == 0) {
         return Collections.emptyList();
      }

      Map<String, SharesInfo> nrpKeyToSharesMap =
         createNrpKeyToSharesMap();

      // port group and port keys to shares
      Map<String, String> pgKeyToNrpKeyMap = createPortGroupKeyToNrpKeyMap();
      Map<String, String> portKeyToNrpKeyMap = createPortKeyToNrpKeyMap();
      // Each port group and port key is resolved to the shares of its pool. A key whose pool has
      // no allocation info maps to null, which later falls back or means default.
      Map<String, SharesInfo> pgKeyToSharesMap =
         createObjectKeyToSharesMap(nrpKeyToSharesMap, pgKeyToNrpKeyMap);
      Map<String, SharesInfo> portKeyToSharesMap =
         createObjectKeyToSharesMap(nrpKeyToSharesMap, portKeyToNrpKeyMap);

      // device changes
      Map<ManagedObjectReference, List<VirtualDeviceSpec>> deviceChanges =
         createDeviceChangesList(_dvsUuid, vmProps, pgKeyToSharesMap, portKeyToSharesMap);

      // create commands
      List<VmReconfigureCommandSpec> commands =
         createVmCommands(vmProps, deviceChanges);

      return commands;
   }

   /**
    * Produces edit specs only for NICs whose share level would change once pools are removed,
    * grouped per VM. VMs with no such NIC get no entry.
    */
   private Map<ManagedObjectReference, List<VirtualDeviceSpec>> createDeviceChangesList(
         final String switchUuid,
         final Map<Object, Map<String, Object>> vmProps,
         final Map<String, SharesInfo> pgKeyToSharesMap,
         final Map<String, SharesInfo> portKeyToSharesMap) {
      Map<ManagedObjectReference, List<VirtualDeviceSpec>> deviceChanges =
         new HashMap<ManagedObjectReference, List<VirtualDeviceSpec>>();

      for (Map.Entry<Object, Map<String, Object>> entry : vmProps.entrySet()) {
         ManagedObjectReference vmRef =
            (ManagedObjectReference) entry.getKey();

         VirtualDevice[] devices =
            (VirtualDevice[]) entry.getValue().get(PROP_VM_DEVICES);
         if (devices == null) {
            continue;
         }

         for (VirtualDevice device : devices) {
            // only work with VirtualEthernetCards backed by a
            // DistributedVirtualPortBackingInfo
            if (!(device instanceof VirtualEthernetCard)
                  || !(device.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo)) {
               continue;
            }

            VirtualEthernetCard card = (VirtualEthernetCard) device;

            VirtualEthernetCard.DistributedVirtualPortBackingInfo backing =
               (VirtualEthernetCard.DistributedVirtualPortBackingInfo) device.backing;
            // NICs connected to a different switch are ignored even when the VM was selected
            // through this one.
            if (backing == null
                  || backing.port == null
                  || !switchUuid.equals(backing.port.switchUuid)) {
               continue;
            }

            // A NIC counts as default when it has no allocation, no share, or level normal. Only a
            // level other than normal is treated as custom.
            boolean hasDefaultShares = card.resourceAllocation == null
               || card.resourceAllocation.share == null
               || card.resourceAllocation.share.level == SharesInfo.Level.normal;

            // A NIC on a port already set to the default pool that also has default shares has
            // nothing to migrate and is skipped entirely.
            if (backing.port.portKey == null
                  || !_defaultNrpPortKeys.contains(backing.port.portKey)
                  || !hasDefaultShares) {
               // Shares lookup - first try by port key and then by portgroup key
               // if there is no share info for the port.
               SharesInfo shares = null;
               // The port key wins over the port group key. Example: a port overriding to a pool
               // with high shares, inside a port group whose pool has low shares, resolves to
               // high.
               if (backing.port.portKey != null) {
                  if (_defaultNrpPortKeys.contains(backing.port.portKey)) {
                     shares = new SharesInfo();
                     shares.level = SharesInfo.Level.normal;
                  } else {
                     shares = portKeyToSharesMap.get(backing.port.portKey);
                  }
               }
               if (shares == null && backing.port.portgroupKey != null) {
                  shares = pgKeyToSharesMap.get(backing.port.portgroupKey);
               }

               // If Share entry found for port or portgroup, add device change only
               // if it is not a default value.
               if (shares == null || shares.level == SharesInfo.Level.normal) {
                  // Both the target and the current shares are default, so no edit is needed. A
                  // NIC with custom shares falls through and is reset to normal.
                  if (hasDefaultShares) {
                     continue;
                  }
                  if (shares == null) {
                     shares = new SharesInfo();
                     shares.level = SharesInfo.Level.normal;
                  }
               }

               List<VirtualDeviceSpec> dcList = deviceChanges.get(vmRef);
               if (dcList == null) {
                  dcList = new ArrayList<VirtualDeviceSpec>();
                  deviceChanges.put(vmRef, dcList);
               }
               // The device object from the query result is edited in place and sent back as the
               // edit, so its other settings are kept unchanged.
               dcList.add(createDeviceChange(
                     (VirtualEthernetCard) device,
                     shares));
            }
         }
      }

      return deviceChanges;
   }

   /**
    * Replaces only the share of the NIC's resource allocation, creating the allocation when
    * absent.
    */
   private VirtualDeviceSpec createDeviceChange(
            final VirtualEthernetCard nic, final SharesInfo shares) {
      if (nic.resourceAllocation == null) {
         nic.resourceAllocation = new VirtualEthernetCard.ResourceAllocation();
      }
      nic.resourceAllocation.share = shares;

      VirtualDeviceSpec deviceChange = new VirtualDeviceSpec();
      deviceChange.operation = VirtualDeviceSpec.Operation.edit;
      deviceChange.device = nic;

      return deviceChange;
   }

   private List<VmReconfigureCommandSpec> createVmCommands(
         final Map<Object, Map<String, Object>> vmProps,
         final Map<ManagedObjectReference, List<VirtualDeviceSpec>> deviceChanges) {
      List<VmReconfigureCommandSpec> commands =
         new ArrayList<VmReconfigureCommandSpec>();
      // Each VM's spec carries the changeVersion read with its devices, so the reconfigure is tied
      // to the configuration that was read.
      for (Map.Entry<Object, Map<String, Object>> entry : vmProps.entrySet()) {
         ManagedObjectReference vmRef =
            (ManagedObjectReference) entry.getKey();
         String vmChangeVersion =
            (String) entry.getValue().get(PROP_VM_CHANGE_VERSION);

         VmReconfigureCommandSpec spec = new VmReconfigureCommandSpec();
         spec.mor = vmRef;

         spec.configSpec = new ConfigSpec();
         spec.configSpec.changeVersion = vmChangeVersion;

         List<VirtualDeviceSpec> dcList = deviceChanges.get(vmRef);
         // VMs that needed no device change are dropped rather than sent an empty reconfigure.
         if (dcList == null) {
            continue;
         }
         spec.configSpec.deviceChange =
            dcList.toArray(new VirtualDeviceSpec[dcList.size()]);

         commands.add(spec);
      }
      return commands;
   }

   /**
    * Keys whose pool is missing from nrpKeyToSharesMap map to null, the same as pools without
    * allocation info.
    */
   private Map<String, SharesInfo> createObjectKeyToSharesMap(
         final Map<String, SharesInfo> nrpKeyToSharesMap,
         final Map<String, String> objKeyToNrpKeyMap) {
      Map<String, SharesInfo> map =
         new HashMap<String, SharesInfo>();

      for (Map.Entry<String, String> pgEntry : objKeyToNrpKeyMap.entrySet()) {
         map.put(pgEntry.getKey(), nrpKeyToSharesMap.get(pgEntry.getValue()));
      }
      return map;
   }

   /**
    * Port groups lacking a key are skipped; a null pool key maps to null shares downstream.
    */
   private Map<String, String> createPortGroupKeyToNrpKeyMap() {
      Map<String, String> map = new HashMap<String, String>();
      if (_pgProps != null) {
         for (Map<String, Object> pgProps : _pgProps.values()) {
            String pgKey = (String) pgProps.get(PROP_PORT_GROUP_KEY);
            String nrpKey = (String) pgProps.get(PROP_PORT_GROUP_NRP_KEY);
            if (pgKey != null) {
               map.put(pgKey, nrpKey);
            }
         }
      }
      return map;
   }

   private Map<String, String> createPortKeyToNrpKeyMap() {
      Map<String, String> map = new HashMap<String, String>();
      // Every _portProps entry passed the addPortProps filter, so its policy is non-null and its
      // value is neither empty nor "-1".
      for (Map<String, Object> portProps : _portProps.values()) {
         String portKey = (String) portProps.get(PROP_PORT_PORT_KEY);
         StringPolicy policy = (StringPolicy) portProps.get(PROP_PORT_NRP_POLICY);
         map.put(portKey, policy.value);
      }
      return map;
   }

   /**
    * System pools are included too, so a port group or port pointing at one still resolves to that
    * pool's shares.
    */
   private Map<String, SharesInfo> createNrpKeyToSharesMap() {
      Map<String, SharesInfo> map = new HashMap<String, SharesInfo>();

      if (_pools != null) {
         for (NetworkResourcePool pool : _pools) {
            SharesInfo shares = (pool != null && pool.allocationInfo != null)
               ? pool.allocationInfo.shares
               : null;
            map.put(pool.key, shares);
         }
      }

      return map;
   }

   @SuppressWarnings("unchecked")
   private Map<Object, Map<String, Object>> retrieveHardwareForVmsAssociatedWithNrp()
              throws Exception {
      // Query the VMs of port groups with user defined nrps.
      Constraint constraint = QueryUtil.createRelationalConstraint(
            RELATION_PORT_GROUP_VMS,
            DvsUtil.createPortGroupsWithNrpConstraint(_dvsRef),
            true,
            VirtualMachine.class.getSimpleName());
      String[] vmPropertyNames = new String[] {
            PROP_VM_CHANGE_VERSION,
            PROP_VM_DEVICES,
            PROP_FT_ROLE_PROPERTY,
            PROP_TEMPLATE };

      QuerySpec query = QueryUtil.buildQuerySpec(
            constraint,
            vmPropertyNames);
      Map<Object, Map<String, Object>> vmProps = Util.resultSetToMap(
            Util.validateResultSet("query-vm-props", QueryUtil.getData(_dataService, query)));

      List<ManagedObjectReference> vms =
         new ArrayList<ManagedObjectReference>();
      // A port is considered only when its connected entity is a VM not yet in the map and the
      // port is not flagged as a conflict port.
      for (Map<String, Object> portProps: _portProps.values()) {
         ManagedObjectReference mor = (ManagedObjectReference)
            portProps.get(PROP_PORT_CONNECTED_ENTITY);
         boolean isConflictPort = (Boolean) portProps.get(PROP_PORT_CONFLICT);
         if (mor != null
               && ManagedObjectUtil.isOfType(mor, VirtualMachine.class)
               && !vmProps.containsKey(mor)
               && !isConflictPort) {
            vms.add(mor);
         }
      }
      // A second query fetches the same properties for those extra VMs, and they are merged into
      // the map so both sources are handled alike.
      if (vms.size() > 0) {
         // Query the remaining VMs connected to ports with pool overrides.
         Map<Object, Map<String, Object>> portOverrideVmProps =
            DvsUtil.queryProperties(_dataService, vms, vmPropertyNames);
         for (Map.Entry<Object, Map<String, Object>> entry : portOverrideVmProps.entrySet()) {
            vmProps.put(entry.getKey(), entry.getValue());
         }
      }

      // Remove fault-tolerant-secondaries and templates from result-set
      Iterator<Map.Entry<Object, Map<String, Object>>> iter = vmProps.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<Object, Map<String, Object>> entry = iter.next();

         // Templates are removed, as are VMs whose ftRole is 2 or more. A null, 0 or 1 role is
         // kept, so a VM without fault tolerance stays.
         Integer ftRole = (Integer) entry.getValue().get(PROP_FT_ROLE_PROPERTY);
         Boolean isTemplate = (Boolean) entry.getValue().get(PROP_TEMPLATE);
         if (Boolean.TRUE.equals(isTemplate)
               || !(ftRole == null || ftRole.intValue() <= 1)) {
            iter.remove();
         }
      }

      return vmProps;
   }
}
