/*
 * Drives the SSO administration features end to end against one server, started once for the whole
 * class, with one signed-in HTTP client that every test shares. Reads go through /data/properties,
 * changes through /mutation/<operation>, and node certificate work through the /vecs and
 * /appliance routes. Backend calls are checked in the journal file named by the
 * vmomi.standin.journal system property. A test records the file's size first and then reads only
 * what was appended after it. Server state persists across tests, such as the stores they create,
 * so each test asserts only on its own changes and on fixed inventory data.
 */
package com.vmware.vsphere.client.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.psc.client.vecs.CertificateService;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The single sign-on administration jobs (002) through the running server, as a signed-in user calls
 * them: the SSO server's objects (stubs/inventory/002_vmware.json) read through the providers, the
 * mutations, whose calls to the SSO server are read from the stand-in's journal, the certificate
 * stores and the certificate authority of the node, the directory join, the notifications and the
 * certificate management routes.
 */
class SsoAdminJobsTest {
   /**
    * Suffix of every managed object id below, which is built as prefix + type name + GUID.
    */
   private static final String GUID = ":00000000-0000-0000-0000-000000000001";
   private static final String SSO = "urn:vri:sso:";
   /**
    * Package prefixes for the _type names of the spec classes sent to mutations and property
    * parameters.
    */
   private static final String MODEL = "com.vmware.vsphere.client.sso.admin.model.";
   private static final String VECS = "com.vmware.vsphere.client.vecs.model.";

   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * Grows as the server records backend calls; tests cut it at a size taken earlier to see only
    * their own calls.
    */
   private static Path _journal;
   /**
    * A certificate read from the server at start-up, reused as input for the certificate store and
    * node tests.
    */
   private static String _certificate;

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      // Paths.get throws on a missing property, so the whole class fails in setup when the journal
      // location is not configured.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // The login must come before the certificate read below, because get() goes through the
      // signed-in _browser.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
      // the STS certificate of the sample SSO server
      _certificate = new ObjectMapper().readTree(get(SSO + "ConfigurationManager" + GUID, "trustedCertificates", null))
            .at("/properties/trustedCertificates/0").asText();
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsThePoliciesCertificatesAndIdentitySources() throws Exception {
      String policies = get(SSO + "ConfigurationManager" + GUID, "passwordPolicy,lockoutPolicy,tokenPolicy,"
            + "stsSigningCertificates", null);
      // Parameterised property: the parameters value is a JSON list pairing a property name with
      // its argument, here true for the identity source list.
      String domains = get(SSO + "DomainManager" + GUID, "idsCertificates,vsphere:identitySourceList,"
            + "vsphere:activeDirectoryDomainName", "[{\"propertyName\": \"vsphere:identitySourceList\", \"parameter\": true}]");

      // The checks match JSON substrings, so the serialized form matters: minLength is compared as
      // the string "8", while maxFailedAttempts and the token lifetime are numbers.
      assertTrue(policies.contains("\"minLength\":\"8\"") && policies.contains("\"maxFailedAttempts\":5")
            && policies.contains("\"maxBearerTokenLifetime\":300"), policies);
      assertTrue(policies.contains("\"stsSigningCertificates\":[[{\"issuer\":\"O=Example,CN=sts.vsphere.local\""), policies);
      assertTrue(domains.contains("\"idsCertificates\":[{\"issuer\":\"O=Example,CN=ldap.example.local\""), domains);
      assertTrue(domains.contains("{\"domainName\":\"example.local\",\"isDefault\":false,\"serverType\":\"ActiveDirectory\""),
            domains);
      assertTrue(domains.contains("\"vsphere:activeDirectoryDomainName\":\"example.local\""), domains);
   }

