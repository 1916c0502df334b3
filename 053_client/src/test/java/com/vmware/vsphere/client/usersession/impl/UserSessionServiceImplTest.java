package com.vmware.vsphere.client.usersession.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user session through the server: at login the manager-server handler connects the session to
 * the manager servers the lookup service registers (the stand-ins' inventory), the session service
 * tells the UI about them, data is read through that connection (and refused without a signed-in
 * session), and the logout ends it.
 */
class UserSessionServiceImplTest {
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static final String HOST = "/data/properties/urn:vmomi:HostSystem:host-12:" + GUID
         + "?properties=name";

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
   void connectsTheSessionToTheManagerServerOfTheLookupService() throws Exception {
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);

      JsonNode session = json(TestServer.userSession(browser, _server, "initSession")).get("userSession");
      HttpResponse<String> data = TestServer.send(browser, _server, "GET", HOST, null);
      HttpResponse<String> withoutSession = TestServer.send(TestServer.browser(), _server, "GET", HOST, null);

      JsonNode server = session.get("serversInfo").get(0);
      assertEquals(GUID, server.get("serviceGuid").asText(), session.toString());
      assertEquals("https://" + System.getProperty("manager.standin.address") + "/sdk", server.get("serviceUrl").asText());
      assertEquals(200, data.statusCode(), data.body());
      assertTrue(data.body().contains("esx-01.example.test"), data.body());
      assertEquals(401, withoutSession.statusCode(), withoutSession.body());
   }

   @Test
   void logoutEndsTheSession() throws Exception {
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);
      String clientId = json(TestServer.userSession(browser, _server, "getUserSession")).get("clientId").asText();

      // a password sign-in's logout goes on to WebSSO's, which has no SSO session of it to end: the
      // session ends and the browser goes to the sign-in route
      HttpResponse<String> logout = TestServer.send(browser, _server, "GET", "/logout", null);

      assertEquals(302, logout.statusCode(), logout.body());
      assertEquals("/login", logout.headers().firstValue("Location").orElse(null));
      assertEquals(401, TestServer.userSession(browser, _server, "getUserSession").statusCode());
      assertEquals(401, TestServer.send(TestServer.browser(), _server, "GET", HOST, null,
            "webClientSessionId", clientId).statusCode());
   }

   private static JsonNode json(HttpResponse<String> response) throws Exception {
      return new ObjectMapper().readTree(response.body());
   }
}
