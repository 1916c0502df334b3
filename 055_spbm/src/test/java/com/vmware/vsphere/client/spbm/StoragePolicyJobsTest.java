/*
 * Runs the storage-policy reads and mutations through one server that is started and signed into
 * once: GETs to /data/properties and /data/list, POSTs to /mutation, then checks of the JSON
 * bodies and of the service calls appended to the journal file. Mutating tests take mark() first
 * and read only the later bytes with journalSince, so their journal checks see only their own
 * calls. Request bodies are built as strings by create(), profile() and TAG_RULE, and mutate()
 * leaves out the target parameter when given an empty target. The last two tests reach into
 * session data: one wraps the cached policy services to record the logout call, the other calls
 * PbmSessionUtil.getService with a proxy session.
 */
package com.vmware.vsphere.client.spbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The storage-policy jobs (055_spbm and the views of 043_spbm) run through the server as a signed-in
 * user runs them, over the policy service of the manager-server stand-in
 * (stubs/inventory/055_spbm.json): what they read is answered by it, what they ask it to do is in its
 * journal.
 */
class StoragePolicyJobsTest {
   /**
    * Suffix of every object id; GUID.substring(1) is the bare server id used as serverUuid and as
    * the service key.
    */
   private static final String GUID = ":00000000-0000-0000-0000-000000000001";
   private static final String ROOT = "urn:vmomi:Folder:group-d1" + GUID;
   /**
    * The Gold requirement policy, pol-551, which most reads, the update and the reapply act on.
    */
   private static final String GOLD = "urn:vri:PbmRequirementStorageProfile:pol-551:STORAGE" + GUID;
   /**
    * Data-service policy pol-561, which Gold nests.
    */
   private static final String COMPONENT = "urn:vri:PbmDataServiceStorageProfile:pol-561:STORAGE" + GUID;
   private static final String VM = "urn:vmomi:VirtualMachine:vm-551" + GUID;
   private static final String DATASTORE = "urn:vmomi:Datastore:datastore-551" + GUID;
   private static final String SPEC = "com.vmware.vsphere.client.spbm.spec.";
   /**
    * Format string for one tag-based subprofile whose discrete set holds a single value; for
    * example, String.format(TAG_RULE, "bronze") yields "values": ["bronze"].
    */
   private static final String TAG_RULE = "{\"_type\": \"com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints\","
         + " \"subProfiles\": [{\"name\": \"Tag based placement\", \"capability\": [{\"id\": {\"namespace\":"
         + " \"http://www.vmware.com/storage/tag\", \"id\": \"Tier\"}, \"constraint\": [{\"propertyInstance\": [{\"id\":"
         + " \"com.vmware.storage.tag.Tier.property\", \"value\": {\"_type\":"
         + " \"com.vmware.vim.binding.pbm.capability.types.DiscreteSet\", \"values\": [\"%s\"]}}]}]}]}]}";

   /**
    * Shared by all tests; start() sets it and stop() stops it.
    */
   private static WebClientServer _server;
   /**
    * Signed in once in start(); get() and mutate() send every request through it.
    */
   private static HttpClient _browser;
   /**
    * Path comes from the vmomi.standin.journal system property; if the property is unset,
    * Paths.get throws in start().
    */
   private static Path _journal;

