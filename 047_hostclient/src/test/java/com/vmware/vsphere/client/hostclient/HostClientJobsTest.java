/*
 * Runs the standalone-host mode end to end: a server started under the hostclient Spring profile
 * is queried over HTTP by a signed-in client, and each test reads properties or relations of
 * objects with fixed ids and checks the JSON answer. The profile property is set before the server
 * starts and cleared after it stops. One server and one client, kept in static fields, are shared
 * by every test in the class. The properties and related helpers build the /data/properties
 * requests and fail a test on any status but 200, and id builds each object URN from a type, a key
 * and the shared GUID.
 */
package com.vmware.vsphere.client.hostclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The standalone-host adapters (047) through a server started in the standalone-host mode (Spring
 * profile "hostclient"), as a signed-in user reads the objects of a host reached directly (the
 * fixed ids of stubs/inventory/047_hostclient.json).
 */
class HostClientJobsTest {
   /**
    * Last part of every object id that the tests ask for and compare against; id appends it.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static final String HOST = id("HostSystem:ha-host");

   /**
    * One mapper for all answers, used only to read them as trees.
    */
   private static final ObjectMapper JSON = new ObjectMapper();
   private static WebClientServer _server;
   private static HttpClient _browser;

   @BeforeAll
   static void start() throws Exception {
      // Set before TestServer.start because the active profile is read when the server starts;
      // setting it later would leave the server in its default mode.
      System.setProperty("spring.profiles.active", "hostclient");
      _server = TestServer.start();
      _browser = TestServer.browser();
      // One sign-in for the whole class; each later request goes through this same client as the
      // signed-in user.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
      // Cleared after the stop so that servers started later in the same JVM do not come up in the
      // standalone-host mode.
      System.clearProperty("spring.profiles.active");
   }

   @Test
   void givesTheHostItsFixedObjectsAndComputedProperties() throws Exception {
      // One request asks for relations, flags and two ._length properties, whose answers are read
      // below as plain numbers.
      JsonNode host = properties(HOST, "dc,resourcePool,vmFolder,isStandalone,standardnetwork,certificateIssuer,"
            + "vsanEnabledOnHost,poweredOnVMs._length,allNormalVMOrPrimaryFTVM._length");

      // Only the prefix is compared because the id ends with the server GUID; the message prints
      // the whole answer on failure.
      assertTrue(host.path("dc").asText().startsWith("urn:vmomi:Datacenter:ha-datacenter:"), host.toString());
      assertTrue(host.path("resourcePool").asText().startsWith("urn:vmomi:ResourcePool:ha-root-pool:"), host.toString());
      assertTrue(host.path("vmFolder").asText().startsWith("urn:vmomi:Folder:ha-folder-vm:"));
      assertTrue(host.path("isStandalone").asBoolean(), host.toString());
      // The JSON pointer takes the first element of the standardnetwork array, and id keeps the
      // space of the network key as it is.
      assertEquals(id("Network:HaNetwork-VM Network"), host.at("/standardnetwork/0").asText());
      assertEquals("CN=Stand-in CA", host.path("certificateIssuer").asText(), host.toString());
      // Checks presence as well as the false value, because path on a missing field would also
      // read as false.
      assertTrue(host.has("vsanEnabledOnHost") && !host.get("vsanEnabledOnHost").asBoolean());
      // lengths that the standalone host's provider serves itself
      assertEquals(1, host.path("poweredOnVMs._length").asInt(), host.toString());
      assertEquals(1, host.path("allNormalVMOrPrimaryFTVM._length").asInt(), host.toString());
   }

   @Test
   void computesTheVirtualMachineColumns() throws Exception {
      JsonNode vm = properties(id("VirtualMachine:ha-vm-1"), "provisionedSpace,virtualDisks,toolsRunningStatus,allNetwork");
      // ha-vm-9 is a key that the inventory lacks; the request still answers 200, so properties
      // does not fail on it.
      JsonNode gone = properties(id("VirtualMachine:ha-vm-9"), "provisionedSpace");

      // committed plus uncommitted space
      assertEquals(16106127360L, vm.get("provisionedSpace").asLong(), vm.toString());
      assertEquals(2000, vm.at("/virtualDisks/0/key").asInt());
      assertEquals("guestToolsRunning", vm.get("toolsRunningStatus").asText());
      assertEquals(id("Network:HaNetwork-VM Network"), vm.at("/allNetwork/0").asText());
      // No property at all comes back for the unknown machine, not even a null one.
      assertTrue(gone.isEmpty(), gone.toString());
   }

   @Test
   void followsTheHostRelationsThroughTheDataAdapters() throws Exception {
      // Follows the host relation from a datastore to its hosts, then from the host to its storage
      // system; related returns the whole answer, an array of objects that each have an id.
      JsonNode hosts = related(id("Datastore:ha-datastore-1"), "host", "HostSystem");
      JsonNode storage = related(HOST, "storageSystem", "StorageSystem");

      assertEquals(HOST, hosts.at("/0/id").asText(), hosts.toString());
      // The id carries the type HostStorageSystem rather than the StorageSystem passed as
      // targetType, so only its prefix is checked.
      assertTrue(storage.at("/0/id").asText().startsWith("urn:vmomi:HostStorageSystem:storageSystem:"), storage.toString());
   }

   @Test
   void asksTheSwitchManagerAboutTheHostOfTheSession() throws Exception {
      // The journal records the calls that the server makes onward; its size before the request
      // marks where this test's calls begin.
      Path journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      long before = Files.size(journal);

      related(HOST, "dvpg", "DistributedVirtualPortgroup");

      // Only the text added since the mark is searched, so calls made by earlier tests cannot
      // satisfy the assertion.
      String calls = new String(Files.readAllBytes(journal), StandardCharsets.UTF_8).substring((int) before);
      // The dvpg relation must lead the server to call queryDvsConfigTarget with the session's
      // host as its argument.
      assertTrue(calls.contains("queryDvsConfigTarget [{\"type\":\"HostSystem\",\"value\":\"ha-host\""), calls);
   }

   /**
    * The space in an id becomes %20 by hand because the id sits in the path; the property list
    * goes through URLEncoder, which escapes its commas. Only the properties member of the answer
    * is returned.
    */
   private static JsonNode properties(String id, String names) throws Exception {
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", "/data/properties/"
            + id.replace(" ", "%20") + "?properties=" + URLEncoder.encode(names, StandardCharsets.UTF_8), null);
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body()).get("properties");
   }

   private static JsonNode related(String id, String relation, String targetType) throws Exception {
      // Unlike properties, the id is not escaped and the whole answer is returned, with only name
      // asked for each related object.
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", "/data/properties/" + id
            + "?relation=" + relation + "&targetType=" + targetType + "&properties=name", null);
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body());
   }

   private static String id(String object) {
      // For example id("HostSystem:ha-host") gives
      // urn:vmomi:HostSystem:ha-host:00000000-0000-0000-0000-000000000001.
      return "urn:vmomi:" + object + ":" + GUID;
   }
}
