/*
 * Starts one web client server for the class, signs one browser client in, and runs each job the
 * way the UI calls it. Data reads go through /data/properties and the dataService remoting call,
 * changes go through the /mutation route with a spec class name and a JSON body, and files go
 * through plain GET routes. Tests that check what the server asked of the manager server first
 * take a byte mark of the journal file. They then read only what was appended after that mark, so
 * one test does not match another test's entries. All tests share the server, the signed-in
 * session and the journal.
 */
package com.vmware.vsphere.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.host.standin.HostCgiStandIn;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.storage.model.DatastoreCapacityData;
import com.vmware.vsphere.client.task.impl.TaskSearchUtil;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the older core (024) and the shared client services run through the server as a
 * signed-in user runs them, over the manager-server stand-in's inventory
 * (stubs/inventory/024_client.json): what they read is answered by it, what they ask the server
 * to do is in its journal.
 */
class ClientCoreJobsTest {
   /**
    * Begins with a colon so that appending it to a type and an id gives a full URN. substring(1)
    * drops the colon where the bare guid is needed, as in the serverGuid parameters and the
    * journal checks.
    */
   private static final String GUID = ":00000000-0000-0000-0000-000000000001";
   /**
    * These are two different machines, so the entity queries can show that each lists only its own
    * tasks.
    */
   private static final String VM = "urn:vmomi:VirtualMachine:vm-21" + GUID;
   private static final String OTHER_VM = "urn:vmomi:VirtualMachine:vm-551" + GUID;
   /**
    * VM_FOLDER and ROOT_FOLDER differ: only the root folder is accepted as the target of the
    * server settings change, and both appear in the navigator paths.
    */
   private static final String VM_FOLDER = "urn:vmomi:Folder:group-v3" + GUID;
   private static final String FOLDER = "urn:vmomi:Folder:group-v40" + GUID;
   private static final String ROOT_FOLDER = "urn:vmomi:Folder:group-d1" + GUID;
   private static final String POOL = "urn:vmomi:ResourcePool:resgroup-11" + GUID;
   private static final String VAPP = "urn:vmomi:VirtualApp:resgroup-v32" + GUID;
   /**
    * These prefixes are joined with short names to build the spec class names and the _type values
    * the server binds JSON to.
    */
   private static final String PKG = "com.vmware.vsphere.client.";
   private static final String QUERY = "com.vmware.vise.data.query.";
   /**
    * One allocation config is reused for creating a pool and for updating a vApp. The journal
    * checks look only at the call names and the start of their arguments.
    */
   private static final String CONFIG = "{\"cpuAllocation\": {\"reservation\": 200, \"expandableReservation\": true,"
         + " \"limit\": -1, \"shares\": {\"shares\": 4000, \"level\": \"normal\"}}, \"memoryAllocation\":"
         + " {\"reservation\": 512, \"expandableReservation\": true, \"limit\": -1, \"shares\": {\"shares\": 163840,"
         + " \"level\": \"normal\"}}}";

   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * The journal is read by byte offset, so mark and journalSince must both use this same path.
    */
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // Login runs once, so every test acts in the same user session and may see what earlier
      // tests left there.
      _server = TestServer.start();
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsTheThumbprintOfAHostByTheCertificateItServes() throws Exception {
      // a host at an address whose certificate the server's trust store does not hold
      Path trustStore = Files.createTempFile("host-standin", ".jks");
      // Port 0 makes the host server bind any free port. It writes its certificate into the new
      // trust store file, and the expected thumbprint is read back from that file.
      HostCgiStandIn host = new HostCgiStandIn(0, trustStore);
      host.start();
      try {
         // The expected thumbprint is the SHA-1 digest of the DER-encoded certificate, written as
         // upper-case hex bytes joined by colons: the bytes 0xab and 0x0c give AB:0C.
         X509Certificate certificate = (X509Certificate) KeyStore.getInstance(trustStore.toFile(),
               HostCgiStandIn.PASSWORD.toCharArray()).getCertificate("host-standin");
         String address = "localhost:" + host.getPort();
         // The answer maps each address to its thumbprint, so the full host:port string is the
         // JSON key the assertion looks for.
         HttpResponse<String> thumbprints = TestServer.send(_browser, _server, "POST", "/getThumbprints?hostIP="
               + encode(address), null, "Accept", "application/json");
         HttpResponse<String> noAddress = TestServer.send(_browser, _server, "POST", "/getThumbprints", null,
               "Accept", "application/json");
         // freePort reports a port that nothing binds, so the connection fails and the answer
         // carries the failure result and its message id.
         HttpResponse<String> nothingThere = TestServer.send(_browser, _server, "POST", "/getThumbprints?hostIP="
               + encode("localhost:" + TestServer.freePort()), null, "Accept", "application/json");

         assertTrue(thumbprints.body().contains("\"" + address + "\":\"" + HexFormat.ofDelimiter(":").withUpperCase()
               .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) + "\""), thumbprints.body());
         // the mistake: no address, which the route requires
         assertEquals(500, noAddress.statusCode(), noAddress.body());
         // an address where nothing answers: no thumbprint, the failure
         assertTrue(nothingThere.body().contains("\"result\":\"fail\"")
               && nothingThere.body().contains("framework.error.host.thumbprint.text"), nothingThere.body());
      } finally {
         // Placed in finally, so a failed assertion still stops the host server and frees its
         // port.
         host.stop();
      }
   }

   @Test
   void editsACustomizationSpecUnderTheFreeNameItIsRenamedTo() throws Exception {
      // Taken before the edit, so only the calls this edit causes are searched in the journal.
      long mark = mark();
      // the new name is that of another spec, so the edited one is renamed to a free one
      HttpResponse<String> edited = mutate("apply", "urn:vmomi:CustomizationSpecManager:CustomizationSpecManager" + GUID,
            PKG + "customizations.VmCustomizationEditSpec", "{\"oldName\": \"linux-static-ip\", \"newName\":"
            + " \"win-domain-join\", \"isSpecModified\": true, \"config\": {\"info\": {\"name\": \"win-domain-join\","
            + " \"description\": \"edited\"}, \"spec\": {\"identity\": {\"_type\":"
            + " \"com.vmware.vim.binding.vim.vm.customization.LinuxPrep\"}}}}");

      // The answer's result is the name actually used, not the one that was asked for.
      assertEquals("win-domain-join(2)", result(edited));
      String journal = journalSince(mark);
      // Both calls use the new name: rename moves the old spec to it, and the overwrite's
      // info.name carries it too, instead of the name in the request.
      assertTrue(journal.contains("rename [\"linux-static-ip\",\"win-domain-join(2)\"]")
            && journal.contains("overwrite [{\"info\":{\"name\":\"win-domain-join(2)\""), journal);
   }

   @Test
   void checksTheSourceServerMachineThatItsAddressNamesBeforeAnUpgrade() throws Exception {
      // the managing host: one of the inventory (esx-01.example.test), which the stand-in answers
      String check = "/performPreUpgradeCheck?hostIP=esx-01.example.test&hostThumbprint=AA&hostUsername=u&hostPassword=p"
            + "&sourceVMUsername=root&sourceVMPassword=p&sourceVcUsername=u&sourceVcPassword=p&ovfOvaPath=x.ova"
            + "&upgradeType=migrate&sourceIP=";
      // The two calls differ only in sourceIP, which is appended to the shared query string above.
      HttpResponse<String> found = TestServer.send(_browser, _server, "POST", check + "192.0.2.101", null);
      // the mistake: an address that no machine has
      HttpResponse<String> unknown = TestServer.send(_browser, _server, "POST", check + "192.0.2.199", null);

      // vm-101, whose guest has the address
      assertTrue(found.body().contains("\"inventoryInfo\":{\"memory\":4.0,\"cpu\":2}"), found.body());
      // Checks both the localized text, which names the address and the managing host, and the
      // message id.
      assertTrue(unknown.body().contains("\"localized\":\"No virtual machine with the address 192.0.2.199 is managed by"
            + " esx-01.example.test.\",\"id\":\"framework.error.source.vc.unavailable.text\""), unknown.body());
   }

   @Test
   void listsRecentTasksAndTheTasksOfAnObjectAndCancelsOne() throws Exception {
      // Add mutations of client tasks name no target, so mutate leaves out the target parameter.
      HttpResponse<String> clientTask = mutate("add", "", PKG + "task.ClientTaskCreationSpec",
            "{\"description\": \"Export list\", \"state\": \"RUNNING\", \"entity\": \"" + VM + "\"}");
      // The same spec without a description, which the server refuses with the message asserted
      // below.
      HttpResponse<String> noDescription = mutate("add", "", PKG + "task.ClientTaskCreationSpec",
            "{\"state\": \"RUNNING\", \"entity\": \"" + VM + "\"}");
      // Queried before the mark, so the journal checks cover only what the entity queries and the
      // cancel caused.
      String recent = query("vsphere:Task", "info.recentTasks", "true");
      long mark = mark();
      String ofVm = query("vsphere:Task", "info.entity", "\"" + VM + "\"");
      String ofOtherVm = query("vsphere:Task", "info.entity", "\"" + OTHER_VM + "\"");
      // A property that the task query does not accept is answered with an error text in the body,
      // yet query still sees status 200.
      String wrongProperty = query("vsphere:Task", "info.owner", "\"x\"");
      // task-101 exists in the inventory and gets a cancel call. task-999 does not exist and
      // answers ManagedObjectNotFound.
      HttpResponse<String> cancel = mutate("apply", "urn:vmomi:Task:task-101" + GUID,
            "com.vmware.vise.core.model.monitor.TaskStateSpec", "{\"cancel\": true}");
      HttpResponse<String> unknown = mutate("apply", "urn:vmomi:Task:task-999" + GUID,
            "com.vmware.vise.core.model.monitor.TaskStateSpec", "{\"cancel\": true}");

      assertEquals(200, clientTask.statusCode(), clientTask.body());
      assertTrue(noDescription.body().contains("The task has no description."), noDescription.body());
      // The recent list holds manager-server tasks such as task-101 in state ERROR, and it also
      // holds the client task added above, found by its description.
      assertTrue(recent.contains("\"key\":\"task-101\",") && recent.contains("\"state\":\"ERROR\"")
            && recent.contains("\"description\":\"Export list\""), recent);
      // the label of the catalog, else the description id
      assertTrue(recent.contains("\"description\":\"Power on virtual machine\""), recent);
      // Called directly rather than over HTTP: when the catalog has no label for the id, the
      // description is the descriptionId unchanged.
      TaskInfo unlabeled = new TaskInfo();
      unlabeled.descriptionId = "ResourcePool.createVApp";
      assertEquals("ResourcePool.createVApp", TaskSearchUtil.getTaskDescription(unlabeled));
      assertTrue(ofVm.contains("\"key\":\"task-102\","), ofVm);
      // The other machine's list must not contain task-10 anywhere, which rules out task-101,
      // task-102 and every other key that starts that way.
      assertTrue(ofOtherVm.contains("\"key\":\"task-551\",") && !ofOtherVm.contains("task-10"), ofOtherVm);
      assertTrue(wrongProperty.contains("Invalid property constraint info.owner"), wrongProperty);
      assertEquals(200, cancel.statusCode(), cancel.body());
      assertTrue(unknown.body().contains("ManagedObjectNotFound"), unknown.body());
      String journal = journalSince(mark);
      // The query by entity creates a task collector whose filter names the machine by type and
      // value.
      assertTrue(journal.contains("TaskManager:TaskManager createCollector [{\"entity\":{\"entity\":{\"type\":"
            + "\"VirtualMachine\",\"value\":\"vm-21\"") && journal.contains("Task:task-101 cancel []"), journal);
   }

   @Test
   void cancelsAClientTaskByItsKey() throws Exception {
      HttpResponse<String> created = mutate("add", "", PKG + "task.ClientTaskCreationSpec",
            "{\"description\": \"Deploy\", \"state\": \"RUNNING\", \"entity\": \"" + VM + "\"}");
      // The new client task's key is taken from the answer and used as the cancel target.
      Matcher key = Pattern.compile("\"key\":\"([^\"]+)\"").matcher(created.body());
      assertTrue(key.find(), created.body());
      HttpResponse<String> cancel = mutate("apply", key.group(1), PKG + "task.ClientTaskStateSpec",
            "{\"state\": \"CANCELED\"}");
      // No created task has this key, so the state change finds no task.
      HttpResponse<String> unknown = mutate("apply", "ClientTask-0-0", PKG + "task.ClientTaskStateSpec",
            "{\"state\": \"CANCELED\"}");
      String recent = query("vsphere:Task", "info.recentTasks", "true");

      assertEquals(200, cancel.statusCode(), cancel.body());
      assertTrue(unknown.body().contains("The task was not found."), unknown.body());
      // Because [^}]* crosses no closing brace, the key, state CANCELED and a completion time must
      // all appear inside one JSON object, in that order.
      assertTrue(Pattern.compile("\"key\":\"" + key.group(1) + "\"[^}]*\"state\":\"CANCELED\"[^}]*\"completionTime\":\"")
            .matcher(recent).find(), recent);
   }

   @Test
   void reportsTheErrorOfAFailedTask() throws Exception {
      // serverGuid takes the bare guid, and eventId and taskId pick the inventory event and task
      // whose fault is reported.
      String report = get("/errorReport?eventId=502&taskId=task-102&serverGuid=" + GUID.substring(1)).body();
      // Without eventId or parentTaskId, the route answers with the message that one of them is
      // required.
      String noChain = get("/errorReport?taskId=task-102&serverGuid=" + GUID.substring(1)).body();
      String powerState = get("/errorReport?eventId=503&taskId=task-103&serverGuid=" + GUID.substring(1)).body();

      assertTrue(report.contains("PowerOnVM_Task") && report.contains("InsufficientResourcesFault")
            && report.contains("The host has not enough memory"), report);
      assertTrue(noChain.contains("eventChainId or parentTaskId is required"), noChain);
      // the wire name of a fault of the manager's model
      assertTrue(powerState.contains("InvalidPowerState") && powerState.contains("powered off already"), powerState);
      // an event that carries a fault, by the wire name of its type
      String event = get("/errorReport?eventId=504&serverGuid=" + GUID.substring(1)).body();
      assertTrue(event.contains("EventEx") && event.contains("The backup datastore has no space left."), event);
      // a failed subtask found by its parent task, with no event
      String subtask = get("/errorReport?taskId=task-104&parentTaskId=task-101&serverGuid=" + GUID.substring(1)).body();
      // This subtask is reached through parentTaskId alone: its fault and message come from its
      // task info.
      assertTrue(subtask.contains("NoDiskSpace") && subtask.contains("The datastore of the machine has no space left."),
            subtask);
      // the task by its reference
      assertTrue(subtask.contains("urn:vmomi:Task:task-104" + GUID), subtask);
   }

   @Test
   void exportsAListAsCsvForDownloadAndDeletesIt() throws Exception {
      // Exports the name and CPU reservation of the pools related to POOL through resourcePool, as
      // columns labelled in renderSpec order. The answer's result is the report id.
      HttpResponse<String> export = mutate("add", "", PKG + "export.ExportSpec", "{\"resourceSpec\": {\"constraint\":"
            + " {\"_type\": \"" + QUERY + "RelationalConstraint\", \"relation\": \"resourcePool\","
            + " \"hasInverseRelation\": true, \"targetType\": \"ResourcePool\", \"constraintOnRelatedObject\":"
            + " {\"_type\": \"" + QUERY + "ObjectIdentityConstraint\", \"target\": \"" + POOL + "\"}},"
            + " \"propertySpecs\": [{\"type\": \"ResourcePool\", \"propertyNames\": [\"name\","
            + " \"config.cpuAllocation.reservation\"]}]}, \"renderSpec\": {\"_type\": \"" + PKG
            + "export.datagrid.DatagridRenderSpec\", \"labels\": [{\"name\": \"Name\", \"property\": \"name\"},"
            + " {\"name\": \"CPU reservation\", \"property\": \"config.cpuAllocation.reservation\"}]}}");
      Matcher id = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(export.body());
      assertTrue(id.find(), export.body());
      // The report's URN is built from the id and is the target of both removals below.
      String report = "urn:vri:Downloadable:" + id.group(1);
      // The spec names another report, so this removal answers 200 yet leaves the file in place,
      // and the download after it still gets the file.
      HttpResponse<String> wrongReference = mutate("remove", report, PKG + "export.ReportDeletionSpec",
            "{\"reportObjectRef\": \"other\"}");
      HttpResponse<String> file = get("/download/" + id.group(1));
      // The matching removal runs after the download, so the last GET must answer 404.
      mutate("remove", report, PKG + "export.ReportDeletionSpec", "{\"reportObjectRef\": \"" + id.group(1) + "\"}");

      assertEquals(200, wrongReference.statusCode(), wrongReference.body());
      assertEquals(200, file.statusCode(), file.body());
      // The header row comes first, from the labels in order, followed by the pool's row with its
      // name and reservation.
      assertTrue(file.body().startsWith("Name,CPU reservation") && file.body().contains("Test Pool,500"), file.body());
      assertEquals(404, get("/download/" + id.group(1)).statusCode());
   }

   @Test
   void createsRenamesMovesAndDeletesFolders() throws Exception {
      long mark = mark();
      // Two folders are created in the same parent with different names, and each answer's result
      // is the new folder's URN.
      HttpResponse<String> created = mutate("add", "", PKG + "folder.FolderInfo",
            "{\"name\": \"Project A\", \"parent\": \"" + VM_FOLDER + "\"}");
      HttpResponse<String> another = mutate("add", "", PKG + "folder.FolderInfo",
            "{\"name\": \"Project B\", \"parent\": \"" + VM_FOLDER + "\"}");
      // vmFolder is not one of the type names accepted under a datacenter, so the server refuses
      // it.
      HttpResponse<String> wrongType = mutate("add", "", PKG + "folder.FolderInfo",
            "{\"parent\": \"urn:vmomi:Datacenter:datacenter-2" + GUID + "\", \"folderType\": \"vmFolder\"}");
      // The name has spaces around it, and the journal shows the rename with them trimmed.
      mutate("apply", FOLDER, PKG + "mixed.ManagedEntityNameInfo", "{\"name\": \" Golden images \"}");
      // The move of VM and the removal act on FOLDER from the inventory, not on the folders just
      // created. Removal with deleteFromDisk false shows in the journal as unregisterAndDestroy.
      mutate("apply", FOLDER, PKG + "mixed.ManagedEntityMoveSpec", "{\"entities\": [\"" + VM + "\"]}");
      mutate("remove", FOLDER, PKG + "folder.FolderRemovalSpec", "{\"deleteFromDisk\": false}");

      // each a new folder of its own name in the folder it was made in
      assertTrue(properties(result(created), "name,parent").contains("\"name\":\"Project A\",\"parent\":\""
            + VM_FOLDER), created.body());
      // New folders get ids with a fixed prefix and a distinct suffix, so the two creations give
      // two different URNs.
      assertTrue(result(another).startsWith("urn:vmomi:Folder:standin-folder-")
            && !result(another).equals(result(created)), another.body());
      assertTrue(wrongType.body().contains("The folder type must be"), wrongType.body());
      String journal = journalSince(mark);
      assertTrue(journal.contains("Folder:group-v3 createFolder [\"Project A\"]")
            && journal.contains("Folder:group-v40 rename [\"Golden images\"]")
            && journal.contains("Folder:group-v40 moveInto [[{\"type\":\"VirtualMachine\",\"value\":\"vm-21\"")
            && journal.contains("Folder:group-v40 unregisterAndDestroy []"), journal);
   }

   @Test
   void createsEditsAndMovesIntoResourcePoolsAndVApps() throws Exception {
      long mark = mark();
      // ResourcePoolSpec works both ways: added under a parent pool it creates a pool, and applied
      // to VAPP it updates the vApp's name and config.
      HttpResponse<String> created = mutate("add", "", PKG + "rp.ResourcePoolSpec",
            "{\"parent\": \"" + POOL + "\", \"name\": \"Dev Pool\", \"configSpec\": " + CONFIG + "}");
      mutate("apply", VAPP, PKG + "rp.ResourcePoolSpec", "{\"name\": \"vApp-02\", \"configSpec\": " + CONFIG + "}");
      mutate("apply", VAPP, PKG + "mixed.ManagedEntityMoveSpec", "{\"entities\": [\"" + VM + "\"]}");
      // An empty move spec names no entities and is refused with the message checked below.
      HttpResponse<String> nothingToMove = mutate("apply", VAPP, PKG + "mixed.ManagedEntityMoveSpec", "{}");

      assertTrue(result(created).startsWith("urn:vmomi:ResourcePool:standin-resourcepool-"), created.body());
      assertTrue(nothingToMove.body().contains("The move specification is not valid."), nothingToMove.body());
      String journal = journalSince(mark);
      assertTrue(journal.contains("ResourcePool:resgroup-11 createResourcePool [\"Dev Pool\",{\"cpuAllocation\"")
            && journal.contains("VirtualApp:resgroup-v32 updateConfig [\"vApp-02\"")
            && journal.contains("VirtualApp:resgroup-v32 moveInto [[{\"type\":\"VirtualMachine\""), journal);
   }

   @Test
   void readsAndCreatesTheIpPoolsOfADatacenter() throws Exception {
      String datacenter = "urn:vmomi:Datacenter:datacenter-2" + GUID;
      long mark = mark();
      // Read before the create, so it shows the pool the inventory started with.
      String pools = properties(datacenter, "ipPools");
      // Applied to the datacenter with action create. The journal shows the datacenter as
      // createIpPool's first argument and the pool, as sent, as its second.
      HttpResponse<String> created = mutate("apply", datacenter, PKG + "datacenter.IpPoolUpdateSpec",
            "{\"action\": \"create\", \"ipPool\": {\"name\": \"pool-02\", \"ipv4Config\": {\"subnetAddress\":"
                  + " \"198.51.100.0\", \"netmask\": \"255.255.255.128\"}}}");

      assertTrue(pools.contains("\"ipv4Config\":{\"subnetAddress\":\"192.0.2.0\",\"netmask\":\"255.255.255.0\""), pools);
      assertEquals(200, created.statusCode(), created.body());
      assertTrue(journalSince(mark).contains("IpPoolManager:IpPoolManager createIpPool [{\"type\":\"Datacenter\",\"value\":"
            + "\"datacenter-2\",\"serverGuid\":\"00000000-0000-0000-0000-000000000001\"},{\"name\":\"pool-02\",\"ipv4Config\":"
            + "{\"subnetAddress\":\"198.51.100.0\",\"netmask\":\"255.255.255.128\"}}]"), journalSince(mark));
   }

   @Test
   void readsAndChangesTheAdvancedSettingsOfTheServerAndOfAHost() throws Exception {
      // The server's settings are read on the root folder. The host's setting definitions are read
      // through advancedSettings.@info, with limits such as the MAXINCLUSIVE bound checked below.
      String server = properties(ROOT_FOLDER, "vcServerSettings");
      String host = properties("urn:vmomi:HostSystem:host-46" + GUID, "advancedSettings.@info");
      long mark = mark();
      mutate("apply", ROOT_FOLDER, PKG + "folder.VcServerSettingsConfigSpec",
            "{\"vcServerSettingsChangeset\": {\"mail.sender\": \"ops@example.test\"}}");
      // The same change aimed at a folder that is not the root is refused.
      HttpResponse<String> notRoot = mutate("apply", VM_FOLDER, PKG + "folder.VcServerSettingsConfigSpec",
            "{\"vcServerSettingsChangeset\": {\"mail.sender\": \"ops@example.test\"}}");
      // Host settings go to that host's own option manager, whose id carries the host's number,
      // 46.
      mutate("apply", "urn:vmomi:HostSystem:host-46" + GUID, PKG + "host.config.HostAdvancedSettingsSpec",
            "{\"hostSettingsChangeset\": [{\"key\": \"Mem.ShareScanGHz\", \"value\": 8}]}");

      assertTrue(server.contains("{\"name\":\"mail.sender\",\"value\":\"vc-01@example.test\"}"), server);
      assertTrue(host.contains("\"name\":\"Mem.ShareScanGHz\"")
            && host.contains("{\"type\":\"MAXINCLUSIVE\",\"value\":32}"), host);
      assertTrue(notRoot.body().contains("not a valid root folder reference"), notRoot.body());
      String journal = journalSince(mark);
      // Each change arrives as one updateValues call holding a list of key and value pairs.
      assertTrue(journal.contains("OptionManager:VpxSettings updateValues [[{\"key\":\"mail.sender\","
            + "\"value\":\"ops@example.test\"}]]") && journal.contains("OptionManager:EsxHostAdvSettings-46"
            + " updateValues [[{\"key\":\"Mem.ShareScanGHz\",\"value\":8}]]"), journal);
   }

   @Test
   void takesMailsAndClientErrorsAndSendsNothing() throws Exception {
      HttpResponse<String> mail = mutate("add", "", PKG + "email.EmailSpec",
            "{\"from\": \"a@example.test\", \"to\": [\"b@example.test\"], \"subject\": \"s\", \"body\": \"b\"}");
      HttpResponse<String> clientError = mutate("add", "", PKG + "clientError.ErrorSpec",
            "{\"message\": \"boom\", \"build\": 12}");
      // A build that is not a number fails to bind into the spec, so the call answers 400.
      HttpResponse<String> badBuild = mutate("add", "", PKG + "clientError.ErrorSpec",
            "{\"message\": \"boom\", \"build\": \"twelve\"}");

      // Both accepted specs answer with an empty JSON object.
      assertEquals("{}", mail.body());
      assertEquals("{}", clientError.body());
      assertEquals(400, badBuild.statusCode(), badBuild.body());
   }

   @Test
   void listsTheIssuesOfAnObject() throws Exception {
      String issues = query("Issue", "info.entity", "\"urn:vmomi:VirtualMachine:vm-103" + GUID + "\"");
      // The issue query accepts only the entity property, and any other property gives an invalid
      // query spec error.
      String wrongProperty = query("Issue", "info.owner", "\"x\"");

      assertTrue(issues.contains("urn:vri:VmNetworkIssue:vm-103") && issues.contains("urn:vri:VmQuestionIssue:"),
            issues);
      assertTrue(wrongProperty.contains("Invalid query spec"), wrongProperty);
   }

   @Test
   void createsEditsAttachesDetachesAndDeletesTagsAndCategories() throws Exception {
      long mark = mark();
      // multipleCardinality false shows in the journal as cardinality single.
      String category = result(mutate("add", "", PKG + "tagging.CategoryCreateSpec",
            "{\"categoryName\": \"Tier\", \"multipleCardinality\": false}"));
      // The tag is made with an attach spec that names VM, so VM carries the tag before the attach
      // calls below.
      String tag = result(mutate("add", "", PKG + "tagging.TagCreateSpec", "{\"categoryMoRef\": \"" + category
            + "\", \"tagName\": \"gold\", \"attachSpec\": {\"resources\": [\"" + VM + "\"]}}"));
      // only the objects that do not carry the tag yet
      mutate("apply", tag, PKG + "tagging.TagAttachSpec", "{\"ignoreAlreadyAttached\": true, \"resources\": [\"" + VM
            + "\", \"" + OTHER_VM + "\"]}");
      // VM already carries the tag, so ignoring it leaves nothing to attach, and the answer
      // reports a failure.
      HttpResponse<String> tagged = mutate("apply", tag, PKG + "tagging.TagAttachSpec",
            "{\"ignoreAlreadyAttached\": true, \"resources\": [\"" + VM + "\"]}");
      // Applying a create spec to an existing category or tag updates it instead, and the journal
      // shows updateCategory and updateTag.
      mutate("apply", category, PKG + "tagging.CategoryCreateSpec", "{\"categoryName\": \"Storage tier\"}");
      mutate("apply", tag, PKG + "tagging.TagCreateSpec", "{\"tagName\": \"Gold\"}");
      mutate("apply", tag, PKG + "tagging.TagDetachSpec", "{\"resources\": [\"" + VM + "\"]}");
      // An attach spec with no resources is refused with an error that names spec.resources.
      HttpResponse<String> noObjects = mutate("apply", tag, PKG + "tagging.TagAttachSpec", "{}");
      mutate("remove", tag, PKG + "tagging.TagCreateSpec", "{}");
      mutate("remove", category, PKG + "tagging.CategoryCreateSpec", "{}");

      assertTrue(category.startsWith("urn:vmomi:InventoryServiceCategory:") && tag.startsWith(
            "urn:vmomi:InventoryServiceTag:"), category + " " + tag);
      assertTrue(noObjects.body().contains("spec.resources"), noObjects.body());
      assertTrue(tagged.body().contains("The tag could not be attached."), tagged.body());
      // Splitting urn:vmomi:Type:id:guid on colons puts the bare id at index 3, because the guid
      // holds dashes, not colons.
      String categoryRef = category.split(":")[3];
      String tagRef = "\"value\":\"" + tag.split(":")[3] + "\"";
      String journal = journalSince(mark);
      // attachTags must have been called with only OTHER_VM as its second argument, since VM
      // already carried the tag.
      assertTrue(journal.contains("createCategory [{\"name\":\"Tier\",\"cardinality\":\"single\"}]")
            && journal.contains("createTag [{\"type\":\"InventoryServiceCategory\",\"value\":\"" + categoryRef)
            && journal.contains("attachTags [[{\"type\":\"InventoryServiceTag\"," + tagRef)
            && journal.contains(tagRef + ",\"serverGuid\":\"" + GUID.substring(1) + "\"}],[\"" + OTHER_VM + "\"]]")
            && journal.contains("updateCategory [{\"type\":\"InventoryServiceCategory\",\"value\":\""
                  + categoryRef + "\",\"serverGuid\":\"" + GUID.substring(1) + "\"},{\"name\":\"Storage tier\"")
            && journal.contains("updateTag [{\"type\":\"InventoryServiceTag\"," + tagRef)
            && journal.contains("detachTags [[{\"type\":\"InventoryServiceTag\"," + tagRef)
            && journal.contains("deleteTag [{\"type\":\"InventoryServiceTag\"," + tagRef)
            && journal.contains("deleteCategory [{\"type\":\"InventoryServiceCategory\",\"value\":\""
                  + categoryRef), journal);
   }

   @Test
   void reportsThatANewTagCouldNotBeAttached() throws Exception {
      // A separate category is made here, so this test does not depend on the other tagging test.
      String category = result(mutate("add", "", PKG + "tagging.CategoryCreateSpec",
            "{\"categoryName\": \"Support\", \"multipleCardinality\": true}"));
      // the mistake: an attach spec that names no objects
      HttpResponse<String> created = mutate("add", "", PKG + "tagging.TagCreateSpec", "{\"categoryMoRef\": \""
            + category + "\", \"tagName\": \"silver\", \"attachSpec\": {}}");

      // the tag is made, and its result tells that attaching it failed
      assertTrue(result(created).startsWith("urn:vmomi:InventoryServiceTag:")
            && created.body().contains("\"error\":\"com.vmware.vim.binding.vmodl.MethodFault: spec.resources\""),
            created.body());
   }

   /** 024's capacity model of a datastore, as the data service answers its sizes in bytes (4 TB, 3 TB free). */
   @Test
   void readsTheCapacityAndFreeSpaceOfADatastoreInBytes() throws Exception {
      // The data service is a lambda that answers any request with one item for this datastore, so
      // the capacity model is tested without the server.
      ManagedObjectReference datastore = new ManagedObjectReference("Datastore", "datastore-1", GUID.substring(1));
      DataService dataService = request -> {
         ResultItem item = new ResultItem();
         item.resourceObject = datastore;
         // 4398046511104 is 4 times 2^40 bytes and 3298534883328 is 3 times 2^40 bytes.
         item.properties = new PropertyValue[] { value("summary.capacity", 4398046511104L),
               value("info.freeSpace", 3298534883328L) };
         Response response = new Response();
         response.resultSet = new ResultSet[] { new ResultSet() };
         response.resultSet[0].items = new ResultItem[] { item };
         return response;
      };

      // DataFetchCommand builds one DatastoreCapacityData from the item's properties, and the
      // sizes must come through unchanged as longs.
      DatastoreCapacityData capacity = new DataFetchCommand(dataService)
            .execute(DatastoreCapacityData.class, datastore).iterator().next();

      assertEquals(4398046511104L, capacity.totalCapacity);
      assertEquals(3298534883328L, capacity.availableCapacity);
   }

   private static PropertyValue value(String name, Object value) {
      PropertyValue property = new PropertyValue();
      property.propertyName = name;
      property.value = value;
      return property;
   }

   /** @return the id of the object a mutation created (its result) */
   private static String result(HttpResponse<String> created) {
      // Takes the first result string in the body, so a body without one fails the test here.
      Matcher result = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(created.body());
      assertTrue(result.find(), created.body());
      return result.group(1);
   }

   /** 020's permissions of an object: its own and those that propagate from its datacenter. */
   @Test
   void listsThePermissionsOnAnObjectAndThoseItInherits() throws Exception {
      // The three objects cover own plus inherited permissions, a datacenter with a group, and an
      // object with no permissions.
      String vm = properties(VM, "permissionViewData");
      String datacenter = properties("urn:vmomi:Datacenter:datacenter-2" + GUID, "permissionViewData");
      String none = properties(ROOT_FOLDER, "permissionViewData");

      // The datacenter's permission reaches the VM with isDefinedOnCurrentObject false, while the
      // auditors group listed on the datacenter is absent from the VM's list.
      assertTrue(vm.contains("\"principal\":\"owner@vsphere.local\",\"isGroup\":false,\"role\":\"ReadOnly\"")
            && vm.contains("\"principal\":\"operator@vsphere.local\",\"isGroup\":false,\"role\":\"VirtualMachineOperator\"")
            && vm.contains("\"entityType\":\"Datacenter\",\"isRootFolder\":false,\"isGlobal\":false,"
                  + "\"isDefinedOnCurrentObject\":false") && !vm.contains("auditors"), vm);
      // the inherited one names the object it is defined on
      assertTrue(vm.contains("\"entityName\":\"DC-01\",\"entityId\":\"urn:vmomi:Datacenter:datacenter-2" + GUID), vm);
      assertTrue(datacenter.contains("\"principal\":\"auditors@vsphere.local\",\"isGroup\":true"), datacenter);
      // With no permission data, the properties object is empty rather than missing.
      assertTrue(none.contains("\"properties\":{}"), none);
   }

   /** 024's navigator and recent-items services, called as the remoting destinations the UI calls. */
   @Test
   void findsThePathOfAnObjectAndRemembersTheObjectsVisited() throws Exception {
      // The tree view id picks the parent chain, and in the virtual tree the chain runs through
      // the VM folder.
      String path = remoting("navigatorService/getPathToTheRoot",
            "[{\"object\": \"" + VM + "\", \"currentTreeViewId\": \"vsphere.core.virtualInventorySpec\"}]");
      // in the physical tree through the pools' parentType: the cluster, the child pool "Gold" (not the root pool)
      String physical = remoting("navigatorService/getPathToTheRoot", "[{\"object\": \"urn:vmomi:VirtualMachine:vm-264"
            + GUID + "\", \"currentTreeViewId\": \"vsphere.core.physicalInventorySpec\"}]");
      String pushed = remoting("historyService/addHistoryItems", "[{\"historyItems\": [\"" + VM + "\", \"" + POOL + "\"]}]");
      // An empty list is accepted too, with the same {} answer.
      String nothing = remoting("historyService/addHistoryItems", "[{\"historyItems\": []}]");
      String history = remoting("historyService/getHistoryItems", "[]");

      assertEquals("[\"" + ROOT_FOLDER + "\",\"urn:vmomi:Datacenter:datacenter-2" + GUID + "\",\"" + VM_FOLDER
            + "\",\"" + VM + "\"]", path);
      assertEquals("[\"" + ROOT_FOLDER + "\",\"urn:vmomi:Datacenter:datacenter-2" + GUID
            + "\",\"urn:vmomi:ClusterComputeResource:domain-c26" + GUID + "\",\"urn:vmomi:ResourcePool:resgroup-261" + GUID
            + "\",\"urn:vmomi:VirtualMachine:vm-264" + GUID + "\"]", physical);
      assertEquals("{}", pushed);
      assertEquals("{}", nothing);
      // Read after both adds: the VM, which was first in the pushed list, comes first in the
      // answer, and the pool is there too.
      assertTrue(history.startsWith("{\"result\":[{\"objectRef\":\"" + VM + "\"") && history.contains(POOL), history);
   }

   /**
    * Returns the raw JSON body after asserting 200.
    */
   private static String remoting(String operation, String arguments) throws Exception {
      HttpResponse<String> response = TestServer.send(_browser, _server, "POST", "/remoting/" + operation,
            arguments, "Content-Type", "application/json");
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   @Test
   void givesObjectsTheIconAndLabelsThatTheSpecsOfTheirStateSelect() throws Exception {
      // the icon and label specs of the shipped plugin.xml: a disconnected host, a connected one
      String disconnected = properties("urn:vmomi:HostSystem:host-47" + GUID, "primaryIconId,labelIds");
      // host-52 is connected, so its answer has no labelIds at all.
      String connected = properties("urn:vmomi:HostSystem:host-52" + GUID, "primaryIconId,labelIds");

      assertTrue(disconnected.contains("\"primaryIconId\":\"vsphere-icon-host-disconnected\"")
            && disconnected.contains("\"labelIds\":\"disconnected\""), disconnected);
      assertTrue(connected.contains("\"primaryIconId\":\"vsphere-icon-host\"")
            && !connected.contains("labelIds"), connected);
   }

   /**
    * Queries the data service, as the UI does, for the "info" of the objects of a type whose
    * property equals the value.
    */
   private static String query(String type, String property, String value) throws Exception {
      // value goes into the JSON as it is, so strings must be passed already quoted while true is
      // passed bare. At most 10 results come back.
      HttpResponse<String> response = TestServer.send(_browser, _server, "POST",
            "/remoting/dataService/getData", "[{\"querySpec\": [{\"resourceSpec\": {\"constraint\": {\"_type\": \""
                  + QUERY + "PropertyConstraint\", \"targetType\": \"" + type + "\", \"propertyName\": \""
                  + property + "\", \"comparator\": \"EQUALS\", \"comparableValue\": " + value + "},"
                  + " \"propertySpecs\": [{\"type\": \"" + type + "\","
                  + " \"propertyNames\": [\"info\"]}]}, \"resultSpec\": {\"maxResultCount\": 10}}]}]",
            "Content-Type", "application/json");
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   private static String properties(String object, String properties) throws Exception {
      // The property list is URL-encoded because it holds commas and, in one call, an @ sign.
      HttpResponse<String> response = get("/data/properties/" + object + "?properties=" + encode(properties));
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   private static HttpResponse<String> get(String path) throws Exception {
      return TestServer.send(_browser, _server, "GET", path, null);
   }

   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // An empty target leaves out the target parameter, and spec is the class the server binds
      // the JSON body to.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + (target.isEmpty() ? "" : "&target=" + encode(target)), spec, "Content-Type", "application/json");
   }

   private static String encode(String text) {
      return URLEncoder.encode(text, StandardCharsets.UTF_8);
   }

   private static long mark() throws Exception {
      // Returns the journal's size in bytes, or 0 while the file does not exist yet, and
      // journalSince reads from this offset.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long mark) throws Exception {
      byte[] journal = Files.readAllBytes(_journal);
      // Decodes only the bytes appended after the mark. The casts to int hold only while the
      // journal stays under 2^31 bytes.
      return new String(journal, (int) mark, journal.length - (int) mark, StandardCharsets.UTF_8);
   }
}
