/*
 * Starts one plug-in server and one web client server for the whole class, points the second at
 * the first, and drives HTTP calls through a logged-in client to check the status codes the API
 * routes give. Both tests share the two servers. The first test also reads the journal file named
 * by a system property and the requests the plug-in server recorded.
 */
package com.vmware.vsphere.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.plugin.standin.PluginServerStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The remote plug-in API's routes through the server, in a logged-in session: the filter lets no
 * call without a valid plug-in session token (or, for the solution install, an install token) reach
 * them, and lets those with the tokens the user's session opened or issued through. The sample
 * plug-in's server is the stand-in, trusted by the server's trust store.
 */
class ApiSessionManagementFilterTest {
   /**
    * The tests pick routes by position: 0 is the solution install route, 1 and 2 are the SAML
    * token routes, and 3 is the clone ticket route.
    */
   private static final String[] ROUTES = { "/api/ui/solutioninstall",
         "/api/ui/session/sso/local-domain/saml-token", "/api/ui/session/sso/domain/vsphere.local/saml-token",
         "/api/ui/vcenter/session/clone-ticket" };

   /**
    * Sent as the install token's only target guid and as vc_guid in the clone ticket requests.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";

   private static WebClientServer _server;
   private static PluginServerStandIn _plugin;

   /**
    * The plug-in server must be running and the trust store property must be set before the web
    * client server starts, because its settings point at the plug-in server's HTTPS URL.
    */
   @BeforeAll
   static void start() throws Exception {
      Path trustStore = Files.createTempFile("plugin-server-standin", ".jks");
      _plugin = new PluginServerStandIn(0, trustStore, Paths.get("stubs/plugin/plugin.json"));
      _plugin.start();
      System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
      Properties settings = WebClientServer.loadSettings();
      // Binding port 0 yields a free port number, which is released when the socket closes and is
      // then given to the server as http.port.
      try (ServerSocket free = new ServerSocket(0)) {
         settings.setProperty("http.port", String.valueOf(free.getLocalPort()));
      }
      // A journal path given as a system property overrides the one in the settings file, so the
      // journal assertion reads the file the server writes.
      settings.setProperty("system.vmomi.standin.journal", System.getProperty("vmomi.standin.journal",
            settings.getProperty("system.vmomi.standin.journal")));
      settings.setProperty("system.plugin.standin.url", "https://localhost:" + _plugin.getPort());
      _server = new WebClientServer(settings);
      _server.start();
   }

   @AfterAll
   static void stop() {
      _server.stop();
      _plugin.stop();
   }

   @Test
   void letsEachRouteThroughWithTheTokensOfTheSession() throws Exception {
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);
      // The clientId is sent as the webClientSessionId header on every API call that follows.
      String clientId = new ObjectMapper()
            .readTree(TestServer.userSession(browser, _server, "initSession").body()).at("/userSession/clientId").asText();
      // The remoting answer is a JSON string: the plug-in session token for version 1.0.0.
      String pluginToken = remoting(browser, "remotePluginSessionManager/openSession", "[\"com.example.plugin:1.0.0\"]");
      String installToken = remoting(browser, "solutionInstallTokenService/issueToken",
            "[{\"solutionId\": \"com.example.solution\", \"targetVcGuids\": [\"" + GUID + "\"]}]");

