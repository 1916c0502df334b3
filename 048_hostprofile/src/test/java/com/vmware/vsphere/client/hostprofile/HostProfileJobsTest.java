/*
 * Drives each host-profile job end to end through one server shared by all tests, as one signed-in
 * client: reads go to /data/properties, jobs go as JSON specs to /mutation/{operation}, and
 * exports go to /download. A test checks the HTTP answer and, for calls that the server makes
 * onward, a journal file whose path a system property gives. mark takes the journal size before a
 * job, and journalSince reads only what was written after it, so each test searches its own calls.
 * Refusals are checked as status 500 with the error text in the body.
 */
package com.vmware.vsphere.client.hostprofile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host-profile jobs run through the server as a signed-in user runs them, over the
 * manager-server stand-in's inventory (stubs/inventory/048_hostprofile.json): what they read is
 * answered by it, what they ask the server to do is in its journal.
 */
class HostProfileJobsTest {
   /**
    * Begins with the colon, so type:key + GUID forms the whole URN, as in PROFILE, HOST and
    * CLUSTER below.
    */
   private static final String GUID = ":00000000-0000-0000-0000-000000000001";
   private static final String PROFILE = "urn:vmomi:HostProfile:hostprofile-48" + GUID;
   private static final String HOST = "urn:vmomi:HostSystem:host-48" + GUID;
   private static final String CLUSTER = "urn:vmomi:ClusterComputeResource:domain-c48" + GUID;
   /**
    * Package prefix of the spec classes named in mutate's spec parameter; REMEDIATE adds the
    * h5.remediate subpackage to it.
    */
   private static final String DATA = "com.vmware.vsphere.client.hostprofile.data.";
   private static final String REMEDIATE = DATA + "h5.remediate.";

   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * Read once in start and used by mark and journalSince in every test that checks onward calls.
    */
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      // The path is taken before any job runs; the file need not exist yet, since mark counts a
      // missing journal as empty.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void listsTheProfilesOfTheServerAndShowsTheDetailsOfOne() throws Exception {
      // The profile list is read through the cluster, and its answer must name both profiles of
      // the inventory.
      String list = properties(CLUSTER, "ClusterComputeResource/rootFolderHostProfiles");
      String summary = properties(PROFILE, "hostComplianceSummary");
      String settings = properties(PROFILE, "hostApplyProfileData");
      // "host" of a profile: the hosts among its entities
      String hosts = properties(PROFILE, "HostProfile/doesHostProfileHasAssociatedHosts");