   /**
    * Runs once before all tests; login needs both the running server and the client.
    */
   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   /**
    * Runs once after all tests; stops the shared server.
    */
   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void listsThePoliciesAndShowsTheRulesOfOne() throws Exception {
      String list = get("/data/properties/" + ROOT + "?relation=pbmProfiles&targetType=PbmRequirementStorageProfile"
            + "&properties=name").body();
      String rules = properties(GOLD, "formattedProfileContent,nestedProfiles");
      // Unlike the other ids, this one carries no server suffix; the test expects the server to
      // answer 500.
      HttpResponse<String> noServer = get("/data/properties/urn:vri:PbmRequirementStorageProfile:pol-551?properties=name");

      assertTrue(list.contains("\"Gold\"") && list.contains("\"Silver\"") && list.contains("pol-552"), list);
      assertTrue(rules.contains("\"Tags from category Tier\",\"propertyValues\":[\"gold\"]")
            && rules.contains("\"Allow I/O filters before encryption\""), rules);
      // Gold nests pol-561, the data-service policy of COMPONENT.
      assertTrue(rules.contains("\"nestedProfiles\":[{\"profileId\":{\"uniqueId\":\"pol-561\"}"), rules);
      assertEquals(500, noServer.statusCode());
   }

   @Test
   void createsExportsAndImportsEditsAndDeletesAPolicy() throws Exception {
      // Gold's constraints exported as JSON text and reused below as the rules of the Gold copy.
      String content = new ObjectMapper().readTree(properties(GOLD, "profileContent")).path("properties")
            .path("profileContent").path("constraints").toString();
      // Taken after the read above, so the journal slice covers only the mutations below.
      long mark = mark();

      // With an empty target mutate sends only spec; create() puts the root folder into the body
      // instead.
      HttpResponse<String> created = mutate("add", "", SPEC + "ProfileCreateSpec",
            create("Bronze", String.format(TAG_RULE, "bronze")));
      // The content starts with '{', so substring(1) drops it and the _type field is prefixed to
      // the remaining fields: {"subProfiles":[...]} becomes {"_type": "...", "subProfiles":[...]}.
      HttpResponse<String> imported = mutate("add", "", SPEC + "ProfileCreateSpec", create("Gold copy", "{\"_type\":"
            + " \"com.vmware.vim.binding.pbm.profile.SubProfileCapabilityConstraints\", " + content.substring(1)));
      // With reapplyProfile true, the journal must also show applyProfile for pol-551 after the
      // update.
      HttpResponse<String> edited = mutate("apply", GOLD, SPEC + "ProfileUpdateSpec", "{\"reapplyProfile\": true,"
            + " \"updateSpec\": {\"name\": \"Platinum\", \"description\": \"Platinum disks\", \"constraints\": " + String.format(TAG_RULE, "platinum") + "}}");
      // pol-553 is the id that created.body() reports for the new Bronze policy (asserted below),
      // so this deletes that policy.
      HttpResponse<String> deleted = mutate("remove", "urn:vri:PbmRequirementStorageProfile:pol-553:STORAGE" + GUID,
            SPEC + "ProfileRemovalSpec", "{}");
      // A body with no vcRootFolder and no name; expected to fail with 500.
      HttpResponse<String> noFolder = mutate("add", "", SPEC + "ProfileCreateSpec",
            "{\"spec\": {\"resourceType\": {\"resourceType\": \"STORAGE\"}, \"category\": \"REQUIREMENT\"}}");
      // Unknown id pol-999; the error message is expected to name it.
      HttpResponse<String> unknown = mutate("remove", "urn:vri:PbmRequirementStorageProfile:pol-999:STORAGE" + GUID,
            SPEC + "ProfileRemovalSpec", "{}");

      assertEquals(200, created.statusCode(), created.body());
      assertTrue(created.body().contains("\"result\":\"urn:vri:PbmRequirementStorageProfile:pol-553:STORAGE"),
            created.body());
      assertEquals(200, imported.statusCode(), imported.body());
      assertEquals(200, edited.statusCode(), edited.body());
      assertEquals(200, deleted.statusCode(), deleted.body());
      String journal = journalSince(mark);
      // The journal shows _type in its short form, without the binding-package prefix that the
      // request carried.
      assertTrue(journal.contains("ProfileManager create [{\"name\":\"Bronze\",\"description\":\"Bronze policy\","
            + "\"resourceType\":{\"resourceType\":\"STORAGE\"}"
            + ",\"constraints\":{\"_type\":\"pbm.profile.SubProfileCapabilityConstraints\","
            + "\"subProfiles\":[{\"name\":\"Tag based placement\"") && journal.contains("[\"bronze\"]"),
            journal);
      // the exported rules of Gold, its encryption component included, are imported as they are
      assertTrue(journal.contains("[\"gold\"]}}]}]},{\"id\":{\"namespace\":\"com.vmware.storageprofile.dataservice\""),
            journal);
      // The update carries Gold's id and the new spec; applyProfile follows because reapplyProfile
      // was true.
      assertTrue(journal.contains("ProfileManager update [{\"uniqueId\":\"pol-551\"},{\"name\":\"Platinum\","
            + "\"description\":\"Platinum disks\",\"constraints\"") && journal.contains("[\"platinum\"]")
            && journal.contains("ProfileManager applyProfile [[{\"uniqueId\":\"pol-551\"}]]"), journal);
      assertTrue(journal.contains("ProfileManager delete [[{\"uniqueId\":\"pol-553\"}]]"), journal);
      assertEquals(500, noFolder.statusCode());
      assertEquals(500, unknown.statusCode());
      assertTrue(unknown.body().contains("No storage policy has the id pol-999."), unknown.body());
   }

