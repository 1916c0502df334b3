package com.vmware.vsphere.client.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in through the server: the login form's user name and password go to the SSO handler,
 * which asks the sign-in stand-in for the user's token; the platform then starts the user session.
 * Or the login route sends the browser to the WebSSO identity provider's stand-in, whose SAML
 * answer the assertion consumer hands to the logon processor. Or the user signs in at the default
 * OIDC provider, whose code the server exchanges for the user's token.
 */
class SignInTest {
   private static WebClientServer _server;

   @BeforeAll
   static void start() throws Exception {
      Properties settings = TestServer.settings();
      // /login goes to the default identity provider (the OIDC stand-in) without the UI's landing page
      settings.setProperty("vmc.mode", "true");
      _server = new WebClientServer(settings);
      _server.start();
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

   @Test
   void logsInThroughWebssoOnceForEachLoginRequest() throws Exception {
      HttpClient browser = TestServer.browser();

      String signIn = TestServer.send(browser, _server, "GET", "/login?idp=local", null).headers()
            .firstValue("Location").orElseThrow();
      String relayState = signIn.substring(signIn.indexOf("RelayState=") + "RelayState=".length());
      String page = TestServer.send(browser, _server, "POST", "/websso-standin/SAML2/SSO", "username="
            + encode(TestServer.USER) + "&password=" + encode(TestServer.PASSWORD) + "&RelayState=" + relayState,
            "Content-Type", "application/x-www-form-urlencoded").body();
      String answer = "SAMLResponse=" + encode(page.replaceAll(
            "(?s).*name=\"SAMLResponse\" value=\"([^\"]*)\".*", "$1")) + "&RelayState=" + relayState;
      HttpResponse<String> back = TestServer.send(browser, _server, "POST", "/saml/websso/sso", answer,
            "Content-Type", "application/x-www-form-urlencoded");
      HttpResponse<String> replayed = TestServer.send(TestServer.browser(), _server, "POST", "/saml/websso/sso",
            answer, "Content-Type", "application/x-www-form-urlencoded");

      assertEquals(302, back.statusCode(), back.body());
      String started = TestServer.userSession(browser, _server, "initSession").body();
      assertTrue(started.contains("\"userName\":\"" + TestServer.USER + "\""), started);
      assertEquals(400, replayed.statusCode());
   }

   private static String encode(String value) {
      return URLEncoder.encode(value, StandardCharsets.UTF_8);
   }

   @Test
   void signsInAndOutThroughTheOidcProvider() throws Exception {
      HttpClient browser = TestServer.browser();
      String basic = "Basic " + Base64.getEncoder().encodeToString(
            (TestServer.USER + ":" + TestServer.PASSWORD).getBytes(StandardCharsets.UTF_8));

      String authorize = location(TestServer.send(browser, _server, "GET", "/login", null));
      // the server names its own addresses with https; the test server serves http
      String callback = location(TestServer.send(browser, _server, "GET", authorize, null, "Authorization", basic));
      HttpResponse<String> wrongState =
            TestServer.send(browser, _server, "GET", callback.replaceAll("state=[^&]*", "state=x"), null);
      HttpResponse<String> signedIn = TestServer.send(browser, _server, "GET", callback, null);

      assertTrue(authorize.startsWith("/oidc-standin/authorize?"), authorize);
      assertEquals(400, wrongState.statusCode());
      assertEquals(302, signedIn.statusCode(), signedIn.body());
      String session = TestServer.userSession(browser, _server, "initSession").body();
      assertTrue(session.contains("\"userName\":\"" + TestServer.USER + "\""), session);
      String providerLogout = location(TestServer.send(browser, _server, "GET", "/logout", null));
      assertTrue(providerLogout.startsWith("/oidc-standin/logout?"), providerLogout);
      assertEquals("/login", location(TestServer.send(browser, _server, "GET", providerLogout, null)));
      assertEquals(401, TestServer.userSession(browser, _server, "getUserSession").statusCode());
   }

   /** The path and query of the address a response redirects to. */
   private static String location(HttpResponse<String> redirect) {
      URI uri = URI.create(redirect.headers().firstValue("Location").orElseThrow());
      return uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
   }
}
