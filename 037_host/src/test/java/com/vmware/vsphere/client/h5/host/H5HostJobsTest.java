/*
 * Runs the host page jobs end to end. One server is started and one client signed in for the whole
 * class. Each test reads host properties over GET /data/properties, or posts a spec to
 * /mutation/apply or /mutation/validate, and checks the HTTP status and JSON body. Calls the
 * server makes onward are checked in the journal file named by the vmomi.standin.journal system
 * property. A test notes the journal's size, acts, then searches only the text written after that
 * offset, so earlier tests' entries don't matter.
 */
package com.vmware.vsphere.client.h5.host;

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
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host pages' jobs (037 with 017's host models) through the running server, as a signed-in
 * user calls them: the hardware, firmware and health properties and the derived host flags, and
 * the mutations, whose calls to the manager server are read from the stand-in's journal (hosts
 * of stubs/inventory/037_host.json and 046_host.json).
 */
class H5HostJobsTest {
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static final String HOST_37 = id("HostSystem:host-37");
   private static final String HOST_46 = id("HostSystem:host-46");
   private static final String CLUSTER = id("ClusterComputeResource:domain-c46");
   /**
    * Package prefix of the host spec classes; mutate() sends prefix plus class name as the spec
    * query parameter.
    */
   private static final String H5 = "com.vmware.vsphere.client.h5.host.";

   private static final ObjectMapper JSON = new ObjectMapper();
   /**
    * Set once in start() and shared by every test: one server, one signed-in client and one
    * journal path, so a mutation made in one test stays in effect for the tests after it.
    */
   private static WebClientServer _server;
   private static HttpClient _browser;
   private static Path _journal;

   /**
    * The server is started before login because login sends requests to it; later calls through
    * the same client run as TestServer.USER.
    */
   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      // If vmomi.standin.journal is unset, Paths.get receives null and setup fails before any test
      // runs.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsFirmwareHealthAndSystemResources() throws Exception {
      // Several names go in one comma-separated request; the answer's properties object is keyed
      // by each full name, slash included.
      JsonNode host = properties(HOST_37, "HostSystem/hostSystemFirmwareDetails,HostSystem/hostPnicFirmwareDetails,"
            + "HostSystem/hardwareHealthStatus");
      JsonNode reservations = properties(HOST_46, "systemResourceReservations,HostSystem/hardwareHealthStatus");

