package com.vmware.vsphere.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.http.HttpClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The remote plug-in API's routes through the server, in a logged-in session: the filter lets no
 * call without a plug-in session token (or, for the solution install, an install token) reach them,
 * and no token is valid, as nothing in the server issues one.
 */
class ApiSessionManagementFilterTest {
   private static final String[] ROUTES = { "/api/ui/solutioninstall",
         "/api/ui/session/sso/local-domain/saml-token", "/api/ui/session/sso/domain/vsphere.local/saml-token",
         "/api/ui/vcenter/session/clone-ticket" };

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
