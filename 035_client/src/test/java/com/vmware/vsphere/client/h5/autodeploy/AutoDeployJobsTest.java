/*
 * Drives the auto deploy, image builder and API explorer routes of a WebClientServer, signed in
 * once through one shared HttpClient. start launches an AutoDeployUploadStandIn, makes the file it
 * was given the JVM trust store, and points the server's upload URL at it, all before the server
 * starts. Most tests read data through properties or related (GET /data/properties) and change it
 * through mutate (POST /mutation/{operation} with a spec class built from AD). They then check the
 * calls the server made in the part of the journal appended since a size taken by journalSize.
 * Object ids are built by id, and ids in URL paths go through path so that their escapes survive.
 */
package com.vmware.vsphere.client.h5.autodeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.rbd.standin.AutoDeployUploadStandIn;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.h5.autodeploy.connection.http.impl.HttpClientConfigFactoryImpl;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The auto deploy and image builder jobs (035) and the developer center's API explorer (036) through
 * the running server, as a signed-in user calls them: the parts' properties and relations, their
 * mutations, whose calls to the auto deploy and image builder services are read from the stand-in's
 * journal (objects of stubs/inventory/035_client.json), and their routes.
 */
class AutoDeployJobsTest {
   /**
    * Server guid that ends every id from id(), and the guid part of the imagebuilder ids below.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /**
    * For example, ROOT is "urn:vmomi:Folder:group-d1:" followed by GUID.
    */
   private static final String ROOT = id("Folder:group-d1");
   private static final String HOST = id("HostSystem:host-12");
   /**
    * Prefix that mutate puts before each short spec name; for example, "depot.RemoveDepotSpec"
    * becomes the full class name.
    */
   private static final String AD = "com.vmware.vsphere.client.h5.autodeploy.";
   /** the depot https://localhost/depot/index.xml, and its image profile without tools */
   private static final String DEPOT_URL = "aHR0cHM6Ly9sb2NhbGhvc3QvZGVwb3QvaW5kZXgueG1s";
   /**
    * The type's colon is escaped as %3A, then the guid and DEPOT_URL follow, each after its own
    * colon.
    */
   private static final String DEPOT = "urn:vri:imagebuilder%3ADepot:" + GUID + ":" + DEPOT_URL;
   private static final String CUSTOM_DEPOT = "urn:vri:imagebuilder%3ADepot:" + GUID + ":Y3VzdG9tOi8vc3RhbmRpbi1jdXN0b20";
   /**
    * A profile id is its depot's id followed by the profile key.
    */
   private static final String PROFILE = "urn:vri:imagebuilder%3AImageProfile:" + GUID + ":" + DEPOT_URL + ":profile-352";
   /**
    * A JSON array holding one package id, whose last part is the literal text null.
    */
   private static final String VIBS = "[\"urn:vri:imagebuilder%3AVibPackage:" + GUID + ":vib-esx-base-351:null\"]";