   @Test
   void assignsPoliciesToAVmAndItsDisksChecksComplianceAndReapplies() throws Exception {
      // Read before mark(), so any service calls these views cause fall outside the journal slice.
      String views = properties(VM, "VirtualMachine/storagePoliciesData,VirtualMachine/vmComplianceSummary,"
            + "VirtualMachine/storagePolicyComponentsData");
      long mark = mark();

      // One reconfigure spec sets pol-552 on both the VM home and disk key 2000.
      HttpResponse<String> assigned = mutate("apply", VM, SPEC + "VmProfileAssignmentSpec", "{\"vmConfigSpec\":"
            + " {\"vmProfile\": [" + profile("pol-552") + "], \"deviceChange\": [{\"operation\": \"edit\", \"device\":"
            + " {\"_type\": \"com.vmware.vim.binding.vim.vm.device.VirtualDisk\", \"key\": 2000}, \"profile\": ["
            + profile("pol-552") + "]}]}}");
      HttpResponse<String> checked = mutate("apply", VM, SPEC + "CheckVmRollupComplianceSpec", "{}");
      // The reply is expected to carry the reapply task's id.
      HttpResponse<String> reapplied = mutate("applyOnMultiEntity", VM, SPEC + "VmProfileReapplySpec", "{}");
      // vm-999 does not exist; the error body is expected to name ManagedObjectNotFound.
      HttpResponse<String> noVm = mutate("apply", "urn:vmomi:VirtualMachine:vm-999" + GUID,
            SPEC + "VmProfileAssignmentSpec", "{\"vmConfigSpec\": {\"vmProfile\": [" + profile("pol-552") + "]}}");

      // Before the assignment disk 1 is on Gold (pol-551) and compliant.
      assertTrue(views.contains("{\"name\":\"Hard disk 1\",\"type\":\"vmDisk\",\"storagePolicyId\":\"pol-551\","
            + "\"storagePolicy\":\"Gold\",\"complianceStatus\":\"compliant\"") && views.contains("\"storagePolicyNames\":[\"Gold\"]"),
            views);
      // 043's components of the machine with the type of their datastore as the data service formats it
      assertTrue(views.contains("\"dsName\":\"gold-ds-551\",\"dsType\":\"VMFS\",\"formattedDsType\":\"VMFS\""), views);
      assertEquals(200, assigned.statusCode(), assigned.body());
      assertEquals(200, checked.statusCode(), checked.body());
      assertTrue(checked.body().contains("\"rollupComplianceStatus\":\"compliant\""), checked.body());
      assertEquals(200, reapplied.statusCode(), reapplied.body());
      assertTrue(reapplied.body().contains("\"task\":\"urn:vmomi:Task:task-551" + GUID), reapplied.body());
      String journal = journalSince(mark);
      // The device _type is journaled in its short form.
      assertTrue(journal.contains("VirtualMachine:vm-551 reconfigure [{\"deviceChange\":[{\"operation\":\"edit\","
            + "\"device\":{\"_type\":\"vim.vm.device.VirtualDisk\",\"key\":2000")
            && journal.contains("\"vmProfile\":[{\"_type\":\"vim.vm.DefinedProfileSpec\",\"profileId\":\"pol-552\"}]"), journal);
      // The rollup check uses the VM key vm-551; the reapply passes true as its second argument.
      assertTrue(journal.contains("checkRollupCompliance [[{\"objectType\":\"virtualMachine\",\"key\":\"vm-551\"")
            && journal.contains("applyAssociated [[{\"objectType\":\"virtualMachine\",\"key\":\"vm-551\"}],true]"), journal);
      assertEquals(500, noVm.statusCode());
      assertTrue(noVm.body().contains("ManagedObjectNotFound"), noVm.body());
   }

