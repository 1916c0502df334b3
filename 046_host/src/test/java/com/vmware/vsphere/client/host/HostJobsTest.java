/*
 * Runs the host service jobs against a real WebClientServer, with one signed-in HttpClient and all
 * fixtures held in static fields that every test shares. start() launches two HostCgiStandIn hosts
 * with their own trust stores, and points the server's trust store at only the first one. It
 * copies the inventory with one extra host, then starts the server and logs in. Property tests
 * send GET requests to /data/properties and check the JSON. Mutation tests POST specs to
 * /mutation/<operation> and then search the journal text written after the size they noted before
 * their calls. That way each test sees only its own entries, whatever order the tests run in.
 */
package com.vmware.vsphere.client.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.host.standin.HostCgiStandIn;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;
import com.vmware.vsphere.client.host.impl.HostMutationProvider;
import com.vmware.vsphere.client.host.standby.HostStandbySpec;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host service jobs (046) through the running server, as a signed-in user calls them: the host
 * properties of its providers and adapters, the host mutations, whose calls to the manager server
 * are read from the stand-in's journal (hosts of stubs/inventory/046_host.json), and the support
 * manifests, read from the host stand-in over HTTPS.
 */
class HostJobsTest {
   /**
    * Used as the last part of every id built by id() and as the server guid of the references
    * built directly in the standby validation test.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /**
    * For example, id("HostSystem:host-46") yields "urn:vmomi:HostSystem:host-46:" followed by
    * GUID, which is the form both endpoints accept as an object id.
    */
   private static final String HOST_46 = id("HostSystem:host-46");
   private static final String HOST_47 = id("HostSystem:host-47");
   /**
    * Spec class names are appended to this prefix. For example, PKG + "standby.HostStandbySpec"
    * becomes com.vmware.vsphere.client.host.standby.HostStandbySpec, which mutate() passes as the
    * spec parameter.
    */
   private static final String PKG = "com.vmware.vsphere.client.host.";

