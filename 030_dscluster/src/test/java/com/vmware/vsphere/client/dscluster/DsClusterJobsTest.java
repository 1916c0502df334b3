/*
 * Drives the datastore cluster and storage DRS endpoints of a running web client server over HTTP,
 * as a logged-in user would. One server and one HTTP client are started and logged in once, then
 * shared by every test. Reads go through get, which fails the test unless the status is 200.
 * Writes go through mutate, which posts a JSON spec to /mutation/<operation> with a URL-encoded
 * target. When a write must reach the back end, the test reads the journal file and checks only
 * the text appended after the size it recorded before the call.
 */
package com.vmware.vsphere.client.dscluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

/**
 * Datastore clusters and storage DRS (030) through the running server, on the datastore cluster of
 * the stand-in's inventory (stubs/inventory/030_dscluster.json), as a logged-in user calls them.
 */
class DsClusterJobsTest {
   /**
    * Server GUID suffix of every object reference the tests build, in the form
    * urn:vmomi:<type>:<value>:<guid>.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /**
    * Datastore cluster that most tests read or change; journal checks look for its type and value,
    * StoragePod and group-p30.
    */
   private static final String POD = "urn:vmomi:StoragePod:group-p30:" + GUID;
   private static final String RECOMMENDATION_SPEC =
         "com.vmware.vsphere.client.dscluster.services.sdrs.DatastoreClusterRecommendationSpec";

   /**
    * Shared by all tests and set once in start; tests run against one server, so their writes
    * accumulate in its state and journal.
    */
   private static WebClientServer _server;
   private static HttpClient _browser;
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      // Journal of back-end calls, named by a system property; the mutating tests read it to see
      // which calls their requests made.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // Logs the shared client in once, before any test sends a request.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsTheRulesFreeSpaceRecommendationsAndMachinesOfADatastoreCluster() throws Exception {
      String pod = get("/data/properties/" + POD + "?properties=computedSdrsRules,dsLargestFreeSpace");
      String sdrs = get("/data/list?model=StoragePod&properties=computedSdrsRecommendations,computedActionHistory"
            + "&object=" + URLEncoder.encode(POD, StandardCharsets.UTF_8));
      // 031's picker: the machines whose "storagePod" (that of their datastores) is the cluster
      String vms = get("/data/list?model=VirtualMachine&properties=name&filter=dsClusterVmsExceptSecondaryVmsFilter"
            + "&object=" + URLEncoder.encode(POD, StandardCharsets.UTF_8));