      // In JSON Pointer a slash inside a key is written ~1, so this path reads the key
      // HostSystem/hostSystemFirmwareDetails and then its bmcManufacturer field; the whole node is
      // the failure message.
      assertEquals("Example BMC", host.at("/HostSystem~1hostSystemFirmwareDetails/bmcManufacturer").asText(),
            host.toString());
      assertEquals("Example Networks 10GbE Adapter",
            host.at("/HostSystem~1hostPnicFirmwareDetails/0/deviceModel").asText());
      JsonNode health = host.get("HostSystem/hardwareHealthStatus");
      // Two sensors in all, one of them a warning; the fan message is the first event log entry of
      // the first alert.
      assertEquals(2, health.at("/sensorCounts/all").asInt(), health.toString());
      assertEquals(1, health.at("/sensorCounts/warnings").asInt());
      assertEquals("Fan 2 speed below threshold", health.at("/alertsAndWarnings/0/selEntriesList/0/message").asText());
      // a host without sensors (its services and hardware are read as the manager's types)
      assertEquals(0, reservations.at("/HostSystem~1hardwareHealthStatus/sensorCounts/all").asInt(), reservations.toString());
      // only the system, vim and iofilters reservations count
      assertEquals("3.9 GHz", reservations.at("/systemResourceReservations/cpuAllocation").asText(),
            reservations.toString());
   }

   @Test
   void readsTheDerivedHostFlags() throws Exception {
      // Each derived value is asserted with its own JSON type: two booleans, a long and a nested
      // profile field.
      JsonNode host = properties(HOST_46, "HostSystem/isHostConnected,HostSystem/hyperthreadingEditAllowed,"
            + "HostSystem/hostInstallDateInMillis,securityProfileSummaryData");

      assertTrue(host.get("HostSystem/isHostConnected").asBoolean(), host.toString());
      assertTrue(host.get("HostSystem/hyperthreadingEditAllowed").asBoolean());
      assertEquals(1748736000000L, host.get("HostSystem/hostInstallDateInMillis").asLong());
      assertEquals("partner", host.at("/securityProfileSummaryData/imageAcceptanceLevel").asText());
   }

   @Test
   void appliesTimeSettings() throws Exception {
      String spec = H5 + "config.spec.";
      // Offset taken before the four calls, so journalSince(before) holds only what they wrote.
      long before = journalSize();

      // A single TimeConfigSpec carries the service policy, the restart action and the NTP
      // servers, and the journal must show both updatePolicy and restart for ntpd.
      HttpResponse<String> ntp = mutate("apply", HOST_37, spec + "TimeConfigSpec", "{\"serviceId\": \"ntpd\","
            + " \"servicePolicy\": \"on\", \"enableNtpClient\": true, \"action\": \"restart\", \"dateTimeConfig\":"
            + " {\"ntpConfig\": {\"server\": [\"ntp1.example.test\"]}}}");
      // The ISO targetTime reaches updateDateTime as epoch milliseconds.
      HttpResponse<String> manual = mutate("apply", HOST_37, spec + "TimeKeepingSpec",
            "{\"enableManual\": true, \"targetTime\": \"2026-02-01T10:00:00Z\"}");
      // PTP on vmk1 both enables the ptpd firewall ruleset and selects vmk1 for ptp on the virtual
      // NIC manager.
      HttpResponse<String> ptp = mutate("apply", HOST_37, spec + "PtpTimeConfigSpec",
            "{\"vnic\": \"vmk1\", \"vnicKey\": \"key-vmk1\", \"enablePtpClient\": true}");
      // host-46 has no PTP service, so this call is kept out of the 200 loop and expected to fail.
      HttpResponse<String> noPtpService = mutate("apply", HOST_46, spec + "PtpTimeConfigSpec",
            "{\"enablePtpClient\": true}");

      for (HttpResponse<String> response : Arrays.asList(ntp, manual, ptp)) {
         assertEquals(200, response.statusCode(), response.body());
      }
      String journal = journalSince(before);
      assertTrue(journal.contains("HostServiceSystem:serviceSystem-37 updatePolicy [\"ntpd\",\"on\"]"), journal);
      assertTrue(journal.contains("HostServiceSystem:serviceSystem-37 restart [\"ntpd\"]"), journal);
      assertTrue(journal.contains("HostDateTimeSystem:dateTimeSystem-37 updateDateTime [1769940000000]"), journal);
      assertTrue(journal.contains("HostFirewallSystem:firewallSystem-37 enableRuleset [\"ptpd\"]"), journal);
      assertTrue(journal.contains("HostVirtualNicManager:virtualNicManager-37 selectVnic [\"ptp\",\"vmk1\"]"), journal);
      assertEquals(500, noPtpService.statusCode());
      assertTrue(noPtpService.body().contains("no PTP service"), noPtpService.body());
   }

   @Test
   void stopsTheRunningNtpDaemonWhenNtpIsTurnedOff() throws Exception {
      long before = journalSize();

      // Only enableNtpClient is sent; turning NTP off must show up as a stop of ntpd on the
      // service system.
      HttpResponse<String> off = mutate("apply", HOST_37, H5 + "config.spec.TimeConfigSpec", "{\"enableNtpClient\": false}");

      assertEquals(200, off.statusCode(), off.body());
      assertTrue(journalSince(before).contains("HostServiceSystem:serviceSystem-37 stop [\"ntpd\"]"), journalSince(before));
   }

   @Test
   void appliesFirewallSensorAndDeviceActions() throws Exception {
      long before = journalSize();

      // Ruleset state and allowed IPs in one spec give two journal entries, updateRuleset with
      // allowedHosts and disableRuleset, each matched on its own.
      HttpResponse<String> firewall = mutate("apply", HOST_37, H5 + "firewall.spec.FirewallConfigurationSpec",
            "{\"rulesetToEnabledState\": {\"ntpClient\": false}, \"ipNetworkConfigurationSpec\": {\"ntpClient\":"
                  + " {\"allIp\": false, \"ipAddresses\": [\"10.0.0.5\"], \"ipNetworks\": []}}}");
      HttpResponse<String> sensors = mutate("apply", HOST_37, H5 + "hardware.ciminfo.spec.CimMonitorSpec",
            "{\"operationId\": \"RESET_SENSORS\"}");
      // The refresh spec has no fields, so an empty object is the whole body; its class leads to
      // the refresh call on the PCI passthrough system.
      HttpResponse<String> devices = mutate("apply", HOST_37, H5 + "vmdp.spec.HostVmdpRefreshSpec", "{}");
      // The datastore goes as a full object id and arrives as agentVmDatastore in updateConfig.
      HttpResponse<String> agentVms = mutate("apply", HOST_37, H5 + "config.spec.AgentVmSettingsSpec",
            "{\"datastore\": \"" + id("Datastore:datastore-37") + "\"}");

      for (HttpResponse<String> response : Arrays.asList(firewall, sensors, devices, agentVms)) {
         assertEquals(200, response.statusCode(), response.body());
      }
      String journal = journalSince(before);
      assertTrue(journal.contains("HostFirewallSystem:firewallSystem-37 updateRuleset [\"ntpClient\",{\"allowedHosts\":"
            + "{\"ipAddress\":[\"10.0.0.5\"]"), journal);
      assertTrue(journal.contains("HostFirewallSystem:firewallSystem-37 disableRuleset [\"ntpClient\"]"), journal);
      assertTrue(journal.contains("HostHealthStatusSystem:healthStatusSystem-37 resetSystemHealthInfo"), journal);
      assertTrue(journal.contains("HostPciPassthruSystem:pciPassthruSystem-37 refresh"), journal);
      assertTrue(journal.contains("HostEsxAgentHostManager:esxAgentHostManager-37 updateConfig [{\"agentVmDatastore\""),
            journal);
   }

   @Test
   void reportsAHealthActionTheHostCannotPerform() throws Exception {
      // host-46 has no health status system
      HttpResponse<String> reset = mutate("apply", HOST_46, H5 + "hardware.ciminfo.spec.CimMonitorSpec",
            "{\"operationId\": \"RESET_SENSORS\"}");

      assertEquals(500, reset.statusCode(), reset.body());
      assertTrue(reset.body().contains("RESET_SENSORS"), reset.body());
   }

   @Test
   void reconnectsAHost() throws Exception {
      long before = journalSize();

      // Only the connection operation type is sent; the journal shows reconnect called with two
      // null arguments.
      HttpResponse<String> response = mutate("apply", id("HostSystem:host-47"),
            H5 + "connect.spec.ReconnectConnectionStateSpec", "{\"connectionOpType\": \"connect\"}");

      assertEquals(200, response.statusCode(), response.body());
      assertTrue(journalSince(before).contains("HostSystem:host-47 reconnect [null,null]"), journalSince(before));
   }

   @Test
   void movesHostsIntoAClusterAndOnlyThoseInMaintenanceOutOfIt() throws Exception {
      long before = journalSize();

      HttpResponse<String> moved = mutate("apply", CLUSTER, H5 + "moveHost.MoveHostSpec", "{\"entities\": [\""
            + HOST_37 + "\"], \"moveVmsAndRpsConfigSpec\": {\"moveEnabled\": true, \"moveToRoot\": true}}");
      // Moving a host that is not in maintenance mode is not checked for an error status; the
      // first result's displayMaintenanceModeError flag must be true instead.
      HttpResponse<String> notInMaintenance = mutate("apply", id("Folder:group-h4"), H5 + "moveHost.MoveHostSpec",
            "{\"entities\": [\"" + HOST_46 + "\"]}");

      assertEquals(200, moved.statusCode(), moved.body());
      assertTrue(journalSince(before).contains("ClusterComputeResource:domain-c46 moveInto [[{\"type\":\"HostSystem\","
            + "\"value\":\"host-37\""), journalSince(before));
      assertTrue(JSON.readTree(notInMaintenance.body()).at("/result/0/parameter/displayMaintenanceModeError").asBoolean(),
            notInMaintenance.body());
   }

   @Test
   void addsHostsToAClusterAndChecksTheirLifecycleCompatibility() throws Exception {
      String hci = H5 + "hci.model.";
      long before = journalSize();

      // One new host by connection spec and one inventory host go in a single batch, seen as
      // batchAddHostsToCluster on folder group-h4 with the cluster reference first.
      HttpResponse<String> added = mutate("apply", CLUSTER, hci + "BatchAddHostsSpec", "{\"hostConnectionSpecs\":"
            + " [{\"hostname\": \"esx-60.example.test\", \"username\": \"root\", \"password\": \"pw\", \"port\": 443}],"
            + " \"existingHostMoRefs\": [\"" + HOST_37 + "\"]}");
      HttpResponse<String> checked = mutate("validate", CLUSTER, hci + "VerifyLifecycleCompatibilitySpec",
            "{\"parent\": \"" + id("Folder:group-h4") + "\", \"inventoryHosts\": [\"" + id("HostSystem:host-47")
                  + "\"], \"nonInventoryHosts\": []}");
      HttpResponse<String> noCluster = mutate("apply", id("ClusterComputeResource:domain-c999"),
            hci + "BatchAddHostsSpec", "{\"hostConnectionSpecs\": []}");

      assertEquals(200, added.statusCode(), added.body());
      assertTrue(journalSince(before).contains("Folder:group-h4 batchAddHostsToCluster [{\"type\":\"ClusterComputeResource\","
            + "\"value\":\"domain-c46\""), journalSince(before));
      assertEquals(id("HostSystem:host-47"), JSON.readTree(checked.body()).at("/result/0").asText(), checked.body());
      assertEquals(500, noCluster.statusCode(), noCluster.body());
   }

   /**
    * Names are URL-encoded because they hold commas and slashes; a status other than 200 fails
    * with the body as message, and the properties object of the answer is returned.
    */
   private static JsonNode properties(String id, String names) throws Exception {
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", "/data/properties/" + id
            + "?properties=" + URLEncoder.encode(names, StandardCharsets.UTF_8), null);
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body()).get("properties");
   }

   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // Only the target is URL-encoded here, as ids contain colons; the spec is sent as given with
      // a JSON content type.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + "&target=" + URLEncoder.encode(target, StandardCharsets.UTF_8), spec, "Content-Type", "application/json");
   }

   private static long journalSize() throws Exception {
      // A journal that does not exist yet counts as offset 0.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long size) throws Exception {
      // The whole journal is read on each call and the text past the offset returned; checks use
      // contains, so entry order is free.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }

   private static String id(String object) {
      // For example, id("HostSystem:host-37") gives urn:vmomi:HostSystem:host-37: followed by
      // GUID.
      return "urn:vmomi:" + object + ":" + GUID;
   }
}