   @Test
   void assignsAPolicyToABatchOfVmsAndReportsAVmItCouldNotReconfigure() throws Exception {
      long mark = mark();

      // Two VMs, one that exists and one that does not, share the single profileSpec built by
      // profile().
      HttpResponse<String> batch = mutate("apply", ROOT, SPEC + "ProfileBatchAssignmentSpec", "{\"vmRefs\": [\"" + VM
            + "\", \"urn:vmomi:VirtualMachine:vm-999" + GUID + "\"], \"profileSpec\": " + profile("pol-552") + "}");

      // the machine that is there is reconfigured, the one that is gone fails the batch
      String journal = journalSince(mark);
      assertTrue(journal.contains("VirtualMachine:vm-551 reconfigure [{\"deviceChange\":[{\"operation\":\"edit\""), journal);
      assertEquals(500, batch.statusCode(), batch.body());
      assertTrue(batch.body().contains("ManagedObjectNotFound"), batch.body());
   }

   /**
    * Reads the component listing, the usage counts of pol-561 and the requirement policies that
    * use it.
    */
   @Test
   void listsTheComponentsOfPoliciesAndThePoliciesUsingOne() throws Exception {
      // Lists only data-service policies, so the requirement policy Gold must not appear.
      String components = get("/data/properties/" + ROOT + "?relation=pbmProfiles&targetType=PbmDataServiceStorageProfile"
            + "&properties=name,lineOfService").body();
      String usage = properties(COMPONENT, "dataServiceProfileUsage");
      // Requirement policies that use pol-561: Gold (pol-551) but not Silver (pol-552).
      String users = list("PbmRequirementStorageProfile", "profilesForDspFilter", COMPONENT);
      // pol-562 is expected to have no parent policy.
      String unused = properties("urn:vri:PbmDataServiceStorageProfile:pol-562:STORAGE" + GUID, "dataServiceProfileUsage");

      assertTrue(components.contains("\"name\":\"Encryption component\",\"lineOfService\":\"ENCRYPTION\"")
            && !components.contains("Gold"), components);
      assertTrue(usage.contains("\"numberOfParentProfiles\":1,\"numberOfAssociatedVms\":1"), usage);
      assertTrue(users.contains("pol-551") && !users.contains("pol-552"), users);
      assertTrue(unused.contains("\"numberOfParentProfiles\":0"), unused);
   }