      // Names are matched with their quotes so that neither can match inside a longer name.
      assertTrue(list.contains("\"Base Profile\"") && list.contains("\"Spare Profile\""), list);
      assertTrue(hosts.contains("\"HostProfile/doesHostProfileHasAssociatedHosts\":true"), hosts);
      assertTrue(summary.contains("\"attachedHostCount\":2") && summary.contains("\"nonCompliantHostCount\":1"),
            summary);
      assertTrue(settings.contains("\"propertyName\":\"dnsConfig\"") && settings.contains("\"esx-48\""), settings);
   }

   @Test
   void createsAProfileFromAHostAndRefusesOneWithoutHost() throws Exception {
      long mark = mark();

      // %24 is the escaped $ of the nested class name, needed because mutate puts specClass into
      // the query without encoding it.
      HttpResponse<String> created = mutate("add", "", "com.vmware.vim.binding.vim.profile.host.HostProfile%24HostBasedConfigSpec",
            "{\"name\": \"From esx-48\", \"host\": \"" + HOST + "\"}");
      HttpResponse<String> noHost = mutate("add", "", "com.vmware.vim.binding.vim.profile.host.HostProfile%24HostBasedConfigSpec",
            "{\"name\": \"From nothing\"}");

      assertEquals(200, created.statusCode(), created.body());
      // a new profile of the name given
      String profile = created.body().replaceAll(".*\"result\":\"([^\"]+)\".*", "$1");
      // The new profile is read back by its name, so the server must have stored it and not merely
      // answered with an id.
      assertTrue(profile.startsWith("urn:vmomi:HostProfile:standin-hostprofile-")
            && properties(profile, "name").contains("\"name\":\"From esx-48\""), created.body());
      String journal = journalSince(mark);
      // After createProfile the job sets the reference host on the new profile. split(":") of
      // urn:vmomi:HostProfile:key:guid gives HostProfile at index 2 and the key at 3, the form in
      // which the journal names the object.
      assertTrue(journal.contains("createProfile [{\"_type\":\"vim.profile.host.HostProfile.HostBasedConfigSpec\","
            + "\"name\":\"From esx-48\"")
            && journal.contains(profile.split(":")[2] + ":" + profile.split(":")[3] + " updateReferenceHost"), journal);
      // Without a host the job fails on the server with 500, and the body carries the message.
      assertEquals(500, noHost.statusCode());
      assertTrue(noHost.body().contains("No reference host was given."), noHost.body());
   }

   @Test
   void editsTheSettingsOfAProfileAndRefusesARequiredSettingLeftEmpty() throws Exception {
      // The current settings, read through hostApplyProfileData, become the profileWrapper of the
      // edit spec, so the edit starts from what the server holds.
      String wrapper = new ObjectMapper().readTree(properties(PROFILE, "hostApplyProfileData"))
            .path("properties").path("hostApplyProfileData").path("result").toString();
      // wrapper.substring(1) drops the wrapper's opening brace so that a _type field can come
      // first; the wrapper's own closing brace then ends profileWrapper, and the last brace ends
      // the spec.
      String spec = "{\"name\": \"Base Profile\", \"description\": \"edited\", \"profileWrapper\": {\"_type\": \""
            + DATA + "ProfileWrapper\", " + wrapper.substring(1) + "}";
      long mark = mark();

      // Each variant comes from a text replace on the same spec: apply renames the host value, and
      // the two validations remove the hostName entry or turn its value into a number.
      HttpResponse<String> edited = mutate("apply", PROFILE, DATA + "ProfileConfigSpec",
            spec.replace("\"esx-48\"", "\"esx-48-new\""));
      // Removing the hostName pair together with its trailing comma keeps the JSON valid.
      HttpResponse<String> missing = mutate("validate", PROFILE, DATA + "ProfileConfigSpec",
            spec.replace("{\"key\":\"hostName\",\"value\":\"esx-48\"},", ""));
      // a required setting that holds a value other than text
      HttpResponse<String> number = mutate("validate", PROFILE, DATA + "ProfileConfigSpec",
            spec.replace("\"value\":\"esx-48\"", "\"value\":48"));

      assertEquals(200, edited.statusCode(), edited.body());
      String journal = journalSince(mark);
      assertTrue(journal.contains("HostProfile:hostprofile-48 update") && journal.contains("esx-48-new"), journal);
      assertEquals(500, missing.statusCode());
      assertTrue(missing.body().contains("The required parameter hostName has no value."), missing.body());
      // A number in the required setting still passes validation; only a missing value is refused.
      assertEquals(200, number.statusCode(), number.body());
   }

   @Test
   void duplicatesAProfileAndRefusesOneWithoutSource() throws Exception {
      long mark = mark();

      // The copy names its source profile, a new name and a reference host; the second request
      // leaves out the source.
      HttpResponse<String> copy = mutate("add", "", DATA + "h5.DuplicateHostProfileSpec", "{\"profileRef\": \""
            + PROFILE + "\", \"profileName\": \"Copy of Base\", \"referenceHost\": \"" + HOST + "\"}");
      HttpResponse<String> noSource = mutate("add", "", DATA + "h5.DuplicateHostProfileSpec",
            "{\"profileName\": \"Copy of nothing\"}");

      assertEquals(200, copy.statusCode(), copy.body());
      String journal = journalSince(mark);
      // The copy is created from a CompleteConfigSpec that carries the source's settings, which is
      // why DnsConfigProfile shows up in the call.
      assertTrue(journal.contains("createProfile [{\"_type\":\"vim.profile.host.HostProfile.CompleteConfigSpec\","
            + "\"name\":\"Copy of Base\"")
            && journal.contains("\"DnsConfigProfile\""), journal);
      assertEquals(500, noSource.statusCode());
      assertTrue(noSource.body().contains("No host profile was given."), noSource.body());
   }

   @Test
   void attachesAndDetachesHostsAndClusters() throws Exception {
      long mark = mark();

      // hostprofile-49 and host-49 are a second profile and host; hostprofile-77 is an id the
      // inventory lacks.
      HttpResponse<String> attach = mutate("apply", "urn:vmomi:HostProfile:hostprofile-49" + GUID,
            DATA + "AttachEntitiesSpec", "{\"entitiesToAttach\": [\"urn:vmomi:HostSystem:host-49" + GUID + "\"]}");
      // The detach targets the cluster with an empty spec, and the journal shows it run on
      // hostprofile-48.
      HttpResponse<String> detach = mutate("applyOnMultiEntity", CLUSTER, DATA + "DetachEntitiesSpec", "{}");
      HttpResponse<String> noProfile = mutate("apply", "urn:vmomi:HostProfile:hostprofile-77" + GUID,
            DATA + "AttachEntitiesSpec", "{\"entitiesToAttach\": [\"" + HOST + "\"]}");

      assertEquals(200, attach.statusCode(), attach.body());
      assertEquals(200, detach.statusCode(), detach.body());
      String journal = journalSince(mark);
      assertTrue(journal.contains("HostProfile:hostprofile-49 associateEntities [[{\"type\":\"HostSystem\",\"value\":\"host-49\""),
            journal);
      // a cluster is detached with its hosts
      String detached = journal.substring(journal.indexOf("HostProfile:hostprofile-48 dissociateEntities"));
      assertTrue(detached.contains("[[{\"type\":\"ClusterComputeResource\"")
            && detached.contains("\"value\":\"host-49\""), journal);
      assertEquals(500, noProfile.statusCode());
      // The unknown profile comes back as 500 with the ManagedObjectNotFound fault named in the
      // body.
      assertTrue(noProfile.body().contains("ManagedObjectNotFound"), noProfile.body());
   }

   @Test
   void checksComplianceAndReadsTheStatusFromTheSessionsComplianceProvider() throws Exception {
      long mark = mark();

      // The check runs on the profile first, so the status that is read next on the host comes
      // from the compliance provider of this session.
      HttpResponse<String> check = mutate("apply", PROFILE, DATA + "h5.HostProfileCheckComplianceSpec", "{}");
      String status = properties(HOST, "HostSystem/hostProfileComplianceStatus");
      HttpResponse<String> notProfiles = mutate("applyOnMultiEntity", HOST,
            DATA + "ProfileAssociatedEntitiesCheckComplianceSpec", "{}");

      assertEquals(200, check.statusCode(), check.body());
      String journal = journalSince(mark);
      // the hosts of an attached cluster are checked through the cluster
      assertTrue(journal.contains("checkCompliance [[{\"type\":\"HostProfile\",\"value\":\"hostprofile-48\"")
            && journal.contains("[{\"type\":\"ClusterComputeResource\",\"value\":\"domain-c48\""), journal);
      assertTrue(status.contains("\"HostSystem/hostProfileComplianceStatus\":\"nonCompliant\""), status);
      // The status read issues queryEntitiesByComplianceStatus with null as its first argument and
      // the host in its list.
      assertTrue(journal.contains("queryEntitiesByComplianceStatus [null,[{\"type\":\"HostSystem\",\"value\":\"host-48\""),
            journal);
      assertEquals(500, notProfiles.statusCode());
      assertTrue(notProfiles.body().contains("ClassCastException"), notProfiles.body());
   }

   @Test
   void prechecksAndRemediatesAHostAndRefusesToRemediateNoHost() throws Exception {
      long mark = mark();

      // The host is both the target and the one entry of the hosts list.
      HttpResponse<String> precheck = mutate("validate", HOST, REMEDIATE + "PreRemediationSpec",
            "{\"hosts\": [\"" + HOST + "\"]}");
      // host-49 is made by replacing the key in HOST, which keeps the GUID.
      String otherHost = HOST.replace("host-48", "host-49");
      HttpResponse<String> otherPrecheck = mutate("validate", otherHost, REMEDIATE + "PreRemediationSpec",
            "{\"hosts\": [\"" + otherHost + "\"]}");
      HttpResponse<String> remediate = mutate("apply", PROFILE, REMEDIATE + "H5RemediationSpec",
            "{\"hostRefs\": [\"" + HOST + "\"], \"rebootHosts\": true}");
      // With an empty hostRefs list no host can be remediated, so the job fails with 500.
      HttpResponse<String> noHost = mutate("apply", PROFILE, REMEDIATE + "H5RemediationSpec", "{\"hostRefs\": []}");

      assertEquals(200, precheck.statusCode(), precheck.body());
      // DRS of the host's cluster puts it in maintenance mode, which the change needs
      assertTrue(precheck.body().contains("The host will be put in maintenance mode by DRS."), precheck.body());
      // each host's pre-check is its own: the other host needs nothing
      assertTrue(otherPrecheck.body().contains("\"name\":\"esx-49.example.test\"")
            && otherPrecheck.body().contains("The host can be remediated."), otherPrecheck.body());
      assertEquals(200, remediate.statusCode(), remediate.body());
      String journal = journalSince(mark);
      // The apply call carries each host's status and the rebootHost flag that rebootHosts: true
      // turns on.
      assertTrue(journal.contains("applyEntitiesConfiguration [[{\"status\":\"success\",\"host\":{\"type\":\"HostSystem\","
            + "\"value\":\"host-48\"") && journal.contains("\"rebootHost\":true"), journal);
      assertEquals(500, noHost.statusCode());
      assertTrue(noHost.body().contains("None of the hosts can be remediated."), noHost.body());
   }

   @Test
   void importsEditsAndExportsTheCustomizationsOfAHost() throws Exception {
      long mark = mark();

      // The CSV holds a header row and one data row, split by an escaped \n inside the JSON
      // string; the imported value must come back in the answer.
      HttpResponse<String> imported = mutate("applyOnMultiEntity", HOST, DATA + "h5.ReadHostCustomizationsSpec",
            "{\"hostProfile\": \"" + PROFILE + "\", \"formattedHostCustomizations\": \"Host,Parameter,Value\\n"
                  + "esx-48.example.test,password,Imp0rted!\"}");
      // profilePath has quotes escaped at two levels, for Java and for JSON, so the server reads
      // userAccounts["root"].
      HttpResponse<String> updated = mutate("applyOnMultiEntity", HOST, DATA + "h5.UpdateHostCustomizationsSpec",
            "{\"hostProfile\": \"" + PROFILE + "\", \"currentHostCustomizations\": [{\"value\": \"S3cret!\","
                  + " \"valueType\": \"string\", \"hostName\": \"esx-48.example.test\", \"inputPath\": {\"profilePath\":"
                  + " \"userAccounts[\\\"root\\\"]\", \"policyId\": \"UserAccountPolicy\"}, \"parameter\": {\"key\":"
                  + " \"password\"}}]}");
      // An empty spec names no hostProfile, so the update cannot start.
      HttpResponse<String> noProfile = mutate("applyOnMultiEntity", HOST, DATA + "h5.UpdateHostCustomizationsSpec",
            "{}");
      // The profile id is URL-encoded because it travels as a query value.
      HttpResponse<String> exported = get("/download/hostcustomizations?objectId=" + encode(PROFILE));
      // The parameters value is a JSON array, URL-encoded, that passes a DeferredHostSettingsSpec
      // forcing validation on both hosts.
      HttpResponse<String> settings = get("/data/properties/" + PROFILE + "?properties=deferredHostSettings&parameters="
            + encode("[{\"propertyName\": \"deferredHostSettings\", \"parameter\": {\"_type\": \"" + DATA
                  + "DeferredHostSettingsSpec\", \"forceValidationOnHosts\": [\"urn:vmomi:HostSystem:host-49" + GUID + "\", \""
                  + HOST + "\"]}}]"));
      // the mistake: a password left empty for esx-49
      String validated = mutate("validate", PROFILE, DATA + "h5.ValidateHostCustomizationsSpec", "{\"forceValidationOnHosts\":"
            + " [\"" + HOST + "\", \"urn:vmomi:HostSystem:host-49" + GUID + "\"], \"currentHostCustomizations\": ["
            + customization("esx-48.example.test", "root", "S3cret!") + ", " + customization("esx-49.example.test", "admin", "")
            + "]}").body();
      // The answer file status of host-49 is read after its validation has failed.
      String status = properties("urn:vmomi:HostSystem:host-49" + GUID, "HostSystem/answerFileValidationStateCheck");

      assertEquals(200, imported.statusCode(), imported.body());
      assertTrue(imported.body().contains("\"value\":\"Imp0rted!\""), imported.body());
      assertEquals(200, updated.statusCode(), updated.body());
      String journal = journalSince(mark);
      assertTrue(journal.contains("importCustomizations [{\"customizationsFormat\":\"csv\""), journal);
      assertTrue(journal.contains("updateHostCustomizations [[{\"host\":{\"type\":\"HostSystem\",\"value\":\"host-48\"")
            && journal.contains("\"value\":\"S3cret!\""), journal);
      // the customizations of the host asked for
      assertEquals(200, settings.statusCode(), settings.body());
      // The journal must hold an entry after -> that names host-49 as entity, from the
      // deferredHostSettings read.
      assertTrue(journal.contains("-> [{\"entity\":{\"type\":\"HostSystem\",\"value\":\"host-49\""), journal);
      // The password row must carry its resolved label, with no null.label text anywhere in the
      // answer.
      assertTrue(settings.body().contains("{\"name\":\"name\",\"value\":\"Password\"}")
            && !settings.body().contains("null.label"), settings.body());
      // Results are keyed by host name: esx-48 passes, while esx-49, whose password is empty, gets
      // an error whose path includes the parameterId.
      assertTrue(validated.contains("\"esx-48.example.test\":{\"status\":\"success\"}")
            && validated.contains("\"esx-49.example.test\":{\"status\":\"error\"") && validated.contains(
            "\"path\":{\"profilePath\":\"userAccounts[\\\"admin\\\"]\",\"policyId\":\"UserAccountPolicy\",\"parameterId\":\"password\"}"),
            validated);
      // the answer file status of the host asked for
      assertTrue(status.contains("false") && journal.contains("queryAnswerFileStatus [[{\"type\":\"HostSystem\","
            + "\"value\":\"host-49\"") && journal.contains("-> [{\"host\":{\"type\":\"HostSystem\",\"value\":\"host-49\""),
            journal);
      // The empty update spec must fail with 500 and the message that the update could not start.
      assertEquals(500, noProfile.statusCode());
      assertTrue(noProfile.body().contains("The update of the host customizations could not start."),
            noProfile.body());
      // The file name is the profile name followed by a fixed suffix.
      assertTrue(exported.headers().firstValue("Content-Disposition").get()
            .contains("Base Profile_host_customizations.csv"));
      // the customizations of each host the profile is attached to
      assertTrue(exported.body().contains("esx-48.example.test,userAccounts[\"root\"],UserAccountPolicy,password,")
            && exported.body().contains("esx-49.example.test,userAccounts[\"admin\"]"), exported.body());
   }

   @Test
   void appliesTheCustomizationsOfAProfilesHostThatTheServerFindsValid() throws Exception {
      // a row of the profile's host customizations, as its deferredHostSettings property gives it
      String row = "{\"_type\": \"com.vmware.vise.data.common.DynamicObject\", \"key\": \"esx-48.example.test.password\","
            + " \"properties\": [{\"name\": \"object\", \"value\": \"esx-48.example.test\"}, {\"name\": \"value\","
            + " \"value\": \"S3cret!\"}], \"tag\": {\"_type\": \"" + DATA
            + "DeferredHostSettingTag\", \"deferredSettings\": [{\"inputPath\": {\"profilePath\": \"userAccounts[\\\"root\\\"]\","
            + " \"policyId\": \"UserAccountPolicy\", \"parameterId\": \"password\"}, \"parameter\": [{\"key\": \"password\","
            + " \"value\": \"S3cret!\"}]}]}}";

      // The whole row, with its DeferredHostSettingTag, goes back as currentHostCustomizations,
      // and validation is forced on host-48.
      HttpResponse<String> applied = mutate("applyOnMultiEntity", PROFILE, DATA + "DeferredHostSettingsSpec",
            "{\"forceValidationOnHosts\": [\"" + HOST + "\"], \"currentHostCustomizations\": [" + row + "]}");

      assertEquals(200, applied.statusCode(), applied.body());
      // The answer must name the customizations task and hold no error text.
      assertTrue(applied.body().contains("hostprofile-task-customizations") && !applied.body().contains("error"),
            applied.body());
   }

   @Test
   void exportsAProfileFileAndImportsOneAndRefusesAFileThatIsNotCompressed() throws Exception {
      // DeflaterOutputStream writes the zlib format, which HostProfileCompressUtil.unzip reads
      // back through InflaterInputStream.
      ByteArrayOutputStream compressed = new ByteArrayOutputStream();
      // try-with-resources closes the stream, which finishes the deflate data before toByteArray
      // reads it; without the close the bytes would be incomplete.
      try (DeflaterOutputStream out = new DeflaterOutputStream(compressed)) {
         out.write("<ProfileData><name>Imported</name></ProfileData>".getBytes(StandardCharsets.UTF_8));
      }
      String folder = "urn:vmomi:Folder:group-d1" + GUID;
      long mark = mark();

      HttpResponse<String> exported = get("/download/hostProfileExportData?objectId=" + encode(PROFILE));
      // A host is not a profile, so its export is refused with 400.
      HttpResponse<String> ofHost = get("/download/hostProfileExportData?objectId=" + encode(HOST));
      HttpResponse<String> imported = mutate("apply", folder, DATA + "ImportProfileSpec", "{\"name\": \"Imported\","
            + " \"enabled\": true, \"compressedProfileConfig\": \""
            + Base64.getEncoder().encodeToString(compressed.toByteArray()) + "\"}");
      // Plain text is not zlib data: unzip's InflaterInputStream throws with "incorrect header
      // check", and the answer carries that message with 500.
      HttpResponse<String> plain = mutate("apply", folder, DATA + "ImportProfileSpec", "{\"name\": \"Imported\","
            + " \"compressedProfileConfig\": \"" + Base64.getEncoder().encodeToString("plain".getBytes()) + "\"}");

      assertEquals(200, exported.statusCode());
      assertTrue(exported.headers().firstValue("Content-Disposition").get().contains("Base Profile_host_profile.vpf"));
      assertTrue(exported.body().startsWith("<ProfileData><name>Base Profile</name>"), exported.body());
      assertEquals(400, ofHost.statusCode());
      assertEquals(200, imported.statusCode(), imported.body());
      String journal = journalSince(mark);
      // The server passes the uncompressed text on as profileConfigString.
      assertTrue(journal.contains("\"profileConfigString\":\"<ProfileData><name>Imported</name></ProfileData>\""),
            journal);
      assertEquals(500, plain.statusCode());
      assertTrue(plain.body().contains("incorrect header check"), plain.body());
   }

   @Test
   void showsTheComplianceFailuresOfAHost() throws Exception {
      String failures = properties(HOST, "complianceFailures");
      // The cluster answers with an empty properties object.
      String ofCluster = properties(CLUSTER, "complianceFailures");

      assertTrue(failures.contains("\"category\":\"DnsConfigProfile\"") && failures.contains("\"hostValue\":\"esx-48-old\"")
            && failures.contains("\"profileValue\":\"esx-48\""), failures);
      // a cluster has no cluster profile
      assertTrue(ofCluster.contains("\"properties\":{}"), ofCluster);
   }

   /** A row of the host customizations: the password of a user account of a host. */
   private static String customization(String host, String user, String password) {
      // Builds the JSON with escaped quotes around the user name in profilePath; the values go in
      // as they are, so they must hold no quote.
      return "{\"value\": \"" + password + "\", \"valueType\": \"string\", \"hostName\": \"" + host + "\", \"inputPath\":"
            + " {\"profilePath\": \"userAccounts[\\\"" + user + "\\\"]\", \"policyId\": \"UserAccountPolicy\"},"
            + " \"parameter\": {\"key\": \"password\"}}";
   }

   /**
    * Returns the raw body; the property names are URL-encoded, but the object id goes into the
    * path unchanged.
    */
   private static String properties(String object, String properties) throws Exception {
      HttpResponse<String> response = get("/data/properties/" + object + "?properties=" + encode(properties));
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   private static HttpResponse<String> get(String path) throws Exception {
      return TestServer.send(_browser, _server, "GET", path, null);
   }

   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // The target parameter is left out when empty, for jobs that create a new object; the body
      // goes as JSON with a matching Content-Type.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + (target.isEmpty() ? "" : "&target=" + encode(target)), spec, "Content-Type", "application/json");
   }

   private static String encode(String text) {
      return URLEncoder.encode(text, StandardCharsets.UTF_8);
   }

   private static long mark() throws Exception {
      // A missing journal counts as size 0, so journalSince later reads the whole file.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long mark) throws Exception {
      byte[] journal = Files.readAllBytes(_journal);
      // Decodes from the byte offset of the mark, so only text written after it is returned.
      return new String(journal, (int) mark, journal.length - (int) mark, StandardCharsets.UTF_8);
   }
}
