// Stands in for the manager server and the maker's other remote services: the answers it works out from the arguments.
package com.vmware.vim.vmomi.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotSpec;
import com.vmware.vim.binding.imagebuilder.pkg.ComponentSpec;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.PasswordField;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.ResourcePlanningManager;
import com.vmware.vim.binding.vim.SelectionSet;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupSelection;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchSelection;
import com.vmware.vim.binding.vim.dvs.EntityBackup;
import com.vmware.vim.binding.vim.event.LastEventFilterSpec;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.DiskPartitionInfo;
import com.vmware.vim.binding.vim.host.VmfsDatastoreCreateSpec;
import com.vmware.vim.binding.vim.profile.DeferredPolicyOptionParameter;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The answers that the stand-in works out from an operation's arguments, where the inventory names no
 * answer for those arguments (see {@link Inventory}); a task's result is read from its {@code info}:
 * <ul>
 * <li>{@code TaskManager.createCollector}: a collector whose page (and {@code readNext}) holds the tasks that
 * its filter selects: by entity (with recursion, also those below it by their parents), state, user, activation
 * id (e.g. a vAPI call's), scheduled task, alarm, event chain, parent and root task; {@code
 * EventManager.createCollector}: a collector of no events (the inventory names those of a filter);</li>
 * <li>{@code SearchIndex.findByIp}: the virtual machine whose guest has the address, or the host one of whose
 * virtual network adapters has it; none: null;</li>
 * <li>{@code CustomizationSpecManager.specItemToXml}: the item as XML, an element per member that is set,
 * one per element of an array (attribute {@code array}), the attribute {@code _type} naming the binding
 * class of each data object; {@code xmlToSpecItem} reads such XML back (other text: InvalidArgument);
 * {@code create}, {@code overwrite}, {@code duplicate}, {@code rename} and {@code delete}: the specs the manager holds
 * changed (see {@link #changeSpecs}); {@code get} of a name it holds none of: NotFound;</li>
 * <li>{@code DistributedVirtualSwitchManager.exportEntity}: a task whose result is the backup of each
 * selected switch (by uuid) and port group (by key): its name, configuration version and, as the blob, its
 * configuration as JSON (a switch or port group the inventory lacks: NotFound); {@code importEntity}: a task
 * whose result names, for each backup applied to its entity, the switch of its uuid (a switch or port group
 * of its key that the inventory lacks: a fault on import of that key), for each one created, a new switch
 * reference; {@code querySwitchByUuid}: the switch of that uuid (none: NotFound);</li>
 * <li>{@code PerformanceManager.queryStats}: for each query spec, the series of the answer named
 * {@code queryStats(<entity>)} that the spec's metric ids ask for (instance {@code *}: all instances);</li>
 * <li>{@code HostDatastoreBrowser.search} and {@code searchSubFolders}: a task whose result is the search
 * result of the folder asked for, and of each folder below it (see {@link #search});
 * {@code HostStorageSystem.computeDiskPartitionInfo}: the layout asked for with its partitions (see
 * {@link #partitionInfo}; a device path that no SCSI LUN of the system's host has: NotFound);
 * {@code ResourcePlanningManager.estimateDatabaseSize}: the size worked out from the
 * inventory and statistics described (see {@link #databaseSize});</li>
 * <li>{@code HostProfileManager.exportCustomizations}: a task whose result is the customizations of the
 * hosts as CSV (host, profile path, policy, parameter, value), read from each host's answer file (the
 * answer named {@code retrieveAnswerFile(<host>)}); {@code retrieveHostCustomizations} and {@code
 * retrieveHostCustomizationsForProfile}: each host with its answer file; {@code generateHostConfigTaskSpec}: a
 * task whose result holds, for each host, the answer named {@code generateHostConfigTaskSpec(<host>)} (else a
 * successful spec) for that host;</li>
 * <li>{@code ImageProfileEngine.diffProfile}: the two profiles and their packages compared: identical (same
 * id), upgraded or downgraded (same name and vendor, other version), only in one of them;
 * {@code DepotManager.queryProfiles}: the profiles of the filter's depots (see {@link #queryProfiles}), {@code
 * queryPackages} their packages (see {@link #queryPackages});</li>
 * <li>{@code HostProfileManager.queryAnswerFileStatus}: each host's {@code answerFileValidationState};
 * {@code validateHostCustomizations}: each host's customizations checked for values (see
 * {@link #validateHostCustomizations});</li>
 * <li>{@code EventManager.queryLastEvent}: the newest events of the entities (see {@link #lastEvents});</li>
 * <li>{@code HostDatastoreSystem.extendVmfsDatastore} and {@code expandVmfsDatastore}: the datastore given;
 * {@code createVmfsDatastore}: a new datastore of the spec's VMFS volume on the system's host (see
 * {@link #createVmfs});</li>
 * <li>{@code RuleManager.findRule}: the rule of that name (none: null); {@code createRule}: a new rule
 * {@code standin-rule-N} with the metadata and spec given, {@code createRuleWithTransform} the same, made by a
 * task whose result is the rule's name; {@code retrieveRuleObjects}: every rule it holds (see {@link #ruleObjects});</li>
 * <li>{@code DepotManager.GetDepots}, {@code createDepot}, {@code addProfile}, {@code ImageProfileEngine.exportProfile},
 * {@code ImageBuilder.createIso}, {@code ScriptManager.validateScriptBundle} and {@code createScriptBundle}: the depots
 * of the filter's url, a new user depot, the profile given, a task whose result is the profile's bundle or ISO image,
 * the files of the bundle, a new script bundle (see {@link #getDepots}, {@link #createDepot}, {@link #addProfile},
 * {@link #scripts}, {@link #scriptBundle});</li>
 * <li>{@code Folder.addStandaloneHost} and {@code ClusterComputeResource.addHost}: a task whose result is the host
 * made, in the folder or cluster (see {@link #addHost}); {@code Folder.createDistributedVirtualSwitch}: a task whose
 * result is the switch made, in the folder, with its host members and uplink port group (see {@link #createSwitch});
 * {@code addPortgroups} of a switch: a task that makes the port groups (see {@link #addPortgroups}); {@code
 * Folder.verifyLifecycleCompatibility}: the hosts sent that are not connected (see {@link #lifecycleCompatibility});</li>
 * <li>{@code ProfileComplianceManager.queryEntitiesByComplianceStatus}: the hosts of the status (see
 * {@link #complianceStatus}); {@code HostProfileManager.findAssociatedProfile}: the host profiles whose {@code entity}
 * holds the entity;</li>
 * <li>the create methods that make an object at once ({@link #CREATED}): a new object (see {@link #create}).</li>
 * </ul>
 */
final class Operations {

   private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
   private static final String TYPE = JsonMapping.TYPE;
   private static final String ARRAY = "array";
   private static final String[] SWITCHES = { "VmwareDistributedVirtualSwitch", "DistributedVirtualSwitch" };
   private static final String PORTGROUP = "DistributedVirtualPortgroup";
   private static final String DATASTORE = "Datastore";
   /** The type of the object that each create method makes at once, by the type it is called on and its name. */
   private static final Map<String, String> CREATED = Map.ofEntries(Map.entry("Folder.createFolder", "Folder"),
         Map.entry("Folder.createDatacenter", "Datacenter"), Map.entry("Folder.createClusterEx", "ClusterComputeResource"),
         Map.entry("Folder.createStoragePod", "StoragePod"), Map.entry("ResourcePool.createResourcePool", "ResourcePool"),
         Map.entry("VirtualApp.createResourcePool", "ResourcePool"),
         Map.entry("HostDatastoreSystem.createNasDatastore", DATASTORE),
         Map.entry("HostDatastoreSystem.createVmfsDatastore", DATASTORE),
         Map.entry("HostDatastoreSystem.createVvolDatastore", DATASTORE),
         Map.entry("HostProfileManager.createProfile", "HostProfile"), Map.entry("ViewManager.createListView", "ListView"),
         Map.entry("ScheduledTaskManager.create", "ScheduledTask"),
         Map.entry("ScheduledTaskManager.createObjectScheduledTask", "ScheduledTask"));

   private Operations() {
   }

   /** The answer the stand-in works out for the operation, or null when it works out none. */
   static JsonNode answer(Inventory inventory, ManagedObjectReference ref, String method, Object[] args,
         String serverGuid) {
      switch (ref.getType() + "." + method) {
         case "TaskManager.createCollector":
            return reference(inventory.newCollector("TaskHistoryCollector",
                  tasks(inventory, (TaskFilterSpec) args[0])));
         case "EventManager.createCollector":
            return reference(inventory.newCollector("EventHistoryCollector", JSON.arrayNode()));
         case "SearchIndex.findByIp":
            String ip = (String) args[1];
            ManagedObjectReference found = (Boolean) args[2]
                  ? inventory.find(properties -> holds(properties.path("guest"), ip), "VirtualMachine")
                  : inventory.find(properties -> holds(properties.at("/config/network/vnic"), ip), "HostSystem");
            return found == null ? null : reference(found);
         case "CustomizationSpecManager.specItemToXml":
            return TextNode.valueOf(toXml(args[0]));
         case "CustomizationSpecManager.xmlToSpecItem":
            return fromXml((String) args[0]);
         case "CustomizationSpecManager.create":
         case "CustomizationSpecManager.overwrite":
         case "CustomizationSpecManager.duplicate":
         case "CustomizationSpecManager.rename":
         case "CustomizationSpecManager.delete":
            return changeSpecs(inventory, ref, method, args);
         case "CustomizationSpecManager.get":
            return fault("vim.fault.NotFound", "No customization specification is named " + args[0]);
         case "DistributedVirtualSwitchManager.exportEntity":
            return exportEntity(inventory, ref, (SelectionSet[]) args[0], serverGuid);
         case "DistributedVirtualSwitchManager.importEntity":
            return importEntity(inventory, ref, (EntityBackup.Config[]) args[0], (String) args[1], serverGuid);
         case "DistributedVirtualSwitchManager.querySwitchByUuid":
            ManagedObjectReference dvs = inventory.find("uuid", (String) args[0], SWITCHES);
            return dvs == null ? fault("vim.fault.NotFound", "No switch has the uuid " + args[0]) : reference(dvs);
         case "PerformanceManager.queryStats":
            return queryStats(inventory, ref, (PerformanceManager.QuerySpec[]) args[0]);
         case "HostDatastoreBrowser.search":
         case "HostDatastoreBrowser.searchSubFolders":
            JsonNode result = search(inventory, ref, (String) args[0], (DatastoreBrowser.SearchSpec) args[1],
                  method.equals("searchSubFolders"));
            return result.isArray() ? task(inventory, ref, method, serverGuid,
                  method.equals("search") ? result.get(0) : result) : result;
         case "HostStorageSystem.computeDiskPartitionInfo":
            return lun(inventory, hostOf(inventory, ref), "devicePath", (String) args[0]) == null
                  ? fault("vim.fault.NotFound", "No disk of the host has the device path " + args[0])
                  : partitionInfo(inventory, (DiskPartitionInfo.Layout) args[1], (String) args[2]);
         case "ResourcePlanningManager.estimateDatabaseSize":
            return databaseSize((ResourcePlanningManager.DatabaseSizeParam) args[0]);
         case "HostProfileManager.exportCustomizations":
            return exportCustomizations(inventory, ref, (ManagedObjectReference[]) args[0], (String) args[1],
                  serverGuid);
         case "HostProfileManager.retrieveHostCustomizations":
         case "HostProfileManager.retrieveHostCustomizationsForProfile":
            ArrayNode customizations = JSON.arrayNode();
            for (ManagedObjectReference host : (ManagedObjectReference[]) args[0]) {
               ObjectNode customization = customizations.addObject();
               customization.set("entity", reference(host));
               JsonNode answerFile = inventory.answer(ref, "retrieveAnswerFile", host);
               if (answerFile != null) {
                  customization.set("customizations", answerFile);
               }
            }
            return customizations;
         case "HostProfileManager.generateHostConfigTaskSpec":
            ArrayNode specs = JSON.arrayNode();
            for (ProfileManager.StructuredCustomizations host : (ProfileManager.StructuredCustomizations[]) args[0]) {
               JsonNode known = inventory.answer(ref, method, host.entity);
               specs.add((known != null ? ((ObjectNode) known.deepCopy()) : JSON.objectNode().put("status", "success"))
                     .put(TYPE, "vim.profile.host.ProfileManager.ApplyHostConfigSpec")
                     .set("host", reference(host.entity)));
            }
            return task(inventory, ref, method, serverGuid, specs);
         case "ImageProfileEngine.diffProfile":
            return diffProfile(inventory, (ImageProfile) args[0], (ImageProfile) args[1]);
         case "DepotManager.queryProfiles":
            return queryProfiles(inventory, ref, (DepotManager.ImageProfileFilterSpec) args[0]);
         case "DepotManager.queryPackages":
            return queryPackages(inventory, ref, (DepotManager.VibPackageFilterSpec) args[0]);
         case "HostProfileManager.queryAnswerFileStatus":
            return answerFileStatus(inventory, (ManagedObjectReference[]) args[0]);
         case "HostProfileManager.validateHostCustomizations":
            return validateHostCustomizations((ProfileManager.HostToConfigSpecMap[]) args[0]);
         case "EventManager.queryLastEvent":
            return lastEvents(inventory, ref, (LastEventFilterSpec) args[0]);
         case "RuleManager.findRule":
            ManagedObjectReference rule = inventory.find(properties -> args[0] != null
                  && args[0].equals(properties.at("/metadata/name").asText(null)), "Rule");
            return rule == null ? null : reference(rule);
         case "RuleManager.createRule":
            return reference(rule(inventory, args));
         case "RuleManager.createRuleWithTransform":
            rule(inventory, args);
            return task(inventory, ref, method, serverGuid, TextNode.valueOf(((Rule.RuleMetadata) args[0]).name));
         case "RuleManager.retrieveRuleObjects":
            return ruleObjects(inventory);
         case "DepotManager.GetDepots":
            return getDepots(inventory, ref, (DepotManager.DepotFilterSpec) args[0]);
         case "DepotManager.createDepot":
            return createDepot(inventory, ref, (String) args[0]);
         case "DepotManager.addProfile":
            return addProfile(inventory, ref, (ImageProfile) args[0], (DepotSpec) args[1]);
         case "ImageProfileEngine.exportProfile":
            return task(inventory, ref, method, serverGuid,
                  TextNode.valueOf("https://localhost/vmw/rbd/export/" + ((ImageProfile) args[0]).name + ".zip"));
         case "ImageBuilder.createIso":
            return task(inventory, ref, method, serverGuid,
                  TextNode.valueOf("https://localhost/vmw/rbd/export/" + ((ImageProfile) args[0]).name + ".iso"));
         case "ScriptManager.validateScriptBundle":
            return scripts((String) args[0]);
         case "ScriptManager.createScriptBundle":
            return reference(scriptBundle(inventory, ref, args));
         case "Folder.addStandaloneHost":
         case "ClusterComputeResource.addHost":
            return task(inventory, ref, method, serverGuid,
                  addHost(inventory, ref, (ConnectSpec) args[0], (Boolean) args[method.equals("addHost") ? 1 : 2]));
         case "ProfileComplianceManager.queryEntitiesByComplianceStatus":
            return complianceStatus(inventory, (String) args[0], (ManagedObjectReference[]) args[1]);
         case "HostProfileManager.findAssociatedProfile":
            ArrayNode associated = JSON.arrayNode();
            inventory.findAll(properties -> StreamSupport.stream(properties.path("entity").spliterator(), false)
                  .anyMatch(entity -> same((ManagedObjectReference) args[0], entity)), "HostProfile")
                  .forEach(profile -> associated.add(reference(profile)));
            return associated;
         case "Folder.verifyLifecycleCompatibility":
            return lifecycleCompatibility(inventory, (ManagedObjectReference[]) args[1]);
         case "Folder.createDistributedVirtualSwitch":
            JsonNode dvsMade = createSwitch(inventory, ref, (DistributedVirtualSwitch.CreateSpec) args[0]);
            return dvsMade.has(TYPE) ? dvsMade : task(inventory, ref, method, serverGuid, dvsMade);
         case "VmwareDistributedVirtualSwitch.addPortgroups":
         case "DistributedVirtualSwitch.addPortgroups":
            addPortgroups(inventory, ref, (DistributedVirtualPortgroup.ConfigSpec[]) args[0], false);
            return task(inventory, ref, method, serverGuid, null);
         case "HostDatastoreSystem.extendVmfsDatastore":
         case "HostDatastoreSystem.expandVmfsDatastore":
            ManagedObjectReference datastore = (ManagedObjectReference) args[0];
            return inventory.contains(datastore) ? reference(datastore)
                  : fault("vim.fault.NotFound", "No datastore " + datastore.getValue());
         case "HostDatastoreSystem.createVmfsDatastore":
            return reference(createVmfs(inventory, ref, (VmfsDatastoreCreateSpec) args[0]));
         default:
            String created = CREATED.get(ref.getType() + "." + method);
            return created == null ? null : reference(create(inventory, ref, created, args));
      }
   }

   /**
    * The object a create method makes, known to the stand-in from then on (no other object changes): its name
    * (the text argument, else the spec's {@code name}, {@code localPath} or {@code vmfs.volumeName}) and the
    * folder or pool it was made in; a cluster's own EVC manager, a list view's objects, a scheduled task's
    * info (the spec with its entity).
    */
   private static ManagedObjectReference create(Inventory inventory, ManagedObjectReference ref, String type,
         Object[] args) {
      ObjectNode properties = JSON.objectNode();
      ObjectNode answers = JSON.objectNode();
      JsonNode spec = args[0] instanceof String ? TextNode.valueOf((String) args[0]) : inventory.toJson(args[0]);
      for (JsonNode name : new JsonNode[] { spec, spec.path("name"), spec.path("localPath"),
            spec.at("/vmfs/volumeName") }) {
         if (name.isTextual() && !properties.has("name")) {
            properties.set("name", name);
         }
      }
      if (Arrays.asList("Folder", "ResourcePool", "VirtualApp").contains(ref.getType())) {
         properties.set("parent", reference(ref));
      }
      if (type.equals("ClusterComputeResource")) {
         answers.set("evcManager", reference(inventory.newObject("ClusterEVCManager", JSON.objectNode(), null)));
      } else if (type.equals("ScheduledTask")) {
         ObjectNode info = ((ObjectNode) inventory.toJson(args[1])).put(TYPE, "vim.scheduler.ScheduledTaskInfo");
         properties.set("info", info.set("entity", reference((ManagedObjectReference) args[0])));
      }
      ManagedObjectReference made = inventory.newObject(type, properties, answers);
      if (type.equals("ListView")) {
         inventory.changeView(made, (ManagedObjectReference[]) args[0], null, true);
      } else if (type.equals("ScheduledTask")) {
         ((ObjectNode) properties.get("info")).set("scheduledTask", reference(made));
      }
      return made;
   }

   /**
    * A VMFS datastore made as {@link #create} makes one (named as the spec's volume): as its {@code info} the volume
    * of the spec (its head extent and other extents, version, block size and unmap settings, a uuid of its own,
    * flash as the host's disk of its head extent is), its summary (name, type VMFS, accessible), mounted on the
    * host of the datastore system at {@code /vmfs/volumes/<uuid>}, in the datastore folder of the host's
    * datacenter, and listed by the host, its compute resource and the datacenter ({@code datastore}).
    */
   private static ManagedObjectReference createVmfs(Inventory inventory, ManagedObjectReference ref,
         VmfsDatastoreCreateSpec spec) {
      ManagedObjectReference made = create(inventory, ref, DATASTORE, new Object[] { spec });
      ManagedObjectReference host = hostOf(inventory, ref);
      ObjectNode properties = inventory.properties(made);
      String uuid = UUID.randomUUID().toString();
      ObjectNode vmfs = spec.vmfs == null ? JSON.objectNode() : (ObjectNode) inventory.toJson(spec.vmfs);
      vmfs.remove("volumeName");
      Set<JsonNode> extents = new LinkedHashSet<>();
      if (vmfs.has("extent")) {
         extents.add(vmfs.remove("extent"));
      }
      if (spec.extent != null) {
         inventory.toJson(spec.extent).forEach(extents::add);
      }
      vmfs.put("type", "VMFS").put("uuid", uuid).putArray("extent").addAll(extents);
      ObjectNode info = properties.putObject("info").put(TYPE, "vim.host.VmfsDatastoreInfo");
      ObjectNode summary = properties.putObject("summary");
      summary.set("datastore", reference(made));
      if (properties.has("name")) {
         vmfs.set("name", properties.get("name"));
         info.set("name", properties.get("name"));
         summary.set("name", properties.get("name"));
      }
      summary.put("type", "VMFS").put("accessible", true).put("multipleHostAccess", false)
            .put("maintenanceMode", "normal");
      info.set("vmfs", vmfs);
      JsonNode disk = lun(inventory, host, "canonicalName", vmfs.at("/extent/0/diskName").asText(null));
      if (disk != null && disk.has("ssd")) {
         vmfs.set("ssd", disk.get("ssd"));
      }
      if (host == null) {
         return made;
      }
      ObjectNode mount = properties.putArray("host").addObject();
      mount.set("key", reference(host));
      mount.putObject("mountInfo").put("path", "/vmfs/volumes/" + uuid).put("accessMode", "readWrite")
            .put("mounted", true).put("accessible", true);
      listed(inventory.properties(host), "datastore", reference(made));
      ManagedObjectReference resource = ref(inventory.value(host, "parent"));
      if (resource.getType().endsWith("ComputeResource") && inventory.contains(resource)) {
         listed(inventory.properties(resource), "datastore", reference(made));
      }
      ManagedObjectReference datacenter = datacenterOf(inventory, host);
      if (datacenter != null) {
         listed(inventory.properties(datacenter), "datastore", reference(made));
         ManagedObjectReference folder = ref(inventory.value(datacenter, "datastoreFolder"));
         if (inventory.contains(folder)) {
            properties.set("parent", reference(folder));
            listed(inventory.properties(folder), "childEntity", reference(made));
         }
      }
      return made;
   }

   /** The host whose {@code configManager} holds the object (e.g. its storage or datastore system), or null. */
   private static ManagedObjectReference hostOf(Inventory inventory, ManagedObjectReference manager) {
      return inventory.find(properties -> StreamSupport.stream(properties.path("configManager").spliterator(), false)
            .anyMatch(member -> same(manager, member)), "HostSystem");
   }

   /** The SCSI LUN of the host ({@code config.storageDevice.scsiLun}) whose member is that text, or null. */
   private static JsonNode lun(Inventory inventory, ManagedObjectReference host, String member, String value) {
      if (host != null && value != null) {
         for (JsonNode lun : inventory.value(host, "config").at("/storageDevice/scsiLun")) {
            if (value.equals(lun.path(member).asText(null))) {
               return lun;
            }
         }
      }
      return null;
   }

   /**
    * Changes the customization specs the manager holds, each the answer {@code get(<name>)} with
    * {@code exists(<name>)} true and its info listed in the manager's {@code info}: create holds the item given (a
    * name it holds: AlreadyExists), overwrite replaces the one of its name (none: NotFound), duplicate and rename hold
    * a copy under the new name (the old name it lacks: NotFound; the new one it holds: AlreadyExists), rename and
    * delete drop the one of the old name (none: NotFound). A spec held from then on has changeVersion 1 when made, one
    * up when overwritten. Null when it is done.
    */
   private static synchronized JsonNode changeSpecs(Inventory inventory, ManagedObjectReference ref, String method,
         Object[] args) {
      boolean named = args[0] instanceof String;
      ObjectNode spec = named ? null : (ObjectNode) inventory.toJson(args[0]);
      String name = named ? (String) args[0] : spec.at("/info/name").asText(null);
      String taken = method.equals("create") ? name
            : method.equals("duplicate") || method.equals("rename") ? (String) args[1] : null;
      JsonNode held = name == null ? null : inventory.answer(ref, "get", name);
      if (name == null) {
         return fault("vmodl.fault.InvalidArgument", "The specification item names no specification");
      } else if (taken != null && inventory.answer(ref, "get", taken) != null) {
         return fault("vim.fault.AlreadyExists", "A customization specification is named " + taken);
      } else if (held == null && !method.equals("create")) {
         return fault("vim.fault.NotFound", "No customization specification is named " + name);
      }
      if (named && !method.equals("delete")) {
         spec = held.deepCopy();
         ((ObjectNode) spec.get("info")).put("name", (String) args[1]);
      }
      if (spec != null) {
         ObjectNode info = (ObjectNode) spec.get("info");
         JsonNode version = held == null ? null : held.at("/info/changeVersion");
         info.put("changeVersion", method.equals("overwrite") ? String.valueOf(version.asInt() + 1)
               : method.equals("rename") ? version.asText("1") : "1");
         inventory.answers(ref).set("get(" + info.get("name").asText() + ")", spec);
         inventory.answers(ref).put("exists(" + info.get("name").asText() + ")", true);
      }
      if (method.equals("rename") || method.equals("delete")) {
         inventory.answers(ref).remove(Arrays.asList("get(" + name + ")", "exists(" + name + ")"));
      }
      ArrayNode infos = JSON.arrayNode();
      JsonNode listed = spec == null ? null : spec.get("info");
      for (JsonNode info : inventory.value(ref, "info")) {
         if (!info.path("name").asText().equals(method.equals("duplicate") ? taken : name)) {
            infos.add(info);
         } else if (listed != null) {
            infos.add(listed);
            listed = null;
         }
      }
      inventory.properties(ref).set("info", listed == null ? infos : infos.add(listed));
      return null;
   }

   /** A new rule of the rule manager, with the metadata (its name) and the spec given. */
   private static ManagedObjectReference rule(Inventory inventory, Object[] args) {
      ObjectNode properties = JSON.objectNode();
      properties.set("metadata", inventory.toJson(args[0]));
      properties.set("spec", inventory.toJson(args[1]));
      return inventory.newObject("Rule", properties, null);
   }

   /** Each rule the stand-in holds (by key) with its metadata and spec. */
   private static JsonNode ruleObjects(Inventory inventory) {
      ArrayNode rules = JSON.arrayNode();
      for (ManagedObjectReference rule : inventory.findAll(properties -> true, "Rule")) {
         ObjectNode data = rules.addObject().put("lcmCluster", false);
         data.set("rule", reference(rule));
         data.set("metadataObject", inventory.value(rule, "metadata"));
         data.set("specObject", inventory.value(rule, "spec"));
      }
      return rules;
   }

   /** The configured depots of the filter's url (none: all of them), those made by {@link #createDepot} too. */
   private static JsonNode getDepots(Inventory inventory, ManagedObjectReference ref,
         DepotManager.DepotFilterSpec filter) {
      String url = filter == null ? null : filter.matchDepotUrl;
      ArrayNode depots = JSON.arrayNode();
      inventory.value(ref, "configuredDepot").forEach(depot -> {
         if (url == null || url.equals(depot.path("depotIndexUrl").asText())) {
            depots.add(depot);
         }
      });
      return depots;
   }

   /**
    * A user depot of that name, {@code custom://<name>}, one of the manager's {@code configuredDepot} from then on;
    * a name that one of them has: DuplicateDepot.
    */
   private static JsonNode createDepot(Inventory inventory, ManagedObjectReference ref, String name) {
      for (JsonNode configured : inventory.value(ref, "configuredDepot")) {
         if (configured.path("name").asText().equals(name)) {
            return fault("imagebuilder.fault.DuplicateDepot", "A depot is named " + name);
         }
      }
      ObjectNode depot = JSON.objectNode().put("name", name).put("depotIndexUrl", "custom://" + name)
            .put("type", "User").put("status", "success");
      listed(inventory.properties(ref), "configuredDepot", depot);
      return depot;
   }

   /**
    * The profile given, listed from then on among the profiles of the depot given (the answer
    * {@code queryProfiles(<depot url>)}) in place of the one of its id there, else last; no depot: InvalidDepot.
    */
   private static synchronized JsonNode addProfile(Inventory inventory, ManagedObjectReference ref,
         ImageProfile profile, DepotSpec depot) {
      if (depot == null) {
         return fault("imagebuilder.fault.InvalidDepot", "No depot is given for the image profile " + profile.name);
      }
      JsonNode added = inventory.toJson(profile);
      ArrayNode profiles = JSON.arrayNode();
      boolean replaced = false;
      for (JsonNode known : answers(inventory, ref, "queryProfiles", depot.depotIndexUrl)) {
         boolean same = known.path("profileId").asText().equals(profile.profileId);
         profiles.add(same ? added : known);
         replaced |= same;
      }
      inventory.answers(ref).set("queryProfiles(" + depot.depotIndexUrl + ")",
            replaced ? profiles : profiles.add(added));
      return added;
   }

   /**
    * A new script bundle of the metadata (its name) and config (its scripts) given, editable, made now, listed by
    * the script manager ({@code retrieveScriptBundleList}) from then on.
    */
   private static ManagedObjectReference scriptBundle(Inventory inventory, ManagedObjectReference manager,
         Object[] args) {
      ObjectNode properties = JSON.objectNode();
      properties.set("metadata", inventory.toJson(args[0]));
      properties.set("config", inventory.toJson(args[1]));
      String now = Instant.now().toString();
      properties.put("createdTime", now).put("modifiedTime", now);
      ManagedObjectReference bundle = inventory.newObject("ScriptBundle", properties,
            JSON.objectNode().put("isEditable", true));
      listed(inventory.answers(manager), "retrieveScriptBundleList", reference(bundle));
      return bundle;
   }

   /** Adds the element to the array member of the object (a new array, so that those reading the old one keep it). */
   private static synchronized void listed(ObjectNode object, String member, JsonNode element) {
      ArrayNode list = object.path(member).isArray() ? object.get(member).deepCopy() : JSON.arrayNode();
      object.set(member, list.add(element));
   }

   /**
    * The names of the files of a script bundle, a tar archive (gzip or not) as base64; other content or no file:
    * InvalidArgument.
    */
   private static JsonNode scripts(String content) {
      ArrayNode names = JSON.arrayNode();
      try {
         byte[] bytes = Base64.getDecoder().decode(content);
         InputStream in = new ByteArrayInputStream(bytes);
         try (TarArchiveInputStream tar = new TarArchiveInputStream(
               GzipCompressorInputStream.matches(bytes, bytes.length) ? new GzipCompressorInputStream(in) : in)) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
               if (entry.isFile()) {
                  names.add(entry.getName());
               }
            }
         }
      } catch (IOException | IllegalArgumentException e) {
         names.removeAll();
      }
      return names.size() == 0 ? fault("vmodl.fault.InvalidArgument", "The script bundle is no tar archive of scripts")
            : names;
   }

   /**
    * A host of the spec's name, connected or not as asked, in the folder (in a compute resource of its own, the task's
    * result, one of the folder's {@code childEntity}) or the cluster (the host itself the result, one of the cluster's
    * {@code host}).
    */
   private static JsonNode addHost(Inventory inventory, ManagedObjectReference ref, ConnectSpec spec,
         boolean connected) {
      ObjectNode host = JSON.objectNode().put("name", spec.hostName);
      host.putObject("runtime").put("connectionState", connected ? "connected" : "disconnected");
      if (ref.getType().equals("ClusterComputeResource")) {
         host.set("parent", reference(ref));
         ObjectNode made = reference(inventory.newObject("HostSystem", host, null));
         listed(inventory.properties(ref), "host", made);
         return made;
      }
      ObjectNode resource = JSON.objectNode().put("name", spec.hostName);
      resource.set("parent", reference(ref));
      ManagedObjectReference made = inventory.newObject("ComputeResource", resource, null);
      host.set("parent", reference(made));
      resource.putArray("host").add(reference(inventory.newObject("HostSystem", host, null)));
      listed(inventory.properties(ref), "childEntity", reference(made));
      return reference(made);
   }

   /** Each asked host (none: every host) whose compliance state (none: unknown) is the status asked (none: any). */
   private static JsonNode complianceStatus(Inventory inventory, String status, ManagedObjectReference[] hosts) {
      ArrayNode statuses = JSON.arrayNode();
      for (ManagedObjectReference host : hosts == null ? inventory.findAll(properties -> true, "HostSystem")
            : Arrays.asList(hosts)) {
         if (!inventory.contains(host)) {
            return fault("vmodl.fault.ManagedObjectNotFound", "No host " + host.getValue());
         }
         String state = inventory.value(host, "complianceCheckState").path("state").asText("unknown");
         if (status == null || status.equals(state)) {
            statuses.addObject().put("complianceStatus", state).set("entity", reference(host));
         }
      }
      return statuses;
   }

   /** The hosts sent whose software cannot be read, those not connected; a host the inventory lacks: NotFound. */
   private static JsonNode lifecycleCompatibility(Inventory inventory, ManagedObjectReference[] hosts) {
      ObjectNode result = JSON.objectNode();
      ArrayNode unsupported = result.putArray("unsupportedHosts");
      for (ManagedObjectReference host : hosts == null ? new ManagedObjectReference[0] : hosts) {
         if (!inventory.contains(host)) {
            return fault("vmodl.fault.ManagedObjectNotFound", "No host " + host.getValue());
         }
         if (!"connected".equals(inventory.value(host, "runtime").path("connectionState").asText())) {
            unsupported.add(reference(host));
         }
      }
      return result;
   }

   /**
    * A switch of the spec's configuration in the folder (one of its {@code childEntity}), with a uuid of its own; the
    * hosts that the spec adds are its members: each in its {@code config.host} with its backing (none: one of no
    * physical adapters), up where the host is connected, and in its {@code summary.hostMember}; a host the inventory
    * lacks: ManagedObjectNotFound. Its uplink port group {@code <name>-Uplinks} is made as {@link #addPortgroups} makes
    * one (early binding, a port for each uplink name of the spec's {@code uplinkPortPolicy}), also in its {@code
    * config.uplinkPortgroup}.
    */
   private static JsonNode createSwitch(Inventory inventory, ManagedObjectReference folder,
         DistributedVirtualSwitch.CreateSpec spec) {
      String uuid = UUID.randomUUID().toString();
      ObjectNode config = ((ObjectNode) inventory.toJson(spec.configSpec)).put(TYPE,
            "vim.dvs.VmwareDistributedVirtualSwitch.ConfigInfo").put("uuid", uuid);
      JsonNode hosts = config.remove("host");
      config.set("productInfo", inventory.toJson(spec.productInfo));
      ObjectNode summary = JSON.objectNode().put("uuid", uuid).put("name", spec.configSpec.name);
      summary.set("productInfo", config.get("productInfo"));
      summary.putArray("portgroupName");
      ArrayNode members = config.putArray("host");
      ArrayNode hostMember = summary.putArray("hostMember");
      for (JsonNode host : hosts == null ? JSON.arrayNode() : hosts) {
         if ("add".equals(host.path("operation").asText())) {
            ManagedObjectReference ref = ref(host.path("host"));
            if (!inventory.contains(ref)) {
               return fault("vmodl.fault.ManagedObjectNotFound", "No host " + ref.getValue());
            }
            ObjectNode member = members.addObject();
            ObjectNode memberConfig = member.putObject("config");
            memberConfig.set("host", reference(ref));
            memberConfig.set("backing", host.has("backing") ? host.get("backing")
                  : JSON.objectNode().put(TYPE, "vim.dvs.HostMember.PnicBacking"));
            member.put("status", "connected".equals(inventory.value(ref, "runtime").path("connectionState").asText())
                  ? "up" : "disconnected");
            hostMember.add(reference(ref));
         }
      }
      ObjectNode properties = JSON.objectNode().put("name", spec.configSpec.name).put("uuid", uuid);
      properties.set("parent", reference(folder));
      properties.set("config", config);
      properties.set("summary", summary);
      ManagedObjectReference made = inventory.newObject(SWITCHES[0], "standin-dvs-", properties, null);
      listed(inventory.properties(folder), "childEntity", reference(made));
      DistributedVirtualPortgroup.ConfigSpec uplinks = new DistributedVirtualPortgroup.ConfigSpec();
      uplinks.name = spec.configSpec.name + "-Uplinks";
      uplinks.type = "earlyBinding";
      uplinks.numPorts = config.path("uplinkPortPolicy").path("uplinkPortName").size();
      addPortgroups(inventory, made, new DistributedVirtualPortgroup.ConfigSpec[] { uplinks }, true);
      return reference(made);
   }

   /**
    * A port group of each spec on the switch, {@code standin-dvportgroup-N}: its name, its key (the value of its
    * reference) and the spec's configuration (of version 0, not expanding automatically unless the spec says so) with
    * the switch as {@code config.distributedVirtualSwitch}, in the switch's {@code portgroup} and {@code
    * summary.portgroupName}, and in the {@code network} and the network folder's {@code childEntity} of the
    * datacenter above the switch; {@code config.uplink} says whether they are uplink port groups, which are also in the
    * switch's {@code config.uplinkPortgroup}.
    */
   private static void addPortgroups(Inventory inventory, ManagedObjectReference dvs,
         DistributedVirtualPortgroup.ConfigSpec[] specs, boolean uplink) {
      ManagedObjectReference datacenter = datacenterOf(inventory, dvs);
      for (DistributedVirtualPortgroup.ConfigSpec spec : specs) {
         ManagedObjectReference made = inventory.newReference(PORTGROUP, "standin-dvportgroup-");
         ObjectNode config = ((ObjectNode) inventory.toJson(spec)).put("key", made.getValue()).put("configVersion", "0")
               .put("autoExpand", Boolean.TRUE.equals(spec.autoExpand)).put("uplink", uplink);
         config.set("distributedVirtualSwitch", reference(dvs));
         ObjectNode properties = JSON.objectNode().put("name", spec.name).put("key", made.getValue());
         properties.set("config", config);
         JsonNode folder = datacenter == null ? JSON.objectNode() : inventory.value(datacenter, "networkFolder");
         if (folder.has("value")) {
            properties.set("parent", folder);
         }
         inventory.hold(made, properties, null);
         listed(inventory.properties(dvs), "portgroup", reference(made));
         if (uplink) {
            listed((ObjectNode) inventory.value(dvs, "config"), "uplinkPortgroup", reference(made));
         }
         JsonNode summary = inventory.value(dvs, "summary");
         ObjectNode names = summary.isObject() ? ((ObjectNode) summary).deepCopy() : JSON.objectNode();
         listed(names, "portgroupName", TextNode.valueOf(spec.name));
         inventory.properties(dvs).set("summary", names);
         if (folder.has("value")) {
            listed(inventory.properties(ref(folder)), "childEntity", reference(made));
            listed(inventory.properties(datacenter), "network", reference(made));
         }
      }
   }

   /** The datacenter above the object (by its parents), null where none of the inventory is. */
   private static ManagedObjectReference datacenterOf(Inventory inventory, ManagedObjectReference object) {
      ManagedObjectReference above = object;
      while (above != null && !above.getType().equals("Datacenter")) {
         JsonNode parent = inventory.value(above, "parent");
         above = parent.isObject() ? ref(parent) : null;
      }
      return above != null && inventory.contains(above) ? above : null;
   }

   /** A reference as the inventory writes it. */
   private static ManagedObjectReference ref(JsonNode reference) {
      return new ManagedObjectReference(reference.path("type").asText(), reference.path("value").asText());
   }

   private static ObjectNode reference(ManagedObjectReference ref) {
      return JSON.objectNode().put("type", ref.getType()).put("value", ref.getValue());
   }

   private static JsonNode task(Inventory inventory, ManagedObjectReference ref, String method, String serverGuid,
         JsonNode result) {
      return reference(inventory.newTask(ref, method, serverGuid, result, null));
   }

   private static JsonNode fault(String type, String message) {
      return JSON.objectNode().put(TYPE, type).put("message", message);
   }

   private static JsonNode exportEntity(Inventory inventory, ManagedObjectReference ref, SelectionSet[] selections,
         String serverGuid) {
      ArrayNode backups = JSON.arrayNode();
      for (SelectionSet selection : selections) {
         if (selection instanceof DistributedVirtualSwitchSelection) {
            String uuid = ((DistributedVirtualSwitchSelection) selection).dvsUuid;
            ManagedObjectReference dvs = inventory.find("uuid", uuid, SWITCHES);
            if (dvs == null) {
               return fault("vim.fault.NotFound", "No switch has the uuid " + uuid);
            }
            backups.add(backup(inventory, dvs, "distributedVirtualSwitch", uuid));
         } else if (selection instanceof DistributedVirtualPortgroupSelection) {
            for (String key : ((DistributedVirtualPortgroupSelection) selection).portgroupKey) {
               ManagedObjectReference portgroup = inventory.find("key", key, PORTGROUP);
               if (portgroup == null) {
                  return fault("vim.fault.NotFound", "No port group has the key " + key);
               }
               backups.add(backup(inventory, portgroup, "distributedVirtualPortgroup", key));
            }
         }
      }
      return task(inventory, ref, "exportEntity", serverGuid, backups);
   }

   /**
    * The import of backups: applied to the switch (by uuid) or port group (by key) the backup names (one the
    * inventory lacks: a fault on import of that key), else created: a new reference of each switch.
    */
   private static JsonNode importEntity(Inventory inventory, ManagedObjectReference ref, EntityBackup.Config[] configs,
         String importType, String serverGuid) {
      ObjectNode result = JSON.objectNode().put(TYPE, "vim.dvs.DistributedVirtualSwitchManager.ImportResult");
      for (EntityBackup.Config config : configs) {
         boolean isSwitch = EntityBackup.EntityType.distributedVirtualSwitch.name().equals(config.entityType);
         ManagedObjectReference entity;
         if (EntityBackup.ImportType.applyToEntitySpecified.name().equals(importType)) {
            entity = isSwitch ? inventory.find("uuid", config.key, SWITCHES)
                  : inventory.find("key", config.key, PORTGROUP);
         } else {
            entity = isSwitch ? inventory.newReference(SWITCHES[0], "standin-dvs-")
                  : inventory.newReference(PORTGROUP, "standin-dvportgroup-");
         }
         if (entity == null) {
            result.withArray("importFault").addObject().put(TYPE, "vim.fault.ImportOperationBulkFault.FaultOnImport")
                  .put("key", config.key)
                  .set("fault", fault("vim.fault.NotFound", "Nothing has the key " + config.key));
         } else if (isSwitch) {
            result.withArray("distributedVirtualSwitch").add(reference(entity));
         }
      }
      return task(inventory, ref, "importEntity", serverGuid, result);
   }

   private static JsonNode backup(Inventory inventory, ManagedObjectReference entity, String entityType, String key) {
      JsonNode config = inventory.value(entity, "config");
      ObjectNode backup = JSON.objectNode().put(TYPE, "vim.dvs.EntityBackup.Config").put("entityType", entityType)
            .put("key", key).put("name", inventory.value(entity, "name").asText())
            .put("configVersion", config.path("configVersion").asText(null));
      backup.putObject("configBlob").put("data", config.toString().getBytes(StandardCharsets.UTF_8));
      return backup;
   }

   private static JsonNode queryStats(Inventory inventory, ManagedObjectReference ref,
         PerformanceManager.QuerySpec[] specs) {
      ArrayNode metrics = JSON.arrayNode();
      for (PerformanceManager.QuerySpec spec : specs) {
         JsonNode known = inventory.answer(ref, "queryStats", spec.entity);
         if (known == null) {
            continue;
         }
         ArrayNode series = JSON.arrayNode();
         for (JsonNode s : known) {
            for (PerformanceManager.MetricId id : spec.metricId == null ? new PerformanceManager.MetricId[0]
                  : spec.metricId) {
               if (s.at("/id/counterId").asInt() == id.counterId
                     && ("*".equals(id.instance) || s.at("/id/instance").asText("").equals(id.instance))) {
                  series.add(s);
                  break;
               }
            }
         }
         ObjectNode metric = metrics.addObject().put(TYPE, "vim.PerformanceManager.EntityMetric");
         metric.set("entity", reference(spec.entity));
         metric.set("value", spec.metricId == null ? known : series);
      }
      return metrics;
   }

   /** The infos of the tasks that the filter selects (a member it leaves out or empty: any). */
   private static ArrayNode tasks(Inventory inventory, TaskFilterSpec filter) {
      ArrayNode page = JSON.arrayNode();
      for (JsonNode info : inventory.taskInfos()) {
         JsonNode reason = info.path("reason");
         if ((filter.entity == null || filter.entity.entity == null || isOrIsBelow(inventory, info.path("entity"),
               filter.entity)) && matches(filter.state, info.path("state"))
               && (filter.userName == null || matches(filter.userName.userList, reason.path("userName")))
               && matches(filter.activationId, info.path("activationId"))
               && (filter.scheduledTask == null || same(filter.scheduledTask, reason.path("scheduledTask")))
               && (filter.alarm == null || same(filter.alarm, reason.path("alarm")))
               && (filter.eventChainId == null || filter.eventChainId.length == 0
                     || Arrays.stream(filter.eventChainId).anyMatch(id -> id == info.path("eventChainId").asInt()))
               && matches(filter.parentTaskKey, info.path("parentTaskKey"))
               && matches(filter.rootTaskKey, info.path("rootTaskKey"))) {
            page.add(info);
         }
      }
      return page;
   }

   /** Whether the entity is the filter's, or, with recursion, below it (one of its parents is). */
   private static boolean isOrIsBelow(Inventory inventory, JsonNode entity, TaskFilterSpec.ByEntity filter) {
      for (int depth = 0; entity.has("type") && depth < 64; depth++) {
         ManagedObjectReference ref = new ManagedObjectReference(entity.get("type").asText(),
               entity.path("value").asText());
         if (same(filter.entity, entity)) {
            return true;
         } else if (filter.recursion == null || !inventory.contains(ref)) {
            return false;
         }
         entity = inventory.value(ref, "parent");
      }
      return false;
   }

   /** Whether the values (none: any) hold the text of the node. */
   private static boolean matches(Object[] values, JsonNode node) {
      if (values == null || values.length == 0) {
         return true;
      }
      for (Object value : values) {
         if (node.isValueNode() && String.valueOf(value).equals(node.asText())) {
            return true;
         }
      }
      return false;
   }

   private static boolean same(ManagedObjectReference ref, JsonNode node) {
      return ref.getType().equals(node.path("type").asText()) && ref.getValue().equals(node.path("value").asText());
   }

   /** Whether a member {@code ipAddress} (text or array) somewhere in the node holds the address. */
   private static boolean holds(JsonNode node, String ip) {
      for (JsonNode address : node.findValues("ipAddress")) {
         if (address.equals(TextNode.valueOf(ip)) || address.isArray()
               && StreamSupport.stream(address.spliterator(), false).anyMatch(a -> a.asText().equals(ip))) {
            return true;
         }
      }
      return false;
   }

   /** The urls of the depots a filter names, none: of the configured ones. */
   private static List<String> depots(Inventory inventory, ManagedObjectReference ref, String[] urls) {
      List<String> depots = new ArrayList<>();
      if (urls != null && urls.length > 0) {
         depots.addAll(Arrays.asList(urls));
      } else {
         inventory.value(ref, "configuredDepot").forEach(depot -> depots.add(depot.path("depotIndexUrl").asText()));
      }
      return depots;
   }

   /** The elements of the inventory's answer of a method for that argument (none: no element). */
   private static JsonNode answers(Inventory inventory, ManagedObjectReference ref, String method, Object arg) {
      JsonNode known = inventory.answer(ref, method, arg);
      return known == null ? JSON.arrayNode() : known;
   }

   /**
    * The image profiles of the filter's depots (none: the configured ones), each the answer named
    * {@code queryProfiles(<depot url>)}, that have one of its names, vendors, acceptance levels and ids;
    * none: null.
    */
   private static JsonNode queryProfiles(Inventory inventory, ManagedObjectReference ref,
         DepotManager.ImageProfileFilterSpec filter) {
      ArrayNode profiles = JSON.arrayNode();
      for (String depot : depots(inventory, ref, filter.matchDepotUrl)) {
         for (JsonNode profile : answers(inventory, ref, "queryProfiles", depot)) {
            if (matches(filter.matchName, profile.path("name")) && matches(filter.matchVendor, profile.path("vendor"))
                  && matches(filter.matchAcceptanceLevel, profile.path("acceptanceLevel"))
                  && matches(filter.matchGuid, profile.path("profileId"))) {
               profiles.add(profile);
            }
         }
      }
      return profiles.size() == 0 ? NullNode.getInstance() : profiles;
   }

   /**
    * The packages of the filter's depots (none: the configured ones), each the answer named
    * {@code queryPackages(<depot url>)}, each once, that have one of its names, vendors, versions, acceptance levels
    * and ids and, where it names image profiles (by id), are in one of them (a profile that none of the depots
    * holds: NotFound).
    */
   private static JsonNode queryPackages(Inventory inventory, ManagedObjectReference ref,
         DepotManager.VibPackageFilterSpec filter) {
      List<String> depots = depots(inventory, ref, filter.matchDepotUrl);
      Set<String> inProfiles = null;
      for (String id : filter.matchImageProfile == null ? new String[0] : filter.matchImageProfile) {
         inProfiles = inProfiles == null ? new HashSet<>() : inProfiles;
         boolean found = false;
         for (String depot : depots) {
            for (JsonNode profile : answers(inventory, ref, "queryProfiles", depot)) {
               if (id.equals(profile.path("profileId").asText())) {
                  found = true;
                  for (JsonNode vib : profile.path("viblist")) {
                     inProfiles.add(vib.path("Guid").asText());
                  }
               }
            }
         }
         if (!found) {
            return fault("imagebuilder.fault.NotFound", "No image profile has the id " + id);
         }
      }
      ArrayNode packages = JSON.arrayNode();
      Set<String> listed = new HashSet<>();
      for (String depot : depots) {
         for (JsonNode vib : answers(inventory, ref, "queryPackages", depot)) {
            String id = vib.path("Guid").asText();
            if (matches(filter.matchName, vib.path("name")) && matches(filter.matchVendor, vib.path("vendor"))
                  && matches(filter.matchVersion, vib.path("versionStr"))
                  && matches(filter.matchAcceptanceLevel, vib.path("acceptanceLevel"))
                  && matches(filter.matchGuid, vib.path("Guid")) && (inProfiles == null || inProfiles.contains(id))
                  && listed.add(id)) {
               packages.add(vib);
            }
         }
      }
      return packages;
   }

   /** Each host's {@code answerFileValidationState}, else its status unknown (a host the inventory lacks: NotFound). */
   private static JsonNode answerFileStatus(Inventory inventory, ManagedObjectReference[] hosts) {
      ArrayNode statuses = JSON.arrayNode();
      for (ManagedObjectReference host : hosts) {
         if (!inventory.contains(host)) {
            return fault("vmodl.fault.ManagedObjectNotFound", "No host " + host.getValue());
         }
         JsonNode state = inventory.value(host, "answerFileValidationState");
         ObjectNode unknown = JSON.objectNode().put("status", "unknown");
         unknown.set("host", reference(host));
         statuses.add(state.isObject() ? state : unknown);
      }
      return statuses;
   }

   /**
    * The validation of each host's customizations: success, or an error for each parameter of its user input that
    * has no value (at the path of that parameter).
    */
   private static JsonNode validateHostCustomizations(ProfileManager.HostToConfigSpecMap[] specs) {
      ArrayNode results = JSON.arrayNode();
      for (ProfileManager.HostToConfigSpecMap spec : specs) {
         ObjectNode validation = JSON.objectNode().put("status", "success");
         DeferredPolicyOptionParameter[] inputs = spec.configSpec instanceof ProfileManager.AnswerFileOptionsCreateSpec
               ? ((ProfileManager.AnswerFileOptionsCreateSpec) spec.configSpec).userInput : null;
         for (DeferredPolicyOptionParameter input : inputs == null ? new DeferredPolicyOptionParameter[0] : inputs) {
            for (KeyAnyValue parameter : input.parameter == null ? new KeyAnyValue[0] : input.parameter) {
               Object value = parameter.value instanceof PasswordField ? ((PasswordField) parameter.value).value
                     : parameter.value;
               if (value == null || "".equals(value)) {
                  ObjectNode error = validation.put("status", "error").withArray("error").addObject();
                  error.putObject("path").put("profilePath", input.inputPath.profilePath)
                        .put("policyId", input.inputPath.policyId).put("parameterId", parameter.key);
                  error.putObject("message").put("key", "com.vmware.profile.parameter.valueRequired")
                        .put("message", "The parameter " + parameter.key + " needs a value.");
               }
            }
         }
         ObjectNode result = results.addObject();
         result.set("host", reference(spec.host));
         result.set("validationResult", validation);
      }
      return results;
   }

   /**
    * For each entity of the filter, the newest event (by creation time) of each type that it names (none: of each
    * type) among the entity's events, the answer named {@code queryLastEvent(<entity>)}.
    */
   private static JsonNode lastEvents(Inventory inventory, ManagedObjectReference ref, LastEventFilterSpec filter) {
      ArrayNode last = JSON.arrayNode();
      for (ManagedObjectReference entity : filter.entity == null ? new ManagedObjectReference[0] : filter.entity) {
         Map<String, JsonNode> newest = new LinkedHashMap<>();
         for (JsonNode event : answers(inventory, ref, "queryLastEvent", entity)) {
            JsonNode known = newest.get(event.path(TYPE).asText());
            if (matches(filter.type, event.path(TYPE)) && (known == null
                  || known.path("createdTime").asText().compareTo(event.path("createdTime").asText()) < 0)) {
               newest.put(event.path(TYPE).asText(), event);
            }
         }
         last.addAll(newest.values());
      }
      return last;
   }

   private static JsonNode exportCustomizations(Inventory inventory, ManagedObjectReference ref,
         ManagedObjectReference[] hosts, String format, String serverGuid) {
      StringBuilder csv = new StringBuilder("Host,Profile path,Policy,Parameter,Value\n");
      for (ManagedObjectReference host : hosts) {
         JsonNode answerFile = inventory.answer(ref, "retrieveAnswerFile", host);
         for (JsonNode input : answerFile == null ? JSON.arrayNode() : answerFile.path("userInput")) {
            JsonNode path = input.path("inputPath");
            for (JsonNode parameter : input.path("parameter")) {
               if (parameter.path("key").asText().equals(path.path("parameterId").asText())) {
                  csv.append(String.join(",", inventory.value(host, "name").asText(),
                        path.path("profilePath").asText(), path.path("policyId").asText(),
                        parameter.path("key").asText(), parameter.path("value").asText())).append('\n');
               }
            }
         }
      }
      ObjectNode data = JSON.objectNode().put(TYPE, "vim.profile.host.ProfileManager.CustomizationData")
            .put("customizationsFormat", format);
      data.putArray("entityCustomizations").addObject()
            .put(TYPE, "vim.profile.host.ProfileManager.FormattedCustomizations").put("format", format)
            .put("formattedCustomizations", csv.toString());
      return task(inventory, ref, "exportCustomizations", serverGuid, data);
   }

   private static JsonNode diffProfile(Inventory inventory, ImageProfile reference, ImageProfile compared) {
      ComponentSpec[] refs = reference.viblist == null ? new ComponentSpec[0] : reference.viblist;
      ComponentSpec[] comps = compared.viblist == null ? new ComponentSpec[0] : compared.viblist;
      ArrayNode elements = JSON.arrayNode();
      String elementType = "imagebuilder.ImageProfileCompareResult.";
      for (ComponentSpec ref : refs) {
         if (find(comps, ref, true) != null) {
            elements.addObject().put(TYPE, elementType + "Identical").put("packageId", ref.Guid);
         } else if (find(comps, ref, false) == null) {
            elements.addObject().put(TYPE, elementType + "OnlyInRef").put("packageId", ref.Guid);
         }
      }
      for (ComponentSpec comp : comps) {
         ComponentSpec ref = find(refs, comp, false);
         if (find(refs, comp, true) != null) {
            continue;
         } else if (ref == null) {
            elements.addObject().put(TYPE, elementType + "OnlyInComp").put("packageId", comp.Guid);
         } else {
            ObjectNode change = elements.addObject()
                  .put(TYPE, elementType + (compareVersions(comp.versionStr, ref.versionStr) >= 0 ? "UpgradeFromRef"
                        : "DowngradeFromRef"))
                  .put("compPackageId", comp.Guid);
            for (ComponentSpec r : refs) {
               if (find(new ComponentSpec[] { r }, comp, false) != null) {
                  change.withArray("refPackageIds").add(r.Guid);
               }
            }
         }
      }
      ObjectNode result = JSON.objectNode();
      result.set("refProfile", inventory.toJson(reference));
      result.set("compProfile", inventory.toJson(compared));
      result.set("compareResult", elements);
      return result;
   }

   /** The package of the list with the same id (same), else with the same name and vendor and another id. */
   private static ComponentSpec find(ComponentSpec[] packages, ComponentSpec spec, boolean same) {
      for (ComponentSpec p : packages) {
         if (same ? p.Guid.equals(spec.Guid)
               : !p.Guid.equals(spec.Guid) && p.name.equals(spec.name) && p.vendor.equals(spec.vendor)) {
            return p;
         }
      }
      return null;
   }

   /** Compares versions such as {@code 8.0.0-1.0.351} part by part, numbers as numbers. */
   private static int compareVersions(String a, String b) {
      String[] x = a.split("[.-]");
      String[] y = b.split("[.-]");
      for (int i = 0; i < Math.min(x.length, y.length); i++) {
         int c = x[i].matches("\\d+") && y[i].matches("\\d+")
               ? Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])) : x[i].compareTo(y[i]);
         if (c != 0) {
            return c;
         }
      }
      return Integer.compare(x.length, y.length);
   }

   /**
    * The search of a folder {@code [datastore] path} of one of the browser's datastores (another: NotFound):
    * the result of the folder, with the files and folders in it whose names match one of the spec's patterns
    * ({@code *} any text, {@code ?} any character; none: all), each file with its size where the spec's details
    * ask for it, and, below, the result of each folder under it. The files are those that the inventory's
    * machines name in their {@code layoutEx} and those that the HTTPS host stand-in keeps (see {@link #keptFiles}).
    */
   private static JsonNode search(Inventory inventory, ManagedObjectReference ref, String folderPath,
         DatastoreBrowser.SearchSpec spec, boolean below) {
      Matcher path = Pattern.compile("\\[([^\\]]*)\\]\\s*(.*?)/*").matcher(folderPath);
      JsonNode datastore = null;
      for (JsonNode ds : inventory.value(ref, "datastore")) {
         if (path.matches() && inventory.value(new ManagedObjectReference(ds.path("type").asText(),
               ds.path("value").asText()), "name").asText().equals(path.group(1))) {
            datastore = ds;
         }
      }
      if (datastore == null) {
         return fault("vim.fault.NotFound", "No datastore of the browser holds " + folderPath);
      }
      JsonNode store = datastore;
      String prefix = "[" + path.group(1) + "] ";
      Map<String, Long> files = keptFiles(path.group(1));
      inventory.find(properties -> {
         properties.at("/layoutEx/file")
               .forEach(file -> files.put(file.path("name").asText(), file.path("size").asLong()));
         return false;
      }, "VirtualMachine");
      Pattern names = names(spec == null ? null : spec.matchPattern,
            spec != null && Boolean.TRUE.equals(spec.searchCaseInsensitive));
      Map<String, ObjectNode> results = new LinkedHashMap<>();
      results.put(path.group(2), result(store, folderPath));
      Set<String> listed = new HashSet<>();
      for (Map.Entry<String, Long> file : new TreeMap<>(files).entrySet()) {
         String name = file.getKey().startsWith(prefix) ? file.getKey().substring(prefix.length()) : null;
         for (String folder = path.group(2); name != null && (folder.isEmpty() || name.startsWith(folder + "/"));) {
            String[] entry = (folder.isEmpty() ? name : name.substring(folder.length() + 1)).split("/", 2);
            String inside = folder.isEmpty() ? entry[0] : folder + "/" + entry[0];
            if (names.matcher(entry[0]).matches() && listed.add(inside)) {
               ObjectNode info = results.get(folder).withArray("file").addObject().put("path", entry[0]);
               if (entry.length > 1) {
                  info.put(TYPE, "vim.host.DatastoreBrowser.FolderFileInfo");
               } else if (spec != null && spec.details != null && spec.details.fileSize) {
                  info.put("fileSize", file.getValue());
               }
            }
            if (entry.length == 1 || !below) {
               break;
            }
            results.computeIfAbsent(inside, f -> result(store, prefix + f));
            folder = inside;
         }
      }
      return JSON.arrayNode().addAll(results.values());
   }

   private static ObjectNode result(JsonNode datastore, String folderPath) {
      ObjectNode result = JSON.objectNode().put(TYPE, "vim.host.DatastoreBrowser.SearchResults");
      result.set("datastore", datastore);
      return result.put("folderPath", folderPath);
   }

   /** A pattern of the names that match one of the patterns (none: any). */
   private static Pattern names(String[] patterns, boolean caseInsensitive) {
      StringBuilder regex = new StringBuilder(patterns == null || patterns.length == 0 ? ".*" : "");
      for (String pattern : patterns == null ? new String[0] : patterns) {
         regex.append(regex.length() > 0 ? "|" : "").append(Pattern.quote(pattern).replace("*", "\\E.*\\Q")
               .replace("?", "\\E.\\Q"));
      }
      return Pattern.compile(regex.toString(), caseInsensitive ? Pattern.CASE_INSENSITIVE : 0);
   }

   /**
    * The files {@code [datastore] path} and their sizes that the HTTPS host stand-in keeps, at the manager server's
    * address and the host's (system properties {@code manager.standin.address} and {@code host.standin.address});
    * none where it does not answer.
    */
   private static Map<String, Long> keptFiles(String datastore) {
      Map<String, Long> files = new LinkedHashMap<>();
      JsonNode ticket = Inventory.get().answer(new ManagedObjectReference("SessionManager", "SessionManager"),
            "acquireGenericServiceTicket");
      Set<String> addresses = new HashSet<>();
      for (String property : new String[] { "manager.standin.address", "host.standin.address" }) {
         if (System.getProperty(property) != null && ticket != null && addresses.add(System.getProperty(property))) {
            try {
               HttpURLConnection list = (HttpURLConnection) new URL("https://" + System.getProperty(property)
                     + "/folder/?dsName=" + URLEncoder.encode(datastore, StandardCharsets.UTF_8)).openConnection();
               list.setRequestProperty("Cookie", "vmware_cgi_ticket=" + ticket.path("id").asText());
               list.setConnectTimeout(2000);
               list.setReadTimeout(2000);
               String text = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
               for (String line : text.split("\n")) {
                  String[] nameAndSize = line.split("\t");
                  if (nameAndSize.length == 2) {
                     files.put("[" + datastore + "] " + nameAndSize[0], Long.parseLong(nameAndSize[1]));
                  }
               }
            } catch (IOException e) {
               // no stand-in answers there
            }
         }
      }
      return files;
   }

   /**
    * The partition information of a disk with the layout asked for: that layout, and as its specification the
    * format given and the partitions of the layout (its block ranges that have a partition number and are not free
    * space, type {@code none}).
    */
   private static JsonNode partitionInfo(Inventory inventory, DiskPartitionInfo.Layout layout, String format) {
      ObjectNode info = JSON.objectNode();
      info.set("layout", inventory.toJson(layout));
      ObjectNode spec = info.putObject("spec").put("partitionFormat", format);
      ArrayNode partitions = spec.putArray("partition");
      for (DiskPartitionInfo.BlockRange range : layout.partition == null ? new DiskPartitionInfo.BlockRange[0]
            : layout.partition) {
         if (range.partition != null && !"none".equals(range.type)) {
            partitions.addObject().put("partition", range.partition);
         }
      }
      return info;
   }

   /**
    * The size in MB of the database for the inventory and the statistics described (no inventory: InvalidArgument):
    * a row of 4 KB for each host, machine, resource pool and cluster, and 8 bytes for each sample that each enabled
    * interval keeps (its length over its sampling period) of the statistics of its level: four counters an object
    * and one a device (processors, network adapters and disks) for each level.
    */
   private static JsonNode databaseSize(ResourcePlanningManager.DatabaseSizeParam param) {
      ResourcePlanningManager.InventoryDescription inventory = param.inventoryDesc;
      if (inventory == null) {
         return fault("vmodl.fault.InvalidArgument", "The parameter names no inventory description");
      }
      long objects = inventory.numHosts + inventory.numVirtualMachines + count(inventory.numResourcePools)
            + count(inventory.numClusters);
      long devices = count(inventory.numCpuDev) + count(inventory.numNetDev) + count(inventory.numDiskDev);
      long bytes = objects * 4096;
      for (HistoricalInterval interval : param.perfStatsDesc == null || param.perfStatsDesc.intervals == null
            ? new HistoricalInterval[0] : param.perfStatsDesc.intervals) {
         if (interval.enabled && interval.samplingPeriod > 0) {
            bytes += (long) interval.length / interval.samplingPeriod * (objects * 4 + devices) * interval.level * 8;
         }
      }
      return JSON.objectNode().put("size", (bytes + (1 << 20) - 1) >> 20);
   }

   private static long count(Integer number) {
      return number == null ? 0 : number;
   }

   /** A data object as XML (see above). */
   private static String toXml(Object item) {
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         doc.appendChild(element(doc, "ConfigRoot", item));
         StringWriter text = new StringWriter();
         javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.transform(new DOMSource(doc), new StreamResult(text));
         return text.toString();
      } catch (Exception e) {
         throw new IllegalStateException("Cannot write " + item + " as XML", e);
      }
   }

   private static Element element(Document doc, String name, Object value) throws IllegalAccessException {
      Element e = doc.createElement(name);
      if (value instanceof DataObject) {
         e.setAttribute(TYPE, JsonMapping.typeName(value.getClass()));
         for (Field f : value.getClass().getFields()) {
            Object member = Modifier.isStatic(f.getModifiers()) ? null : f.get(value);
            if (member != null && member.getClass().isArray() && !(member instanceof byte[])) {
               for (int i = 0; i < Array.getLength(member); i++) {
                  Element item = element(doc, f.getName(), Array.get(member, i));
                  item.setAttribute(ARRAY, "true");
                  e.appendChild(item);
               }
            } else if (member != null) {
               e.appendChild(element(doc, f.getName(), member));
            }
         }
      } else if (value instanceof ManagedObjectReference) {
         e.appendChild(element(doc, "type", ((ManagedObjectReference) value).getType()));
         e.appendChild(element(doc, "value", ((ManagedObjectReference) value).getValue()));
      } else if (value instanceof byte[]) {
         e.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
      } else if (value instanceof Calendar) {
         e.setTextContent(((Calendar) value).toInstant().toString());
      } else {
         e.setTextContent(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
      }
      return e;
   }

   /** XML written by {@link #toXml} as the JSON of the inventory, or InvalidArgument for other text. */
   private static JsonNode fromXml(String xml) {
      String notASpec = "The text is not the XML of a customization specification: ";
      try {
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
               .parse(new InputSource(new StringReader(xml))).getDocumentElement();
         return root.hasAttribute(TYPE) ? json(root) : fault("vmodl.fault.InvalidArgument", notASpec + "no " + TYPE);
      } catch (Exception e) {
         return fault("vmodl.fault.InvalidArgument", notASpec + e.getMessage());
      }
   }

   private static JsonNode json(Element e) {
      List<Element> children = new ArrayList<>();
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element) {
            children.add((Element) n);
         }
      }
      if (children.isEmpty() && !e.hasAttribute(TYPE)) {
         return TextNode.valueOf(e.getTextContent());
      }
      ObjectNode object = JSON.objectNode();
      if (e.hasAttribute(TYPE)) {
         object.put(TYPE, e.getAttribute(TYPE));
      }
      for (Element child : children) {
         if (child.hasAttribute(ARRAY)) {
            object.withArray(child.getTagName()).add(json(child));
         } else {
            object.set(child.getTagName(), json(child));
         }
      }
      return object;
   }
}
