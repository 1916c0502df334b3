/*
 * Starts one web client server for the whole class, points it at the manager's HTTPS endpoint,
 * signs in once, and runs every test against that shared server and session. Reads go through
 * properties(), a GET on /data/properties that binds any parameter to the first property named.
 * Writes go through mutate(), a POST on /mutation/<operation> with the spec class in the query and
 * the spec JSON as the body. Mutation tests note the journal's size before acting and check only
 * the text written after it. Journal entries read as "<Type>:<value> <method> [<arguments as
 * JSON>] -> <result>".
 */
package com.vmware.vsphere.client.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.host.standin.HostCgiStandIn;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The virtual machine jobs (059, 058, 045 and 017's VM specs) through the running server, as a
 * signed-in user calls them: properties of the parts' providers, and the mutations, whose calls to
 * the manager server are read from the stand-in's journal (machines of stubs/inventory/059_client.json).
 */
class VmJobsTest {
   /**
    * Server guid appended by id() to every object id; the journal writes objects as Type:value
    * without it, and references inside journal arguments may carry it as serverGuid.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static final String VM_101 = id("VirtualMachine:vm-101");
   private static final String VM_102 = id("VirtualMachine:vm-102");
   private static final String VM_103 = id("VirtualMachine:vm-103");
   private static final String SNAPSHOT = id("VirtualMachineSnapshot:snapshot-201");
   private static final String SPEC_MANAGER = id("CustomizationSpecManager:CustomizationSpecManager");
   /**
    * Package prefix of most spec class names passed to mutate(); the h5 spec classes are spelled
    * out in full.
    */
   private static final String PKG = "com.vmware.vsphere.client.vm.";

   /**
    * One Jackson mapper shared by all tests, for parsing response bodies and journal extracts and
    * for quoting exported XML as a JSON string.
    */
   private static final ObjectMapper JSON = new ObjectMapper();
   private static HostCgiStandIn _managerStandIn;
   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * Journal file of the manager's calls; tests compare its byte size before their calls with its
    * text afterwards.
    */
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // the HTTPS side of the manager server (machine screens), trusted by the server's trust store
      _managerStandIn = TestServer.trustedHostStandIn();
      // Test settings with the manager address rewritten to the port the HTTPS endpoint was given,
      // so the server sends its calls there.
      Properties settings = TestServer.settings();
      settings.setProperty("system.manager.standin.address", "localhost:" + _managerStandIn.getPort());
      _server = new WebClientServer(settings);
      _server.start();
      // Paths.get throws NullPointerException when the system property is unset, which fails setup
      // and so every test.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // Signs in once; every test then sends through this same client to this same server.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      // Stops the web server before the manager endpoint it calls.
      _server.stop();
      _managerStandIn.stop();
   }

   @Test
   void readsTheScreenAndTheMemoryOverheadOfMachines() throws Exception {
      // JSON of a screenshot size left open after the height key: callers append a height and the
      // closing brace, e.g. size + "200}" gives 320 by 200.
      String size = "{\"_type\": \"" + PKG + "screenshot.VmScreenshotSize\", \"width\": 320, \"height\": ";
      // The size parameter is bound only to vmScreenshot, the first name in the list;
      // memoryOverheadReservation is read without one.
      JsonNode web = properties(VM_101, "vmScreenshot,memoryOverheadReservation", size + "200}");
      // the mistake: a size without a height, which the screenshot leaves out (the server's default size)
      JsonNode db = properties(VM_103, "vmScreenshot,memoryOverheadReservation", size + "0}");

      // Jackson's binaryValue decodes the base64 text of the screenshot to image bytes, which
      // ImageIO reads back so their dimensions can be checked.
      BufferedImage webScreen = ImageIO.read(new ByteArrayInputStream(web.get("vmScreenshot").binaryValue()));
      BufferedImage dbScreen = ImageIO.read(new ByteArrayInputStream(db.get("vmScreenshot").binaryValue()));
      assertEquals(320, webScreen.getWidth());
      assertEquals(200, webScreen.getHeight());
      // Only the width is asserted for the zero-height request: 640 shows that the requested 320
      // was not applied.
      assertEquals(640, dbScreen.getWidth());
      // the newest sample of the machine's series; the other machine has none
      assertEquals(52224, web.get("memoryOverheadReservation").asLong(), web.toString());
      // A property without a value may be dropped from the JSON or written as null; either passes,
      // and the JSON is printed on failure.
      assertTrue(db.path("memoryOverheadReservation").isMissingNode() || db.get("memoryOverheadReservation").isNull(),
            db.toString());
   }

   @Test
   void readsTheMachinePropertiesAndModels() throws Exception {
      // Four properties in one request, none needing a parameter, so properties() adds no
      // parameters query.
      JsonNode web = properties(VM_101, "virtualHardware,toolsVersionXyz,VirtualMachine/vmHomeDatastore,"
            + "vmDeviceTicket", null);
      // the machine is in no cluster: it has no FT datastores
      JsonNode noCluster = properties(VM_101, "ftCompatibleDatastores", null);
      // the machine's host is one reference (a relation over runtime.host), so its FT data is found
      JsonNode db = properties(VM_103, "host,ftCompatibleDatastores,VirtualMachine/localizedQuestion", null);
      // a question with its text only, without messages
      JsonNode secondary = properties(id("VirtualMachine:vm-104"), "VirtualMachine/localizedQuestion", null);
      // Cluster-level properties of domain-c130: its pMemVms list and its vSAN persistent memory
      // flag.
      JsonNode pmem = properties(id("ClusterComputeResource:domain-c130"), "pMemVms,vsanPMemEnabled", null);
      // The parameter is a typed object naming a hardware version key and a guest id; the answer
      // holds the pool's configuration target.
      JsonNode environment = properties(id("ResourcePool:resgroup-108"), "vmConfigEnvironmentPerPool",
            "{\"_type\": \"com.vmware.vsphere.client.h5.vm.model.provisioning.VmConfigEnvironmentPerPoolParams\","
                  + " \"key\": \"vmx-19\", \"gosId\": \"rhel9_64Guest\"}");
      // The parameter is a bare JSON string, here the quoted id of a folder.
      JsonNode gosc = properties(VM_101, "customizeGosSpecData", "\"" + id("Folder:group-d1") + "\"");

      // JSON Pointer paths reach into nested values: /virtualHardware/numCPU is the numCPU field
      // of the virtualHardware object.
      assertEquals(2, web.at("/virtualHardware/numCPU").asInt(), web.toString());
      assertEquals("(12.2.0)", web.get("toolsVersionXyz").asText());
      assertEquals(id("Datastore:datastore-115"), web.get("VirtualMachine/vmHomeDatastore").asText());
      assertEquals("standin-device-ticket", web.at("/vmDeviceTicket/ticket").asText());
      // path() returns a missing node instead of null, so an absent property is checked without
      // throwing.
      assertTrue(noCluster.path("ftCompatibleDatastores").isMissingNode(), noCluster.toString());
      assertEquals(id("HostSystem:host-131"), db.get("host").asText(), db.toString());
      assertEquals(id("HostSystem:host-131"), db.at("/ftCompatibleDatastores/primaryHost").asText());
      // In a JSON Pointer a slash inside a name is written ~1, so
      // /VirtualMachine~1localizedQuestion/id reads id of the property
      // VirtualMachine/localizedQuestion.
      assertEquals("question-103", db.at("/VirtualMachine~1localizedQuestion/id").asText());
      assertEquals("The secondary virtual machine lost its connection. Retry?",
            secondary.at("/VirtualMachine~1localizedQuestion/text").asText(), secondary.toString());
      // The first entry of the pMemVms array must be vm-103.
      assertEquals(VM_103, pmem.at("/pMemVms/0/vmRef").asText(), pmem.toString());
      // vSAN on, and a host with persistent memory
      assertTrue(pmem.get("vsanPMemEnabled").asBoolean(), pmem.toString());
      // The first datastore of the returned configuration target must be ds-101.
      assertEquals("ds-101", environment.at("/vmConfigEnvironmentPerPool/configTarget/datastore/0/name").asText(),
            environment.toString());
      assertEquals("win-domain-join", gosc.at("/customizeGosSpecData/relevantSpecs/0/name").asText(),
            gosc.toString());
   }

   @Test
   void readsTheEncryptionOfAnInaccessibleMachine() throws Exception {
      // the manager server gives no configuration of an inaccessible machine
      JsonNode lost = properties(id("VirtualMachine:vm-105"), "VirtualMachine/isEncryptedWithTrustedProvider", null);

      // path().asText() gives an empty string for a missing node, so this passes only when the
      // property is present and false, not when it is absent.
      assertEquals("false", lost.path("VirtualMachine/isEncryptedWithTrustedProvider").asText(), lost.toString());
   }

   @Test
   void readsTheConfigContextWithTheValuesOfItsHostPoolAndCluster() throws Exception {
      // the data service answers the context's specs with a relation by the related objects' values
      JsonNode context = properties(VM_103, "vmConfigContext", "\"rhel9_64Guest\"").get("vmConfigContext");
      JsonNode inCluster = context.get("environment");
      // the machine's host is not in a cluster: its cluster relation leads nowhere
      JsonNode standalone = properties(VM_101, "vmConfigContext", "\"rhel9_64Guest\"").at("/vmConfigContext/environment");

      // Values taken from the host, pool and cluster related to vm-103: a host CPU of 2000 MHz,
      // inside a cluster whose vSAN persistent memory flag is on.
      assertEquals(2000, inCluster.get("hostCpuMhz").asInt(), inCluster.toString());
      assertTrue(inCluster.get("isInCluster").asBoolean());
      assertTrue(inCluster.at("/clusterData/vsanPMemEnabled").asBoolean(), inCluster.toString());
      // the privileges of the user on the machine, a value of the authorization provider (053)
      assertTrue(context.get("privileges").isArray(), context.toString());
      // For vm-101 the environment is still returned, but it says the machine is outside a cluster
      // and carries no clusterData field at all.
      assertFalse(standalone.get("isInCluster").asBoolean());
      assertTrue(standalone.path("clusterData").isMissingNode(), standalone.toString());
   }

   @Test
   void createsAndClonesMachines() throws Exception {
      // Offset taken before any call, so journalSince(before) returns only the calls this test
      // caused.
      long before = journalSize();

      // With no target, add creates from the spec alone; the folder and pool ids go inside the
      // spec.
      HttpResponse<String> created = mutate("add", null, PKG + "VmCreateSpec", "{\"parentType\": \"folder\","
            + " \"folder\": \"" + id("Folder:group-v3") + "\", \"pool\": \"" + id("ResourcePool:resgroup-108")
            + "\", \"spec\": {\"config\": {\"name\": \"app-01\", \"hardware\": {\"numCPU\": 2, \"memoryMB\": 2048}}}}");
      HttpResponse<String> cloned = mutate("add", null, PKG + "VmCloneSpec", "{\"vm\": \"" + VM_102
            + "\", \"name\": \"web-02\", \"folder\": \"" + id("Folder:group-v3") + "\", \"cloneSpec\":"
            + " {\"location\": {\"pool\": \"" + id("ResourcePool:resgroup-108") + "\"}, \"template\": false}}");
      // This create has no pool and must fail with a 500 whose body names VmCreateSpec.pool.
      HttpResponse<String> withoutPool = mutate("add", null, PKG + "VmCreateSpec", "{\"parentType\": \"folder\","
            + " \"folder\": \"" + id("Folder:group-v3") + "\", \"spec\": {\"config\": {\"name\": \"app-02\"}}}");

      assertEquals(200, created.statusCode(), created.body());
      assertEquals(200, cloned.statusCode(), cloned.body());
      String journal = journalSince(before);
      // The journal writes the folder as Folder:group-v3, and the created config's name is the
      // first field of its argument.
      assertTrue(journal.contains("Folder:group-v3 createVm [{\"name\":\"app-01\""), journal);
      assertTrue(journal.contains("VirtualMachine:vm-102 clone") && journal.contains("\"web-02\""), journal);
      assertEquals(500, withoutPool.statusCode());
      assertTrue(withoutPool.body().contains("VmCreateSpec.pool"), withoutPool.body());
   }

   @Test
   void reconfiguresTheHardware() throws Exception {
      long before = journalSize();

      // A full config with a device change and no originalConfig.
      HttpResponse<String> response = mutate("apply", VM_101, PKG + "VmConfigSpec",
            "{\"config\": {\"name\": \"web-01\", \"hardware\": {\"numCPU\": 4, \"memoryMB\": 8192}},"
            + " \"deviceChange\": [{\"operation\": \"remove\", \"device\": {\"_type\":"
            + " \"com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3\", \"key\": 4000}}]}");
      // a count of cores per socket that the original configuration does not have
      HttpResponse<String> cores = mutate("apply", VM_101, PKG + "VmConfigSpec", "{\"originalConfig\": {\"name\":"
            + " \"web-01\", \"hardware\": {\"numCPU\": 2, \"memoryMB\": 4096}}, \"config\": {\"name\": \"web-01\","
            + " \"hardware\": {\"numCPU\": 2, \"numCoresPerSocket\": 2, \"memoryMB\": 4096}}}");

      assertEquals(200, response.statusCode(), response.body());
      assertEquals(200, cores.statusCode(), cores.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("VirtualMachine:vm-101 reconfigure [{\"name\":\"web-01\",\"numCPUs\":4"), journal);
      // the device change goes with the full configuration sent without an original one
      assertTrue(journal.contains("\"deviceChange\":[{\"operation\":\"remove\""), journal);
      // With an original configuration given, only the changed value is sent: numCoresPerSocket 2
      // alone, since numCPU and memoryMB match.
      assertTrue(journal.contains("VirtualMachine:vm-101 reconfigure [{\"numCoresPerSocket\":2}]"), journal);
   }

   @Test
   void takesRevertsDeletesAndConsolidatesSnapshots() throws Exception {
      String snapshot = PKG + "snapshot.";
      long before = journalSize();

      // addMulti takes a JSON array of specs, one snapshot per machine; the response holds one
      // entry per spec.
      HttpResponse<String> taken = mutate("addMulti", null, snapshot + "VmSnapshotSpec", "[{\"vm\": \"" + VM_101
            + "\", \"name\": \"before-upgrade\", \"memory\": true}, {\"vm\": \"" + VM_103 + "\", \"name\": \"before-upgrade\"}]");
      HttpResponse<String> reverted = mutate("apply", SNAPSHOT, snapshot + "VmSnapshotRevertSpec",
            "{\"vm\": \"" + VM_101 + "\"}");
      HttpResponse<String> deleted = mutate("remove", SNAPSHOT, snapshot + "VmSnapshotRemovalSpec",
            "{\"removeChildren\": false, \"consolidate\": true}");
      // An empty spec; the target machine alone decides what is consolidated.
      HttpResponse<String> consolidated = mutate("applyOnMultiEntity", VM_101, snapshot + "VmSnapshotConsolidateSpec", "{}");
      // saved with the name and description it has: nothing to wait for
      long start = System.nanoTime();
      HttpResponse<String> unchanged = mutate("apply", SNAPSHOT, snapshot + "VmSnapshotEditSpec", "{\"vm\": \"" + VM_101
            + "\", \"name\": \"before-patch\", \"description\": \"Before the monthly patches\"}");
      // Elapsed time around the edit call alone: nanoseconds divided by 1,000,000 give
      // milliseconds, e.g. 2,500,000,000 ns is 2500 ms.
      long editMillis = (System.nanoTime() - start) / 1000000;

      // Each of the five calls must answer 200; the body is shown on failure.
      for (HttpResponse<String> response : Arrays.asList(taken, reverted, deleted, consolidated, unchanged)) {
         assertEquals(200, response.statusCode(), response.body());
      }
      assertEquals(2, JSON.readTree(taken.body()).size());
      String journal = journalSince(before);
      // vm-101 asked for memory, which appears as true in the third argument; vm-103's arguments
      // are not checked.
      assertTrue(journal.contains("VirtualMachine:vm-101 createSnapshot [\"before-upgrade\",null,true,false]"), journal);
      assertTrue(journal.contains("VirtualMachine:vm-103 createSnapshot"), journal);
      assertTrue(journal.contains("VirtualMachineSnapshot:snapshot-201 revert [null,false]"), journal);
      assertTrue(journal.contains("VirtualMachineSnapshot:snapshot-201 remove [false,true]"), journal);
      assertTrue(journal.contains("VirtualMachine:vm-101 consolidateDisks"), journal);
      // The edit reaches the manager as a rename to the new name.
      assertTrue(journal.contains("VirtualMachineSnapshot:snapshot-201 rename [\"before-patch\""), journal);
      assertTrue(editMillis < 10000, "edit took " + editMillis + " ms");
   }

   @Test
   void migratesComputeAndStorage() throws Exception {
      String location = PKG + "migration.LocationSpec";
      long before = journalSize();

      // Moves host, pool and datastore at once, with high priority.
      HttpResponse<String> migrated = mutate("apply", VM_101, location, "{\"relocateSpec\": {\"host\": \""
            + id("HostSystem:host-131") + "\", \"pool\": \"" + id("ResourcePool:resgroup-132") + "\", \"datastore\": \""
            + id("Datastore:datastore-115") + "\"}, \"priority\": \"highPriority\"}");
      // An empty spec has no relocateSpec and must be refused with a 500.
      HttpResponse<String> withoutRelocateSpec = mutate("apply", VM_101, location, "{}");

      assertEquals(200, migrated.statusCode(), migrated.body());
      String journal = journalSince(before);
      // The relocate argument starts with the datastore reference, and the priority comes last.
      assertTrue(journal.contains("VirtualMachine:vm-101 relocate [{\"datastore\":{\"type\":\"Datastore\""), journal);
      assertTrue(journal.contains("\"highPriority\"]"), journal);
      assertEquals(500, withoutRelocateSpec.statusCode());
      assertTrue(withoutRelocateSpec.body().contains("No relocate specification"), withoutRelocateSpec.body());
   }

   @Test
   void turnsFaultToleranceOnAndOff() throws Exception {
      String ft = PKG + "ft.";
      long before = journalSize();

      // Creates the fault tolerant secondary on host-131, then disables it and turns fault
      // tolerance off for vm-103.
      HttpResponse<String> created = mutate("apply", VM_103, ft + "VmCreateSecondarySpec",
            "{\"host\": \"" + id("HostSystem:host-131") + "\"}");
      HttpResponse<String> disabled = mutate("apply", VM_103, ft + "VmDisableSecondarySpec", "{}");
      HttpResponse<String> turnedOff = mutate("apply", VM_103, ft + "VmTurnOffFtSpec", "{}");

      assertEquals(200, created.statusCode(), created.body());
      assertEquals(200, disabled.statusCode(), disabled.body());
      assertEquals(200, turnedOff.statusCode(), turnedOff.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("VirtualMachine:vm-103 createSecondaryEx [{\"type\":\"HostSystem\",\"value\":\"host-131\""),
            journal);
      // disableSecondary is called with vm-104 as the secondary; the server finds it from vm-103,
      // since the spec is empty.
      assertTrue(journal.contains("VirtualMachine:vm-103 disableSecondary [{\"type\":\"VirtualMachine\",\"value\":\"vm-104\""),
            journal);
      assertTrue(journal.contains("VirtualMachine:vm-103 turnOffFaultTolerance"), journal);
   }

   @Test
   void managesCustomizationSpecsWithEncryptedPasswords() throws Exception {
      String spec = PKG + "customizations.";
      long before = journalSize();

      // passwordEncryption asks the server to encrypt the admin password, which is sent in with
      // plainText false.
      HttpResponse<String> created = mutate("add", null, spec + "VmCustomizationSpec", "{\"customizationSpecManager\": \""
            + SPEC_MANAGER + "\", \"passwordEncryption\": {\"encryptAdminPassword\": true, \"encryptDomainPassword\": true},"
            + " \"config\": {\"info\": {\"name\": \"win-02\", \"type\": \"Windows\"}, \"spec\": {\"identity\": {\"_type\":"
            + " \"com.vmware.vim.binding.vim.vm.customization.Sysprep\", \"guiUnattended\": {\"password\": {\"value\":"
            + " \"Secret!1\", \"plainText\": false}}, \"identification\": {}}}}}");
      // Duplicates under the source's own name; the server answers with the first free name.
      HttpResponse<String> duplicated = mutate("add", null, spec + "VmCustomizationDuplicateSpec", "{\"newSpecName\":"
            + " \"win-domain-join\", \"newSpecDesc\": \"copy\", \"sourceSpecName\": \"win-domain-join\","
            + " \"sourceSpecManagerRef\": \"" + SPEC_MANAGER + "\", \"targetVcGuid\": \"" + GUID + "\"}");
      // Name validation answers true for a name the manager holds and false for a free one.
      HttpResponse<String> taken = mutate("validate", SPEC_MANAGER, spec + "VmCustomizationNameValidationSpec",
            "{\"specName\": \"win-domain-join\"}");
      HttpResponse<String> free = mutate("validate", SPEC_MANAGER, spec + "VmCustomizationNameValidationSpec",
            "{\"specName\": \"win-03\"}");
      // each spec is exported as its own XML, which the import reads back; text that is not such XML is refused
      String windows = properties(SPEC_MANAGER, "specItemXMLText", "\"win-domain-join\"").get("specItemXMLText").asText();
      // Each export is read as text and later checked for the spec name and identity type it
      // holds.
      String linux = properties(SPEC_MANAGER, "specItemXMLText", "\"linux-static-ip\"").get("specItemXMLText").asText();
      String check = "{\"customizationSpecManager\": \"" + SPEC_MANAGER + "\", \"customizationSpecText\": ";
      // writeValueAsString quotes the exported XML as a JSON string so it can sit inside the spec
      // body.
      HttpResponse<String> imported = mutate("validate", SPEC_MANAGER, spec + "VmCustomizationImportValidationSpec",
            check + JSON.writeValueAsString(linux) + "}");
      // A plain name instead of XML, which the import check must reject.
      HttpResponse<String> notXml = mutate("validate", SPEC_MANAGER, spec + "VmCustomizationImportValidationSpec",
            check + "\"linux-static-ip\"}");

      assertEquals(200, created.statusCode(), created.body());
      String journal = journalSince(before);
      // Cuts the create call's argument array out of the journal: it starts at the bracket after
      // "create " and ends at the first "] -> " after it, bracket included, and is then parsed as
      // JSON.
      String password = JSON.readTree(journal.substring(journal.indexOf("create [") + "create ".length(),
            journal.indexOf("] -> ", journal.indexOf("create [")) + 1)).at("/0/spec/identity/guiUnattended/password/value")
            .asText();
      // The 8-character password decodes from base64 to 256 bytes, so what was sent is not the
      // plain text.
      assertEquals(256, Base64.getDecoder().decode(password).length, journal);
      // Duplicating win-domain-join into the same manager yields win-domain-join(2).
      assertEquals("win-domain-join(2)", JSON.readTree(duplicated.body()).get("result").asText(), duplicated.body());
      assertEquals("{\"result\":true}", taken.body());
      assertEquals("{\"result\":false}", free.body());
      assertTrue(windows.contains("<name>win-domain-join</name>") && windows.contains("vim.vm.customization.Sysprep"),
            windows);
      assertTrue(linux.contains("<name>linux-static-ip</name>") && linux.contains("vim.vm.customization.LinuxPrep"), linux);
      // The import check returns the parsed item, whose name and type must match the exported
      // Linux spec.
      JsonNode item = JSON.readTree(imported.body()).at("/result/customizationSpecItem");
      assertEquals("linux-static-ip", item.at("/info/name").asText(), imported.body());
      assertEquals("Linux", item.at("/info/type").asText(), imported.body());
      assertTrue(notXml.body().contains("not the XML of a customization specification"), notXml.body());
      // the refusal in the journal: the fault's class and message
      assertTrue(journalSince(before).contains("xmlToSpecItem [\"linux-static-ip\"] -> {\"_type\":\"vmodl.fault.InvalidArgument\","
            + "\"message\":\"The text is not the XML"), journalSince(before));
   }

   @Test
   void powersMachinesOffAndOn() throws Exception {
      String power = PKG + "powerops.VmPowerStateSpec";
      long before = journalSize();

      // Two targets joined by a comma, which mutate() URL-encodes; a hard power-off reaches each
      // machine as powerOff.
      HttpResponse<String> off = mutate("applyOnMultiEntity", VM_101 + "," + VM_103, power,
            "{\"powerState\": \"poweredOff\", \"powerOpType\": \"hard\"}");
      // A soft power-off must become a guest shutdown rather than powerOff.
      HttpResponse<String> shutdown = mutate("applyOnMultiEntity", VM_101, power,
            "{\"powerState\": \"poweredOff\", \"powerOpType\": \"soft\"}");
      // power-on goes through the machines' datacenter, which refuses the template
      HttpResponse<String> on = mutate("applyOnMultiEntity", VM_102 + "," + VM_103, power,
            "{\"powerState\": \"poweredOn\"}");
      // machines of two datacenters (vm-231 of stubs/inventory/022_client.json is in datacenter-220)
      HttpResponse<String> twoDatacenters = mutate("applyOnMultiEntity", VM_103 + "," + id("VirtualMachine:vm-231"), power,
            "{\"powerState\": \"poweredOn\"}");
      // No powerState: refused with a 500 whose body says so.
      HttpResponse<String> withoutState = mutate("applyOnMultiEntity", VM_101, power, "{}");

      assertEquals(200, off.statusCode(), off.body());
      assertEquals(200, shutdown.statusCode(), shutdown.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("VirtualMachine:vm-101 powerOff") && journal.contains("VirtualMachine:vm-103 powerOff"),
            journal);
      assertTrue(journal.contains("VirtualMachine:vm-101 shutdownGuest"), journal);
      assertTrue(journal.contains("Datacenter:datacenter-2 powerOnVm [[{\"type\":\"VirtualMachine\",\"value\":\"vm-102\""),
            journal);
      JsonNode results = JSON.readTree(on.body());
      // vm-102 came first in the targets, but its result is at index 2, with the InvalidState
      // error the template draws; vm-103 is at index 1.
      assertEquals(VM_103, results.at("/1/entity").asText(), on.body());
      assertEquals(VM_102, results.at("/2/entity").asText(), on.body());
      assertTrue(results.at("/2/error").asText().contains("InvalidState"), on.body());
      // each machine goes to its own datacenter
      journal = journalSince(before);
      // vm-103's power-on goes to datacenter-2 as a list holding only vm-103, with its server
      // guid.
      assertTrue(journal.contains("Datacenter:datacenter-2 powerOnVm [[{\"type\":\"VirtualMachine\",\"value\":\"vm-103\","
            + "\"serverGuid\":\"" + GUID + "\"}]"), journal);
      // The failure message is the two-datacenter response body, since that call produced this
      // entry.
      assertTrue(journal.contains("Datacenter:datacenter-220 powerOnVm [[{\"type\":\"VirtualMachine\",\"value\":\"vm-231\""),
            twoDatacenters.body());
      assertEquals(500, withoutState.statusCode());
      assertTrue(withoutState.body().contains("No power state"), withoutState.body());
   }

   @Test
   void refusesTheDeviceTicketOfAPoweredOffMachine() throws Exception {
      // A plain GET rather than properties(), because that helper asserts 200 and a 500 is
      // expected here.
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET",
            "/data/properties/" + VM_102 + "?properties=vmDeviceTicket", null);

      assertEquals(500, response.statusCode(), response.body());
   }

   @Test
   void deletesAndUnregistersMachinesAndChecksNamesAndMoves() throws Exception {
      long before = journalSize();

      // deleteFromDisk true destroys the machine; an empty spec only unregisters it.
      HttpResponse<String> deleted = mutate("remove", VM_101, PKG + "VmRemovalSpec", "{\"deleteFromDisk\": true}");
      HttpResponse<String> unregistered = mutate("remove", VM_103, PKG + "VmRemovalSpec", "{}");
      // Name checks within folder group-v3: web-01 already exists there, web-09 does not.
      HttpResponse<String> duplicateName = mutate("validate", null, "com.vmware.vsphere.client.h5.vm.ValidateNameSpec",
            "{\"name\": \"web-01\", \"folderRef\": \"" + id("Folder:group-v3") + "\"}");
      HttpResponse<String> newName = mutate("validate", null, "com.vmware.vsphere.client.h5.vm.ValidateNameSpec",
            "{\"name\": \"web-09\", \"folderRef\": \"" + id("Folder:group-v3") + "\"}");
      HttpResponse<String> move = mutate("validate", id("Folder:group-v3"),
            "com.vmware.vsphere.client.h5.vm.data.ValidateMoveVmSpec", "{\"entities\": [\"" + VM_101 + "\"]}");

      assertEquals(200, deleted.statusCode(), deleted.body());
      assertEquals(200, unregistered.statusCode(), unregistered.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("VirtualMachine:vm-101 destroy"), journal);
      assertTrue(journal.contains("VirtualMachine:vm-103 unregister"), journal);
      assertTrue(JSON.readTree(duplicateName.body()).at("/result/error").asText().contains("already exists"),
            duplicateName.body());
      // has() is false both for a result without an error field and for a missing result node.
      assertFalse(JSON.readTree(newName.body()).at("/result").has("error"), newName.body());
      // A move with no problems answers an empty object.
      assertEquals("{}", move.body());
   }

   @Test
   void checksTheCloneOfATemplateToAMachine() throws Exception {
      long before = journalSize();

      // Checks cloning template vm-102 into a machine named web-03 on host-131 and pool
      // resgroup-132.
      HttpResponse<String> checked = mutate("validate", VM_102, PKG + "CompatibilityCheck", "{\"targetRef\": \""
            + id("HostSystem:host-131") + "\", \"folderRef\": \"" + id("Folder:group-v3") + "\", \"vmProvisioningType\":"
            + " \"cloneTemplateToVm\", \"vmName\": \"web-03\", \"resPoolRef\": \"" + id("ResourcePool:resgroup-132") + "\"}");

      assertEquals(200, checked.statusCode(), checked.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("ProvChecker checkClone [{\"type\":\"VirtualMachine\",\"value\":\"vm-102\""), journal);
      // the clone is a machine, not a template
      assertTrue(journal.contains("\"template\":false}"), journal);
   }

   @Test
   void answersAQuestion() throws Exception {
      String answer = PKG + "api.VmQuestionAnswerSpec";
      long before = journalSize();

      // Answer choice 1 to question-103, then the same answer for a machine that does not exist.
      HttpResponse<String> answered = mutate("apply", VM_103, answer, "{\"questionId\": \"question-103\", \"answerChoice\": \"1\"}");
      HttpResponse<String> noVm = mutate("apply", id("VirtualMachine:vm-999"), answer,
            "{\"questionId\": \"question-103\", \"answerChoice\": \"1\"}");

      assertEquals(200, answered.statusCode(), answered.body());
      assertTrue(journalSince(before).contains("VirtualMachine:vm-103 answer [\"question-103\",\"1\"]"), journalSince(before));
      assertEquals(500, noVm.statusCode());
      assertTrue(noVm.body().contains("ManagedObjectNotFound"), noVm.body());
   }

   @Test
   void restartsTheGuest() throws Exception {
      String power = PKG + "powerops.VmPowerStateSpec";
      long before = journalSize();

      // reset true with a soft operation on a powered-on target becomes a guest reboot; without
      // powerOpType the server refuses, with a 500.
      HttpResponse<String> restarted = mutate("applyOnMultiEntity", VM_101, power,
            "{\"powerState\": \"poweredOn\", \"reset\": true, \"powerOpType\": \"soft\"}");
      HttpResponse<String> withoutType = mutate("applyOnMultiEntity", VM_101, power,
            "{\"powerState\": \"poweredOn\", \"reset\": true}");

      assertEquals(200, restarted.statusCode(), restarted.body());
      assertTrue(journalSince(before).contains("VirtualMachine:vm-101 rebootGuest"), journalSince(before));
      assertEquals(500, withoutType.statusCode());
      assertTrue(withoutType.body().contains("Unknown power operation."), withoutType.body());
   }

   @Test
   void checksTheMigrationCompatibility() throws Exception {
      String location = PKG + "migration.LocationSpec";
      long before = journalSize();

      // The relocate check sends host and datastore and appears as checkRelocate on vm-101.
      HttpResponse<String> checked = mutate("validate", VM_101, location, "{\"relocateSpec\": {\"host\": \""
            + id("HostSystem:host-131") + "\", \"datastore\": \"" + id("Datastore:datastore-115") + "\"}}");
      HttpResponse<String> withoutRelocateSpec = mutate("validate", VM_101, location, "{}");
      // a batch whose fault tolerant secondary may not leave its cluster: the next machine is still checked
      long batchStart = journalSize();
      // A separate offset taken just before lets the checks below match only calls the batch made.
      // Pair%5B%5D is the URL-encoded "Pair[]", an array class, written encoded because mutate()
      // leaves the spec class as given; the body is an array of entity-spec pairs.
      HttpResponse<String> batch = mutate("validateMultiSpec", null, location + "Pair%5B%5D", "[{\"entity\": \""
            + id("VirtualMachine:vm-104") + "\", \"spec\": {\"relocateSpec\": {\"pool\": \"" + id("ResourcePool:resgroup-108")
            + "\"}, \"testsToRun\": [\"resourcePoolTests\"]}}, {\"entity\": \"" + VM_101 + "\", \"spec\": {\"relocateSpec\":"
            + " {\"host\": \"" + id("HostSystem:host-131") + "\"}}}]");

      assertEquals(200, checked.statusCode(), checked.body());
      assertTrue(journalSince(before).contains("ProvChecker checkRelocate [{\"type\":\"VirtualMachine\",\"value\":\"vm-101\""),
            journalSince(before));
      assertEquals(500, withoutRelocateSpec.statusCode());
      assertTrue(withoutRelocateSpec.body().contains("No relocate specification"), withoutRelocateSpec.body());
      JsonNode results = JSON.readTree(batch.body());
      // The first error of the first result of the first pair, the one for vm-104.
      assertTrue(results.at("/0/result/0/error/0").asText().contains("out of its cluster"), batch.body());
      // The second pair still has its own result naming vm-101, so the batch went on past the
      // failure.
      assertEquals(VM_101, results.at("/1/entity").asText(), batch.body());
      assertTrue(journalSince(batchStart).contains("ProvChecker checkRelocate [{\"type\":\"VirtualMachine\",\"value\":\"vm-101\""),
            journalSince(batchStart));
   }

   @Test
   void importsEditsAndRemovesCustomizationSpecs() throws Exception {
      String spec = PKG + "customizations.";
      // Shared JSON fragment of a LinuxPrep identity, spliced into the import, edit and add
      // bodies.
      String linux = "\"spec\": {\"identity\": {\"_type\": \"com.vmware.vim.binding.vim.vm.customization.LinuxPrep\"}}";
      long before = journalSize();

      // an imported spec whose name is taken gets a free one
      HttpResponse<String> imported = mutate("add", null, spec + "VmCustomizationImportSpec", "{\"customizationSpecManager\": \""
            + SPEC_MANAGER + "\", \"customizationSpecItem\": {\"info\": {\"name\": \"linux-static-ip\"}, " + linux + "}}");
      // Renames linux-static-ip(2) to lin-02 and writes the changed config; the result is the new
      // name.
      HttpResponse<String> edited = mutate("apply", SPEC_MANAGER, spec + "VmCustomizationEditSpec", "{\"oldName\":"
            + " \"linux-static-ip(2)\", \"newName\": \"lin-02\", \"isSpecModified\": true, \"config\": {\"info\":"
            + " {\"name\": \"lin-02\", \"description\": \"edited\"}, " + linux + "}}");
      JsonNode renamed = properties(SPEC_MANAGER, "customizationSpec", "\"lin-02\"").get("customizationSpec");
      // The old name is read through a raw GET, since the error body is wanted whatever the
      // status.
      String oldName = TestServer.send(_browser, _server, "GET", "/data/properties/" + SPEC_MANAGER
            + "?properties=customizationSpec&parameters=" + URLEncoder.encode("[{\"propertyName\": \"customizationSpec\","
            + " \"parameter\": \"linux-static-ip(2)\"}]", StandardCharsets.UTF_8), null).body();
      HttpResponse<String> removed = mutate("remove", SPEC_MANAGER, spec + "VmCustomizationRemovalSpec", "{\"specName\": \"lin-02\"}");
      HttpResponse<String> exists = mutate("validate", SPEC_MANAGER, spec + "VmCustomizationNameValidationSpec",
            "{\"specName\": \"lin-02\"}");
      // the mistake: a new spec of a name the manager holds
      HttpResponse<String> taken = mutate("add", null, spec + "VmCustomizationSpec", "{\"customizationSpecManager\": \""
            + SPEC_MANAGER + "\", \"config\": {\"info\": {\"name\": \"linux-static-ip\"}, " + linux + "}}");

      assertEquals("linux-static-ip(2)", JSON.readTree(imported.body()).at("/result/info/name").asText(), imported.body());
      assertEquals("lin-02", JSON.readTree(edited.body()).get("result").asText(), edited.body());
      String journal = journalSince(before);
      // An edit with isSpecModified shows as a rename followed by an overwrite carrying the new
      // name.
      assertTrue(journal.contains("CustomizationSpecManager rename [\"linux-static-ip(2)\",\"lin-02\"]")
            && journal.contains("CustomizationSpecManager overwrite [{\"info\":{\"name\":\"lin-02\""), journal);
      // the spec reads back under its new name with the values written over it
      assertEquals("edited", renamed.at("/info/description").asText(), renamed.toString());
      // changeVersion reads 2 after the overwrite.
      assertEquals("2", renamed.at("/info/changeVersion").asText(), renamed.toString());
      assertTrue(oldName.contains("No customization specification is named linux-static-ip(2)"), oldName);
      // The removal body must carry no error, and the following name check then answers false for
      // lin-02.
      assertFalse(removed.body().contains("error"), removed.body());
      assertEquals("{\"result\":false}", exists.body());
      assertTrue(taken.body().contains("AlreadyExists"), taken.body());
   }

   @Test
   void locatesTheStorageOfAMachineAndOfItsMigration() throws Exception {
      // The host id is the parameter of the single storage locator property.
      JsonNode onHost = properties(VM_101, "storageLocator:storageLocatorItemsData",
            "\"" + id("HostSystem:host-131") + "\"");
      JsonNode migration = properties(VM_103, "storageLocator:migrationStorageLocatorItemsData", "{\"_type\":"
            + " \"com.vmware.vsphere.client.h5.vm.model.migration.VmMigrationStorageLocatorSpec\", \"vms\": [\"" + VM_103 + "\"]}");
      HttpResponse<String> noVm = TestServer.send(_browser, _server, "GET", "/data/properties/"
            + id("VirtualMachine:vm-999") + "?properties=storageLocator:storageLocatorItemsData", null);

      JsonNode items = onHost.get("storageLocator:storageLocatorItemsData");
      assertEquals("ds-101", items.at("/datastoreItems/0/name").asText(), onHost.toString());
      assertEquals(id("HostSystem:host-131"), items.get("computeResource").asText());
      // the machines' common cluster is the migration's compute resource
      items = migration.get("storageLocator:migrationStorageLocatorItemsData");
      assertEquals("ds-101", items.at("/datastoreItems/0/name").asText(), migration.toString());
      // The compute resource of vm-103's migration is the cluster domain-c130.
      assertEquals(id("ClusterComputeResource:domain-c130"), items.get("computeResource").asText());
      assertTrue(items.at("/aggregatedClusterData/isVsanPmemEnabled").asBoolean(), migration.toString());
      // An unknown machine fails with a 500 whose body says the environment browser could not be
      // fetched.
      assertEquals(500, noVm.statusCode());
      assertTrue(noVm.body().contains("Could not fetch the environment browser"), noVm.body());
   }

   /**
    * @param parameter the JSON of the property's parameter, null for none
    * @return the properties the server answered
    */
   private static JsonNode properties(String id, String names, String parameter) throws Exception {
      // All names go in as one comma-separated, URL-encoded value.
      String path = "/data/properties/" + id + "?properties=" + URLEncoder.encode(names, StandardCharsets.UTF_8);
      if (parameter != null) {
         // The parameter is bound to the first name in the list only, e.g. names
         // "vmScreenshot,memoryOverheadReservation" give a parameter for vmScreenshot alone.
         path += "&parameters=" + URLEncoder.encode("[{\"propertyName\": \"" + names.split(",")[0] + "\", \"parameter\": "
               + parameter + "}]", StandardCharsets.UTF_8);
      }
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", path, null);
      // Asserts 200 here, so a test expecting an error status sends its own GET.
      assertEquals(200, response.statusCode(), response.body());
      // Returns the properties object of the answer; get gives null when the answer has none.
      return JSON.readTree(response.body()).get("properties");
   }

   /** @param targets ids separated by commas, null for none */
   private static HttpResponse<String> mutate(String operation, String targets, String specClass, String spec)
         throws Exception {
      // The spec class goes into the URL unencoded, so a caller encodes characters such as
      // brackets itself; the target list is encoded, commas included.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + (targets != null ? "&target=" + URLEncoder.encode(targets, StandardCharsets.UTF_8) : ""), spec,
            "Content-Type", "application/json");
   }

   private static long journalSize() throws Exception {
      // A journal not yet written counts as size 0, so the next read covers the whole file.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long size) throws Exception {
      // Reads the whole file and drops the first size characters, size being the file's byte count
      // from journalSize.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }

   private static String id(String object) {
      // For example, id("VirtualMachine:vm-101") gives urn:vmomi:VirtualMachine:vm-101: followed
      // by the guid.
      return "urn:vmomi:" + object + ":" + GUID;
   }
}
