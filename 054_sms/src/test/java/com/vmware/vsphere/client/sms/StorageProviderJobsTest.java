/*
 * Drives the storage-provider data views and mutations over HTTP through one server that is
 * started and signed into once for the class, then checks the JSON answers and the lines the
 * server appended to the journal file. Each mutating test first records the journal's size with
 * mark() and reads back only the bytes added after that offset with journalSince, so entries from
 * earlier tests cannot satisfy its assertions. The last test skips HTTP and calls
 * SmsSessionUtil.getService directly, with a map-backed proxy session and a factory that returns a
 * fixed proxy service.
 */
package com.vmware.vsphere.client.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.sms.impl.SmsServiceFactory;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The storage-provider jobs (054_sms) run through the server as a signed-in user runs them, over the
 * storage-management service of the manager-server stand-in (stubs/inventory/054_sms.json): what
 * they read is answered by it, what they ask it to do is in its journal.
 */
class StorageProviderJobsTest {
   /**
    * Suffix appended to every managed object id here; GUID.substring(1) drops the leading colon
    * and gives the bare server id used as a map key below.
    */
   private static final String GUID = ":00000000-0000-0000-0000-000000000001";
   /**
    * Root folder of the server; mutate() always sends it as the target.
    */
   private static final String ROOT = "urn:vmomi:Folder:group-d1" + GUID;
   /**
    * Request body naming the provider that the sync, refresh, reconnect and revoke specs act on.
    */
   private static final String PROVIDER = "{\"vasaStorageProvider\": \"urn:vmomi:VasaProvider:vasa-541:null\"}";
   /**
    * Package prefix that mutate() joins to a spec's simple name to form the spec query parameter.
    */
   private static final String SPEC = "com.vmware.vsphere.client.sms.";

   /**
    * Shared by all tests; start() sets it and stop() stops it.
    */
   private static WebClientServer _server;
   /**
    * Signed in once in start(); properties() and mutate() send every request through it, so all of
    * them run as that user.
    */
   private static HttpClient _browser;
   /**
    * Path comes from the vmomi.standin.journal system property; if the property is unset,
    * Paths.get throws and no test runs.
    */
   private static Path _journal;

   /**
    * Runs once before all tests; login comes last because it needs both the running server and the
    * client.
    */
   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   /**
    * The path() calls yield a missing node instead of null, so a wrong field path fails the
    * equality check rather than throwing.
    */
   @Test
   void listsTheProvidersWithTheirArraysAndTheContainersOfADatacenter() throws Exception {
      JsonNode root = properties(ROOT, "storageProviders,storageProviderSystems");
      JsonNode containers = properties("urn:vmomi:Datacenter:datacenter-2" + GUID, "storageContainersInfo")
            .path("storageContainersInfo");
      JsonNode datastore = properties("urn:vmomi:Datastore:datastore-541" + GUID, "vvolDatastoreStorageContainerInfo");

      assertEquals("Sample array provider", root.path("storageProviders").path(0).path("providerInfo").path("name").asText());
      JsonNode system = root.path("storageProviderSystems").path(0);
      assertEquals("array-541", system.path("storageArray").path("uuid").asText());
      // the provider's certificate is read from its Base64 text
      assertTrue(system.path("storageProviderInfoList").path(0).path("certificateDetailsInfo").path("subjectName").asText()
            .contains("CN=vasa-provider-541.example.test"), system.toString());
      // of the two containers only the one a VVOL datastore of the datacenter is on has datastore info
      assertEquals("vvol:sc-541", containers.path(0).path("storageContainer").path("uuid").asText());
      assertEquals("vvol-541", containers.path(0).path("datastoreInfo").path("name").asText(), containers.toString());
      assertTrue(containers.path(1).path("datastoreInfo").isMissingNode(), containers.toString());
      assertEquals("Container 541",
            datastore.path("vvolDatastoreStorageContainerInfo").path("storageContainer").path("name").asText());
   }

   /**
    * Sends two valid and two failing mutations first, then checks status codes, error texts and
    * the journal.
    */
   @Test
   void registersAndUnregistersProviders() throws Exception {
      // Taken before any mutation, so journalSince sees only this test's calls.
      long mark = mark();

      HttpResponse<String> registered = mutate("apply", "StorageProviderRegisterSpec", "{\"providerName\": \"Array 2\","
            + " \"providerUrl\": \"https://array-2.example.test:8443/vasa/version.xml\", \"username\": \"vasa\","
            + " \"password\": \"secret\"}");
      HttpResponse<String> unregistered = mutate("remove", "StorageProviderUnregisterSpec", "{\"uid\": \"vasa-541-uid\"}");
      // A URL with no scheme or host; the assertions below expect a 500 with the invalid-URL
      // message and no journaled call naming Array 3.
      HttpResponse<String> badUrl = mutate("apply", "StorageProviderRegisterSpec", "{\"providerName\": \"Array 3\","
            + " \"providerUrl\": \"array-3 version.xml\"}");
      // An unknown uid; the service fails the task and the mutation answers 500 with its message.
      HttpResponse<String> unknown = mutate("remove", "StorageProviderUnregisterSpec", "{\"uid\": \"vasa-999-uid\"}");

      assertEquals(200, registered.statusCode(), registered.body());
      assertEquals(200, unregistered.statusCode(), unregistered.body());
      String journal = journalSince(mark);
      // The expected text ends at the username field, so fields that follow it in the journaled
      // spec do not affect the match.
      assertTrue(journal.contains("SmsStorageManager registerProvider [{\"name\":\"Array 2\","
            + "\"url\":\"https://array-2.example.test:8443/vasa/version.xml\",\"username\":\"vasa\""), journal);
      assertTrue(journal.contains("SmsStorageManager unregisterProvider [\"vasa-541-uid\"]"), journal);
      assertEquals(500, badUrl.statusCode());
      assertTrue(badUrl.body().contains("The URL of the storage provider is not valid."), badUrl.body());
      assertTrue(!journal.contains("Array 3"), journal);
      // the failed task of the storage-management service is the mutation's error
      assertEquals(500, unknown.statusCode());
      assertTrue(unknown.body().contains("The storage provider was not found."), unknown.body());
   }

