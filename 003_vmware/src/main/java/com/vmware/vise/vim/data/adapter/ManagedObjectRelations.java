package com.vmware.vise.vim.data.adapter;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * The relations, and the other values of objects, that the parts name and the manager's objects
 * do not hold as properties, each derived from the raw properties it stands for. A relation
 * belongs to a source type (and its sub-types); its value is the related object (null for none)
 * or an array of the related objects.
 * The objects "below" an object are those down the inventory tree: the childEntity of a folder,
 * the four folders of a datacenter, the hosts and root resource pool of a compute resource, the
 * pools, vApps and virtual machines of a resource pool.
 * <ul>
 * <li>any entity and HostProfile: {@code rootFolder}, the root folder of its server; any entity:
 * {@code scheduledTask}, the scheduled tasks of its server that act on it, and {@code parentType},
 * the type of its parent;
 * <li>Folder: the objects below it of one type ({@code childrenDCs}, {@code allClusters},
 * {@code host}, {@code childrenDsClusters} and {@code allSpod},
 * {@code allDs}, {@code allDvs}, {@code alldvpg}, {@code allNetwork}, {@code opaquenetwork},
 * {@code allstandardnetwork} of type Network alone), its child clusters {@code cluster}, port
 * groups {@code dvpg} and networks {@code nw}, and its virtual machines that are neither
 * templates nor fault-tolerance
 * secondaries ({@code allNormalVMOrPrimaryFTVM} and the same for a VM folder);
 * <li>Datacenter: the objects below it ({@code cluster}, {@code host}, {@code storagePod} and
 * {@code childrenDsClusters}, {@code vm}, {@code vApp}, {@code rp} the pools but vApps, and the
 * normal ones of its machines), its networks by kind ({@code dvpg}, {@code standardnetwork},
 * {@code opaquenetwork}, {@code allNetwork}) and the folders above it ({@code dcFolder});
 * <li>ComputeResource: {@code vm} below it (on its hosts and in its pools), the pools below its
 * root pool {@code rps}, its networks by kind ({@code standardnetwork}, {@code opaquenetwork},
 * {@code pg}); a cluster's datacenter {@code grandparentDc} and the cluster profile whose
 * entities hold it ({@code associatedClusterProfile});
 * <li>HostSystem and ClusterComputeResource: the host profile whose entities hold it ({@code hp},
 * {@code associatedHostProfile}); a host's {@code rootRp}, {@code compatibleHostprofile} (the
 * profiles of its server), {@code allNetwork}, the normal ones of its machines, the managers
 * {@code firewallSystem}, {@code iscsiManager}, {@code networkSystem} and
 * {@code virtualNicManager} of its configManager, and {@code serviceDvpg}, the port groups its
 * virtual NICs connect to;
 * <li>VirtualMachine: {@code cluster} of its host, {@code storagePod} of its datastores,
 * {@code vmFolder} (the folder above it or above its vApp), {@code layoutDatastores} (its
 * datastores), {@code standardnetwork}, {@code dvs} (the switches of its port groups),
 * {@code secondaries} (the machines whose fault-tolerance primary it is), and
 * {@code isNormalVMOrPrimaryFTVM}, whether it is neither a template nor a secondary, and its
 * network adapters on distributed port groups ({@code virtualEthernetDistributedBacking}) and on
 * standard networks ({@code virtualEthernetStandardBacking});
 * <li>Datastore: {@code parentPod}, {@code serverHosts} (the hosts that mount it); StoragePod:
 * {@code datastore}, {@code vm} and {@code hostKey} of its datastores;
 * <li>ResourcePool (and vApp): {@code cluster}, {@code allHosts}, {@code parentHost} and
 * {@code host} (the host of a standalone owner) and {@code computeResourceDatastore} of its owner, the pools
 * ({@code descendantRp}) and vApps ({@code descendantVApp}) below it, its machines that are not
 * secondaries ({@code normalOrTemplateOrPrimaryFTVM}, with those below it
 * {@code normalOrTemplateOrPrimaryFTDescendantVM}), its powered-on normal ones, and
 * {@code scalableSharesAncestorRp}, the nearest pool above it that scales its descendants' shares;
 * <li>DistributedVirtualSwitch: {@code host} (its host members), {@code uplinkPortgroup}, the
 * normal machines of its port groups; Network: the normal ones of its machines and
 * {@code networkType}, its kind (1 a standard network, 2 a distributed port group, 3 an uplink port
 * group, 4 an opaque network, 5 a port group that NSX backs); a switch's or
 * network's {@code parentFolder}, the folder above it;
 * <li>HostProfile: {@code host} and {@code cluster} among its entities, {@code compatibleHost}
 * (the hosts of its server);
 * <li>values: a host's {@code inMaintenanceMode} (of its runtime); a machine's {@code hostName}
 * (its host's name), {@code ftRole} (its fault-tolerance role, none without one),
 * {@code vmPathName} (of its files) and {@code virtualDisks}; whether a datastore is one of
 * persistent memory, which the system makes ({@code isSystemDatastore}); a port group's
 * {@code isUplinkPortgroup}, {@code dvsUuid} (its switch's) and its switch's
 * {@code networkResourceManagementVersion} (2 or 3 by its resource control version, 0 for none);
 * a switch's {@code numberOfAccessiblePortgroups} (of its port groups, those its server
 * answers for), {@code availableUplinkCount} (32 less its uplink names and its aggregation
 * groups' uplinks) and whether all its uplink port groups let ports override their VLAN and
 * NetFlow ({@code lacpVlanOverrideAllowed}, {@code lacpIpfixOverrideAllowed}); the features
 * of the server's version: trusted clusters (a folder's {@code isTrustedClusterAvailable}) and
 * DRS 2 (a cluster's {@code drs2Enablement}) from 7.0, bulk host customizations
 * ({@code isBulkAnswerFileEnabled}) from 6.5 and parallel remediation
 * ({@code isParallelOperationsEnabled}) from 6.7, of host profiles, clusters and hosts.
 * </ul>
 */
final class ManagedObjectRelations {
   /** The raw properties the relations are derived from. */
   interface Source {
      /** @return the value of the property of each object that exists (null where unset) */
      Map<ManagedObjectReference, Object> read(Collection<ManagedObjectReference> objects,
            String property);

      /** @return the objects of the type (or a sub-type) on the session's servers */
      Set<ManagedObjectReference> allOfType(String type);
   }

   private static final String FOLDER = "Folder";
   private static final String DATACENTER = "Datacenter";
   private static final String COMPUTE_RESOURCE = "ComputeResource";
   private static final String CLUSTER = "ClusterComputeResource";
   private static final String HOST = "HostSystem";
   private static final String VM = "VirtualMachine";
   private static final String RESOURCE_POOL = "ResourcePool";
   private static final String VAPP = "VirtualApp";
   private static final String DATASTORE = "Datastore";
   private static final String STORAGE_POD = "StoragePod";
   private static final String NETWORK = "Network";
   private static final String OPAQUE_NETWORK = "OpaqueNetwork";
   private static final String DVPG = "DistributedVirtualPortgroup";
   private static final String DVS = "DistributedVirtualSwitch";
   private static final String HOST_PROFILE = "HostProfile";
   private static final String PARENT = "parent";
   private static final String CHILD_ENTITY = "childEntity";
   /** The properties down the inventory tree, after the type that holds them. */
   private static final String[][] CHILDREN = {
         { FOLDER, CHILD_ENTITY },
         { DATACENTER, "vmFolder", "hostFolder", "datastoreFolder", "networkFolder" },
         { COMPUTE_RESOURCE, "host", "resourcePool" },
         { RESOURCE_POOL, "resourcePool", "vm" } };
   /** The fault-tolerance role of a primary machine. */
   private static final int FT_PRIMARY = 1;
   private static final String SCALE_SHARES = "scaleCpuAndMemoryShares";
   /** The switch of a port group. */
   private static final String DVPG_SWITCH = "config.distributedVirtualSwitch";
   /** The type of a datastore of persistent memory, which the system makes on a host. */
   private static final String PMEM = "PMEM";
   /** The most uplinks a switch has (its uplink names and its aggregation groups' uplinks). */
   private static final int MAX_UPLINKS = 32;

   private final Source _source;
   /** The derivations by relation and source type. */
   private final Map<String, Map<String, Function<ManagedObjectReference, Object>>> _derived =
         new LinkedHashMap<String, Map<String, Function<ManagedObjectReference, Object>>>();

   ManagedObjectRelations(Source source) {
      _source = source;
      for (String type : new String[] { "ManagedEntity", HOST_PROFILE }) {
         derive(type, "rootFolder", o -> ManagedObjectUtil.getRootFolder(o.getServerGuid()));
      }
      derive("ManagedEntity", "scheduledTask", o -> array(scheduledTasks(o)));
      derive("ManagedEntity", "parentType", o -> typeOf(first(follow(o, PARENT))));

      String[][] belowFolder = { { "childrenDCs", DATACENTER },
            { "allClusters", CLUSTER }, { "host", HOST }, { "childrenDsClusters", STORAGE_POD },
            { "allSpod", STORAGE_POD }, { "allDs", DATASTORE }, { "allDvs", DVS },
            { "alldvpg", DVPG }, { "allNetwork", NETWORK }, { "opaquenetwork", OPAQUE_NETWORK } };
      for (String[] relation : belowFolder) {
         derive(FOLDER, relation[0], o -> array(ofType(below(o), relation[1])));
      }
      derive(FOLDER, "allstandardnetwork", o -> array(exactly(below(o), NETWORK)));
      derive(FOLDER, "cluster", o -> array(ofType(follow(o, CHILD_ENTITY), CLUSTER)));
      derive(FOLDER, "dvpg", o -> array(ofType(follow(o, CHILD_ENTITY), DVPG)));
      derive(FOLDER, "nw", o -> array(ofType(follow(o, CHILD_ENTITY), NETWORK)));
      for (String relation : new String[] { "allNormalVMOrPrimaryFTVM",
            "allNormalVMOrPrimaryFTVMForVMFolder", "allNonPodVMOrPrimaryFTVMForVMFolder" }) {
         derive(FOLDER, relation, o -> array(normal(ofType(below(o), VM))));
      }

      String[][] belowDatacenter = { { "cluster", CLUSTER }, { "host", HOST },
            { "storagePod", STORAGE_POD }, { "childrenDsClusters", STORAGE_POD }, { "vm", VM },
            { "vApp", VAPP } };
      for (String[] relation : belowDatacenter) {
         derive(DATACENTER, relation[0], o -> array(ofType(below(o), relation[1])));
      }
      derive(DATACENTER, "rp", o -> array(without(ofType(below(o), RESOURCE_POOL), VAPP)));
      derive(DATACENTER, "allNormalVMOrPrimaryFTVM", o -> array(normal(ofType(below(o), VM))));
      derive(DATACENTER, "dcFolder", o -> array(ofType(above(o), FOLDER)));
      derive(DATACENTER, "allNetwork", o -> array(follow(o, "network")));
      derive(DATACENTER, "dvpg", o -> array(ofType(follow(o, "network"), DVPG)));
      for (String type : new String[] { DATACENTER, COMPUTE_RESOURCE }) {
         derive(type, "standardnetwork", o -> array(exactly(follow(o, "network"), NETWORK)));
         derive(type, "opaquenetwork", o -> array(ofType(follow(o, "network"), OPAQUE_NETWORK)));
      }

      derive(COMPUTE_RESOURCE, "vm", o -> array(ofType(below(o), VM)));
      derive(COMPUTE_RESOURCE, "pg", o -> array(ofType(follow(o, "network"), DVPG)));
      derive(CLUSTER, "grandparentDc", o -> first(ofType(above(o), DATACENTER)));
      derive(COMPUTE_RESOURCE, "rps", o -> array(without(without(ofType(below(o), RESOURCE_POOL),
            VAPP), follow(o, "resourcePool"))));
      for (String type : new String[] { CLUSTER, HOST }) {
         derive(type, "hp", o -> first(profilesOf(o, false)));
         derive(type, "associatedHostProfile", o -> first(profilesOf(o, false)));
      }
      derive(CLUSTER, "associatedClusterProfile", o -> first(profilesOf(o, true)));

      derive(HOST, "rootRp",
            o -> first(follow(ofType(follow(o, PARENT), COMPUTE_RESOURCE), "resourcePool")));
      derive(HOST, "compatibleHostprofile", o -> array(profiles(o.getServerGuid(), false)));
      derive(HOST, "allNetwork", o -> array(follow(o, "network")));
      derive(HOST, "allNormalVMOrPrimaryFTVM", o -> array(normal(follow(o, "vm"))));
      derive(HOST, "serviceDvpg", o -> array(serviceDvpgs(o)));
      for (String manager : new String[] { "firewallSystem", "iscsiManager", "networkSystem",
            "virtualNicManager" }) {
         derive(HOST, manager, o -> first(follow(o, "configManager." + manager)));
      }

      derive(VM, "cluster", o -> first(ofType(follow(follow(o, "runtime.host"), PARENT), CLUSTER)));
      derive(VM, "storagePod",
            o -> array(ofType(follow(follow(o, "datastore"), PARENT), STORAGE_POD)));
      derive(VM, "vmFolder", o -> array(vmFolder(o)));
      derive(VM, "layoutDatastores", o -> array(follow(o, "datastore")));
      derive(VM, "standardnetwork", o -> array(exactly(follow(o, "network"), NETWORK)));
      derive(VM, "dvs", o -> array(
            follow(ofType(follow(o, "network"), DVPG), DVPG_SWITCH)));
      derive(VM, "secondaries", o -> array(secondaries(o)));
      derive(VM, "isNormalVMOrPrimaryFTVM", o -> !normal(Collections.singletonList(o)).isEmpty());
      derive(VM, "virtualEthernetDistributedBacking",
            o -> ethernetCards(o, VirtualEthernetCard.DistributedVirtualPortBackingInfo.class));
      derive(VM, "virtualEthernetStandardBacking",
            o -> ethernetCards(o, VirtualEthernetCard.NetworkBackingInfo.class));

      derive(DATASTORE, "parentPod", o -> first(ofType(follow(o, PARENT), STORAGE_POD)));
      derive(DATASTORE, "serverHosts", o -> array(mountingHosts(Collections.singletonList(o))));
      derive(STORAGE_POD, "datastore", o -> array(ofType(follow(o, CHILD_ENTITY), DATASTORE)));
      derive(STORAGE_POD, "vm",
            o -> array(follow(ofType(follow(o, CHILD_ENTITY), DATASTORE), "vm")));
      derive(STORAGE_POD, "hostKey",
            o -> array(mountingHosts(ofType(follow(o, CHILD_ENTITY), DATASTORE))));

      derive(RESOURCE_POOL, "cluster", o -> first(ofType(follow(o, "owner"), CLUSTER)));
      derive(RESOURCE_POOL, "allHosts", o -> array(follow(follow(o, "owner"), "host")));
      for (String relation : new String[] { "parentHost", "host" }) {
         derive(RESOURCE_POOL, relation,
               o -> first(follow(without(follow(o, "owner"), CLUSTER), "host")));
      }
      derive(RESOURCE_POOL, "computeResourceDatastore",
            o -> array(follow(follow(o, "owner"), "datastore")));
      derive(RESOURCE_POOL, "descendantRp",
            o -> array(without(ofType(below(o), RESOURCE_POOL), VAPP)));
      derive(RESOURCE_POOL, "descendantVApp", o -> array(ofType(below(o), VAPP)));
      derive(RESOURCE_POOL, "normalOrTemplateOrPrimaryFTVM",
            o -> array(notSecondary(follow(o, "vm"))));
      derive(RESOURCE_POOL, "normalOrTemplateOrPrimaryFTDescendantVM",
            o -> array(notSecondary(ofType(below(o), VM))));
      derive(RESOURCE_POOL, "poweredOnNormalOrPrimaryFTVM",
            o -> array(poweredOn(normal(follow(o, "vm")))));
      derive(RESOURCE_POOL, "scalableSharesAncestorRp", o -> scalableSharesAncestor(o));

      derive(DVS, "host", o -> array(follow(o, "summary.hostMember")));
      derive(DVS, "uplinkPortgroup", o -> array(follow(o, "config.uplinkPortgroup")));
      derive(DVS, "allNormalVMOrPrimaryFTVM",
            o -> array(normal(follow(follow(o, "portgroup"), "vm"))));
      derive(NETWORK, "allNormalVMOrPrimaryFTVM", o -> array(normal(follow(o, "vm"))));
      derive(NETWORK, "networkType", o -> networkType(o));
      for (String type : new String[] { NETWORK, DVS }) {
         derive(type, "parentFolder", o -> first(ofType(above(o), FOLDER)));
      }

      derive(HOST_PROFILE, "host", o -> array(ofType(follow(o, "entity"), HOST)));
      derive(HOST_PROFILE, "cluster", o -> array(ofType(follow(o, "entity"), CLUSTER)));
      derive(HOST_PROFILE, "compatibleHost",
            o -> array(ofType(below(ManagedObjectUtil.getRootFolder(o.getServerGuid())), HOST)));

      // the values of objects that the parts read as properties
      derive(HOST, "inMaintenanceMode", o -> property(o, "runtime.inMaintenanceMode"));
      derive(VM, "hostName", o -> property(first(follow(o, "runtime.host")), "name"));
      derive(VM, "ftRole", o -> ftRole(property(o, "config.ftInfo")));
      derive(VM, "vmPathName", o -> property(o, "config.files.vmPathName"));
      derive(VM, "virtualDisks", o -> virtualDisks(o));
      derive(DATASTORE, "isSystemDatastore", o -> PMEM.equals(property(o, "summary.type")));
      derive(DVPG, "isUplinkPortgroup", o -> Boolean.TRUE.equals(property(o, "config.uplink")));
      derive(DVPG, "dvsUuid", o -> property(first(follow(o, DVPG_SWITCH)), "uuid"));
      derive(DVPG, "networkResourceManagementVersion",
            o -> networkResourceManagementVersion(first(follow(o, DVPG_SWITCH))));
      derive(DVS, "networkResourceManagementVersion", o -> networkResourceManagementVersion(o));
      derive(DVS, "numberOfAccessiblePortgroups",
            o -> _source.read(follow(o, "portgroup"), "name").size());
      derive(DVS, "availableUplinkCount", o -> availableUplinkCount(o));
      derive(DVS, "lacpVlanOverrideAllowed", o -> uplinkPortgroupsAllow(o, "vlanOverrideAllowed"));
      derive(DVS, "lacpIpfixOverrideAllowed", o -> uplinkPortgroupsAllow(o, "ipfixOverrideAllowed"));
      derive(FOLDER, "isTrustedClusterAvailable",
            o -> VcServiceUtil.is70VcOrLaterByServerGuid(o.getServerGuid(), false));
      derive(CLUSTER, "drs2Enablement",
            o -> VcServiceUtil.is70VcOrLaterByServerGuid(o.getServerGuid(), false));
      for (String type : new String[] { HOST_PROFILE, CLUSTER, HOST }) {
         derive(type, "isBulkAnswerFileEnabled",
               o -> VcServiceUtil.is65VcOrLaterByServerGuid(o.getServerGuid(), false));
         derive(type, "isParallelOperationsEnabled",
               o -> VcServiceUtil.is67VcOrLaterByServerGuid(o.getServerGuid(), false));
      }
   }

   private void derive(String sourceType, String relation,
         Function<ManagedObjectReference, Object> derivation) {
      _derived.computeIfAbsent(relation,
            r -> new LinkedHashMap<String, Function<ManagedObjectReference, Object>>())
            .put(sourceType, derivation);
   }

   /** @return whether the relation of the object is derived here, not read */
   boolean derives(ManagedObjectReference object, String relation) {
      return derivation(object, relation) != null;
   }

   /**
    * @return the object's related object, an array of them, or null; for the values, the
    *       value (a boolean for isNormalVMOrPrimaryFTVM)
    */
   Object value(ManagedObjectReference object, String relation) {
      Function<ManagedObjectReference, Object> derivation = derivation(object, relation);
      return derivation != null ? derivation.apply(object) : null;
   }

   private Function<ManagedObjectReference, Object> derivation(ManagedObjectReference object,
         String relation) {
      Map<String, Function<ManagedObjectReference, Object>> bySourceType = _derived.get(relation);
      if (bySourceType != null) {
         for (Map.Entry<String, Function<ManagedObjectReference, Object>> e
               : bySourceType.entrySet()) {
            if (ManagedObjectUtil.isOfType(object, e.getKey())) {
               return e.getValue();
            }
         }
      }
      return null;
   }

   // ------------------------------------------------------------------ the raw properties

   private List<ManagedObjectReference> follow(ManagedObjectReference object, String property) {
      return follow(Collections.singletonList(object), property);
   }

   /** @return the objects that the property of the objects refers to, each once */
   private List<ManagedObjectReference> follow(Collection<ManagedObjectReference> objects,
         String property) {
      Set<ManagedObjectReference> refs = new LinkedHashSet<ManagedObjectReference>();
      for (Object value : values(objects, property)) {
         refs.addAll(VimDataAdapter.references(value));
      }
      return new ArrayList<ManagedObjectReference>(refs);
   }

   /** @return the value of the property of the object (null where unset or for no object) */
   private Object property(ManagedObjectReference object, String property) {
      return object == null ? null : values(Collections.singletonList(object), property).get(0);
   }

   /** @return the values of the property of the objects, in their order (null where unset) */
   private List<Object> values(Collection<ManagedObjectReference> objects, String property) {
      if (objects.isEmpty()) {
         return Collections.emptyList();
      }
      Map<ManagedObjectReference, Object> values = _source.read(objects, property);
      List<Object> ordered = new ArrayList<Object>();
      for (ManagedObjectReference object : objects) {
         ordered.add(values.get(object));
      }
      return ordered;
   }

   /** @return the objects down the inventory tree from the object, nearest first */
   private List<ManagedObjectReference> below(ManagedObjectReference object) {
      Set<ManagedObjectReference> found = new LinkedHashSet<ManagedObjectReference>();
      List<ManagedObjectReference> level = Collections.singletonList(object);
      while (!level.isEmpty()) {
         List<ManagedObjectReference> next = new ArrayList<ManagedObjectReference>();
         for (String[] children : CHILDREN) {
            List<ManagedObjectReference> holders = ofType(level, children[0]);
            for (int i = 1; i < children.length && !holders.isEmpty(); i++) {
               for (ManagedObjectReference child : follow(holders, children[i])) {
                  if (!child.equals(object) && found.add(child)) {
                     next.add(child);
                  }
               }
            }
         }
         level = next;
      }
      return new ArrayList<ManagedObjectReference>(found);
   }

   /** @return the objects up the parent links from the object, nearest first */
   private List<ManagedObjectReference> above(ManagedObjectReference object) {
      Set<ManagedObjectReference> found = new LinkedHashSet<ManagedObjectReference>();
      List<ManagedObjectReference> parent = follow(object, PARENT);
      while (!parent.isEmpty() && found.add(parent.get(0))) {
         parent = follow(parent.get(0), PARENT);
      }
      return new ArrayList<ManagedObjectReference>(found);
   }

   private static List<ManagedObjectReference> ofType(List<ManagedObjectReference> objects,
         String type) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference object : objects) {
         if (ManagedObjectUtil.isOfType(object, type)) {
            result.add(object);
         }
      }
      return result;
   }

   /** @return the objects of the type itself, not of a sub-type */
   private static List<ManagedObjectReference> exactly(List<ManagedObjectReference> objects,
         String type) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference object : objects) {
         if (type.equals(object.getType())) {
            result.add(object);
         }
      }
      return result;
   }

   private static List<ManagedObjectReference> without(List<ManagedObjectReference> objects,
         String type) {
      return without(objects, ofType(objects, type));
   }

   private static List<ManagedObjectReference> without(List<ManagedObjectReference> objects,
         List<ManagedObjectReference> left) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>(objects);
      result.removeAll(left);
      return result;
   }

   private static ManagedObjectReference first(List<ManagedObjectReference> objects) {
      return objects.isEmpty() ? null : objects.get(0);
   }

   private static String typeOf(ManagedObjectReference object) {
      return object == null ? null : object.getType();
   }

   private static ManagedObjectReference[] array(List<ManagedObjectReference> objects) {
      return objects.toArray(new ManagedObjectReference[0]);
   }

   // ------------------------------------------------------------------ the derivations

   /** @return the machines that are not fault-tolerance secondaries */
   private List<ManagedObjectReference> notSecondary(List<ManagedObjectReference> vms) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      List<Object> ftInfos = values(vms, "config.ftInfo");
      for (int i = 0; i < vms.size(); i++) {
         Object ftInfo = ftInfos.get(i);
         if (!(ftInfo instanceof FaultToleranceConfigInfo)
               || ((FaultToleranceConfigInfo) ftInfo).getRole() == FT_PRIMARY) {
            result.add(vms.get(i));
         }
      }
      return result;
   }

   /** @return the machines that are neither templates nor fault-tolerance secondaries */
   private List<ManagedObjectReference> normal(List<ManagedObjectReference> vms) {
      List<ManagedObjectReference> result = notSecondary(vms);
      List<Object> templates = values(result, "config.template");
      for (int i = templates.size() - 1; i >= 0; i--) {
         if (Boolean.TRUE.equals(templates.get(i))) {
            result.remove(i);
         }
      }
      return result;
   }

   private List<ManagedObjectReference> poweredOn(List<ManagedObjectReference> vms) {
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      List<Object> states = values(vms, "runtime.powerState");
      for (int i = 0; i < vms.size(); i++) {
         if (states.get(i) != null && "poweredOn".equals(String.valueOf(states.get(i)))) {
            result.add(vms.get(i));
         }
      }
      return result;
   }

   /** @return the machines on the machine's server whose fault-tolerance primary it is */
   private List<ManagedObjectReference> secondaries(ManagedObjectReference vm) {
      List<ManagedObjectReference> vms = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference other : _source.allOfType(VM)) {
         if (!other.equals(vm) && Objects.equals(vm.getServerGuid(), other.getServerGuid())) {
            vms.add(other);
         }
      }
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      List<Object> ftInfos = values(vms, "config.ftInfo");
      for (int i = 0; i < vms.size(); i++) {
         if (ftInfos.get(i) instanceof FaultToleranceConfigInfo
               && vm.equals(((FaultToleranceConfigInfo) ftInfos.get(i)).primaryVM)) {
            result.add(vms.get(i));
         }
      }
      return result;
   }

   /** @return the machine's devices */
   private Object[] devices(ManagedObjectReference vm) {
      Object devices = property(vm, "config.hardware.device");
      return devices instanceof Object[] ? (Object[]) devices : new Object[0];
   }

   /** @return the machine's virtual disks */
   private VirtualDisk[] virtualDisks(ManagedObjectReference vm) {
      List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
      for (Object device : devices(vm)) {
         if (device instanceof VirtualDisk) {
            disks.add((VirtualDisk) device);
         }
      }
      return disks.toArray(new VirtualDisk[0]);
   }

   /** @return the machine's fault-tolerance role (1 the primary), null for none */
   private static Integer ftRole(Object ftInfo) {
      return ftInfo instanceof FaultToleranceConfigInfo
            ? Integer.valueOf(((FaultToleranceConfigInfo) ftInfo).getRole()) : null;
   }

   /** @return the machine's network adapters whose backing is of that class */
   private VirtualDevice[] ethernetCards(ManagedObjectReference vm, Class<?> backing) {
      List<VirtualDevice> cards = new ArrayList<VirtualDevice>();
      for (Object device : devices(vm)) {
         if (device instanceof VirtualEthernetCard
               && backing.isInstance(((VirtualDevice) device).backing)) {
            cards.add((VirtualDevice) device);
         }
      }
      return cards.toArray(new VirtualDevice[0]);
   }

   /** @return the kind of the network (see {@code networkType} above) */
   private int networkType(ManagedObjectReference network) {
      if (ManagedObjectUtil.isOfType(network, OPAQUE_NETWORK)) {
         return 4;
      }
      if (!ManagedObjectUtil.isOfType(network, DVPG)) {
         return 1;
      }
      List<ManagedObjectReference> portgroup = Collections.singletonList(network);
      if (Boolean.TRUE.equals(values(portgroup, "config.uplink").get(0))) {
         return 3;
      }
      return "nsx".equals(values(portgroup, "config.backingType").get(0)) ? 5 : 2;
   }

   /**
    * @return the version of the switch's network resource management: 2 for its resource
    *       control "version2", 3 for any later one, 0 for none (or no switch)
    */
   private int networkResourceManagementVersion(ManagedObjectReference dvs) {
      Object version = property(dvs, "config.networkResourceControlVersion");
      if (version == null) {
         return 0;
      }
      return "version2".equals(version) ? 2 : 3;
   }

   /**
    * @return the uplinks the switch can still take: the most a switch has, less its uplink names
    *       and the uplinks of its link aggregation groups
    */
   private int availableUplinkCount(ManagedObjectReference dvs) {
      int used = 0;
      Object names = property(dvs, "config.uplinkPortPolicy.uplinkPortName");
      if (names instanceof Object[]) {
         used += ((Object[]) names).length;
      }
      Object groups = property(dvs, "config.lacpGroupConfig");
      for (Object group : groups instanceof Object[] ? (Object[]) groups : new Object[0]) {
         Integer uplinks = group instanceof VmwareDistributedVirtualSwitch.LacpGroupConfig
               ? ((VmwareDistributedVirtualSwitch.LacpGroupConfig) group).uplinkNum : null;
         used += uplinks != null ? uplinks : 0;
      }
      return Math.max(0, MAX_UPLINKS - used);
   }

   /** @return whether the switch has uplink port groups and each lets a port override that */
   private boolean uplinkPortgroupsAllow(ManagedObjectReference dvs, String override) {
      List<ManagedObjectReference> uplinks = follow(dvs, "config.uplinkPortgroup");
      return !uplinks.isEmpty()
            && values(uplinks, "config.policy." + override).stream().allMatch(Boolean.TRUE::equals);
   }

   /** @return the folder above the machine, or above its vApp */
   private List<ManagedObjectReference> vmFolder(ManagedObjectReference vm) {
      List<ManagedObjectReference> folders = ofType(above(vm), FOLDER);
      if (folders.isEmpty()) {
         folders = ofType(follow(follow(vm, "parentVApp"), "parentFolder"), FOLDER);
      }
      return folders.isEmpty() ? folders : folders.subList(0, 1);
   }

   /** @return the hosts that mount the datastores (the keys of their host mounts) */
   private List<ManagedObjectReference> mountingHosts(List<ManagedObjectReference> datastores) {
      Set<ManagedObjectReference> hosts = new LinkedHashSet<ManagedObjectReference>();
      for (Object mounts : values(datastores, "host")) {
         if (mounts instanceof Datastore.HostMount[]) {
            for (Datastore.HostMount mount : (Datastore.HostMount[]) mounts) {
               if (mount != null && mount.key != null) {
                  hosts.add(mount.key);
               }
            }
         }
      }
      return new ArrayList<ManagedObjectReference>(hosts);
   }

   /** @return the port groups of the host's networks that its virtual NICs connect to */
   private List<ManagedObjectReference> serviceDvpgs(ManagedObjectReference host) {
      Set<String> keys = new LinkedHashSet<String>();
      for (Object vnics : values(Collections.singletonList(host), "config.network.vnic")) {
         if (vnics instanceof VirtualNic[]) {
            for (VirtualNic vnic : (VirtualNic[]) vnics) {
               if (vnic != null && vnic.spec != null && vnic.spec.distributedVirtualPort != null) {
                  keys.add(vnic.spec.distributedVirtualPort.portgroupKey);
               }
            }
         }
      }
      List<ManagedObjectReference> portgroups = ofType(follow(host, "network"), DVPG);
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      List<Object> portgroupKeys = values(portgroups, "key");
      for (int i = 0; i < portgroups.size(); i++) {
         if (keys.contains(portgroupKeys.get(i))) {
            result.add(portgroups.get(i));
         }
      }
      return result;
   }

   /** @return the scheduled tasks of the entity's server that act on it */
   private List<ManagedObjectReference> scheduledTasks(ManagedObjectReference entity) {
      ManagedObjectReference manager = VimSessionUtil.getService(entity.getServerGuid())
            .getServiceInstanceContent().scheduledTaskManager;
      List<ManagedObjectReference> tasks = manager == null
            ? Collections.<ManagedObjectReference>emptyList() : follow(manager, "scheduledTask");
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      List<Object> entities = values(tasks, "info.entity");
      for (int i = 0; i < tasks.size(); i++) {
         if (entity.equals(entities.get(i))) {
            result.add(tasks.get(i));
         }
      }
      return result;
   }

   /** @return the host (or cluster) profiles of the server */
   private List<ManagedObjectReference> profiles(String serverGuid, boolean ofClusters) {
      ServiceInstanceContent content = VimSessionUtil.getService(serverGuid)
            .getServiceInstanceContent();
      ManagedObjectReference manager =
            ofClusters ? content.clusterProfileManager : content.hostProfileManager;
      return manager == null ? Collections.<ManagedObjectReference>emptyList()
            : follow(manager, "profile");
   }

   /** @return the host (or cluster) profiles of the entity's server whose entities hold it */
   private List<ManagedObjectReference> profilesOf(ManagedObjectReference entity,
         boolean ofClusters) {
      List<ManagedObjectReference> profiles = profiles(entity.getServerGuid(), ofClusters);
      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference profile : profiles) {
         if (follow(profile, "entity").contains(entity)) {
            result.add(profile);
         }
      }
      return result;
   }

   /** @return the nearest pool above the pool that scales its descendants' shares, or null */
   private ManagedObjectReference scalableSharesAncestor(ManagedObjectReference pool) {
      List<ManagedObjectReference> ancestors = ofType(above(pool), RESOURCE_POOL);
      List<Object> scales = values(ancestors, "config.scaleDescendantsShares");
      for (int i = 0; i < ancestors.size(); i++) {
         if (SCALE_SHARES.equals(scales.get(i))) {
            return ancestors.get(i);
         }
      }
      return null;
   }
}
