/*
 * Exercises the system configuration jobs end to end over HTTP. start builds the server from test
 * settings that point its host address at a local HTTPS node started first. One administrator
 * session, initialized as the UI does, serves most tests. A second login, with a user outside the
 * administrators group, checks that the listing is withheld from it. query and issues send data
 * service queries as JSON, get reads properties of one object, and mutate posts an operation with
 * its spec. Tests that change settings note the journal's size first and read only what
 * journalSince returns after it.
 */
package com.vmware.vsphere.client.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.host.standin.HostCgiStandIn;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The system configuration jobs (027) through the running server, as a signed-in user calls them: the
 * node of the SSO server's computers (stubs/inventory/002_vmware.json) and its services, health and
 * settings from the appliance and vMon answers of stubs/inventory/027_cm.json; the calls that change
 * them are read from the stand-in's journal.
 */
class SystemConfigurationJobsTest {
   /**
    * Paired with vpxd in the serviceList parameter; the answer names the vpxd service of the node.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /** the node localhost and the unknown node vc-9.example.test (host names in base64) */
   private static final String NODE = "urn:vri:cm%253AServer:__node:bG9jYWxob3N0";
   /**
    * Like NODE, written already URL-encoded once (%253A) because mutate and get put ids into the
    * URL raw. The server then reads them with %3A, the form its answers use.
    */
   private static final String UNKNOWN_NODE = "urn:vri:cm%253AServer:__node:dmMtOS5leGFtcGxlLnRlc3Q";
   /**
    * The content-library service of the same node; the journal names it content-library.
    */
   private static final String SERVICE = "urn:vri:cm%253AService:content-library:bG9jYWxob3N0";
   private static final String CLIENT = "urn:vri:vsphere%253AvSphereClientInstance:client";
   /**
    * The package prefix of the spec classes passed to mutate.
    */
   private static final String CM = "com.vmware.vsphere.client.cm.";