   @Test
   void readsUsersGroupsAndTheRoleOfTheSignedInUser() throws Exception {
      String principals = get(SSO + "PrincipalManager" + GUID, "userSsoGroups,solutionUsers,vsphere:localSSOGroups",
            "[{\"propertyName\": \"vsphere:localSSOGroups\", \"parameter\": {\"_type\": \"" + MODEL + "FindDomainDataSpec\","
                  + " \"domainName\": \"vsphere.local\"}}]");
      String role = get(SSO + "RoleManager" + GUID, "userSsoRole", null);
      // The search string "o" matches one user and one group; the assertions below and the
      // ambiguous validate call rely on exactly these two matches.
      String found = get(SSO + "UserDirectory" + GUID, "vsphere:domainList,vsphere:userGroups",
            "[{\"propertyName\": \"vsphere:userGroups\", \"parameter\": {\"_type\": \"com.vmware.vise.vim.users.UserDirectorySpec\","
                  + " \"domain\": \"vsphere.local\", \"searchString\": \"o\", \"findUsers\": true, \"findGroups\": true}}]");
      // The validate mutation repeats the same search spec and is expected to fail because the
      // name does not pick out one principal.
      HttpResponse<String> ambiguous = mutate("validate", SSO + "UserDirectory" + GUID,
            "com.vmware.vise.vim.users.UserDirectorySpec", "{\"domain\": \"vsphere.local\", \"searchString\": \"o\","
                  + " \"findUsers\": true, \"findGroups\": true}");

      assertTrue(principals.contains("\"userSsoGroups\":[\"vsphere.local\\\\Administrators\","
            + "\"vsphere.local\\\\SystemConfiguration.Administrators\"]"), principals);
      assertTrue(principals.contains("{\"id\":{\"name\":\"vsphere-webclient\"") && principals.contains("\"name\":\"Operators\""),
            principals);
      assertTrue(role.contains("\"userSsoRole\":\"Administrator\""), role);
      assertTrue(found.contains("{\"domainName\":\"localos\",\"isSystem\":false,\"isLocal\":true}"), found);
      assertTrue(found.contains("[{\"principal\":\"jdoe\",\"fullName\":\"John Doe\",\"group\":false},"
            + "{\"principal\":\"Operators\",\"fullName\":\"Operators\",\"group\":true}]"), found);
      // two matches: the name does not name one user or group
      assertTrue(ambiguous.body().contains("\"error\":\"java.lang.RuntimeException: vsphere.local\\\\o\""), ambiguous.body());
   }

   @Test
   void changesPoliciesUsersGroupsAndIdentitySources() throws Exception {
      // Taken before any mutation, so journalSince(before) shows only this test's backend calls
      // even when other tests ran earlier.
      long before = Files.size(_journal);

      mutate("apply", SSO + "ConfigurationManager" + GUID, MODEL + "LockoutPolicySpec",
            "{\"lockoutPolicy\": {\"failedAttemptIntervalSec\": 120, \"maxFailedAttempts\": 3, \"autoUnlockIntervalSec\": 600}}");
      mutate("apply", SSO + "ConfigurationManager" + GUID, MODEL + "TokenPolicySpec", "{\"clockTolerance\": 300000,"
            + " \"maxTokenRenewalCount\": 5, \"maxTokenDelegationCount\": 5, \"maxBearerTokenLifetime\": 600,"
            + " \"maxHoKTokenLifetime\": 86400}");
      // Adding needs no target, so mutate leaves the target parameter out of the query.
      mutate("add", null, MODEL + "UserSpec", "{\"principalId\": {\"name\": \"asmith\", \"domain\": \"vsphere.local\"},"
            + " \"personDetails\": {\"firstName\": \"Ann\"}, \"password\": \"Secret!234\"}");
      mutate("apply", SSO + "PrincipalManager" + GUID, MODEL + "UserSpec", "{\"principalId\": {\"name\": \"jdoe\","
            + " \"domain\": \"vsphere.local\"}, \"state\": {\"unlocked\": true}, \"personDetails\": {\"lastName\": \"Doe\"}}");
      mutate("apply", SSO + "PrincipalManager" + GUID, MODEL + "GroupSpec",
            "{\"groupname\": \"Operators\", \"userIds\": [{\"name\": \"asmith\", \"domain\": \"vsphere.local\"}]}");
      mutate("remove", SSO + "DomainManager" + GUID, MODEL + "IdentitySourceSpec",
            "{\"domainSpec\": {\"domainName\": \"example.local\"}}");
      // A user spec with no principalId must fail with HTTP 500 and a backend exception in the
      // body.
      HttpResponse<String> noPrincipal = mutate("add", null, MODEL + "UserSpec", "{\"password\": \"Secret!234\"}");

      String journal = journalSince(before);
      assertTrue(journal.contains("configurationManagementService updateLockoutPolicy [{\"failedAttemptIntervalSec\":120,"),
            journal);
      // The token policy change is checked through one of the calls it causes, the HoK lifetime of
      // 86400.
      assertTrue(journal.contains("setMaximumHoKTokenLifetime [86400]"), journal);
      assertTrue(journal.contains("principalManagementService createLocalPersonUser [\"asmith\",{\"firstName\":\"Ann\"}"),
            journal);
      // The single apply that carries both a state and person details must cause two backend
      // calls: an unlock and a detail update.
      assertTrue(journal.contains("unlockUserAccount [{\"name\":\"jdoe\",\"domain\":\"vsphere.local\"}]")
            && journal.contains("updateLocalPersonUserDetails [\"jdoe\""), journal);
      assertTrue(journal.contains("addUsersToLocalGroup [[{\"name\":\"asmith\",\"domain\":\"vsphere.local\"}],\"Operators\"]"),
            journal);
      assertTrue(journal.contains("identitySourceManagementService delete [\"example.local\"]"), journal);
      assertEquals(500, noPrincipal.statusCode());
      assertTrue(noPrincipal.body().contains("SsoBackendException"), noPrincipal.body());
   }