      assertTrue(pod.contains("\"name\":\"keep-web-apart\"") && pod.contains("VM_ANTIAFFINITY_RULE_TYPE"), pod);
      // Compares the JSON text, so the number must appear exactly, with no formatting or units.
      assertTrue(pod.contains("\"dsLargestFreeSpace\":884763262976"), pod);
      assertTrue(sdrs.contains("\"recommendationId\":\"sdrs-rec-1\"") && sdrs.contains("\"name\":\"db-264\""), sdrs);
      assertTrue(vms.contains("\"name\":\"web-263\"") && vms.contains("\"name\":\"db-264\""), vms);
   }

   @Test
   void appliesARecommendationAndRefusesARequestWithoutKeys() throws Exception {
      // Size before the call, or 0 when no journal exists yet; the substring below starts there,
      // so earlier tests' entries are not matched.
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      HttpResponse<String> applied = mutate("apply", POD, RECOMMENDATION_SPEC,
            "{\"operation\": \"apply\", \"keys\": [\"sdrs-rec-1\"]}");
      // Read after the apply but before the refused request, so the slice holds only what the
      // apply wrote.
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      // Same request without "keys": the server must answer 500 instead of applying anything.
      HttpResponse<String> refused = mutate("apply", POD, RECOMMENDATION_SPEC, "{\"operation\": \"apply\"}");

      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(journal.contains("applyRecommendationToPod [{\"type\":\"StoragePod\",\"value\":\"group-p30\""),
            journal);
      assertEquals(500, refused.statusCode(), refused.body());
   }

   @Test
   void refusesTheNameOfAnExistingDatastoreCluster() throws Exception {
      String spec = "com.vmware.vsphere.client.dscluster.DatastoreClusterNameValidationSpec";
      String folder = "urn:vmomi:Folder:group-s5:" + GUID;

      // Both checks use one parent folder; the first name belongs to an existing cluster and must
      // give "result":false, the second must give true.
      String taken = mutate("validate", folder, spec, "{\"datastoreClusterName\": \"DatastoreCluster-30\"}").body();
      String free = mutate("validate", folder, spec, "{\"datastoreClusterName\": \"DatastoreCluster-31\"}").body();

      assertTrue(taken.contains("\"result\":false"), taken);
      assertTrue(free.contains("\"result\":true"), free);
   }

   @Test
   void createsAndEditsADatastoreClusterWithItsStorageDrsSettings() throws Exception {
      String spec = "com.vmware.vsphere.client.storagedrs.DatastoreClusterSpec";
      String settings = "{\"enabled\": true, \"defaultVmBehavior\": \"manual\", \"loadBalanceInterval\": 120,"
            + " \"spaceLoadBalanceConfig\": {\"spaceUtilizationThreshold\": 70}, \"ioLoadBalanceConfig\": {\"ioLatencyThreshold\": 20}}";
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      // Creation goes through /mutation/add with no target; the parent folder travels in the body
      // instead.
      HttpResponse<String> created = TestServer.send(_browser, _server, "POST", "/mutation/add?spec=" + spec,
            "{\"parent\": \"urn:vmomi:Folder:group-s5:" + GUID + "\", \"name\": \"DatastoreCluster-31\","
                  + " \"configSpec\": {\"podConfigSpec\": " + settings + "}, \"modify\": true}",
            "Content-Type", "application/json");
      HttpResponse<String> edited = mutate("apply", POD, spec, "{\"configSpec\": {\"podConfigSpec\":"
            + " {\"ioLoadBalanceEnabled\": false, \"defaultIntraVmAffinity\": false}}, \"modify\": true}");
      // Taken after both the create and the edit, so the slice must hold both calls' arguments.
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      HttpResponse<String> empty = mutate("apply", POD, spec, "{\"modify\": true}");

      assertEquals(200, created.statusCode(), created.body());
      assertEquals(200, edited.statusCode(), edited.body());
      // The leading comma and the trailing ",true]" tie the match to one argument list: the
      // settings in the order they were sent, followed by the modify flag.
      assertTrue(journal.contains(",{\"podConfigSpec\":{\"enabled\":true,\"defaultVmBehavior\":\"manual\",\"loadBalanceInterval\":120,"
            + "\"spaceLoadBalanceConfig\":{\"spaceUtilizationThreshold\":70},\"ioLoadBalanceConfig\":{\"ioLatencyThreshold\":20}}},true]"),
            journal);
      assertTrue(journal.contains(",{\"podConfigSpec\":{\"ioLoadBalanceEnabled\":false,\"defaultIntraVmAffinity\":false}},true]"),
            journal);
      // A body with no configSpec must fail with this message and not reach the back end.
      assertEquals(500, empty.statusCode());
      assertTrue(empty.body().contains("The datastore cluster configuration is missing."), empty.body());
   }

   @Test
   void editsTheOverrideOfAMachineThroughAnEditOfItsEntry() throws Exception {
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      // The request says "Edit", while the journal assertion expects "edit", so the operation's
      // case is converted on the way to the back end.
      HttpResponse<String> edited = mutate("apply", POD, "com.vmware.vsphere.client.dscluster.VmOverridesReconfigureSpec",
            "{\"operation\": \"Edit\", \"vmOverrides\": [{\"vmSor\": \"urn:vmomi:VirtualMachine:vm-263:" + GUID
                  + "\", \"sdrsAutomationLevel\": \"Automated\", \"intraVmAffinity\": \"KeepVmdksTogether\"}]}");
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);

      assertEquals(200, edited.statusCode(), edited.body());
      assertTrue(journal.contains("configureStorageDrsForPod [{\"type\":\"StoragePod\",\"value\":\"group-p30\"")
            && journal.contains("{\"vmConfigSpec\":[{\"operation\":\"edit\",\"info\":{\"vm\":{\"type\":"
            + "\"VirtualMachine\",\"value\":\"vm-263\""), journal);
   }

   /** The create wizard's connectivity check (031), with 031's cluster models. */
   @Test
   void listsTheSelectedClustersConnectivityAndNeedsTheDatastores() throws Exception {
      String spec = "com.vmware.vsphere.client.dsclusterui.impl.CreateDsClusterSpec";
      // The validate mutation answers with list items; for Cluster-26 it must report the cluster
      // as selected and as seeing the given datastore.
      HttpResponse<String> checked = TestServer.send(_browser, _server, "POST", "/mutation/validate?spec=" + spec,
            "{\"datastores\": [\"urn:vmomi:Datastore:datastore-261:" + GUID + "\"], \"hostsAndClustersIds\":"
                  + " [\"urn:vmomi:ClusterComputeResource:domain-c26:" + GUID + "\"]}", "Content-Type", "application/json");
      // No datastores and an empty host list: validation must fail with 500.
      HttpResponse<String> refused = TestServer.send(_browser, _server, "POST", "/mutation/validate?spec=" + spec,
            "{\"hostsAndClustersIds\": []}", "Content-Type", "application/json");

      assertTrue(checked.body().contains("\"name\":\"Cluster-26\",\"icon\":\"vsphere-icon-cluster\",\"isSelected\":true,"
            + "\"isFullyConnected\":true"),
            checked.body());
      assertEquals(500, refused.statusCode(), refused.body());
   }

   /** The datastores of a cluster's datastore clusters that hosts do not see: 046's host provider over 031's. */
   @Test
   void findsTheDatastoresOfTheClustersDatastoreClusterThatHostsDoNotSee() throws Exception {
      String host261 = "\"urn:vmomi:HostSystem:host-261:" + GUID + "\"";
      String host46 = "\"urn:vmomi:HostSystem:host-46:" + GUID + "\"";

      // With host-46 added, datastore sdrs-301 is reported unseen by host-46 only; with host-261
      // alone the list must come back empty.
      String notSeen = notConnected(host261 + ", " + host46);
      String allSeen = notConnected(host261);

      assertTrue(notSeen.contains("\"datastore\":\"urn:vmomi:Datastore:datastore-301:" + GUID + "\",\"datastoreName\":"
            + "\"sdrs-301\",\"notConnectedHosts\":[" + host46 + "]}") && notSeen.contains("\"datastoreName\":\"sdrs-302\"")
            && notSeen.contains("\"dsCluster\":\"" + POD + "\""), notSeen);
      assertTrue(allSeen.contains("\"dsClusterDatastoresNotConnectedToHosts\":[]"), allSeen);
   }

   /**
    * Builds the parameter for dsClusterDatastoresNotConnectedToHosts; hosts is a comma-separated
    * list of quoted host references, inserted into a JSON array, and the cluster reference is
    * URL-encoded in the path.
    */
   private static String notConnected(String hosts) throws Exception {
      return get("/data/properties/" + URLEncoder.encode("urn:vmomi:ClusterComputeResource:domain-c26:" + GUID,
            StandardCharsets.UTF_8) + "?properties=dsClusterDatastoresNotConnectedToHosts&parameters="
            + URLEncoder.encode("[{\"propertyName\": \"dsClusterDatastoresNotConnectedToHosts\", \"parameter\": ["
            + hosts + "]}]", StandardCharsets.UTF_8));
   }

   /**
    * Asserts 200 here, so callers receive only the bodies of successful reads.
    */
   private static String get(String path) throws Exception {
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", path, null);
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   /**
    * The target is URL-encoded because references contain colons; the spec class name goes in the
    * query as it stands.
    */
   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + "&target=" + URLEncoder.encode(target, StandardCharsets.UTF_8), spec,
            "Content-Type", "application/json");
   }
}
