/*
 * Drives the /psc REST routes end to end over HTTP as one logged-in browser session shared by all
 * tests, then checks both the JSON answers and the backend calls the server recorded in a journal
 * file. Setup order matters: the server starts, the journal path is read from the
 * vmomi.standin.journal system property, and the shared HttpClient logs in once. Tests that change
 * state note the journal's size first and afterwards read only what was appended, so entries from
 * earlier tests do not reach their assertions.
 */
package com.vmware.vsphere.client.h5.pscui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SSO administration REST API (042, /psc/*) through the running server, as a signed-in user calls
 * it: over 002's administration services and the SSO server of stubs/inventory/002_vmware.json, whose
 * calls are read from the stand-in's journal.
 */
class PscRoutesTest {
   private static WebClientServer _server;
   private static HttpClient _browser;
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      // Paths.get throws NullPointerException when the property is unset, so @BeforeAll fails and
      // no test runs.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // Every request below goes through this one client after this login, so all of them run as
      // TestServer.USER.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsTheIdentitySourcesPoliciesAndSmartCardSettings() throws Exception {
      String providers = get("/psc/providers");
      String policy = get("/psc/passwordpolicy");
      String banner = get("/psc/logonbanner");
      String oids = get("/psc/cac/oid");
      String countries = get("/psc/isocountries");

      assertTrue(providers.contains("{\"domainType\":\"EXTERNAL_DOMAIN\",\"name\":\"example.local\","
            + "\"type\":\"IDENTITY_STORE_TYPE_LDAP_WITH_AD_MAPPING\",\"alias\":\"EXAMPLE\""), providers);
      assertTrue(policy.contains("\"minLength\":8") && policy.contains("\"prohibitedPreviousPasswordCount\":5"), policy);
      assertEquals("{\"logonBannerTitle\":\"Notice\",\"logonBannerContent\":\"Authorized use only.\","
            + "\"logonBannerStatus\":true,\"logonBannerCheckboxFlag\":false}", banner);
      // Exact equality: the list must still hold only the preset OID, with nothing added by
      // another request yet.
      assertEquals("[\"2.23.140.1.2.1\"]", oids);
      assertTrue(countries.contains("{\"code\":\"AD\",\"name\":\"Andorra\"}"), countries);
   }

   @Test
   void namesTheCountriesInTheLanguageOfTheBrowser() throws Exception {
      // Only the Accept-Language header differs from the plain read, and "de" turns the country
      // names German, as "Deutschland" for DE.
      String countries = TestServer.send(_browser, _server, "GET", "/psc/isocountries", null,
            "Accept-Language", "de").body();

      assertTrue(countries.contains("{\"code\":\"DE\",\"name\":\"Deutschland\"}"), countries);
   }

   @Test
   void changesPoliciesTheDirectoryJoinAndTheSmartCardOids() throws Exception {
      // Later entries are read from this byte offset on, so the assertions see only calls made by
      // this test.
      long before = Files.size(_journal);

      send("PUT", "/psc/lockoutpolicy", "{\"lockoutPolicy\": {\"failedAttemptIntervalSec\": 60, \"maxFailedAttempts\": 4,"
            + " \"autoUnlockIntervalSec\": 120}}");
      HttpResponse<String> joined = send("POST", "/psc/ad/join", "{\"adDomain\": \"example.local\", \"ouUnit\": \"OU=Servers\","
            + " \"username\": \"administrator@vsphere.local\", \"password\": \"Admin!23\"}");
      // The OID goes as a raw text/plain body, not JSON, and the reply is the whole OID list after
      // the addition.
      HttpResponse<String> oid = TestServer.send(_browser, _server, "POST", "/psc/cac/oid", "1.2.3.4",
            "Content-Type", "text/plain");
      send("PUT", "/psc/defaultprovider", "{\"defaultProvider\": \"example.local\"}");
      HttpResponse<String> noTrustedCa = send("DELETE", "/psc/cac/cacerts", "{\"certificate\": \"x\"}");

      String journal = journalSince(before);
      assertTrue(journal.contains("updateLockoutPolicy [{\"failedAttemptIntervalSec\":60,\"maxFailedAttempts\":4,"), journal);
      // The backend call takes the body's fields in a different order than they were sent:
      // username, password, domain, then OU.
      assertTrue(journal.contains("systemManagementService joinActiveDirectory [\"administrator@vsphere.local\","
            + "\"Admin!23\",\"example.local\",\"OU=Servers\"]"), journal);
      assertTrue(joined.body().contains("\"name\":\"example.local\""), joined.body());
      assertEquals("[\"2.23.140.1.2.1\",\"1.2.3.4\"]", oid.body());
      assertTrue(journal.contains("setAuthnPolicy [{") && journal.contains("\"oids\":[\"2.23.140.1.2.1\",\"1.2.3.4\"]"),
            journal);
      assertTrue(journal.contains("identitySourceManagementService setDefaultDomains [[\"example.local\"]]"), journal);
      // Removing a trusted CA certificate when none exists is answered with 500, and the body
      // carries the server's message.
      assertEquals(500, noTrustedCa.statusCode());
      assertTrue(noTrustedCa.body().contains("Either no trusted CAs exist"), noTrustedCa.body());
   }

   @Test
   void managesUsersAndGroupsOfTheDomain() throws Exception {
      long before = Files.size(_journal);

      String user = get("/psc/tenant/user?username=jdoe&domain=vsphere.local");
      HttpResponse<String> created = send("POST", "/psc/tenant/user", "{\"name\": \"bwayne\", \"details\":"
            + " {\"firstName\": \"Bruce\"}, \"passwordDetails\": {\"password\": \"Secret!234\"}}");
      HttpResponse<String> updated = send("PUT", "/psc/tenant/group/Operators", "{\"group\": {\"name\": \"Operators\","
            + " \"domain\": \"vsphere.local\", \"details\": {\"description\": \"Ops\"}}, \"newUsers\": [\"jdoe@vsphere.local\"]}");
      String members = get("/psc/tenant/groupmembers/Operators/USER?domain=vsphere.local");
      HttpResponse<String> unknown = TestServer.send(_browser, _server, "GET",
            "/psc/tenant/user?username=nobody&domain=vsphere.local", null);

      assertTrue(user.contains("\"name\":\"jdoe\",\"domain\":\"vsphere.local\",\"disabled\":false,\"locked\":true"), user);
      assertEquals(200, created.statusCode(), created.body());
      assertEquals(200, updated.statusCode(), updated.body());
      String journal = journalSince(before);
      // a user without a domain is one of the system domain
      assertTrue(journal.contains("createLocalPersonUser [\"bwayne\",{\"firstName\":\"Bruce\"},\"Secret!234\"]"), journal);
      assertTrue(journal.contains("updateLocalGroupDetails [\"Operators\",{\"description\":\"Ops\"}]")
            && journal.contains("addUsersToLocalGroup [[{\"name\":\"jdoe\",\"domain\":\"vsphere.local\"}],\"Operators\"]"),
            journal);
      assertTrue(members.contains("{\"users\":[{\"name\":\"administrator\""), members);
      // An unknown user yields 400 with a JSON message rather than an empty body.
      assertEquals(400, unknown.statusCode());
      assertEquals("{\"message\":\"User not found\"}", unknown.body());
   }

   /**
    * Returns the body only and ignores the status, so callers check content, not the code.
    */
   private static String get(String path) throws Exception {
      return TestServer.send(_browser, _server, "GET", path, null).body();
   }

   private static HttpResponse<String> send(String method, String path, String json) throws Exception {
      return TestServer.send(_browser, _server, method, path, json, "Content-Type", "application/json");
   }

   private static String journalSince(long size) throws Exception {
      // The journal's byte size serves as a character index, which matches only while all earlier
      // journal text is single-byte in UTF-8. Each earlier two-byte character moves the cut one
      // character too far, and the int cast needs the journal to stay under 2 GiB.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }
}