   /**
    * One shared mapper, used to parse every response body.
    */
   private static final ObjectMapper JSON = new ObjectMapper();
   /**
    * The host whose trust store path becomes the javax.net.ssl.trustStore property, so the server
    * holds its certificate.
    */
   private static HostCgiStandIn _hostStandIn;
   /** a host whose certificate the server's trust store does not hold */
   private static HostCgiStandIn _untrustedHost;
   /**
    * Only the thumbprint test reads it, to load the untrusted host's own certificate and compute
    * the expected thumbprint.
    */
   private static Path _untrustedTrustStore;
   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * Resolved from the vmomi.standin.journal system property once the server runs. The mutation
    * tests read the text appended to it.
    */
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // An empty temporary file handed to the host, whose certificate the test expects to find in
      // it afterwards.
      Path trustStore = Files.createTempFile("host-standin", ".jks");
      // The port given is 0. The real port is read back through getPort() wherever an address is
      // needed.
      _hostStandIn = new HostCgiStandIn(0, trustStore);
      _hostStandIn.start();
      // the server trusts the host's certificate as it trusts every host's: by its trust store
      System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
      // A second, separate store, so this host's certificate never reaches the store named in the
      // trust store property.
      _untrustedTrustStore = Files.createTempFile("untrusted-host", ".jks");
      _untrustedHost = new HostCgiStandIn(0, _untrustedTrustStore);
      _untrustedHost.start();
      // a copy of the inventory with a host of our own at the untrusted host's address
      Path inventory = Files.createTempDirectory("inventory");
      // Every JSON file of stubs/inventory, resolved against the working directory, is copied into
      // the temporary directory. The extra host file is then written into the copy, not into the
      // checked-in directory.
      try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/inventory"), "*.json")) {
         for (Path file : files) {
            Files.copy(file, inventory.resolve(file.getFileName()));
         }
      }
      // Adds HostSystem:host-461, named after the untrusted host's localhost address. The
      // thumbprint test asks about this id.
      Files.writeString(inventory.resolve("zz_untrusted.json"), "{\"HostSystem:host-461\": {\"properties\": {\"name\":"
            + " \"localhost:" + _untrustedHost.getPort() + "\"}}}");
      // The test starts from TestServer's settings. The host address goes to the trusted host, and
      // the inventory setting goes to the copied directory.
      Properties settings = TestServer.settings();
      settings.setProperty("system.host.standin.address", "localhost:" + _hostStandIn.getPort());
      settings.setProperty("system.vmomi.standin.inventory", inventory.toString());
      // The server is created only after both hosts run, the trust store property is set and the
      // inventory is complete.
      _server = new WebClientServer(settings);
      _server.start();
      // Read only after the server has started.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      // One login serves the whole class, so every request made through properties() and mutate()
      // runs in this session.
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      // The server stops first, then both hosts.
      _server.stop();
      _hostStandIn.stop();
      _untrustedHost.stop();
   }

   @Test
   void readsTheCertificateThumbprintOfAHostThatIsNotTrusted() throws Exception {
      // Loads the untrusted host's store with HostCgiStandIn.PASSWORD and takes the certificate
      // under the alias "host-standin".
      X509Certificate certificate = (X509Certificate) KeyStore.getInstance(_untrustedTrustStore.toFile(),
            HostCgiStandIn.PASSWORD.toCharArray()).getCertificate("host-standin");
      // A SHA-1 digest of the DER-encoded certificate, written as uppercase hex with colon
      // separators. For example, bytes 0xab and 0x01 become "AB:01".
      String thumbprint = HexFormat.ofDelimiter(":").withUpperCase()
            .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));

      // For the untrusted host, the server must report exactly this thumbprint.
      assertEquals(thumbprint, properties(id("HostSystem:host-461"), "hostSslThumbprint").get("hostSslThumbprint").asText());
      // the trust store holds the certificate of the other host
      assertEquals("", properties(HOST_46, "hostSslThumbprint").get("hostSslThumbprint").asText());
   }

   @Test
   void readsTheHostConfigurationAndListColumns() throws Exception {
      // One request reads all of these properties. properties() URL-encodes the comma-separated
      // list.
      JsonNode host = properties(HOST_46, "hostStandbyInfo,dnsConfig,memoryConfigInfo,lockdownMode,exceptionUsers,"
            + "deviceToVMMapping,processorSystemConfig,processorGeneralConfig,stateLabel,cpuUsage,lastExitedStandbyEvent,"
            + "imageAcceptanceLevel,cluster");

      // The whole node is the failure message, so a failing check shows everything that came back.
      assertTrue(host.at("/hostStandbyInfo/lastExitSucceeded").asBoolean(), host.toString());
      assertEquals("example.test", host.at("/dnsConfig/domainName").asText());
      assertEquals(300.0, host.at("/memoryConfigInfo/serviceConsole").asDouble());
      assertEquals("lockdownDisabled", host.get("lockdownMode").asText());
      assertEquals("svc-backup", host.at("/exceptionUsers/0").asText());
      assertEquals("vm-46-01", host.at("/deviceToVMMapping/0/vmName").asText());
      // JSON pointer indexes start at 0, so /properties/5 is the sixth entry of the formatted
      // list.
      assertEquals("AT-0046", host.at("/processorSystemConfig/properties/5/value").asText());
      assertTrue(host.at("/processorGeneralConfig/properties/5/value/htAvailable").asBoolean());
      // the list columns and the last standby exit come from the adapters that register at start
      assertEquals("Connected", host.get("stateLabel").asText());
      assertEquals(12, host.get("cpuUsage").asInt());
      assertEquals(4601, host.at("/lastExitedStandbyEvent/key").asInt());
      // another host has no standby exit of its own
      assertTrue(properties(HOST_47, "hostStandbyInfo,lastExitedStandbyEvent").isEmpty());
      assertEquals("partner", host.get("imageAcceptanceLevel").asText());
      // The cluster comes back as a string in the same urn id form that id() builds.
      assertEquals(id("ClusterComputeResource:domain-c46"), host.get("cluster").asText());
   }

   @Test
   void listsTheSupportManifestsOfAConnectedHost() throws Exception {
      JsonNode connected = properties(HOST_46, "manifestArray");
      JsonNode disconnected = properties(HOST_47, "manifestArray");

      // The connected host's manifest text must contain the System:Base entry.
      assertTrue(connected.at("/manifestArray/manifest").asText().contains("id=\"System:Base\""), connected.toString());
      // The disconnected host still answers, but with an empty manifestArray.
      assertTrue(disconnected.get("manifestArray").isEmpty(), disconnected.toString());
   }

   @Test
   void entersMaintenanceAndStandbyAndReboots() throws Exception {
      // The size is noted before any call. journalSince(before) then holds only what these three
      // mutations and any parallel activity appended.
      long before = journalSize();

      // Three apply calls on the same host, sent one after another.
      HttpResponse<String> maintenance = mutate("apply", HOST_46, PKG + "maintenance.HostMaintenanceSpec",
            "{\"maintenanceOpType\": \"enter\", \"evacuatePoweredOffVms\": true}");
      HttpResponse<String> standby = mutate("apply", HOST_46, PKG + "standby.HostStandbySpec",
            "{\"standbyOpType\": \"enter\", \"timeout\": 60, \"evacuatePoweredOffVms\": false}");
      HttpResponse<String> reboot = mutate("apply", HOST_46, PKG + "powerops.HostPowerSpec",
            "{\"powerOpType\": \"reboot\", \"reason\": \"patches\"}");

      for (HttpResponse<String> response : Arrays.asList(maintenance, standby, reboot)) {
         assertEquals(200, response.statusCode(), response.body());
      }
      String journal = journalSince(before);
      // Journal entries read "type:value method [arguments]". The standby call, for example,
      // records timeout 60 and evacuatePoweredOffVms false as [60,false].
      assertTrue(journal.contains("HostSystem:host-46 enterMaintenanceMode"), journal);
      assertTrue(journal.contains("HostSystem:host-46 enterStandbyMode [60,false]"), journal);
      // The reboot reason "patches" shows up as an argument of a logUserEvent call, which is
      // journaled separately from the reboot itself.
      assertTrue(journal.contains("logUserEvent") && journal.contains("\"patches\""), journal);
      assertTrue(journal.contains("HostSystem:host-46 reboot [false]"), journal);
   }

   @Test
   void disconnectsAndConnectsHosts() throws Exception {
      long before = journalSize();

      // HostConnectionOpManager.applyConnectionOp turns disconnect into host.disconnect() and
      // connect into host.reconnect(connectSpec, null). The journal checks below expect exactly
      // these two calls.
      HttpResponse<String> disconnected = mutate("apply", HOST_46, PKG + "connection.api.HostConnectionStateSpec",
            "{\"connectionOpType\": \"disconnect\"}");
      HttpResponse<String> connected = mutate("apply", HOST_47, PKG + "connection.api.HostConnectionStateSpec",
            "{\"connectionOpType\": \"connect\", \"connectSpec\": {\"userName\": \"root\", \"password\": \"pw\"}}");

      assertEquals(200, disconnected.statusCode(), disconnected.body());
      assertEquals(200, connected.statusCode(), connected.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("HostSystem:host-46 disconnect []"), journal);
      // The reconnect arguments begin with the connect spec, serialized with the userName given
      // here.
      assertTrue(journal.contains("HostSystem:host-47 reconnect [{\"userName\":\"root\""), journal);
   }

   @Test
   void addsAHostToADatacenterWithItsLicence() throws Exception {
      long before = journalSize();

      // The container is the datacenter id, yet the journal check expects the call on
      // Folder:group-h4.
      HttpResponse<String> added = mutate("add", null, PKG + "add.HostAddSpec", "{\"container\": \""
            + id("Datacenter:datacenter-2") + "\", \"hostName\": \"esx-new.example.test\", \"hostPort\": 443,"
            + " \"userName\": \"root\", \"password\": \"pw\", \"sslThumbprint\": \"AA:BB\","
            + " \"enableLockDownMode\": true, \"licenseKey\": \"KEY-1\"}");
      // Without a container the request fails with status 500, and the body carries the "No target
      // container" message.
      HttpResponse<String> withoutContainer = mutate("add", null, PKG + "add.HostAddSpec",
            "{\"hostName\": \"esx-new.example.test\", \"enableLockDownMode\": false}");

      assertEquals(200, added.statusCode(), added.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("Folder:group-h4 addStandaloneHostWithAdminDisabled [{\"hostName\":\"esx-new.example.test\""),
            journal);
      // The arguments end with the lockdown flag and the licence key, as "true,\"KEY-1\"]".
      assertTrue(journal.contains("true,\"KEY-1\"]"), journal);
      assertEquals(500, withoutContainer.statusCode());
      assertTrue(withoutContainer.body().contains("No target container"), withoutContainer.body());
   }

   @Test
   void configuresServicesFirewallLockdownAndAdvancedSettings() throws Exception {
      long before = journalSize();

      HttpResponse<String> policy = mutate("apply", HOST_46, PKG + "config.ServicePolicySpec",
            "{\"serviceKey\": \"ntpd\", \"policy\": \"automatic\"}");
      HttpResponse<String> ruleset = mutate("apply", HOST_46, PKG + "config.RulesetEnableSpec",
            "{\"rulesetKey\": \"ntpClient\", \"enabled\": true}");
      HttpResponse<String> lockdown = mutate("apply", HOST_46, PKG + "config.HostLockdownModeUpdateSpec",
            "{\"lockdownMode\": \"lockdownStrict\", \"exceptionUsers\": [\"svc\"]}");
      HttpResponse<String> settings = mutate("apply", HOST_46, PKG + "config.HostAdvancedSettingsSpec",
            "{\"hostSettingsChangeset\": [{\"key\": \"Mem.ShareScanGHz\", \"value\": \"8\"}]}");
      // An empty spec, kept out of the 200 loop below because it is expected to fail.
      HttpResponse<String> noSettings = mutate("apply", HOST_46, PKG + "config.HostAdvancedSettingsSpec", "{}");

      for (HttpResponse<String> response : Arrays.asList(policy, ruleset, lockdown, settings)) {
         assertEquals(200, response.statusCode(), response.body());
      }
      String journal = journalSince(before);
      // Each of these changes lands on a per-host subsystem object, such as serviceSystem-46,
      // rather than on the host itself.
      assertTrue(journal.contains("HostServiceSystem:serviceSystem-46 updatePolicy [\"ntpd\",\"automatic\"]"), journal);
      assertTrue(journal.contains("HostFirewallSystem:firewallSystem-46 enableRuleset [\"ntpClient\"]"), journal);
      assertTrue(journal.contains("HostAccessManager:hostAccessManager-46 changeLockdownMode [\"lockdownStrict\"]"),
            journal);
      assertTrue(journal.contains("OptionManager:EsxHostAdvSettings-46 updateValues [[{\"key\":\"Mem.ShareScanGHz\""),
            journal);
      assertEquals(500, noSettings.statusCode());
      assertTrue(noSettings.body().contains("No advanced settings specified"), noSettings.body());
   }

   @Test
   void managesUsersBootDeviceAndCertificates() throws Exception {
      long before = journalSize();

      // Creating a user has no target. The journal shows the call on ha-localacctmgr.
      HttpResponse<String> user = mutate("add", null, PKG + "config.LocalUserSpec",
            "{\"username\": \"operator\", \"password\": \"Pw!12345\", \"description\": \"Operator\"}");
      HttpResponse<String> boot = mutate("apply", HOST_46, PKG + "config.BootDeviceConfigSpec",
            "{\"bootDeviceKey\": \"cdrom\", \"rebootAfterApply\": false}");
      // Two ids joined by a comma go in a single target parameter. mutate() encodes the comma,
      // which becomes %2C.
      HttpResponse<String> refreshed = mutate("applyOnMultiEntity", HOST_46 + "," + HOST_47,
            PKG + "certificates.HostCertificateOpSpec", "{\"certOpType\": \"refresh\"}");

      for (HttpResponse<String> response : Arrays.asList(user, boot, refreshed)) {
         assertEquals(200, response.statusCode(), response.body());
      }
      String journal = journalSince(before);
      assertTrue(journal.contains("HostLocalAccountManager:ha-localacctmgr createUser [{\"id\":\"operator\""), journal);
      assertTrue(journal.contains("HostBootDeviceSystem:bootDeviceSystem-46 updateBootDevice [\"cdrom\"]"), journal);
      // The refresh call receives a list of host references, and host-46 is the first one.
      assertTrue(journal.contains("CertificateManager:certificateManager refreshCertificates [[{\"type\":\"HostSystem\","
            + "\"value\":\"host-46\""), journal);
   }

   @Test
   void knowsWhetherTheHostManagementGatewayIsRegistered() throws Exception {
      // A validation with an empty spec and no target. The body's result field must be true.
      HttpResponse<String> response = mutate("validate", null, PKG + "add.MhmValidationSpec", "{}");

      assertEquals(200, response.statusCode(), response.body());
      assertTrue(JSON.readTree(response.body()).get("result").asBoolean(), response.body());
   }

   @Test
   void readsPowerPoliciesAndSetsRemoteAccessOnlyWithAllItsParameters() throws Exception {
      // The spec name carries an extra "&property=powerConfigSoftware". mutate() appends it
      // unencoded, so the URL becomes
      // "?spec=com.vmware.vise.data.common.DynamicObject&property=powerConfigSoftware&target=...".
      String remoteAccess = "com.vmware.vise.data.common.DynamicObject&property=powerConfigSoftware";
      // All four remote access parameters: login, password, BMC IP address and BMC MAC address.
      String all = "{\"properties\": [{\"name\": \"login\", \"value\": \"root\"}, {\"name\": \"password\","
            + " \"value\": \"pw\"}, {\"name\": \"bmcIpAddress\", \"value\": \"10.0.0.9\"}, {\"name\": \"bmcMacAddress\","
            + " \"value\": \"00:11\"}]}";
      long before = journalSize();
      // Read before any mutation, so the empty first value checked below is the state before the
      // apply.
      JsonNode host = properties(HOST_46, "powerSystemCapability,powerConfigSoftware");

      // Only login is given, which the validation must reject with "All parameters are required."
      HttpResponse<String> partial = mutate("validate", HOST_46, remoteAccess,
            "{\"properties\": [{\"name\": \"login\", \"value\": \"root\"}]}");
      HttpResponse<String> applied = mutate("apply", HOST_46, remoteAccess, all);
      HttpResponse<String> policy = mutate("apply", HOST_46, PKG + "config.PowerConfigHardwareSpec",
            "{\"policyKey\": 2}");

      assertEquals("Balanced", host.at("/powerSystemCapability/availablePolicy/1/name").asText(), host.toString());
      assertEquals("", host.at("/powerConfigSoftware/properties/0/value").asText());
      assertTrue(partial.body().contains("All parameters are required."), partial.body());
      assertEquals(200, applied.statusCode(), applied.body());
      // journalSince re-reads the file on each call. The second read only builds the failure
      // message.
      assertTrue(journalSince(before).contains("HostSystem:host-46 updateIpmi [{\"bmcIpAddress\":\"10.0.0.9\""),
            journalSince(before));
      assertEquals(200, policy.statusCode(), policy.body());
      // This check uses the same starting size, so the earlier updateIpmi text is included too.
      assertTrue(journalSince(before).contains("HostPowerSystem:powerSystem-46 configurePolicy [2]"), journalSince(before));
   }

   @Test
   void configuresSystemSwapVmStartupAndGraphics() throws Exception {
      long before = journalSize();
      JsonNode host = properties(HOST_46, "systemSwapSupported,isGraphicsInfoAvailable");
      // A template for one machine's power info, where the two %d slots fill startOrder and
      // startDelay.
      String vm = "{\"key\": \"" + id("VirtualMachine:vm-461") + "\", \"startOrder\": %d, \"startDelay\": %d,"
            + " \"waitForHeartbeat\": \"no\", \"stopAction\": \"suspend\"}";

      // The option's _type uses the Java nested class name with $. The journal shows it as
      // vim.host.SystemSwapConfiguration.DatastoreOption.
      HttpResponse<String> swap = mutate("apply", HOST_46, "com.vmware.vim.binding.vim.host.SystemSwapConfiguration",
            "{\"option\": [{\"_type\": \"com.vmware.vim.binding.vim.host.SystemSwapConfiguration$DatastoreOption\","
                  + " \"key\": 1, \"datastore\": \"ds-46\"}]}");
      // The machine with start order 2 is sent first and the one with start order 1 second.
      HttpResponse<String> startup = mutate("apply", HOST_46, "com.vmware.vim.binding.vim.host.AutoStartManager$Config",
            "{\"defaults\": {\"enabled\": true, \"startDelay\": 90}, \"powerInfo\": [" + String.format(vm, 2, 30) + ", "
                  + String.format(vm, 1, 10) + "]}");
      // A config with defaults but no powerInfo must fail with status 500.
      HttpResponse<String> noOrder = mutate("apply", HOST_46, "com.vmware.vim.binding.vim.host.AutoStartManager$Config",
            "{\"defaults\": {\"enabled\": false}}");
      HttpResponse<String> graphics = mutate("apply", HOST_46, "com.vmware.vim.binding.vim.host.GraphicsConfig",
            "{\"hostDefaultGraphicsType\": \"sharedDirect\", \"sharedPassthruAssignmentPolicy\": \"consolidation\"}");

      assertTrue(host.get("systemSwapSupported").asBoolean(), host.toString());
      // The graphics update below is still expected to succeed, even though this flag reads false.
      assertFalse(host.get("isGraphicsInfoAvailable").asBoolean());
      assertEquals(200, swap.statusCode(), swap.body());
      assertEquals(200, startup.statusCode(), startup.body());
      assertEquals(500, noOrder.statusCode());
      assertEquals(200, graphics.statusCode(), graphics.body());
      String journal = journalSince(before);
      // each option of its class
      assertTrue(journal.contains("HostSystem:host-46 updateSystemSwapConfiguration [{\"option\":[{\"_type\":"
            + "\"vim.host.SystemSwapConfiguration.DatastoreOption\",\"key\":1,\"datastore\":\"ds-46\"}]}]"), journal);
      // the machines in their start order, each with its own delays and actions
      assertTrue(journal.contains("HostAutoStartManager:autoStartManager-46 reconfigure [{\"defaults\":{\"enabled\":true,"
            + "\"startDelay\":90},\"powerInfo\":[{\"key\":{\"type\":\"VirtualMachine\",\"value\":\"vm-461\""), journal);
      // The order-1 entry is followed by another entry, so the machine sent second comes first. It
      // also gains a stopDelay of 0 that the request never gave.
      assertTrue(journal.contains("\"startOrder\":1,\"startDelay\":10,\"waitForHeartbeat\":\"no\",\"stopDelay\":0,"
            + "\"stopAction\":\"suspend\"},{"), journal);
      assertTrue(journal.contains("HostGraphicsManager:graphicsManager-46 updateGraphicsConfig"
            + " [{\"hostDefaultGraphicsType\""), journal);
   }

   @Test
   void validatesOnlyHostsEnteringStandby() {
      // The provider is built directly, with all four dependencies null and no server involved.
      // Every case checked here must therefore be decided without touching them.
      HostMutationProvider provider = new HostMutationProvider(null, null, null, null);
      HostStandbySpec enter = new HostStandbySpec();
      enter.standbyOpType = HostStandbySpec.StandbyOpType.enter;
      HostStandbySpec exit = new HostStandbySpec();
      exit.standbyOpType = HostStandbySpec.StandbyOpType.exit;
      // A reference built directly from type, value and GUID, rather than parsed from an id
      // string.
      ManagedObjectReference host = new ManagedObjectReference("HostSystem", "host-46", GUID);

      // A virtual machine target must produce an error that mentions "host system".
      ValidationResult[] notAHost = provider.validateOnMultiEntity(
            new ManagedObjectReference[] { new ManagedObjectReference("VirtualMachine", "vm-461", GUID) }, enter);
      // Exit is handed to validation and must produce a "not supported" error.
      ValidationResult[] exiting = provider.validateOnMultiEntity(new ManagedObjectReference[] { host }, exit);

      assertEquals(1, notAHost.length);
      assertTrue(notAHost[0].error.getMessage().contains("host system"), notAHost[0].error.getMessage());
      assertEquals(1, exiting.length);
      assertTrue(exiting[0].error.getMessage().contains("not supported"), exiting[0].error.getMessage());
      // An empty target array must give an empty result array.
      assertEquals(0, provider.validateOnMultiEntity(new ManagedObjectReference[0], enter).length);
   }

   private static JsonNode properties(String id, String names) throws Exception {
      // The request is GET /data/properties/<id>?properties=<names>, with only the names
      // URL-encoded.
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", "/data/properties/" + id
            + "?properties=" + URLEncoder.encode(names, StandardCharsets.UTF_8), null);
      assertEquals(200, response.statusCode(), response.body());
      // Only the "properties" object is returned, and callers read it with get or JSON pointers.
      return JSON.readTree(response.body()).get("properties");
   }

   /** @param targets ids separated by commas, null for none */
   private static HttpResponse<String> mutate(String operation, String targets, String specClass, String spec)
         throws Exception {
      // The spec class goes into the URL as given, while the targets are URL-encoded and added
      // only when non-null. For example, HOST_46 becomes "urn%3Avmomi%3AHostSystem%3Ahost-46%3A"
      // followed by GUID. The body is sent as JSON.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + (targets != null ? "&target=" + URLEncoder.encode(targets, StandardCharsets.UTF_8) : ""), spec,
            "Content-Type", "application/json");
   }

   private static long journalSize() throws Exception {
      // Returns 0 while no journal file exists yet, so a later journalSince(0) returns the whole
      // file.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long size) throws Exception {
      // Reads the entire file as UTF-8 and drops its first size characters. What remains is the
      // text written after the size was taken.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }

   private static String id(String object) {
      // Builds "urn:vmomi:" + object + ":" + GUID.
      return "urn:vmomi:" + object + ":" + GUID;
   }
}