   @Test
   void showsAndAssignsTheDefaultPoliciesOfADatastore() throws Exception {
      // The defaults come back both as a profile object and as labelled name/value pairs.
      String defaults = properties(DATASTORE, "defaultRequirementProfile,datastore:defaultRequirementProfileName,"
            + "datastore:fcdNamespaceProfileData");
      long mark = mark();

      // Journaled with hubType Datastore and the bare datastore id.
      HttpResponse<String> assigned = mutate("apply", ROOT, SPEC + "AssignDrpSpec",
            "{\"defaultProfile\": {\"uniqueId\": \"pol-551\"}, \"datastores\": [\"" + DATASTORE + "\"]}");
      // This spec class lives in the h5 package rather than under SPEC; it sets the first class
      // disk namespace policy of the datastore.
      HttpResponse<String> namespace = mutate("apply", DATASTORE,
            "com.vmware.vsphere.client.h5.spbm.spec.UpdateFcdNamespaceProfileSpec", "{\"profileId\": {\"uniqueId\": \"pol-551\"}}");
      // An empty datastore list; the assertions expect an empty {} reply and no journaled
      // assignment of pol-552.
      HttpResponse<String> noDatastore = mutate("apply", ROOT, SPEC + "AssignDrpSpec",
            "{\"defaultProfile\": {\"uniqueId\": \"pol-552\"}, \"datastores\": []}");

      // Before the assignment Silver (pol-552) is the datastore's default and its namespace
      // policy.
      assertTrue(defaults.contains("\"defaultRequirementProfile\":{\"profile\":{\"profileId\":{\"uniqueId\":\"pol-552\"}")
            && defaults.contains("{\"label\":\"Default storage policy\",\"value\":\"Silver\"}")
            && defaults.contains("{\"label\":\"First class disk namespace policy\",\"value\":\"Silver\"}"), defaults);
      assertEquals(200, assigned.statusCode(), assigned.body());
      assertEquals(200, namespace.statusCode(), namespace.body());
      // without datastores nothing is assigned and no error is given
      assertEquals("{}", noDatastore.body());
      String journal = journalSince(mark);
      assertTrue(journal.contains("assignDefaultRequirementProfile [{\"uniqueId\":\"pol-551\"},[{\"hubType\":\"Datastore\","
            + "\"hubId\":\"datastore-551\"}]]") && !journal.contains("{\"uniqueId\":\"pol-552\"},[]"), journal);
      assertTrue(journal.contains("updateVStorageInfrastructureObjectPolicy [{\"datastore\":{\"type\":\"Datastore\","
            + "\"value\":\"datastore-551\"")
            && journal.contains("\"profile\":[{\"_type\":\"vim.vm.DefinedProfileSpec\",\"profileId\":\"pol-551\"}]"), journal);
   }

   @Test
   void placesByTagsAndFindsTheVmsOfAPolicy() throws Exception {
      // The first property lists placement results, the second the compatible datastores by
      // reference and display name.
      String compatible = properties(GOLD, "spbmCompatibleResultsForProfile,storagePolicy:profileCompatibleDatastores");
      String vms = list("VirtualMachine", "vmsForStorageProfileFilter", GOLD);
      String templates = list("VirtualMachine", "vmTemplatesForStorageProfileFilter", GOLD);
      // a VM is no policy: the policy's VMs are not looked for
      String ofVm = list("VirtualMachine", "vmsForStorageProfileFilter", VM);

      assertTrue(compatible.contains("{\"storageContainer\":\"" + DATASTORE + "\"}")
            && compatible.contains("The datastore does not satisfy the policy.")
            && compatible.contains("{\"mor\":\"" + DATASTORE + "\",\"displayName\":\"gold-ds-551\""), compatible);
      assertTrue(vms.contains("\"policy-vm-551\""), vms);
      // No template uses Gold, so the filter answers an empty JSON array.
      assertEquals("[]", templates);
      assertEquals("[]", ofVm);
   }

   @Test
   void showsTheReplicationGroupsOfAVmAndItsDisks() throws Exception {
      String groups = properties(VM, "vmReplicationGroupAssignments");

      // One assignment for the VM and one for its disk, whose object id joins the VM id and disk
      // key 2000.
      assertTrue(groups.contains("{\"vmObjectId\":\"vm-551\",\"replicationGroup\":{\"id\":{\"faultDomainId\":"
            + "{\"id\":\"fd-551\"},\"deviceGroupId\":{\"id\":\"rg-551\"}}}}") && groups.contains("\"vmObjectId\":\"vm-551:2000\""),
            groups);
   }