   /**
    * One mapper for all tests, used to parse answer bodies and to read results such as created
    * ids.
    */
   private static final ObjectMapper JSON = new ObjectMapper();
   private static AutoDeployUploadStandIn _uploadStandIn;
   /**
    * Folder into which AutoDeployUploadStandIn writes the bodies it receives; the first one is
    * upload-1.
    */
   private static Path _uploads;
   private static WebClientServer _server;
   private static HttpClient _browser;
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // Key file handed to AutoDeployUploadStandIn and then used as the JVM trust store.
      Path trustStore = Files.createTempFile("autodeploy-upload-standin", ".jks");
      _uploads = Files.createTempDirectory("autodeploy-uploads");
      _uploadStandIn = new AutoDeployUploadStandIn(0, trustStore, _uploads);
      _uploadStandIn.start();
      // the server trusts the upload endpoint's certificate by its trust store (KeystoreService)
      System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
      Properties settings = TestServer.settings();
      // The upload route forwards to this URL on the free port the upload server reported.
      settings.setProperty("system.autodeploy.upload.standin.url", "https://localhost:" + _uploadStandIn.getPort() + "/upload");
      _server = new WebClientServer(settings);
      _server.start();
      // The path comes straight from the system property, so the run must define
      // vmomi.standin.journal.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // This one session is shared by every test.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
      // The server stops before the upload server it forwards to.
      _uploadStandIn.stop();
   }

   @Test
   void addsChecksRemovesAndValidatesSoftwareDepots() throws Exception {
      // Read before the mutations, so the indices checked below refer to the depots as first
      // listed.
      JsonNode depots = related(ROOT, "imageBuilderDepots", "imagebuilder:Depot", "name,depotType");
      // Taken after the reads, so the journal check sees only the calls the mutations made.
      long before = journalSize();
      String online = mutate("add", null, "depot.AddOnlineDepotSpec", "{\"vcGuid\": \"" + GUID
            + "\", \"depotIndexUrl\": \"https://localhost/depot2/index.xml\", \"name\": \"online-2\"}").body();
      // Same index URL as the add above, but with the name of an existing depot, which is refused.
      String taken = mutate("add", null, "depot.AddOnlineDepotSpec", "{\"vcGuid\": \"" + GUID
            + "\", \"depotIndexUrl\": \"https://localhost/depot2/index.xml\", \"name\": \"standin-online\"}").body();
      // A user depot's id is built from its name, so the name "c" decides the id asserted below.
      String custom = mutate("add", null, "depot.AddUserDepotSpec", "{\"vcGuid\": \"" + GUID + "\", \"name\": \"c\"}").body();
      String zip = mutate("add", null, "depot.AddZipDepotSpec", "{\"vcGuid\": \"" + GUID + "\", \"activationId\": \"zip-depot-351\"}").body();
      // An activationId with no zip task behind it, whose answer carries an error.
      String noZipTask = mutate("add", null, "depot.AddZipDepotSpec", "{\"vcGuid\": \"" + GUID + "\", \"activationId\": \"zip-depot-352\"}").body();
      // The update check shows up as updateDepot and the removal as disconnect, both naming the
      // depot.
      mutate("apply", DEPOT, "depot.DepotCheckUpdateSpec", "{}");
      mutate("remove", DEPOT, "depot.RemoveDepotSpec", "{}");
      // A depot key that does not exist gives "Depot cannot be found".
      String unknown = mutate("remove", "urn:vri:imagebuilder%3ADepot:" + GUID + ":bm9uZQ", "depot.RemoveDepotSpec", "{}").body();
      String validName = mutate("validate", null, "depot.ValidateDepotNameSpec", "{\"depotName\": \"new\", \"vcServerGuid\": \"" + GUID + "\"}").body();

      assertEquals("standin-online", depots.at("/1/properties/name").asText(), depots.toString());
      assertEquals("zip", depots.at("/2/properties/depotType").asText());
      String journal = journalSince(before);
      assertTrue(journal.contains("DepotManager:ib-depot-manager connect [{\"name\":\"online-2\""), journal);
      assertTrue(taken.contains("A software depot named standin-online already exists."), taken);
      assertFalse(online.contains("error"), online);
      // the user depot of that name
      assertTrue(custom.contains("urn:vri:imagebuilder%3ADepot:" + GUID + ":Y3VzdG9tOi8vYw"), custom);
      assertTrue(zip.contains("\"result\":\"zip:/var/lib/rbd/standin-offline.zip?index.xml\""), zip);
      assertTrue(noZipTask.contains("error"), noZipTask);
      assertTrue(journal.contains("DepotManager:ib-depot-manager updateDepot [{\"name\":\"standin-online\""), journal);
      assertTrue(journal.contains("DepotManager:ib-depot-manager disconnect [{\"name\":\"standin-online\""), journal);
      assertTrue(unknown.contains("Depot cannot be found"), unknown);
      assertEquals("{\"result\":true}", validName);
   }

   @Test
   void comparesTwoImageProfilesEachWayRound() throws Exception {
      // The profile that still has tools; PROFILE is the one without them.
      String standard = PROFILE.replace("profile-352", "profile-351");
      String spec = "{\"_type\": \"com.vmware.vsphere.client.h5.autodeploy.imageProfile.CompareImageProfileSpec\","
            + " \"comparedImageProfileRef\": \"%s\", \"resultVibPackagesPropertyNames\": [\"name\"]}";
      // Compared against the profile without tools, that profile's missing package shows as
      // REMOVED in the middle; the reverse comparison shows it as ADDED at the end.
      JsonNode fewer = properties(standard, "comparisonResult", String.format(spec, PROFILE)).get("comparisonResult");
      JsonNode more = properties(PROFILE, "comparisonResult", String.format(spec, standard)).get("comparisonResult");
      // the mistake: no package properties to give
      HttpResponse<String> noNames = get("/data/properties/" + path(standard) + "?properties=comparisonResult&parameters="
            + encode("[{\"propertyName\": \"comparisonResult\", \"parameter\": " + String.format(spec, PROFILE)
                  .replace(", \"resultVibPackagesPropertyNames\": [\"name\"]", "") + "}]"));

      assertEquals("ESXi-standin-standard", fewer.get("referenceImageProfileName").asText(), fewer.toString());
      assertEquals("ESXi-standin-no-tools", fewer.get("comparedImageProfileName").asText());
      assertEquals("[IDENTICAL, REMOVED, IDENTICAL]", types(fewer), fewer.toString());
      assertEquals("tools-light", fewer.at("/elements/1/referenceVibPackage/name").asText());
      assertEquals("[IDENTICAL, IDENTICAL, ADDED]", types(more), more.toString());
      assertTrue(noNames.body().contains("The VIB package properties to return are missing."), noNames.body());
   }

   /**
    * Joins each element's type into one string, for example "[IDENTICAL, REMOVED, IDENTICAL]".
    */
   private static String types(JsonNode comparison) {
      List<String> types = new ArrayList<>();
      comparison.get("elements").forEach(element -> types.add(element.get("type").asText()));
      return types.toString();
   }

   @Test
   void createsEditsMovesExportsAndDeletesImageProfiles() throws Exception {
      // The first profile listed is not editable; the second is the one without tools.
      JsonNode profiles = related(DEPOT, "imageProfiles", "imagebuilder:ImageProfile", "name,isEditable");
      String fields = "\"name\": \"ESXi-new\", \"vendor\": \"me\", \"acceptanceLevel\": \"partner\", \"vibList\": " + VIBS;
      long before = journalSize();
      // The profile is created in the custom depot, and its id is taken from the result for the
      // edit that follows.
      String created = mutate("add", null, "imageProfile.CreateImageProfileSpec", "{" + fields + ", \"depot\": \"" + CUSTOM_DEPOT + "\"}").body();
      // the profile added, renamed by an edit: its depot lists it under the new name alone
      String edited = mutate("apply", JSON.readTree(created).get("result").asText(), "imageProfile.EditImageProfileSpec",
            "{" + fields.replace("ESXi-new", "ESXi-renamed") + "}").body();
      // After the rename, only the new name is listed.
      JsonNode inCustom = related(CUSTOM_DEPOT, "imageProfiles", "imagebuilder:ImageProfile", "name");
      // profile-999 exists in no depot, so the edit answers "The object was not found."
      String unknown = mutate("apply", PROFILE.replace("profile-352", "profile-999"), "imageProfile.EditImageProfileSpec", "{" + fields + "}").body();
      // The moved profile keeps its key, profile-352, under the target depot's id.
      String moved = mutate("apply", PROFILE, "imageProfile.MoveProfileSpec", "{\"targetDepot\": \"" + CUSTOM_DEPOT + "\"}").body();
      String iso = mutate("apply", PROFILE, "imageProfile.ExportImageProfileSpec", "{\"exportedImageType\": \"ISO\"}").body();
      String noType = mutate("apply", PROFILE, "imageProfile.ExportImageProfileSpec", "{}").body();
      String deleted = mutate("remove", PROFILE, "imageProfile.DeleteImageProfileSpec", "{}").body();
      // vcRef scopes the check; an existing profile name gives false, and an unused one gives
      // true.
      String nameTaken = mutate("validate", null, "imageProfile.ImageProfileNameValidateSpec",
            "{\"name\": \"ESXi-standin-no-tools\", \"vcRef\": \"" + ROOT + "\"}").body();
      String nameFree = mutate("validate", null, "imageProfile.ImageProfileNameValidateSpec",
            "{\"name\": \"ESXi-free\", \"vcRef\": \"" + ROOT + "\"}").body();

      assertEquals("ESXi-standin-no-tools", profiles.at("/1/properties/name").asText(), profiles.toString());
      assertFalse(profiles.at("/0/properties/isEditable").asBoolean());
      String journal = journalSince(before);
      assertTrue(journal.contains("DepotManager:ib-depot-manager addProfile [{\"name\":\"ESXi-new\""), journal);
      assertTrue(created.contains("\"result\":\"urn:vri:imagebuilder%3AImageProfile:"), created);
      assertTrue(edited.contains("\"result\":true"), edited);
      assertEquals("[ESXi-renamed]", inCustom.findValuesAsText("name").toString(), inCustom.toString());
      assertTrue(unknown.contains("The object was not found."), unknown);
      assertTrue(journal.contains("moveImageProfile [\"profile-352\",{\"name\":\"standin-custom\""), journal);
      assertTrue(moved.contains("Y3VzdG9tOi8vc3RhbmRpbi1jdXN0b20:profile-352\"}"), moved);
      assertTrue(iso.contains("ESXi-standin-no-tools.iso") && journal.contains("ImageBuilder:ib-image-builder createIso"), iso);
      assertTrue(noType.contains("NullPointerException"), noType);
      assertTrue(deleted.contains("\"result\":true") && journal.contains("removeProfile [\"profile-352\"]"), deleted);
      assertEquals("{\"result\":false}", nameTaken);
      assertEquals("{\"result\":true}", nameFree);
   }

   @Test
   void createsNoImageProfileWhosePackagesCannotBeRead() throws Exception {
      // a package of another server, which the session has no connection to
      String vibs = VIBS.replace(GUID, "11111111-1111-1111-1111-111111111111");
      long before = journalSize();
      String created = mutate("add", null, "imageProfile.CreateImageProfileSpec", "{\"name\": \"ESXi-unread\", \"vendor\": \"me\","
            + " \"acceptanceLevel\": \"partner\", \"vibList\": " + vibs + ", \"depot\": \"" + CUSTOM_DEPOT + "\"}").body();

      assertTrue(created.contains("Unable to retrieve software packages"), created);
      // The failed lookup of the packages happens before any call, so no addProfile for this name
      // reaches the journal.
      assertFalse(journalSince(before).contains("addProfile [{\"name\":\"ESXi-unread\""));
   }

   @Test
   void listsTheVibPackagesOfADepot() throws Exception {
      JsonNode vibs = related(DEPOT, "vibPackages", "imagebuilder:VibPackage", "name,version,acceptanceLevel");
      // An unknown package key answers with "The object was not found."
      HttpResponse<String> unknown = get("/data/properties/" + path("urn:vri:imagebuilder%3AVibPackage:" + GUID + ":vib-999:null")
            + "?properties=name");
      // those of an image profile (without tools), and of a profile that no depot holds
      JsonNode ofProfile = related(PROFILE, "vibPackages", "imagebuilder:VibPackage", "name");
      // The same relation query as the one related builds, but sent with get, because it is
      // expected to fail.
      HttpResponse<String> noProfile = get("/data/properties/" + path(PROFILE.replace("profile-352", "profile-999"))
            + "?relation=vibPackages&targetType=" + encode("imagebuilder:VibPackage") + "&properties=name");

      assertEquals(3, vibs.size(), vibs.toString());
      assertEquals("[esx-base, nic-driver]", ofProfile.findValuesAsText("name").toString(), ofProfile.toString());
      assertTrue(noProfile.body().contains("The VIB packages of the image profile profile-999 were not found."),
            noProfile.body());
      assertEquals("esx-base", vibs.at("/0/properties/name").asText());
      assertEquals("8.0.0-1.0.351", vibs.at("/0/properties/version").asText());
      assertTrue(unknown.body().contains("The object was not found."), unknown.body());
   }

   @Test
   void createsEditsActivatesAndDeletesDeployRulesAndTestsCompliance() throws Exception {
      // The rule that is edited, activated and then destroyed below.
      String rule = id("Rule:rule-352");
      JsonNode rules = related(ROOT, "autoDeployRules", "rbd1:Rule", "name,isActive,imageProfileName,locationName");
      String pattern = "\"patternList\": [{\"attribute\": \"vendor\", \"type\": \"string\", \"pattern\": \"X\"}]";
      long before = journalSize();
      String created = mutate("add", null, "rule.CreateRuleSpec", "{\"vcServerGuid\": \"" + GUID + "\", \"name\": \"new-rule\", "
            + pattern + ", \"pxeProfile\": \"" + id("PxeProfile:pxe-351") + "\"}").body();
      // The name differs from "new-rule" only in case.
      String name = "{\"vcServerGuid\": \"" + GUID + "\", \"ruleName\": \"NEW-RULE\"";
      String taken = mutate("validate", null, "rule.ValidateRuleNameSpec", name + "}").body();
      // Passing the created rule's own reference excludes that rule from the name check.
      String own = mutate("validate", null, "rule.ValidateRuleNameSpec", name + ", \"ruleReference\": \""
            + JSON.readTree(created).get("result").asText() + "\"}").body();
      mutate("apply", rule, "rule.EditRuleContentsSpec", "{\"name\": \"renamed\", " + pattern + ", \"hostLocation\": \""
            + id("Folder:group-h4") + "\"}");
      // Without hostLocation or another item, the edit is refused.
      String noItem = mutate("apply", rule, "rule.EditRuleContentsSpec", "{\"name\": \"renamed\", " + pattern + "}").body();
      mutate("apply", id("Rule:rule-351"), "rule.RecreateRuleSpec", "{}");
      mutate("apply", ROOT, "rule.ActivateRulesSpec", "{\"rulesToActivate\": [\"" + rule + "\"]}");
      // With no rulesToActivate, the activation is refused before anything is applied.
      String noRules = mutate("apply", ROOT, "rule.ActivateRulesSpec", "{}").body();
      mutate("remove", rule, "rule.DeleteRuleSpec", "{}");
      // Compliance comes back under "result": the flag and the host's current image profile name.
      JsonNode compliance = JSON.readTree(mutate("validate", null, "host.CheckHostComplianceSpec", "{\"host\": \"" + HOST + "\"}").body());

      assertEquals("standin-vendor-hosts", rules.at("/0/properties/name").asText(), rules.toString());
      assertTrue(rules.at("/0/properties/isActive").asBoolean());
      assertEquals("ESXi-standin-no-tools", rules.at("/1/properties/imageProfileName").asText());
      String journal = journalSince(before);
      // a fresh rule, the one of that name
      assertTrue(created.contains("\"result\":\"urn:vmomi:Rule:standin-rule-")
            && journal.contains("createRuleWithTransform [{\"name\":\"new-rule\"}")
            && journal.contains("findRule [\"new-rule\"] -> {\"type\":\"Rule\",\"value\":\"standin-rule-"), created);
      // its name is taken, whatever the case, but for the rule itself
      assertEquals("{\"result\":false}", taken);
      assertEquals("{\"result\":true}", own);
      assertTrue(journal.contains("Rule:rule-352 updateMetadata [{\"name\":\"renamed\"}]")
            && journal.contains("Rule:rule-352 updateSpecWithTransform"), journal);
      assertTrue(noItem.contains("A rule must contain at least one of the following"), noItem);
      assertTrue(journal.contains("Rule:rule-351 recreateLcmClusterPxeProfile"), journal);
      assertTrue(journal.contains("RuleManager:rbd-rule-manager activate [{\"type\":\"WorkingRuleSet\""), journal);
      assertTrue(noRules.contains("Rules to activate cannot be null."), noRules);
      assertTrue(journal.contains("Rule:rule-352 destroy"), journal);
      assertFalse(compliance.at("/result/isHostCompliant").asBoolean(), compliance.toString());
      assertEquals("ESXi-standin-standard", compliance.at("/result/currentImageProfileName").asText());
   }

   @Test
   void reportsAFailedRemediationOfTheActivatedRules() throws Exception {
      String activated = mutate("apply", ROOT, "rule.ActivateRulesSpec", "{\"rulesToActivate\": [\"" + id("Rule:rule-351")
            + "\"], \"hostsToRemediate\": [\"" + id("HostSystem:host-47") + "\"]}").body();

      assertTrue(activated.contains("The host host-47 is not known to auto deploy."), activated);
   }

   @Test
   void editsAndRemediatesDeployedHostsAndAddsDiscoveredOnes() throws Exception {
      // Read before the edits below change them.
      JsonNode deployed = properties(ROOT, "deployedHosts,nonDeployedHosts");
      long before = journalSize();
      // The call associates PROFILE and dissociates the PXE profile; both show up in the journal.
      mutate("apply", HOST, "host.EditHostImageProfileSpec", "{\"imageProfileToAssociate\": \"" + PROFILE
            + "\", \"imageProfileToDisassociate\": \"" + id("PxeProfile:pxe-352") + "\"}");
      mutate("applyOnMultiEntity", HOST, "host.RemediateHostSpec", "{}");
      // addMulti takes a JSON array of specs; adding to a folder returns host-12, and the journal
      // shows the uuid written to a custom field of that host.
      String added = mutate("addMulti", null, "host.AddDiscoveredHostsSpec", "[{\"hostsToAdd\": [{\"uuid\": \"4c4c-0001\","
            + " \"hostName\": \"lab-esx-01\"}], \"location\": \"" + id("Folder:group-h4") + "\"}]").body();
      // Adding to a cluster returns a newly made host id rather than host-12.
      String toCluster = mutate("addMulti", null, "host.AddDiscoveredHostsSpec", "[{\"hostsToAdd\": [{\"uuid\": \"4c4c-0002\","
            + " \"hostName\": \"lab-esx-02\"}], \"location\": \"" + id("ClusterComputeResource:domain-c46") + "\"}]").body();
      // A host without hostName is refused.
      String noName = mutate("addMulti", null, "host.AddDiscoveredHostsSpec", "[{\"hostsToAdd\": [{\"uuid\": \"4c4c-0001\"}],"
            + " \"location\": \"" + id("Folder:group-h4") + "\"}]").body();
      // Removes the discovered host with that uuid through deleteDiscoveredHosts.
      mutate("apply", ROOT, "host.EditDiscoveredHostsSpec", "{\"hostIds\": [\"4c4c-0001\"]}");

      assertEquals("ESXi-standin-standard", deployed.at("/deployedHosts/0/pxeProfileName").asText(), deployed.toString());
      assertEquals("esx-discovered-01.example.test", deployed.at("/nonDeployedHosts/0/hostName").asText());
      String journal = journalSince(before);
      assertTrue(journal.contains("PxeProfile:pxe-352 dissociateEntities")
            && journal.contains("RuleManager:rbd-rule-manager applyImageProfile [[{\"type\":\"HostSystem\",\"value\":\"host-12\""), journal);
      assertTrue(journal.contains("RuleSet:rbd-live-ruleset bulkRemediateMapping"), journal);
      assertTrue(journal.contains("Folder:group-h4 addStandaloneHost [{\"hostName\":\"lab-esx-01\"")
            && journal.contains("CustomFieldsManager:CustomFieldsManager setField [{\"type\":\"HostSystem\",\"value\":\"host-12\""
            + ",\"serverGuid\":\"" + GUID + "\"},351,\"uuid=4c4c-0001\"]"), journal);
      assertTrue(added.contains("\"result\":\"" + HOST + "\""), added);
      assertTrue(toCluster.contains("\"result\":\"urn:vmomi:HostSystem:standin-hostsystem-"), toCluster);
      assertTrue(noName.contains("The host name cannot be null."), noName);
      assertTrue(journal.contains("HostOps:rbd-host-ops deleteDiscoveredHosts [[\"4c4c-0001\"]]"), journal);
   }

   @Test
   void reportsTheFailedTaskOfAHostAddedToACluster() throws Exception {
      // Here the cluster add fails, and the task's fault text is passed on in the answer.
      String added = mutate("addMulti", null, "host.AddDiscoveredHostsSpec", "[{\"hostsToAdd\": [{\"uuid\": \"4c4c-0003\","
            + " \"hostName\": \"lab-esx-03\"}], \"location\": \"" + id("ClusterComputeResource:domain-c46") + "\"}]").body();

      assertTrue(added.contains("AlreadyConnected: The host lab-esx-03 is already connected."), added);
   }

   @Test
   void readsPxeProfilesAndTheHostsImageProfile() throws Exception {
      JsonNode pxe = properties(id("PxeProfile:pxe-351"), "name");
      JsonNode host = properties(HOST, "associatedImageProfile,associatedImageProfileName");
      // An unknown PXE profile answers with ManagedObjectNotFound.
      HttpResponse<String> unknown = get("/data/properties/" + id("PxeProfile:pxe-999") + "?properties=name");

      assertEquals("ESXi-standin-standard", pxe.get("name").asText(), pxe.toString());
      assertEquals(id("PxeProfile:pxe-351"), host.get("associatedImageProfile").asText(), host.toString());
      assertEquals("ESXi-standin-standard", host.get("associatedImageProfileName").asText());
      assertTrue(unknown.body().contains("ManagedObjectNotFound"), unknown.body());
   }

   @Test
   void uploadsListsAndDeletesScriptBundles() throws Exception {
      // a gzip tar archive of one script, firstboot-dns.sh
      String bundle = "H4sIAAAAAAACA+3NsQrCMAAE0Mx+heKsTQql32Mp0i4tNPH/jS6Cu4L43nLHLXedt1yGdS2nccnnPIUP"
            + "iFXfdc+s3jPG1L76Y08p9m3Yx/AFt1wuW70P/+l4aIZ5afK0CwAAAAAAAAAAAPyQO1tKuwcAKAAA";
      // The same body is sent twice; the second upload is refused because the name already exists.
      String upload = "{\"scriptBundleName\": \"bundle-2\", \"fileContent\": \"" + bundle + "\", \"vcRootFolder\": \""
            + ROOT + "\"}";
      long before = journalSize();
      String uploaded = mutate("add", null, "scriptBundle.UploadScriptBundleSpec", upload).body();
      String again = mutate("add", null, "scriptBundle.UploadScriptBundleSpec", upload).body();
      // A query spec with retrieveScripts set lists each bundle's script names.
      JsonNode bundles = properties(ROOT, "autoDeployVcScriptBundles", "{\"_type\": \"" + AD
            + "scriptBundle.ScriptBundleQuerySpec\", \"retrieveScripts\": true}");
      mutate("remove", id("ScriptBundle:bundle-351"), "scriptBundle.DeleteScriptBundleSpec", "{}");

      String journal = journalSince(before);
      assertFalse(uploaded.contains("error"), uploaded);
      assertTrue(journal.contains("ScriptManager:rbd-script-manager createScriptBundle [{\"name\":\"bundle-2\"},"
            + "{\"scripts\":[\"firstboot-dns.sh\"]}]"), journal);
      assertTrue(again.contains("A script bundle named bundle-2 already exists."), again);
      assertEquals("standin-firstboot", bundles.at("/autoDeployVcScriptBundles/0/name").asText(), bundles.toString());
      assertEquals("firstboot-ntp.sh", bundles.at("/autoDeployVcScriptBundles/0/scripts/1").asText());
      assertTrue(journal.contains("ScriptManager:rbd-script-manager removeScriptBundle [\"standin-firstboot\"]"), journal);
   }

   @Test
   void readsAddsAndRemovesProxyServers() throws Exception {
      JsonNode proxies = properties(ROOT, "autoDeployProxyServers");
      long before = journalSize();
      mutate("add", null, "proxyServer.AddProxyServerSpec", "{\"serverGuid\": \"" + GUID + "\", \"address\": \"http://localhost:3129\"}");
      // Without an address, the answer is an empty object and no addProxyServer call is made.
      String noAddress = mutate("add", null, "proxyServer.AddProxyServerSpec", "{\"serverGuid\": \"" + GUID + "\"}").body();
      mutate("apply", ROOT, "proxyServer.RemoveProxyServerSpec", "{\"address\": \"http://localhost:3128\"}");

      assertEquals("http://localhost:3128", proxies.at("/autoDeployProxyServers/proxyServers/0/address").asText(), proxies.toString());
      String journal = journalSince(before);
      assertTrue(journal.contains("ProxyServerList:rbd-proxy-servers addProxyServer [\"http://localhost:3129\"]"), journal);
      assertEquals("{}", noAddress);
      assertFalse(journal.contains("addProxyServer [null]"), journal);
      assertTrue(journal.contains("ProxyServerList:rbd-proxy-servers deleteProxyServerByAddress [\"http://localhost:3128\"]"), journal);
   }

   @Test
   void uploadsADepotFileToTheAutoDeployService() throws Exception {
      // The activationId the form must carry comes from this property.
      JsonNode params = properties(ROOT, "uploadDepotParamsData").get("uploadDepotParamsData");
      // A multipart body built by hand with boundary b and CRLF line ends, holding the
      // activationId field and then the file.
      String form = "--b\r\nContent-Disposition: form-data; name=\"activationId\"\r\n\r\n" + params.get("activationId").asText()
            + "\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"depot.zip\"\r\n\r\nPK-zip\r\n--b--\r\n";
      HttpResponse<String> uploaded = TestServer.send(_browser, _server, "POST", "/autodeploy/upload?vc_service_guid=" + GUID, form,
            "Content-Type", "multipart/form-data; boundary=b");

      assertEquals(200, uploaded.statusCode(), uploaded.body());
      assertEquals("File uploaded successfully.", uploaded.body());
      // The upload server received the form byte for byte as it was sent.
      assertEquals(form, new String(Files.readAllBytes(_uploads.resolve("upload-1")), StandardCharsets.UTF_8));
   }

   @Test
   void refusesUploadsItCannotForward() throws Exception {
      HttpResponse<String> read = get("/autodeploy/upload");
      // Without vc_service_guid, no upload URL can be found, so the answer is a 500.
      HttpResponse<String> noServer = TestServer.send(_browser, _server, "POST", "/autodeploy/upload", "zip");
      HttpResponse<String> refused = TestServer.send(_browser, _server, "POST", "/autodeploy/upload?vc_service_guid=" + GUID, "");

      assertEquals(404, read.statusCode());
      assertEquals("GET requests not supported.", read.body());
      assertEquals(500, noServer.statusCode());
      assertEquals("Failed to retrieve url.", noServer.body());
      // the service's answer to an upload it refuses (an empty one) is passed on
      assertEquals(500, refused.statusCode());
      assertEquals("Bad Request", refused.body());
   }

   @Test
   void readsTheAutoDeployConfiguration() throws Exception {
      JsonNode config = properties(ROOT, "autoDeployConfiguration,autoDeployConfig,autodeployServiceState,imageBuilderServiceState");
      // A guid the session has no connection to.
      HttpResponse<String> otherServer = get("/data/properties/urn:vmomi:Folder:group-d1:11111111-1111-1111-1111-111111111111"
            + "?properties=autoDeployConfiguration");

      assertEquals("https://localhost/vmw/rbd/tftp-boot.zip", config.at("/autoDeployConfiguration/tftpBootZipUrl").asText(), config.toString());
      assertEquals("Boot URL", config.at("/autoDeployConfiguration/settings/2/key").asText());
      assertEquals("2 GB", config.at("/autoDeployConfig/extensionInfo/cacheSize").asText());
      assertTrue(config.at("/autodeployServiceState/isActive").asBoolean() && config.at("/imageBuilderServiceState/isActive").asBoolean());
      assertTrue(otherServer.body().contains("The session has no connection to the server"), otherServer.body());
   }

   @Test
   void listsTheApiEndpointsAndProxiesACallToTheApiGateway() throws Exception {
      HttpResponse<String> endpoints = get("/vapiEndpoints/get");
      // The vapi-endpoint header picks the endpoint; the answer echoes the path, query, body and
      // vcenter that the gateway saw.
      HttpResponse<String> call = TestServer.send(_browser, _server, "POST", "/apiexplorer-proxy/vcenter/vm?filter.names=vm-01",
            "{\"a\": 1}", "vapi-endpoint", "localhost", "Content-Type", "application/json");
      // An endpoint name missing from the list fails with a 500 that names it.
      HttpResponse<String> unknown = TestServer.send(_browser, _server, "GET", "/apiexplorer-proxy/vcenter/vm", null,
            "vapi-endpoint", "nosuchhost");

      assertEquals("[\"localhost\"]", endpoints.body());
      assertEquals(200, call.statusCode(), call.body());
      JsonNode asked = JSON.readTree(call.body());
      assertEquals("/vcenter/vm", asked.get("path").asText());
      assertEquals("vm-01", asked.at("/query/filter.names/0").asText());
      assertEquals("node-1", asked.get("vcenter").asText());
      assertEquals(1, asked.at("/body/a").asInt());
      assertTrue(call.headers().firstValue("used-vmware-api-session-id").isPresent());
      assertEquals(500, unknown.statusCode());
      assertTrue(unknown.body().contains("Unknown endpoint nosuchhost"), unknown.body());
   }

   /** The references a service returns carry its server's guid also with the op id left off, its default. */
   @Test
   void givesReturnedReferencesTheServerGuidWithoutTheOpId() {
      // A proxy whose methods all return GUID, so the config reads GUID as the service's guid.
      VcService vc = (VcService) Proxy.newProxyInstance(VcService.class.getClassLoader(),
            new Class<?>[] { VcService.class }, (proxy, method, args) -> GUID);
      // The supplier given to the factory returns null.
      HttpClientConfiguration config = new HttpClientConfigFactoryImpl(() -> null).getHttpClientConfig(vc);
      InvocationContext call = new InvocationContext(null, null);
      // Prepares the request context on the same InvocationContext that handleReturnVal then gets.
      config.getRequestContextProvider().getRequestContext(call);
      ManagedObjectReference rule = new ManagedObjectReference("Rule", "rule-351");

      // The interceptor sets the server guid on the reference it is given.
      config.getResultInterceptor().handleReturnVal(rule, call);
      assertEquals(GUID, rule.getServerGuid());
   }

   private static JsonNode properties(String object, String properties) throws Exception {
      return properties(object, properties, null);
   }

   /** @param parameter the JSON of the (first) property's parameter, null for none */
   private static JsonNode properties(String object, String properties, String parameter) throws Exception {
      // The parameter is keyed by the whole properties string, so use it with a single property
      // name; for example, "comparisonResult" gets the compare spec.
      String query = "?properties=" + properties;
      if (parameter != null) {
         query += "&parameters=" + encode("[{\"propertyName\": \"" + properties + "\", \"parameter\": " + parameter + "}]");
      }
      // Any answer other than 200 fails here; the "properties" node is returned.
      HttpResponse<String> response = get("/data/properties/" + path(object) + query);
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body()).get("properties");
   }

   private static JsonNode related(String object, String relation, String type, String properties) throws Exception {
      // Asks for the objects of the given type linked to object by relation, with the listed
      // properties of each.
      HttpResponse<String> response = get("/data/properties/" + path(object) + "?relation=" + relation
            + "&targetType=" + encode(type) + "&properties=" + properties);
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body());
   }

   /** @param target null for none */
   private static HttpResponse<String> mutate(String operation, String target, String spec, String body) throws Exception {
      // For example, operation "remove" with spec "depot.RemoveDepotSpec" posts to
      // /mutation/remove?spec= followed by AD and the spec, plus the encoded target when one is
      // given.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + AD + spec
            + (target == null ? "" : "&target=" + encode(target)), body, "Content-Type", "application/json");
   }

   private static HttpResponse<String> get(String path) throws Exception {
      return TestServer.send(_browser, _server, "GET", path, null);
   }

   private static long journalSize() throws Exception {
      // Before the first journaled call the file may not exist yet, and then the size counts as 0.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long size) throws Exception {
      // Reads the whole journal and drops its first size characters.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }

   /** an id in a URL path: its own escapes escaped */
   private static String path(String id) {
      // For example, "imagebuilder%3ADepot" becomes "imagebuilder%253ADepot", so decoding the path
      // once gives back the id unchanged.
      return id.replace("%", "%25");
   }

   private static String encode(String value) {
      // Query values are form-encoded in UTF-8, so a space becomes + and a colon becomes %3A.
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }

   private static String id(String object) {
      // For example, "Rule:rule-351" becomes "urn:vmomi:Rule:rule-351:" followed by GUID.
      return "urn:vmomi:" + object + ":" + GUID;
   }
}
