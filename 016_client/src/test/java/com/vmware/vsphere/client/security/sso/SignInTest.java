package com.vmware.vsphere.client.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in through the server: the login form's user name and password go to the SSO handler,
 * which asks the sign-in stand-in for the user's token; the platform then starts the user session.
 */
class SignInTest {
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
   void logsInAUserOfTheUsersFile() throws Exception {
      HttpClient browser = TestServer.browser();

      HttpResponse<String> login = TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);

      assertEquals(302, login.statusCode(), login.body());
      // a password sign-in is one at the local identity provider, whose tokens need no JWT renewal
      String started = TestServer.userSession(browser, _server, "initSession").body();
      assertFalse(started.contains("\"errors\""), started);
      String session = TestServer.userSession(browser, _server, "getUserSession").body();
      assertTrue(session.contains("\"userName\":\"" + TestServer.USER + "\""), session);
   }

   @Test
   void refusesAWrongPasswordAndAnEmptyUserName() throws Exception {
      HttpClient browser = TestServer.browser();

      HttpResponse<String> wrongPassword = TestServer.login(browser, _server, TestServer.USER, "Admin!24");
      HttpResponse<String> noUser = TestServer.login(browser, _server, "", TestServer.PASSWORD);

      assertEquals(401, wrongPassword.statusCode());
      assertTrue(wrongPassword.body().startsWith("ssoFault="), wrongPassword.body());
      assertEquals(401, noUser.statusCode());
      assertEquals(401, TestServer.userSession(browser, _server, "getUserSession").statusCode());
   }
}