   @Test
   void checksTheComplianceOfAPolicyAndReappliesIt() throws Exception {
      long mark = mark();

      // The compliance result is expected to be reported per disk (vm-551:2000).
      HttpResponse<String> checked = mutate("apply", GOLD, SPEC + "CheckProfileComplianceSpec", "{}");
      // a policy that no VM or disk uses: nothing is checked
      HttpResponse<String> unused = mutate("apply", "urn:vri:PbmRequirementStorageProfile:pol-553:STORAGE" + GUID,
            SPEC + "CheckProfileComplianceSpec", "{}");
      // serverUuid is the bare server id, GUID without its leading colon.
      HttpResponse<String> reapplied = mutate("apply", GOLD, SPEC + "ProfileReapplySpec",
            "{\"entities\": [{\"objectType\": \"virtualMachine\", \"key\": \"vm-551\", \"serverUuid\": \"" + GUID.substring(1) + "\"}]}");

      assertTrue(checked.body().contains("\"key\":\"vm-551:2000\"") && checked.body().contains("\"complianceStatus\":\"compliant\""),
            checked.body());
      assertEquals(200, unused.statusCode(), unused.body());
      // The body has no result field when nothing was checked.
      assertFalse(unused.body().contains("result"), unused.body());
      assertEquals(200, reapplied.statusCode(), reapplied.body());
      String journal = journalSince(mark);
      // The second condition requires that the journal has no call whose argument list ends with
      // pol-553's id followed by "->".
      assertTrue(journal.contains("complianceManager checkCompliance [[{\"objectType\":\"virtualDiskId\",\"key\":\"vm-551:2000\"")
            && !journal.contains("{\"uniqueId\":\"pol-553\"}] ->"), journal);
      assertTrue(journal.contains("applyAssociated [[{\"objectType\":\"virtualMachine\",\"key\":\"vm-551\""), journal);
   }

   @Test
   @SuppressWarnings("unchecked")
   void logsOutThePolicyServicesAtTheEndOfTheSession() throws Exception {
      // A second client with its own login, so its logout does not end the shared _browser
      // session.
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);
      // initSession returns the clientId that SessionUtil keys this session's data by.
      String clientId = new ObjectMapper().readTree(TestServer.userSession(browser, _server, "initSession").body())
            .at("/userSession/clientId").asText();
      TestServer.send(browser, _server, "GET", "/data/properties/" + GOLD + "?properties=name", null);
      // the session's policy services, which the reading above opened, note their logout
      List<String> loggedOut = new CopyOnWriteArrayList<>();
      // replaceAll swaps each cached service for a proxy that records the method name and then
      // forwards the call, so only calls made after this point are recorded.
      Map<String, PbmService> services = (Map<String, PbmService>) SessionUtil.getData(
            "com.vmware.vsphere.client.spbm.util.PBM_SERVICE_MAP", clientId);
      services.replaceAll((key, service) -> (PbmService) Proxy.newProxyInstance(PbmService.class.getClassLoader(),
            new Class<?>[] { PbmService.class }, (proxy, method, args) -> {
               loggedOut.add(method.getName());
               return method.invoke(service, args);
            }));

      TestServer.send(browser, _server, "GET", "/logout", null);