   /**
    * Started before the server, whose settings need its port, and stopped after it.
    */
   private static HostCgiStandIn _node;
   private static WebClientServer _server;
   private static HttpClient _browser;
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // the node's HTTPS side, which the sidecar takes the calls to the node's own port to
      _node = TestServer.trustedHostStandIn();
      // The host address setting must be in place before WebClientServer is constructed from these
      // settings.
      Properties settings = TestServer.settings();
      settings.setProperty("system.host.standin.address", "localhost:" + _node.getPort());
      _server = new WebClientServer(settings);
      _server.start();
      // The tests call Files.size on this file directly, so it must exist by the time they run.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
      // the session's manager servers and their nodes, as the UI starts it
      TestServer.userSession(_browser, _server, "initSession");
   }

   @AfterAll
   static void stop() {
      _server.stop();
      _node.stop();
   }

   @Test
   void listsTheNodesAndTheirServicesToASystemAdministratorOnly() throws Exception {
      // Only the administrator session sees nodes, and one node is listed.
      String nodes = query(_browser, "cm:Server", "[\"name\"]");
      String services = query(_browser, "cm:Service", "[\"status\", \"startupType\"]");
      // from the second service on, with no limit
      String rest = TestServer.send(_browser, _server, "POST", "/remoting/dataService/getData", "[{\"querySpec\":"
            + " [{\"resourceSpec\": {\"constraint\": {\"_type\": \"com.vmware.vise.data.Constraint\", \"targetType\":"
            + " \"cm:Service\"}, \"propertySpecs\": [{\"type\": \"cm:Service\", \"propertyNames\": [\"name\"]}]},"
            + " \"resultSpec\": {\"offset\": 1, \"maxResultCount\": " + Integer.MAX_VALUE + "}}]}]",
            "Content-Type", "application/json").body();
      // The parameter for serviceList is a list of Pair objects, here the vpxd service with the
      // server guid.
      String client = get(CLIENT, "vsphere:adminServer,vsphere:infrastructureNodes,vsphere:serviceList",
            "[{\"propertyName\": \"vsphere:serviceList\", \"parameter\": [{\"_type\": \"com.vmware.vise.util.Pair\","
                  + " \"first\": \"vpxd\", \"second\": \"" + GUID + "\"}]}]");
      // A separate HttpClient logs in on its own, so its session is not the administrator's.
      HttpClient user = TestServer.browser();
      TestServer.login(user, _server, "jdoe@vsphere.local", "Jdoe!234");

      assertTrue(nodes.contains("\"propertyName\":\"name\",\"value\":\"localhost\"") && nodes.contains(
            "\"totalMatchedObjectCount\":1"), nodes);
      // Three services in all. The content-library one reports STOPPED_NORMAL, and its urn carries
      // %3A once decoded.
      assertTrue(services.contains("\"totalMatchedObjectCount\":3") && services.contains(
            "{\"resourceObject\":\"urn:vri:cm%3AService:content-library:bG9jYWxob3N0\",\"propertyName\":\"status\","
                  + "\"value\":\"STOPPED_NORMAL\"}"), services);
      // With offset 1 and no limit, two of the three names come back, so splitting on the name
      // member yields three pieces.
      assertTrue(rest.split("\"propertyName\":\"name\"").length == 3
            && rest.contains("\"totalMatchedObjectCount\":3"), rest);
      assertTrue(client.contains("\"vsphere:adminServer\":\"urn:vri:cm%3AServer:__node:bG9jYWxob3N0\""), client);
      assertTrue(client.contains("\"vsphere:infrastructureNodes\":[{\"hostname\":\"localhost\",\"domainController\":true"),
            client);
      assertTrue(client.contains("\"vsphere:serviceList\":[\"urn:vri:cm%3AService:vpxd:bG9jYWxob3N0\"]"), client);
      // not in the group SystemConfiguration.Administrators
      assertTrue(query(user, "cm:Server", "[\"name\"]").contains("\"items\":[],\"totalMatchedObjectCount\":0"));
   }

   @Test
   void readsTheHealthOfANodeAndItsIssues() throws Exception {
      // Four health properties read in one request; isUnreachable is false for this node.
      String health = get(NODE, "systemHealth,memHealth,storageHealth,isUnreachable", null);
      // This id goes into a JSON body, not a URL, so it is written with %3A, encoded only once.
      String issues = issues("urn:vri:cm%3AServer:__node:bG9jYWxob3N0");
      // An unknown node yields an empty item list together with an error member.
      String unknown = issues("urn:vri:cm%3AServer:__node:dmMtOS5leGFtcGxlLnRlc3Q");

      assertTrue(health.contains("\"systemHealth\":\"GOOD\",\"memHealth\":\"green\",\"storageHealth\":\"orange\","
            + "\"isUnreachable\":false"), health);
      // reachable, with its appliance management running
      assertTrue(issues.contains("\"items\":[]"), issues);
      // a node that the SSO server does not list
      assertTrue(unknown.contains("\"items\":[]") && unknown.contains("\"error\":"), unknown);
   }

   @Test
   void changesTheNetworkingFirewallAndAccessSettingsOfANode() throws Exception {
      // The size before the edits, so that journalSince below returns only their entries.
      long before = Files.size(_journal);

      String access = get(NODE, "sshEnabled,consoleCliEnabled,dcuiEnabled,shellConfig", null);
      // One spec with three parts: access, network and firewall. Each part becomes its own set
      // call in the journal.
      HttpResponse<String> edited = mutate("apply", NODE, CM + "ServersEditSpec", "{\"accessSpec\": {\"isSshEndabled\":"
            + " false}, \"netSpec\": {\"hostname\": \"vc-1.example.test\", \"dnsConfig\": {\"mode\": \"STATIC\", \"servers\":"
            + " [\"10.0.0.2\"]}}, \"firewallSpec\": {\"rules\": [{\"address\": \"10.1.0.0\", \"prefix\": 16, \"nic\": \"*\","
            + " \"policy\": \"ALLOW\"}]}}");
      // Editing a node the SSO server does not list fails with a message naming its host.
      HttpResponse<String> unknown = mutate("apply", UNKNOWN_NODE, CM + "ServersEditSpec",
            "{\"accessSpec\": {\"isSshEndabled\": true}}");

      assertTrue(access.contains("\"sshEnabled\":true,\"consoleCliEnabled\":true,\"dcuiEnabled\":false,"
            + "\"shellConfig\":{\"enabled\":true,\"timeout\":3600}"), access);
      assertEquals(200, edited.statusCode(), edited.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("access.Ssh:* set [false]"), journal);
      assertTrue(journal.contains("dns.Hostname:* set [\"vc-1.example.test\"]"), journal);
      // The DNS mode STATIC is written as is_static.
      assertTrue(journal.contains("dns.Servers:* set [{\"mode\":\"is_static\",\"servers\":[\"10.0.0.2\"]}]"), journal);
      // The rule's policy ALLOW is written in lower case, and its nic member appears as
      // interfaceName.
      assertTrue(journal.contains("firewall.addr.Inbound:* set [[{\"address\":\"10.1.0.0\",\"prefix\":16,\"policy\":\"allow\","
            + "\"interfaceName\":\"*\"}]]"), journal);
      assertTrue(unknown.body().contains("Cannot find node id for host 'vc-9.example.test'"), unknown.body());
   }

   @Test
   void verifiesTheCredentialsAndRebootsANode() throws Exception {
      long before = Files.size(_journal);

      HttpResponse<String> verified = mutate("apply", NODE, "com.vmware.vise.vim.security.certificates.PasswordVerifySpec",
            "{\"user\": \"administrator\", \"domain\": \"vsphere.local\", \"password\": \"Admin!23\"}");
      // The wrong password is answered with the error message and parameter false; the status is
      // not checked.
      HttpResponse<String> wrongPassword = mutate("apply", NODE,
            "com.vmware.vise.vim.security.certificates.PasswordVerifySpec",
            "{\"user\": \"administrator\", \"domain\": \"vsphere.local\", \"password\": \"wrong\"}");
      // The reason given with RESTART reaches the reboot call in the journal.
      HttpResponse<String> rebooted = mutate("apply", NODE, CM + "ServerOperationSpec",
            "{\"operation\": \"RESTART\", \"reason\": \"patch\"}");
      // A spec without an operation is refused with status 500.
      HttpResponse<String> noOperation = mutate("apply", NODE, CM + "ServerOperationSpec", "{\"reason\": \"patch\"}");

      assertEquals(200, verified.statusCode(), verified.body());
      assertTrue(wrongPassword.body().contains("Invalid user name or password\",\"parameter\":false"), wrongPassword.body());
      assertEquals(200, rebooted.statusCode(), rebooted.body());
      assertTrue(journalSince(before).contains("com.vmware.appliance.Shutdown:* reboot [-1,\"patch\"]"));
      assertEquals(500, noOperation.statusCode());
   }

   @Test
   void startsAndStopsServicesAndSetsTheirStartupTypeAndSettings() throws Exception {
      long before = Files.size(_journal);

      // The answers of these two calls are not checked, only their journal entries.
      mutate("apply", SERVICE, CM + "ServiceOperationSpec", "{\"operation\": \"START\", \"serviceName\": \"Content Library\"}");
      mutate("apply", SERVICE, CM + "ServiceStartupTypeSpec", "{\"type\": \"AUTOMATIC\"}");
      // A property mutation with no spec class: it targets the service's settings.logging property
      // with a JSON body of new values. The journal shows this as an update of the logging
      // resource.
      HttpResponse<String> settings = TestServer.send(_browser, _server, "POST", "/mutation/apply?target=" + SERVICE
            + "&property=settings.logging", "{\"level\": \"debug\"}", "Content-Type", "application/json");
      // The @info suffix asks for the description of the settings rather than their values.
      String info = query(_browser, "cm:Service", "[\"settings.logging.@info\"]");
      // The vpxd service on the unknown node, again encoded twice for the URL.
      HttpResponse<String> unknownNode = mutate("apply", "urn:vri:cm%253AService:vpxd:dmMtOS5leGFtcGxlLnRlc3Q",
            CM + "ServiceOperationSpec", "{\"operation\": \"STOP\", \"serviceName\": \"vpxd\"}");
      // A startup type outside the known ones is refused with Unrecognized startup type.
      HttpResponse<String> unknownType = mutate("apply", SERVICE, CM + "ServiceStartupTypeSpec", "{\"type\": \"UNKNOWN\"}");
      // Reads the recent tasks, to see the start call recorded as a successful task of the
      // signed-in user.
      String tasks = TestServer.send(_browser, _server, "POST", "/remoting/dataService/getData", "[{\"querySpec\":"
            + " [{\"resourceSpec\": {\"constraint\": {\"_type\": \"com.vmware.vise.data.query.PropertyConstraint\", \"targetType\":"
            + " \"vsphere:Task\", \"propertyName\": \"info.recentTasks\", \"comparator\": \"EQUALS\", \"comparableValue\": true},"
            + " \"propertySpecs\": [{\"type\": \"vsphere:Task\", \"propertyNames\": [\"info\"]}]}}]}]",
            "Content-Type", "application/json").body();

      String journal = journalSince(before);
      assertTrue(journal.contains("com.vmware.vcenter.services.Service:* start [\"content-library\"]"), journal);
      assertTrue(journal.contains("Service:* update [\"content-library\",{\"startupType\":\"AUTOMATIC\"}]"), journal);
      assertEquals(200, settings.statusCode(), settings.body());
      assertTrue(journal.contains("configManager update [\"content-library\",{\"resourceKey\":\"logging\","
            + "\"update\":[{\"name\":\"level\",\"value\":\"debug\"}]}]"), journal);
      // the description of the settings: the resource's name, and its title for the reader
      assertTrue(info.contains("\"name\":\"logging\"") && info.contains("\"title\":\"Logging settings\""), info);
      assertTrue(tasks.contains("\"description\":\"Start service\",\"initiator\":\"administrator@vsphere.local\","
            + "\"state\":\"SUCCESS\""), tasks);
      assertTrue(unknownNode.body().contains("Cannot find node id for host 'vc-9.example.test'"), unknownNode.body());
      assertTrue(unknownType.body().contains("Unrecognized startup type"), unknownType.body());
   }

   @Test
   void joinsAndLeavesTheDirectory() throws Exception {
      long before = Files.size(_journal);
      String spec = CM + "ServerActiveDirectorySpec";

      // Read before the calls below, so the domain comes from the node's configured answers, not
      // from the join.
      String joined = get(NODE, "activeDirectoryInfo", null);
      // With a domain, the spec joins. The journal lists username, password, domain and
      // organizational unit in that order.
      mutate("apply", NODE, spec, "{\"domain\": \"example.local\", \"organizationalUnit\": \"OU=Servers\","
            + " \"username\": \"administrator@example.local\", \"password\": \"Admin!23\"}");
      // Without a domain, the same spec leaves the directory, passing only the credentials.
      mutate("apply", NODE, spec, "{\"username\": \"administrator@example.local\", \"password\": \"Admin!23\"}");
      // For an unknown node, the failure names the missing SSO server registration.
      HttpResponse<String> unknown = mutate("apply", UNKNOWN_NODE, spec, "{\"domain\": \"example.local\","
            + " \"username\": \"administrator@example.local\", \"password\": \"Admin!23\"}");

      assertTrue(joined.contains("\"activeDirectoryInfo\":{\"domain\":\"example.local\""), joined);
      String journal = journalSince(before);
      assertTrue(journal.contains("systemManagementService joinActiveDirectory [\"administrator@example.local\","
            + "\"Admin!23\",\"example.local\",\"OU=Servers\"]"), journal);
      assertTrue(journal.contains("systemManagementService leaveActiveDirectory [\"administrator@example.local\","
            + "\"Admin!23\"]"), journal);
      assertTrue(unknown.body().contains("No SSO server is registered for"), unknown.body());
   }

   @Test
   void givesTheSupportBundleAddressOfANodeAndItsManifests() throws Exception {
      assertTrue(get(NODE, "supportBundleUrl", null).contains("\"supportBundleUrl\":\"https://localhost/supportbundle\""));
      // read from the node's own port through the sidecar (stubs/host/node/supportbundle)
      String manifests = get(NODE, "manifestArray", null);
      // The manifest XML comes back as a JSON string, so its quotes are escaped in the answer.
      assertTrue(manifests.contains("<manifest id=\\\"VirtualCenter:Base\\\""), manifests);
      // An unknown node has no object, and this is reported under error.
      assertTrue(get(UNKNOWN_NODE, "supportBundleUrl", null).contains("\"error\":\"No object"));
   }

   /**
    * properties is a JSON array inserted as is. The type serves both as the constraint's target
    * and as the property spec's type.
    */
   private static String query(HttpClient browser, String type, String properties) throws Exception {
      return TestServer.send(browser, _server, "POST", "/remoting/dataService/getData", "[{\"querySpec\": [{\"resourceSpec\":"
            + " {\"constraint\": {\"_type\": \"com.vmware.vise.data.Constraint\", \"targetType\": \"" + type + "\"},"
            + " \"propertySpecs\": [{\"type\": \"" + type + "\", \"propertyNames\": " + properties + "}]}}]}]",
            "Content-Type", "application/json").body();
   }

   /**
    * Selects the Issue objects whose info.entity equals the given node id.
    */
   private static String issues(String node) throws Exception {
      return TestServer.send(_browser, _server, "POST", "/remoting/dataService/getData", "[{\"querySpec\": [{\"resourceSpec\":"
            + " {\"constraint\": {\"_type\": \"com.vmware.vise.data.query.PropertyConstraint\", \"targetType\": \"Issue\","
            + " \"propertyName\": \"info.entity\", \"comparator\": \"EQUALS\", \"comparableValue\": \"" + node + "\"},"
            + " \"propertySpecs\": [{\"type\": \"Issue\", \"propertyNames\": [\"info\"]}]}}]}]",
            "Content-Type", "application/json").body();
   }

   /**
    * The id goes into the path raw, so it must already be URL-encoded; properties and parameters
    * are encoded here. The status is not checked.
    */
   private static String get(String id, String properties, String parameters) throws Exception {
      String path = "/data/properties/" + id + "?properties=" + URLEncoder.encode(properties, StandardCharsets.UTF_8)
            + (parameters == null ? "" : "&parameters=" + URLEncoder.encode(parameters, StandardCharsets.UTF_8));
      return TestServer.send(_browser, _server, "GET", path, null).body();
   }

   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // The target is put into the query raw, so it must come already encoded; only the spec class
      // is encoded here.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?target=" + target + "&spec="
            + URLEncoder.encode(specClass, StandardCharsets.UTF_8), spec, "Content-Type", "application/json");
   }

   /**
    * Returns the journal text after the given size, which must not exceed the file's current
    * length, or substring throws.
    */
   private static String journalSince(long size) throws Exception {
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }
}