   @Test
   void synchronizesRescansRefreshesReconnectsAndRevokes() throws Exception {
      long mark = mark();

      HttpResponse<String> synced = mutate("apply", "StorageProviderSyncSpec", PROVIDER);
      HttpResponse<String> rescanned = mutate("apply", "ResyncVsanProvidersSpec", "{}");
      HttpResponse<String> refreshed = mutate("apply", "RefreshStorageProviderCertificateSpec", PROVIDER);
      HttpResponse<String> reconnected = mutate("apply", "ReconnectStorageProviderSpec", PROVIDER);
      HttpResponse<String> revoked = mutate("apply", "RevokeStorageProviderCertificateSpec", PROVIDER);
      // A body with no vasaStorageProvider; only its 500 status is checked.
      HttpResponse<String> noProvider = mutate("apply", "StorageProviderSyncSpec", "{}");

      // Revoke is left out of this loop because it is expected to fail.
      for (HttpResponse<String> done : List.of(synced, rescanned, refreshed, reconnected)) {
         assertEquals(200, done.statusCode(), done.body());
      }
      String journal = journalSince(mark);
      // Sync and resyncVsanProviders are journaled with one null argument, refreshCertificate and
      // reconnect with none.
      assertTrue(journal.contains("VasaProvider:vasa-541 sync [null]")
            && journal.contains("SmsStorageManager resyncVsanProviders [null]")
            && journal.contains("VasaProvider:vasa-541 refreshCertificate []")
            && journal.contains("VasaProvider:vasa-541 reconnect []"), journal);
      assertEquals(500, revoked.statusCode());
      assertTrue(revoked.body().contains("The certificate of the storage provider could not be revoked."), revoked.body());
      assertEquals(500, noProvider.statusCode());
   }

   @Test
   void keepsTheServiceOfTheSessionItIsAskedForInThatSession() throws Exception {
      // a session that the calling thread is not in
      Map<String, Object> attributes = new HashMap<>();
      // Only getAttribute and setAttribute are served, from the plain map; every other method of
      // the session returns null.
      HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> method.getName().equals("getAttribute")
                  ? attributes.get(args[0])
                  : method.getName().equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
      // Every method of this service returns null; only its identity is compared.
      SmsService service = (SmsService) Proxy.newProxyInstance(SmsService.class.getClassLoader(),
            new Class<?>[] { SmsService.class }, (proxy, method, args) -> null);

      SmsService got = SmsSessionUtil.getService(GUID.substring(1), session, new SmsServiceFactory() {
         @Override
         public SmsService connectSmsService(VcService vcService) {
            return service;
         }
      });

      assertSame(service, got);
      // Reads the cache back through SessionUtil from the same session: the factory's service must
      // be stored under the bare server id.
      assertSame(service, ((Map<?, ?>) SessionUtil.getData("com.vmware.vsphere.client.sms.util.SMS_SERVICE_MAP",
            session)).get(GUID.substring(1)));
   }

   /**
    * URL-encodes the comma-separated names, asserts a 200 and returns the properties node of the
    * JSON body, or a missing node if the body has none.
    */
   private static JsonNode properties(String id, String names) throws Exception {
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", "/data/properties/" + id
            + "?properties=" + URLEncoder.encode(names, StandardCharsets.UTF_8), null);
      assertEquals(200, response.statusCode(), response.body());
      return new ObjectMapper().readTree(response.body()).path("properties");
   }

   /**
    * POSTs a JSON spec to /mutation/{operation}; the spec name is appended unencoded, e.g. "apply"
    * with "StorageProviderSyncSpec" gives /mutation/apply?target=<encoded
    * ROOT>&spec=com.vmware.vsphere.client.sms.StorageProviderSyncSpec.
    */
   private static HttpResponse<String> mutate(String operation, String spec, String body) throws Exception {
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?target="
            + URLEncoder.encode(ROOT, StandardCharsets.UTF_8) + "&spec=" + SPEC + spec, body,
            "Content-Type", "application/json");
   }

   /**
    * Byte size of the journal before a test acts, or 0 when the file does not exist yet.
    */
   private static long mark() throws Exception {
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   /**
    * Decodes only the bytes after mark as UTF-8; for example, with mark 1200 and a 1500-byte file
    * it returns the last 300 bytes. The offset is narrowed to int.
    */
   private static String journalSince(long mark) throws Exception {
      byte[] all = Files.readAllBytes(_journal);
      return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
   }
}