   @Test
   void removesTrustedCertificatesAndFindsTheDomainsThatUseThem() throws Exception {
      long before = Files.size(_journal);

      HttpResponse<String> removed = mutate("remove", SSO + "ConfigurationManager" + GUID, MODEL + "X509RemovalSpec",
            "{\"thumbprint\": \"AA:BB\"}");
      // validateMultiSpec takes an array spec class and a JSON array body, and answers with one
      // result object per spec.
      HttpResponse<String> usage = mutate("validateMultiSpec", SSO + "DomainManager" + GUID, MODEL + "X509UsageSpec[]",
            "[{\"thumbprint\": \"AA:BB\"}]");
      // the same spec on the domain manager removes an external domain's certificate
      HttpResponse<String> external = mutate("remove", SSO + "DomainManager" + GUID, MODEL + "X509RemovalSpec",
            "{\"thumbprint\": \"CC:DD\"}");

      assertEquals(200, removed.statusCode(), removed.body());
      assertEquals(200, external.statusCode(), external.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("deleteTrustedCertificate [\"AA:BB\"]"), journal);
      // The same removal spec sent to the DomainManager must go to the SSL certificate manager,
      // not to the trusted certificate deletion the ConfigurationManager uses.
      assertTrue(journal.contains("sslCertificateManager deleteCertificate [\"CC:DD\"]")
            && !journal.contains("deleteTrustedCertificate [\"CC:DD\"]"), journal);
      // no external domain uses the certificate
      assertEquals("[{\"result\":{\"thumbprint\":\"AA:BB\"}}]", usage.body());
   }

   @Test
   void keepsCertificatesInTheStoresAndTheAuthorityOfTheNode() throws Exception {
      // The entry spec's certificate bytes are the PEM text, sent as Base64 because the byte array
      // is serialized that way in JSON.
      String certificate = Base64.getEncoder().encodeToString(_certificate.getBytes(StandardCharsets.US_ASCII));

      mutate("add", null, VECS + "CertificateStoreSpec", "{\"name\": \"APP_STORE\"}");
      mutate("add", null, VECS + "TrustedCertEntrySpec", "{\"storeName\": \"APP_STORE\", \"alias\": \"sts\","
            + " \"certificate\": \"" + certificate + "\"}");
      String store = get(SSO + "CertificateStoreManager" + GUID, "certificateStores,certificateStoreEntry",
            "[{\"propertyName\": \"certificateStoreEntry\", \"parameter\": {\"_type\": \"" + MODEL + "FindStoreEntrySpec\","
                  + " \"name\": \"APP_STORE\", \"alias\": \"sts\", \"infoLevel\": \"ENTRY_INFO_LEVEL_2\"}}]");
      // NO_STORE was never created, so the add must report the missing store.
      HttpResponse<String> noStore = mutate("add", null, VECS + "TrustedCertEntrySpec", "{\"storeName\": \"NO_STORE\","
            + " \"alias\": \"sts\", \"certificate\": \"" + certificate + "\"}");
      // "none" is not certificate data, so the revocation must fail with a parse message.
      HttpResponse<String> notACertificate = mutate("apply", SSO + "CertificateAuthorityManager" + GUID,
            "com.vmware.vise.vim.security.certificates.RevokeCertificateSpec", "{\"certificate\": \"none\"}");
      String authority = get(SSO + "CertificateAuthorityManager" + GUID, "rootCertificate,revokedCertificates", null);

      assertTrue(store.contains("\"certificateStores\":[\"APP_STORE\""), store);
      assertTrue(store.contains("\"alias\":\"sts\",\"certificateChain\":[{\"issuer\":\"O=Example,CN=sts.vsphere.local\""),
            store);
      assertTrue(noStore.body().contains("No certificate store NO_STORE"), noStore.body());
      assertTrue(notACertificate.body().contains("Not a certificate"), notACertificate.body());
      assertTrue(authority.contains("\"rootCertificate\":[{\"issuer\":\"DC=localhost,CN=CA\""), authority);
   }