      // Logout must reach the services as exactly one logout call and no other method.
      assertEquals(Arrays.asList("logout"), loggedOut);
   }

   @Test
   void keepsTheServiceOfTheSessionItIsAskedForInThatSession() throws Exception {
      // clientId of the shared signed-in session, used to find that user's linked-server registry.
      String clientId = new ObjectMapper().readTree(TestServer.userSession(_browser, _server, "initSession").body())
            .at("/userSession/clientId").asText();
      // a session that the calling thread is not in, connected to the manager server as the user is
      Map<String, Object> attributes = new HashMap<>();
      HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> method.getName().equals("getAttribute")
                  ? attributes.get(args[0])
                  : method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
      // Copying the registry lets getService connect with this session as the signed-in user
      // would.
      SessionUtil.setData(LinkedVcGroupRegistryImpl.SESSION_KEY,
            VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId), session);
      // Every method of this service returns null; only its identity is compared.
      PbmService service = (PbmService) Proxy.newProxyInstance(PbmService.class.getClassLoader(),
            new Class<?>[] { PbmService.class }, (proxy, method, args) -> null);

      // The factory ignores the server it is given and returns the fixed proxy.
      PbmService got = PbmSessionUtil.getService(GUID.substring(1), session, vcService -> service);

      assertSame(service, got);
      // containsValue checks that the service was cached without depending on the key the map
      // uses.
      assertTrue(((Map<?, ?>) SessionUtil.getData("com.vmware.vsphere.client.spbm.util.PBM_SERVICE_MAP", session))
            .containsValue(service));
   }

   /**
    * Builds a ProfileCreateSpec body with the root folder, STORAGE resource type and REQUIREMENT
    * category, inserting constraints as raw JSON; create("Bronze", ...) gives the description
    * "Bronze policy" that the journal check expects.
    */
   private static String create(String name, String constraints) {
      return "{\"vcRootFolder\": \"" + ROOT + "\", \"spec\": {\"name\": \"" + name + "\", \"description\": \"" + name
            + " policy\", \"resourceType\": {\"resourceType\": \"STORAGE\"},"
            + " \"category\": \"REQUIREMENT\", \"constraints\": " + constraints + "}}";
   }

   /**
    * A DefinedProfileSpec naming one policy id, used both for the VM home and for disks.
    */
   private static String profile(String id) {
      return "{\"_type\": \"com.vmware.vim.binding.vim.vm.DefinedProfileSpec\", \"profileId\": \"" + id + "\"}";
   }

   /**
    * Asserts a 200 and returns the raw body, so callers match JSON text rather than nodes.
    */
   private static String properties(String id, String names) throws Exception {
      HttpResponse<String> response = get("/data/properties/" + id + "?properties=" + encode(names));
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   /**
    * Lists the names of model objects chosen by a filter relative to one encoded object id;
    * asserts a 200 and returns the raw body.
    */
   private static String list(String model, String filter, String object) throws Exception {
      HttpResponse<String> response = get("/data/list?model=" + model + "&properties=name&filter=" + filter
            + "&object=" + encode(object));
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   private static HttpResponse<String> get(String path) throws Exception {
      return TestServer.send(_browser, _server, "GET", path, null);
   }

   /**
    * The body is posted as application/json; an empty target yields only the spec parameter.
    */
   private static HttpResponse<String> mutate(String operation, String target, String spec, String body)
         throws Exception {
      // The spec name is appended unencoded, e.g. add with an empty target gives
      // /mutation/add?spec=com.vmware.vsphere.client.spbm.spec.ProfileCreateSpec.
      String query = target.isEmpty() ? "?spec=" + spec : "?target=" + encode(target) + "&spec=" + spec;
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + query, body,
            "Content-Type", "application/json");
   }

   private static String encode(String text) {
      return URLEncoder.encode(text, StandardCharsets.UTF_8);
   }

   /**
    * Byte size of the journal before a test acts, or 0 when the file does not exist yet.
    */
   private static long mark() throws Exception {
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   /**
    * Decodes only the bytes after mark as UTF-8; for example, with mark 1200 and a 1500-byte file
    * it returns the last 300 bytes.
    */
   private static String journalSince(long mark) throws Exception {
      byte[] all = Files.readAllBytes(_journal);
      return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
   }
}
