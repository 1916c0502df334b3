/*
 * Exercises the cluster services end to end over HTTP, against one server that start launches for
 * the whole class, with one logged-in HttpClient shared by every test. Reads go through get and
 * list to /data/properties and /data/list. Changes and validations go through mutate, as POSTs to
 * /mutation/{operation} carrying a spec class and a JSON body. Tests that change the inventory
 * note the journal file's size first and search only the text appended after it, so entries from
 * earlier calls cannot satisfy their assertions. Every check is a substring match on the JSON
 * text, so it depends on the exact member order and formatting of the answers.
 */
package com.vmware.vsphere.client.cluster;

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
 * The cluster services (026) through the running server, on the cluster of the stand-in's
 * inventory (stubs/inventory/026_client.json), as a logged-in user calls them.
 */
class ClusterJobsTest {
   /**
    * The server guid part of every object urn below. The journal writes a urn key back as an
    * object whose serverGuid is this value.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /**
    * The journal names this cluster without its guid, as ClusterComputeResource:domain-c26.
    */
   private static final String CLUSTER = "urn:vmomi:ClusterComputeResource:domain-c26:" + GUID;
   /**
    * The parent folder for new clusters, and the folder a cluster is moved into.
    */
   private static final String HOST_FOLDER = "urn:vmomi:Folder:group-h4:" + GUID;

   /**
    * Set once in start and shared by all tests, so each test sees the server state that earlier
    * tests left behind.
    */
   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * The file named by the system property vmomi.standin.journal, to which the server's calls on
    * the inventory are appended as text.
    */
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // The server must run before the browser can log in. Paths.get throws NullPointerException
      // when the journal property is not set.
      _server = TestServer.start();
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // Logging in once here lets every test send its requests as the same authenticated user.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsTheHaIssuesGroupsAndWizardSettingsOfAClusterAndItsFolder() throws Exception {
      // Several comma-separated properties in one request come back together in one JSON answer.
      String cluster = get("/data/properties/" + CLUSTER + "?properties=haConfigIssues,clusterGroups,hciWorkflowEnabled");
      String folder = get("/data/properties/" + HOST_FOLDER + "?properties=createClusterWizardConfig");