   @Test
   void joinsAndLeavesTheDirectory() throws Exception {
      // get and mutate put the id into the URL unencoded, so this id carries its own percent
      // encoding.
      String manager = "urn:vri:psc%253AActiveDirectoryManager" + GUID;
      String spec = "com.vmware.vsphere.client.ad.ServerActiveDirectorySpec";

      HttpResponse<String> wrongPassword = mutate("apply", manager, spec, "{\"domain\": \"example.local\","
            + " \"username\": \"administrator@vsphere.local\", \"password\": \"wrong\"}");
      mutate("apply", manager, spec, "{\"domain\": \"example.local\", \"username\": \"administrator@vsphere.local\","
            + " \"password\": \"Admin!23\"}");
      String joined = get(manager, "activeDirectory", null);
      // Leaving the directory is the same apply, with credentials but without a domain.
      mutate("apply", manager, spec, "{\"username\": \"administrator@vsphere.local\", \"password\": \"Admin!23\"}");
      String left = get(manager, "activeDirectory", null);

      assertTrue(wrongPassword.body().contains("Invalid user name or password"), wrongPassword.body());
      assertTrue(joined.contains("\"activeDirectory\":{\"domainName\":\"example.local\"}"), joined);
      assertTrue(left.contains("\"activeDirectory\":{}"), left);
   }

   @Test
   void notifiesTheUserOfThePasswordExpiry() throws Exception {
      // Calls the notification provider's remoting route directly, with an empty JSON argument
      // list.
      HttpResponse<String> notifications = TestServer.send(_browser, _server, "POST",
            "/remoting/selfPasswordExpirationNotificationProvider/getNotificationData", "[]",
            "Content-Type", "application/json");

      assertTrue(notifications.body().contains("{\"type\":\"password-expiration-notification\","
            + "\"notification\":{\"vsphere:selfPasswordExpiration\":42"), notifications.body());
   }

   @Test
   void managesTheCertificatesOfANodeThroughItsRoutes() throws Exception {
      long before = Files.size(_journal);
      // the node's certificate, to be renewed
      mutate("add", null, VECS + "CertificateStoreSpec", "{\"name\": \"MACHINE_SSL_CERT\"}");
      mutate("add", null, VECS + "TrustedCertEntrySpec", "{\"storeName\": \"MACHINE_SSL_CERT\", \"alias\": \"__MACHINE_CERT\","
            + " \"certificate\": \"" + Base64.getEncoder().encodeToString(_certificate.getBytes(StandardCharsets.US_ASCII))
            + "\"}");

      // A node other than the one the server knows is refused with a message key, not a readable
      // text.
      HttpResponse<String> unknownNode = send("POST", "/vecs/login", "{\"server\": \"vc-9.example.test\","
            + " \"userName\": \"administrator@vsphere.local\", \"password\": \"Admin!23\"}");
      HttpResponse<String> login = send("POST", "/vecs/login", "{\"server\": \"localhost\","
            + " \"userName\": \"administrator@vsphere.local\", \"password\": \"Admin!23\"}");
      // The status route reports the user of the successful /vecs/login above.
      HttpResponse<String> status = send("GET", "/vecs/status", null);
      // Renews the MACHINE_SSL_CERT entry this test added, so the result does not depend on the
      // order in which tests run.
      HttpResponse<String> renewed = send("POST", "/vecs/renew/privatekey", "{\"server\": \"localhost\","
            + " \"store\": \"MACHINE_SSL_CERT\", \"alias\": \"__MACHINE_CERT\"}");
      HttpResponse<String> machineCertificate = send("GET", "/vecs/get/machinecert?server=localhost", null);
      // published to the directory by its tool (the stand-in script stubs/vecs/dir-cli)
      HttpResponse<String> published = send("POST", "/vecs/add/trustedroot", "{\"server\": \"localhost\", \"certificate\": \""
            + Base64.getEncoder().encodeToString(_certificate.getBytes(StandardCharsets.US_ASCII)) + "\"}");
      HttpResponse<String> node = send("GET", "/appliance/nodeinfo", null);

      assertTrue(unknownNode.body().contains("csp.certificatemanagement.login.invalidnode.text"), unknownNode.body());
      assertEquals("{\"message\":\"valid\"}", login.body());
      assertTrue(status.body().contains("\"username\":\"administrator@vsphere.local\""), status.body());
      assertEquals("true", renewed.body());
      // the new certificate is the node's, signed by its certificate authority, and trusted by the lookup service
      assertTrue(machineCertificate.body().contains("\"issuer\":\"CN=CA,DC=localhost\",\"subject\":\"C=US,CN=localhost\""),
            machineCertificate.body());
      // Each journalSince call rereads the file, so this check and the publish check both see
      // every call since this test began.
      assertTrue(journalSince(before).contains("LookupServiceRegistration:ServiceRegistration setTrustAnchor"));
      assertEquals("true", published.body());
      assertTrue(journalSince(before).contains("dir-cli trustedcert publish --cert "));
      assertTrue(node.body().contains("\"osname\":\"" + System.getProperty("os.name") + "\""), node.body());
   }

