package com.vmware.vsphere.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The remote plug-in API's routes through the server, in a logged-in session: the filter lets no
 * call without a valid plug-in session token (or, for the solution install, an install token) reach
 * them, and lets those with the tokens the user's session opened or issued through.
 */
class ApiSessionManagementFilterTest {
   private static final String[] ROUTES = { "/api/ui/solutioninstall",
         "/api/ui/session/sso/local-domain/saml-token", "/api/ui/session/sso/domain/vsphere.local/saml-token",
         "/api/ui/vcenter/session/clone-ticket" };

   private static final String GUID = "00000000-0000-0000-0000-000000000001";

   private static WebClientServer _server;

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void letsEachRouteThroughWithTheTokensOfTheSession() throws Exception {
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);
      String clientId = new ObjectMapper()
            .readTree(TestServer.userSession(browser, _server, "initSession").body()).at("/userSession/clientId").asText();
      String pluginToken = remoting(browser, "remotePluginSessionManager/openSession", "[\"com.example.plugin:1.0.0\"]");
      String installToken = remoting(browser, "solutionInstallTokenService/issueToken",
            "[{\"solutionId\": \"com.example.solution\", \"targetVcGuids\": [\"" + GUID + "\"]}]");

      String extension = "{\"vcenterExtensions\": [{\"extension\": {\"key\": \"com.example.ext\", \"version\": \"1.0\","
            + " \"company\": \"Example\", \"server\": [{\"url\": \"https://plugin.example.test/plugin.json\"}]}}]}";
      assertEquals(200, TestServer.send(browser, _server, "POST", ROUTES[0], extension, "Content-Type",
            "application/json", "webClientSessionId", clientId, "solution-install-token", installToken).statusCode());
      assertTrue(Files.readAllLines(Paths.get(System.getProperty("vmomi.standin.journal"))).stream().anyMatch(
            line -> line.contains("ExtensionManager registerExtension [{\"key\":\"com.example.ext\"")));
      // the plug-in's extension whitelists no SAML web hook, so one named in the request is refused
      for (int i = 1; i < 3; i++) {
         HttpResponse<String> answer = TestServer.send(browser, _server, "POST", ROUTES[i], "{}", "Content-Type",
               "application/json", "webClientSessionId", clientId, "vmware-api-session-id", pluginToken,
               "vmware-api-web-hook-url", "https://plugin.example.test/hooks/saml");
         assertEquals(400, answer.statusCode(), ROUTES[i]);
         assertEquals("Cannot authorize the operation.", answer.body(), ROUTES[i]);
      }
      HttpResponse<String> ticket = TestServer.send(browser, _server, "POST", ROUTES[3], "{\"vc_guid\": \"" + GUID
            + "\"}", "Content-Type", "application/json", "webClientSessionId", clientId, "vmware-api-session-id",
            pluginToken);
      assertEquals(200, ticket.statusCode());
      assertEquals("standin-clone-ticket", new ObjectMapper().readTree(ticket.body()).get("session_clone_ticket").asText());
      // a plug-in version that no manager server registers gets no ticket
      String otherToken = remoting(browser, "remotePluginSessionManager/openSession", "[\"com.example.plugin:2.0.0\"]");
      assertEquals(401, TestServer.send(browser, _server, "POST", ROUTES[3], "{\"vc_guid\": \"" + GUID + "\"}",
            "Content-Type", "application/json", "webClientSessionId", clientId, "vmware-api-session-id", otherToken)
            .statusCode());
   }

   private static String remoting(HttpClient browser, String operation, String arguments) throws Exception {
      return new ObjectMapper().readTree(TestServer.send(browser, _server, "POST", "/remoting/" + operation,
            arguments, "Content-Type", "application/json").body()).asText();
   }

   @Test
   void refusesEachRouteWithoutAndWithAToken() throws Exception {
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);
      String clientId = new ObjectMapper()
            .readTree(TestServer.userSession(browser, _server, "getUserSession").body()).get("clientId").asText();

      for (String route : ROUTES) {
         assertEquals(401, TestServer.send(browser, _server, "POST", route, "{}", "Content-Type",
               "application/json", "webClientSessionId", clientId).statusCode(), route);
         assertEquals(401, TestServer.send(browser, _server, "POST", route, "{}", "Content-Type",
               "application/json", "webClientSessionId", clientId, "vmware-api-session-id", clientId,
               "solution-install-token", clientId).statusCode(), route);
      }
   }
}