      // the host whose configuration issue the event manager counts as an error
      assertTrue(cluster.contains("\"entityName\":\"esx-262.example.test\"")
            && cluster.contains("\"issueCategory\":\"error\""), cluster);
      // read through "configurationEx[@type='ClusterConfigInfoEx'].group"
      assertTrue(cluster.contains("\"name\":\"rack-a\""), cluster);
      // the cluster quickstart extension of the shipped plugin.xml
      assertTrue(cluster.contains("\"hciWorkflowEnabled\":true"), cluster);
      assertTrue(folder.contains("\"hciWorkflowSupported\":true") && folder.contains("\"uniqueName\":\"Cluster\""),
            folder);
   }

   @Test
   void computesTheDrsRecommendationsAndFaultsOfOneCluster() throws Exception {
      // The urn is URL-encoded because it is a query parameter value, so its colons become %3A.
      String list = get("/data/list?model=ClusterComputeResource&properties=computedDrsRecommendations&object="
            + URLEncoder.encode(CLUSTER, StandardCharsets.UTF_8));
      String faults = get("/data/list?model=ClusterComputeResource&properties=computedDrsFaults&object="
            + URLEncoder.encode(CLUSTER, StandardCharsets.UTF_8));

      // Recommendations and faults are separate computed properties, so each needs its own
      // request.
      assertTrue(list.contains("\"recommendationId\":\"drs-rec-1\"") && list.contains("\"name\":\"db-264\""), list);
      // the fault's summary of the manager's messages (VimMessages), not its key
      assertTrue(faults.contains("\"faultDetailMessage\":\"No compatible host was found for the virtual machine.\""),
            faults);
   }

   @Test
   void createsAClusterWithEvcAndRefusesOneWithoutParentOrWithATakenName() throws Exception {
      // The journal may not exist before the first recorded call. Its size then counts as zero and
      // the whole file is read.
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      // A null target leaves the target parameter out, since a new cluster has no object to target
      // yet.
      HttpResponse<String> created = mutate("add", null, "com.vmware.vsphere.client.cluster.ClusterComputeResourceSpec",
            "{\"parent\": \"" + HOST_FOLDER + "\", \"name\": \"Cluster-27\", \"evcModeKey\": \"intel-merom\"}");
      // Read right after the create and before the calls below, so it holds what the create wrote
      // and none of their entries.
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      // The same name but no parent. The server refuses this with status 500 rather than with a
      // validation result.
      HttpResponse<String> refused = mutate("add", null, "com.vmware.vsphere.client.cluster.ClusterComputeResourceSpec",
            "{\"name\": \"Cluster-27\"}");
      // the folder's "cluster" relation holds Cluster-26
      String taken = mutate("validate", HOST_FOLDER, "com.vmware.vsphere.client.cluster.ClusterComputeResourceSpec",
            "{\"parent\": \"" + HOST_FOLDER + "\", \"name\": \"Cluster-26\"}").body();
      // the cluster itself is left out by its @modelKey
      String own = mutate("validate", CLUSTER, "com.vmware.vsphere.client.cluster.ClusterComputeResourceSpec",
            "{\"parent\": \"" + HOST_FOLDER + "\", \"name\": \"Cluster-26\"}").body();

      assertEquals(200, created.statusCode(), created.body());
      // a new cluster, whose own EVC manager is configured
      assertTrue(created.body().contains("\"result\":\"urn:vmomi:ClusterComputeResource:standin-clustercomputeresource-"),
            created.body());
      assertTrue(journal.contains("Folder:group-h4 createClusterEx [\"Cluster-27\"")
            && journal.contains("ClusterEVCManager:standin-clusterevcmanager-"), journal);
      assertTrue(journal.contains("configureEvc [\"intel-merom\",null]"), journal);
      assertEquals(500, refused.statusCode());
      assertTrue(refused.body().contains("No parent specified"), refused.body());
      assertTrue(taken.contains("\"isValid\":false") && taken.contains("\"invalidPropertyName\":\"name\""), taken);
      assertTrue(own.contains("\"isValid\":true"), own);
   }

   @Test
   void restoresAResourcePoolTreeOnlyFromAReadableSnapshotIntoAnEmptyCluster() throws Exception {
      // (?s) lets . match line breaks, and the group keeps the text between the quotes after
      // rpTreeSnapshot. If the property is absent, replaceAll matches nothing and the whole body
      // is sent as the snapshot.
      String snapshot = get("/data/properties/" + CLUSTER + "?properties=rpTreeSnapshot")
            .replaceAll("(?s).*\"rpTreeSnapshot\":\"([^\"]+)\".*", "$1");
      String spec = "com.vmware.vsphere.client.cluster.rp.RestoreRpTreeSpec";

      // Restoring the cluster's own current tree is refused because the cluster is not empty.
      String taken = mutate("validate", CLUSTER, spec, "{\"rpTreeSnapshot\": \"" + snapshot + "\"}").body();
      String garbage = mutate("validate", CLUSTER, spec, "{\"rpTreeSnapshot\": \"AAAA\"}").body();

      // the cluster still has its child pool "Gold"
      assertTrue(taken.contains("HAS_CHILD_RP_ERROR"), taken);
      assertTrue(garbage.contains("DESERIALIZATION_ERROR"), garbage);
   }

   @Test
   void editsTheSettingsGroupsRulesAndVmOverridesOfACluster() throws Exception {
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      // Only the start of a JSON object. The members that follow it in the spec, dasSettings or
      // behavior, land inside the same info object, and the closing braces there end it.
      String vm = "{\"key\": \"urn:vmomi:VirtualMachine:vm-263:" + GUID + "\"";
      HttpResponse<String> edited = mutate("apply", CLUSTER, "com.vmware.vsphere.client.cluster.ClusterComputeResourceSpec",
            "{\"configSpecEx\": {\"_type\": \"com.vmware.vim.binding.vim.cluster.ConfigSpecEx\","
                  + " \"drsConfig\": {\"enabled\": true, \"defaultVmBehavior\": \"fullyAutomated\"},"
                  + " \"dasVmConfigSpec\": [{\"operation\": \"add\", \"info\": " + vm + ", \"dasSettings\": {\"restartPriority\": \"high\"}}}],"
                  + " \"drsVmConfigSpec\": [{\"operation\": \"add\", \"info\": " + vm + ", \"behavior\": \"manual\"}}],"
                  + " \"rulesSpec\": [{\"operation\": \"remove\", \"removeKey\": 7}],"
                  + " \"groupSpec\": [{\"operation\": \"add\", \"info\": {\"_type\": \"com.vmware.vim.binding.vim.cluster.HostGroup\","
                  + " \"name\": \"rack-c\"}}]}, \"modify\": true}");
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);

      assertEquals(200, edited.statusCode(), edited.body());
      // The urn sent as a string comes back in the journal as an object of type, value and
      // serverGuid.
      String key = "\"info\":{\"key\":{\"type\":\"VirtualMachine\",\"value\":\"vm-263\",\"serverGuid\":\"" + GUID + "\"}";
      // The whole reconfigureEx entry must match in order. The HostGroup _type is written in its
      // short vim.cluster form, and the trailing true stands where the spec's modify was true.
      assertTrue(journal.contains("ClusterComputeResource:domain-c26 reconfigureEx [{\"drsConfig\":{\"enabled\":true,"
            + "\"defaultVmBehavior\":\"fullyAutomated\"},\"dasVmConfigSpec\":[{\"operation\":\"add\"," + key
            + ",\"dasSettings\":{\"restartPriority\":\"high\"}}}],\"drsVmConfigSpec\":[{\"operation\":\"add\"," + key
            + ",\"behavior\":\"manual\"}}],\"rulesSpec\":[{\"operation\":\"remove\",\"removeKey\":7}],"
            + "\"groupSpec\":[{\"operation\":\"add\",\"info\":{\"_type\":\"vim.cluster.HostGroup\",\"name\":\"rack-c\"}}]},true]"),
            journal);
   }

   @Test
   void refusesTakenGroupNamesAndNamelessRules() throws Exception {
      String group = "com.vmware.vim.binding.vim.cluster.GroupSpec";
      String rule = "com.vmware.vim.binding.vim.cluster.RuleSpec";
      // A template for String.format: %s takes the group name, and the rest is a fixed add
      // operation.
      String hostGroup = "{\"operation\": \"add\", \"info\": {\"_type\": \"com.vmware.vim.binding.vim.cluster.HostGroup\","
            + " \"name\": \"%s\"}}";
      String affinity = "{\"operation\": \"add\", \"info\": {\"_type\": \"com.vmware.vim.binding.vim.cluster.AffinityRuleSpec\","
            + " \"name\": \"%s\", \"enabled\": true, \"vm\": [\"urn:vmomi:VirtualMachine:vm-263:" + GUID + "\"]}}";

      // rack-a already exists on the cluster, as the first test reads it; rack-b does not.
      String taken = mutate("validate", CLUSTER, group, String.format(hostGroup, "rack-a")).body();
      String free = mutate("validate", CLUSTER, group, String.format(hostGroup, "rack-b")).body();
      String named = mutate("validate", CLUSTER, rule, String.format(affinity, "keep-together")).body();
      // An empty name fails with status 500 and NAME_ERROR instead of a false result, so the whole
      // response is kept.
      HttpResponse<String> nameless = mutate("validate", CLUSTER, rule, String.format(affinity, ""));

      // Group validation answers with a boolean, rule validation with a status string.
      assertTrue(taken.contains("\"result\":false") && free.contains("\"result\":true"), taken + free);
      assertTrue(named.contains("\"result\":\"SUCCESS\""), named);
      assertEquals(500, nameless.statusCode());
      assertTrue(nameless.body().contains("NAME_ERROR"), nameless.body());
   }

   @Test
   void movesAClusterIntoAFolderOnlyWithTheClusterNamed() throws Exception {
      String spec = "com.vmware.vsphere.client.clusterui.MoveClusterSpec";
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      // The move targets the folder and names the cluster in entities.
      HttpResponse<String> moved = mutate("apply", HOST_FOLDER, spec, "{\"entities\": [\"" + CLUSTER + "\"]}");
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      // Without entities the validation fails with status 500.
      HttpResponse<String> unnamed = mutate("validate", HOST_FOLDER, spec, "{}");

      assertEquals(200, moved.statusCode(), moved.body());
      assertTrue(journal.contains("Folder:group-h4 moveInto [[{\"type\":\"ClusterComputeResource\",\"value\":\"domain-c26\""),
            journal);
      assertEquals(500, unnamed.statusCode(), unnamed.body());
   }

   @Test
   void readsTheHaRuntimeUsageAndDiskReservationsOfACluster() throws Exception {
      String cluster = get("/data/properties/" + CLUSTER + "?properties=hostHaRuntimeInfo,resourceUsage");
      // list asks one object of a model for the given properties through /data/list.
      String disks = list("ClusterComputeResource", "clusterVirtualDisks", CLUSTER);
      // The pool's urn is queried directly. Its answer must name the same VM and datastore as the
      // cluster's.
      String poolDisks = list("ResourcePool", "rpVirtualDisks", "urn:vmomi:ResourcePool:resgroup-261:" + GUID);

      // esx-262 reports "connectedToMaster"
      assertTrue(cluster.contains("\"masterName\":\"esx-261.example.test\"")
            && cluster.contains("\"hostsConnectedCount\":1"), cluster);
      assertTrue(cluster.contains("\"cpuCapacityMHz\":41600") && cluster.contains("\"memCapacityMB\":262144"),
            cluster);
      // the only disk with shares on shared-261 holds all of them
      assertTrue(disks.contains("\"vmName\":\"db-264\"") && disks.contains("\"datastoreName\":\"shared-261\"")
            && disks.contains("\"datastoreSharesPercentage\":100.0"), disks);
      // the pool "Gold" (bound as AnyResourcePool) holds db-264
      assertTrue(poolDisks.contains("\"vmName\":\"db-264\"") && poolDisks.contains("\"datastoreName\":\"shared-261\""),
            poolDisks);
   }

   @Test
   void listsTheVclsRestrictedDatastoresAndTheVmOverrides() throws Exception {
      // Two properties of one cluster in a single list call.
      String cluster = list("ClusterComputeResource", "vclsRestrictedDatastores,vmOverrides", CLUSTER);

      // its type, capacity and free space as the data service formats them
      assertTrue(cluster.contains("\"vclsRestrictedDatastores\":[{\"provider\":\"urn:vmomi:Datastore:datastore-262:"
            + GUID + "\",\"name\":\"local-262\",\"type\":\"VMFS 6\",\"capacity\":\"256 GB\",\"free\":\"128 GB\"}]"), cluster);
      // only db-264 has an override (DRS manual); its restart priority follows the cluster's
      assertTrue(cluster.contains("\"name\":\"db-264\"") && !cluster.contains("\"name\":\"web-263\"")
            && cluster.contains("\"drsAutomationLevelText\":\"Manual\"")
            && cluster.contains("\"haRestartPriorityText\":\"Use cluster setting (Medium)\""), cluster);
      // its VM monitoring sets the interval alone (60 s); the other values are the cluster's (high)
      assertTrue(cluster.contains("\"vmMonitoringSensitivityText\":\"Custom\""), cluster);
   }

   @Test
   void editsProactiveHaWithItsProviderFilterAndReportsMissingFilterModels() throws Exception {
      String spec = "com.vmware.vsphere.client.cluster.EditProactiveHaSpec";
      String clusterSpec = "\"clusterSpec\": {\"configSpecEx\": {\"_type\": \"com.vmware.vim.binding.vim.cluster.ConfigSpecEx\","
            + " \"infraUpdateHaConfig\": {\"enabled\": true, \"behavior\": \"Automated\"}}, \"modify\": true}";
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      // One filter model for the cluster. Its provider id and health update ids are what addFilter
      // receives in the journal.
      HttpResponse<String> edited = mutate("apply", CLUSTER, spec, "{" + clusterSpec + ", \"filterModels\": [{\"name\": \"fm\","
            + " \"providerId\": \"com.example.health\", \"isClusterLevelSet\": true, \"filterHealthUpdateInfo\": [{\"id\": \"fan-1\"}]}]}");
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      // The same cluster change without filterModels. mutate checks no status, so only the body's
      // error member is tested.
      HttpResponse<String> unfiltered = mutate("apply", CLUSTER, spec, "{" + clusterSpec + "}");

      assertEquals(200, edited.statusCode(), edited.body());
      // The body has no error member, and the HA change went through reconfigureEx with modify
      // true.
      assertTrue(!edited.body().contains("\"error\"") && journal.contains(
            "reconfigureEx [{\"infraUpdateHaConfig\":{\"enabled\":true,\"behavior\":\"Automated\"}},true]"), journal);
      // the filter is named after the cluster and the provider, and set on the cluster itself
      assertTrue(journal.contains("addFilter [\"com.example.health\",\"ngc.domain-c26.com.example.health\",[\"fan-1\"]]")
            && journal.contains("addFilterEntities [\"filter-261\",[{\"type\":\"ClusterComputeResource\",\"value\":\"domain-c26\""),
            journal);
      assertTrue(unfiltered.body().contains("\"error\""), unfiltered.body());
   }

   @Test
   void supportsVmcpExceptForFaultTolerantVmsWithoutHostSupportAndValidatesDpm() throws Exception {
      // vm-263 is the plain VM to compare against.
      String plain = list("VirtualMachine", "isVmcpSupportedForVm", "urn:vmomi:VirtualMachine:vm-263:" + GUID);
      // db-264 is a fault tolerant primary on a host that does not report VMCP support
      String ft = list("VirtualMachine", "isVmcpSupportedForVm", "urn:vmomi:VirtualMachine:vm-264:" + GUID);
      // DPM validation takes an empty spec and checks the hosts of the targeted cluster.
      String dpm = mutate("validate", CLUSTER, "com.vmware.vsphere.client.cluster.ClusterComputeResourceValidateDpmOnSpec",
            "{}").body();

      assertTrue(plain.contains("\"isVmcpSupportedForVm\":true"), plain);
      assertTrue(ft.contains("\"isVmcpSupportedForVm\":false"), ft);
      // both hosts last left standby successfully
      assertTrue(dpm.contains("{\"result\":{\"isValid\":true}}"), dpm);
   }

   @Test
   void prechecksAFailoverLevelGivenAsPlainJson() throws Exception {
      String property = "/data/properties/" + CLUSTER + "?properties=reconfigureHaFailoverLevelPrecheckResult&parameters=";
      // A template whose %s is filled either with the policy's _type member or with nothing, so
      // the two requests differ only in that member.
      String parameter = "[{\"propertyName\": \"reconfigureHaFailoverLevelPrecheckResult\", \"parameter\": {\"enabled\": true,"
            + " \"admissionControlPolicy\": {%s\"failoverLevel\": 2}}}]";
      String policy = "\"_type\": \"com.vmware.vim.binding.vim.cluster.FailoverLevelAdmissionControlPolicy\", ";

      String checked = get(property + URLEncoder.encode(String.format(parameter, policy), StandardCharsets.UTF_8));
      // Sent directly rather than through get, which would fail the test on any status but 200;
      // only the body is checked.
      HttpResponse<String> untyped = TestServer.send(_browser, _server, "GET",
            property + URLEncoder.encode(String.format(parameter, ""), StandardCharsets.UTF_8), null);

      // without its parameter, beside another property: the other answered, the failure given for it
      String both = get("/data/properties/" + CLUSTER + "?properties=resourceUsage,reconfigureHaFailoverLevelPrecheckResult");

      // The precheck counts the VMs of the cluster, two here.
      assertTrue(checked.contains("\"totalVms\":2"), checked);
      // the policy's class is named by "_type" only
      assertTrue(untyped.body().contains("must be instance of FailoverLevelAdmissionControlPolicy"), untyped.body());
      // Without its parameter the precheck fails on its own. The request still answers 200,
      // resourceUsage is filled, and the failure is reported under errors for that one property.
      assertTrue(both.contains("\"resourceUsage\":{\"cpuCapacityMHz\":41600") && both.contains(
            "\"errors\":{\"reconfigureHaFailoverLevelPrecheckResult\":\"java.lang.IllegalArgumentException: Null dasConfigInfo"),
            both);
   }

   /**
    * Only the object is URL-encoded. Model and properties go into the query as they are, so they
    * must hold no characters that need encoding.
    */
   private static String list(String model, String properties, String object) throws Exception {
      return get("/data/list?model=" + model + "&properties=" + properties + "&object="
            + URLEncoder.encode(object, StandardCharsets.UTF_8));
   }

   /**
    * Fails the test on any status but 200, with the body as the message, so callers only ever get
    * successful answers.
    */
   private static String get(String path) throws Exception {
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", path, null);
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   /**
    * @param target null for none
    */
   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // The target, when given, is URL-encoded; the spec class is not. The body goes out as JSON.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + (target != null ? "&target=" + URLEncoder.encode(target, StandardCharsets.UTF_8) : ""), spec,
            "Content-Type", "application/json");
   }
}