   @Test
   void refusesTheCertificateRoutesOfANodeBeforeTheirLogin() throws Exception {
      // signed in to the server, not to the certificate routes
      HttpClient browser = TestServer.browser();
      TestServer.login(browser, _server, TestServer.USER, TestServer.PASSWORD);

      // This client has its own server login but never called /vecs/login, so both certificate
      // routes must answer 401.
      HttpResponse<String> trustedRoots = TestServer.send(browser, _server, "GET", "/vecs/get/trustedroots?server=localhost",
            null);
      HttpResponse<String> renewed = TestServer.send(browser, _server, "POST", "/vecs/renew/privatekey", "{\"server\":"
            + " \"localhost\", \"store\": \"MACHINE_SSL_CERT\", \"alias\": \"__MACHINE_CERT\"}",
            "Content-Type", "application/json");

      assertEquals(401, trustedRoots.statusCode(), trustedRoots.body());
      assertEquals(401, renewed.statusCode(), renewed.body());
   }

   @Test
   void failsToReplaceACertificateWhenTheStoresCannotBeListed() {
      // a wrong password: the node's stores cannot be listed, so nothing is backed up or replaced
      assertFalse(new CertificateService(null, null, null).replaceCertificate("localhost", "MACHINE_SSL_CERT",
            "__MACHINE_CERT", TestServer.USER, "wrong", new byte[0], new byte[0]));
   }

   /**
    * Example: get("x", "a,b", null) requests /data/properties/x?properties=a%2Cb. The property
    * list and the optional parameters are URL-encoded; the id is not.
    */
   private static String get(String id, String properties, String parameters) throws Exception {
      String path = "/data/properties/" + id + "?properties=" + URLEncoder.encode(properties, StandardCharsets.UTF_8)
            + (parameters == null ? "" : "&parameters=" + URLEncoder.encode(parameters, StandardCharsets.UTF_8));
      return TestServer.send(_browser, _server, "GET", path, null).body();
   }

   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // Example: with a target T the URL is /mutation/apply?target=T&spec=..., and without one
      // /mutation/add?spec=.... The target is not encoded; the spec class is, so X509UsageSpec[]
      // becomes X509UsageSpec%5B%5D.
      return send("POST", "/mutation/" + operation + "?" + (target == null ? "" : "target=" + target + "&") + "spec="
            + URLEncoder.encode(specClass, StandardCharsets.UTF_8), spec);
   }

   private static HttpResponse<String> send(String method, String path, String json) throws Exception {
      // Only a request with a body gets the JSON Content-Type header; a null json sends no body.
      return json == null ? TestServer.send(_browser, _server, method, path, null)
            : TestServer.send(_browser, _server, method, path, json, "Content-Type", "application/json");
   }

   private static String journalSince(long size) throws Exception {
      // Rereads the whole journal on every call and keeps the text after the recorded size.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }
}