      String extension = "{\"vcenterExtensions\": [{\"extension\": {\"key\": \"com.example.ext\", \"version\": \"1.0\","
            + " \"company\": \"Example\", \"server\": [{\"url\": \"https://plugin.example.test/plugin.json\"}]}}]}";
      // The install route gets the install token, not a plug-in session token. After a 200, the
      // extension must appear in a registerExtension line of the journal.
      assertEquals(200, TestServer.send(browser, _server, "POST", ROUTES[0], extension, "Content-Type",
            "application/json", "webClientSessionId", clientId, "solution-install-token", installToken).statusCode());
      assertTrue(Files.readAllLines(Paths.get(System.getProperty("vmomi.standin.journal"))).stream().anyMatch(
            line -> line.contains("ExtensionManager registerExtension [{\"key\":\"com.example.ext\"")));
      // the plug-in's extension whitelists no SAML web hook, so one named in the request is refused
      for (int i = 1; i < 3; i++) {
         HttpResponse<String> answer = TestServer.send(browser, _server, "POST", ROUTES[i], "{}", "Content-Type",
               "application/json", "webClientSessionId", clientId, "vmware-api-session-id", pluginToken,
               "vmware-api-web-hook-url", "https://plugin.example.test/hooks/saml");
         // The answer is 400 with a fixed text rather than 401: the session token is valid here,
         // and only the named hook is refused.
         assertEquals(400, answer.statusCode(), ROUTES[i]);
         assertEquals("Cannot authorize the operation.", answer.body(), ROUTES[i]);
      }
      // without a web hook named, the push goes to the hook of the plug-in's manifest
      HttpResponse<String> pushed = TestServer.send(browser, _server, "POST", ROUTES[1], "{}", "Content-Type",
            "application/json", "webClientSessionId", clientId, "vmware-api-session-id", pluginToken,
            "vmware-api-auth-request-id", "request-7");
      // A 204 with no body means the token is pushed to the plug-in server instead of being
      // returned in the answer.
      assertEquals(204, pushed.statusCode(), pushed.body());
      // Only this call reaches that hook path, so exactly one recorded request is expected.
      List<Map<String, String>> received = _plugin.received("/hooks/saml-token");
      assertEquals(1, received.size());
      JsonNode push = new ObjectMapper().readTree(received.get(0).get("body"));
      assertEquals(pluginToken, push.get("vmware_api_session_id").asText());
      assertEquals("request-7", push.get("request_id").asText());
      // The pushed token is text that was gzipped and then base64-encoded. Undoing both layers
      // gives text in which the signed-in user must be the subject.
      String token = new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder()
            .decode(push.get("token").asText()))).readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(token.contains("subject=\"" + TestServer.USER + "\""), token);
      assertTrue(received.get(0).get("authorization").startsWith("SIGN token="), received.toString());
      HttpResponse<String> ticket = TestServer.send(browser, _server, "POST", ROUTES[3], "{\"vc_guid\": \"" + GUID
            + "\"}", "Content-Type", "application/json", "webClientSessionId", clientId, "vmware-api-session-id",
            pluginToken);
      assertEquals(200, ticket.statusCode());
      assertEquals("standin-clone-ticket", new ObjectMapper().readTree(ticket.body()).get("session_clone_ticket").asText());
      // a plug-in version that no manager server registers gets no ticket
      String otherToken = remoting(browser, "remotePluginSessionManager/openSession", "[\"com.example.plugin:2.0.0\"]");
      // A token opened for version 2.0.0 is a real session, yet the clone ticket route answers 401
      // for it.
      assertEquals(401, TestServer.send(browser, _server, "POST", ROUTES[3], "{\"vc_guid\": \"" + GUID + "\"}",
            "Content-Type", "application/json", "webClientSessionId", clientId, "vmware-api-session-id", otherToken)
            .statusCode());
   }

   /**
    * Posts a JSON array of arguments to a remoting operation and returns the answer read as a JSON
    * string. Jackson's asText gives an empty string for a non-string answer.
    */
   private static String remoting(HttpClient browser, String operation, String arguments) throws Exception {
      return new ObjectMapper().readTree(TestServer.send(browser, _server, "POST", "/remoting/" + operation,
            arguments, "Content-Type", "application/json").body()).asText();
   }

   @Test
   void refusesEachRouteWithoutAndWithAToken() throws Exception {
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);
      // Here the clientId sits at the top level of the getUserSession answer, whereas in the
      // initSession answer it sits under userSession.
      String clientId = new ObjectMapper()
            .readTree(TestServer.userSession(browser, _server, "getUserSession").body()).get("clientId").asText();

      for (String route : ROUTES) {
         assertEquals(401, TestServer.send(browser, _server, "POST", route, "{}", "Content-Type",
               "application/json", "webClientSessionId", clientId).statusCode(), route);
         // The clientId is sent as both tokens. A value that no service issued as a token is
         // refused with the same 401 as no token.
         assertEquals(401, TestServer.send(browser, _server, "POST", route, "{}", "Content-Type",
               "application/json", "webClientSessionId", clientId, "vmware-api-session-id", clientId,
               "solution-install-token", clientId).statusCode(), route);
      }
   }
}
