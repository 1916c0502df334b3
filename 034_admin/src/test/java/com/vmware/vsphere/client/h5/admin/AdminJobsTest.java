/*
 * Runs the administration routes end to end against a WebClientServer on a free port, signed in
 * once through one HttpClient that all tests share. Before the server is built, start launches a
 * HostCgiStandIn and a loopback HTTPS upload target, and points the server at the host's port.
 * Tests send requests through send, or through download for ZIP answers. They check the server's
 * outgoing calls by reading only the part of the journal file appended since a size taken before
 * the calls. The upload target records every request in _uploads, so a test can show that nothing
 * reached it.
 */
package com.vmware.vsphere.client.h5.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.host.standin.HostCgiStandIn;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The administration routes (034) through the running server, as a signed-in user calls them: the
 * convergence of the session's manager server over its vAPI endpoint (stubs/inventory/034_admin.json),
 * the privileges of an object, the log bundles of the manager server and of a host (read over HTTPS
 * from the host stand-in), and the upload handler, which forwards a file to the upload address of the
 * session's manager server (the host stand-in) and to no other server, such as a loopback HTTPS server of
 * this test.
 */
class AdminJobsTest {
   /**
    * Server guid that ends every object id these tests send, as in urn:vmomi:Folder:group-d1
    * followed by a colon and this value.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /**
    * Protects the keytool-made PKCS12 file, the key inside it, and the trusted.jks written from
    * it.
    */
   private static final String PASSWORD = "changeit";

   private static HostCgiStandIn _host;
   private static HttpsServer _uploadTarget;
   /**
    * Every request the loopback upload target received, as "METHOD URI body"; it is static and
    * nothing here clears it, so an emptiness check also covers calls made by earlier tests in this
    * class.
    */
   private static final List<String> _uploads = new ArrayList<String>();
   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * File to which the server appends each call it makes; tests read only what was added after a
    * measured size.
    */
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // Holds host.jks, which the host is given, together with upload.p12 and trusted.jks, which
      // startUploadTarget writes.
      Path folder = Files.createTempDirectory("admin-test");
      // Port 0 lets the host bind any free port, which getPort later reports.
      _host = new HostCgiStandIn(0, folder.resolve("host.jks"));
      // The host is started before startUploadTarget, because that method loads host.jks from this
      // folder.
      _host.start();
      // This also sets the JVM trust store property, and it does so before the server is created
      // and started.
      startUploadTarget(folder);
      Properties settings = WebClientServer.loadSettings();
      // "0" makes the server bind a free port, which download reads back through _server.getPort.
      settings.setProperty("http.port", "0");
      settings.setProperty("system.host.standin.address", "localhost:" + _host.getPort());
      // The JVM property wins when it is given; otherwise getProperty's default keeps the value
      // from the loaded settings.
      settings.setProperty("system.vmomi.standin.journal", System.getProperty("vmomi.standin.journal",
            settings.getProperty("system.vmomi.standin.journal")));
      _server = new WebClientServer(settings);
      _server.start();
      // The path is read straight from the system property, so the run must define
      // vmomi.standin.journal; a null here makes Paths.get throw.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // One login here serves every test, since all of them send through _browser.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      // The server stops first, then the two HTTPS servers it called; stop(0) closes the upload
      // target without waiting for open exchanges.
      _server.stop();
      _host.stop();
      _uploadTarget.stop(0);
   }

   @Test
   void convergesTheSessionsServerAndListsItsTasks() throws Exception {
      // Size taken before the calls, so that journalSince returns only the lines these requests
      // appended.
      long before = Files.size(_journal);

      // localhost is the session's own server and gets a task id back; vc-9.example.test is not in
      // the session, and at the end of the test it yields a 500 that names it.
      HttpResponse<String> converge = send("POST", "/converge?endPoint=localhost", "{}");
      HttpResponse<String> decommission = send("POST",
            "/decommission?endPoint=localhost&pscEndPoint=psc-1.example.test&onlyPrecheck=true", "{}");
      // The taskFilter names one service, and the answer is a map from each endpoint to its task
      // list.
      HttpResponse<String> tasks = send("GET", "/convergence/tasks?endPoints=localhost"
            + "&taskFilter=com.vmware.vcenter.system_config.deployment_type", null);
      // A filter that matches no service still returns the endpoint's key, with an empty list.
      HttpResponse<String> noTasks = send("GET", "/convergence/tasks?endPoints=localhost&taskFilter=nosuch-service", null);
      HttpResponse<String> unknown = send("POST", "/converge?endPoint=vc-9.example.test", "{}");

      assertEquals("converge-task-1", converge.body());
      assertEquals("decommission-task-1", decommission.body());
      assertTrue(tasks.body().contains("{\"taskId\":\"converge-task-1\",\"info\":{\"status\":{\"enumValue\":\"SUCCEEDED\"}"),
            tasks.body());
      assertTrue(tasks.body().contains("{\"taskId\":\"converge-task-2\",\"info\":{\"status\":{\"enumValue\":\"RUNNING\"}"),
            tasks.body());
      // the tasks of the filter's service only
      assertTrue(!tasks.body().contains("decommission-task-1") && noTasks.body().equals("{\"localhost\":[]}"),
            tasks.body() + noTasks.body());
      // onlyPrecheck=true shows up as the last argument of the decommission_Task call, after the
      // PSC name and an empty spec.
      String journal = journalSince(before);
      assertTrue(journal.contains("Pscs:* decommission_Task [\"psc-1.example.test\",{},true]"), journal);
      assertTrue(journal.contains("Tasks:* list [{\"services\":[\"com.vmware.vcenter.system_config.deployment_type\"]},null]"),
            journal);
      assertEquals(500, unknown.statusCode());
      assertTrue(unknown.body().contains("vc-9.example.test Does not exist in user session"), unknown.body());
   }

   @Test
   void listsThePrivilegesOfAnObjectByGroup() throws Exception {
      // An inventory folder id, whose privileges come back as a tree of id and name nodes; a group
      // node can have a null name.
      HttpResponse<String> tree = send("GET", "/privileges/urn:vmomi:Folder:group-d1:" + GUID, null);
      // a node of the system configuration (027), which has no privileges
      HttpResponse<String> none = send("GET", "/privileges/urn:vri:cm%253AServer:__node:bG9jYWxob3N0", null);

      assertTrue(tree.body().contains("{\"id\":\"Folder.Create\",\"name\":\"Folder.Create\""), tree.body());
      assertTrue(tree.body().contains("{\"id\":\"VirtualMachine.Inventory\",\"name\":null"), tree.body());
      assertEquals("[]", none.body());
   }

   @Test
   void exportsTheLogBundlesOfTheServerAndOfAHost() throws Exception {
      // downloadUrl answers with a token, which is then appended to /logs/download/ to fetch the
      // ZIP.
      String server = send("POST", "/logs/downloadUrl", "{\"targetObjectReference\": \"urn:vmomi:Folder:group-d1:"
            + GUID + "\", \"vCenterLogsIncluded\": true}").body();
      List<String> serverBundles = download("/logs/download/" + server);
      // selectedManifestString carries an escaped space between two manifests, and the host bundle
      // lists each one on its own "manifest" line.
      String host = send("POST", "/logs/downloadUrl", "{\"vCenterLogsIncluded\": false, \"selectedHosts\": ["
            + "\"urn:vmomi:HostSystem:host-46:" + GUID + "\"], \"selectedManifestString\": \"System:Base%20Storage:Base\"}")
            .body();
      // FileId=1 picks the host's bundle from the export.
      List<String> hostBundles = download("/logs/download/" + host + "?FileId=1");
      // The bundleUrl points at the host's vm-support CGI with a manifest it does not know; the
      // ZIP then holds one empty entry, which download turns into "".
      String unknownManifest = send("POST", "/logs/downloadNodeLogUrl", "{\"bundleUrl\": \"https://localhost:"
            + _host.getPort() + "/cgi-bin/vm-support.cgi?manifests=Nothing:Base\", \"serviceUuid\": \"" + GUID + "\"}")
            .body();
      List<String> noBundle = download("/logs/downloadLogs/" + unknownManifest);

      assertEquals(1, serverBundles.size(), serverBundles.toString());
      assertTrue(serverBundles.get(0).endsWith("manifest System:Logs\n"), serverBundles.toString());
      // The host names itself with its port, then lists System:Base and Storage:Base in the order
      // they were given.
      assertEquals("Support bundle of localhost:" + _host.getPort() + "\nmanifest System:Base\nmanifest Storage:Base\n",
            hostBundles.get(0));
      assertEquals("", noBundle.get(0));
   }

   @Test
   void forwardsAnUploadToTheSessionsServerOnly() throws Exception {
      // the upload address of a library item's update session, on the manager server
      String server = "https://localhost:" + _host.getPort();
      // A reachable HTTPS address that the JVM trusts but that is not the session's manager
      // server; the assertions expect no request to reach it.
      String other = "https://localhost:" + _uploadTarget.getAddress().getPort();

      HttpResponse<String> uploaded = send("PUT", "/contentlibrary/upload?url=" + server + "/cls/data/item-1/item-1.ovf",
            "<ovf/>");
      // The server forwards this one, but the host answers 404, which comes back as a 500 whose
      // body carries the status.
      HttpResponse<String> refused = send("POST", "/contentlibrary/upload?url=" + server + "/cls/other", "x");
      HttpResponse<String> elsewhere = send("PUT", "/contentlibrary/upload?url=" + other + "/ok/item-1.ovf", "<ovf/>");
      // With no url parameter, the answer is the same text as for an address that is not allowed.
      HttpResponse<String> withoutUrl = send("POST", "/contentlibrary/upload", "x");

      assertEquals(200, uploaded.statusCode(), uploaded.body());
      assertEquals("<ovf/>", HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(server + "/cls/data/item-1/item-1.ovf")).build(), HttpResponse.BodyHandlers.ofString()).body());
      assertEquals(500, refused.statusCode());
      assertTrue(refused.body().contains("failed with status 404"), refused.body());
      assertEquals("Upload failed: Cannot connect to the upload address.", elsewhere.body());
      assertTrue(_uploads.isEmpty(), _uploads.toString());
      assertEquals("Upload failed: Cannot connect to the upload address.", withoutUrl.body());
   }

   /**
    * A loopback HTTPS server that takes uploads below /ok and refuses the others, with a key made by
    * the JDK's keytool; the server trusts it, and the host stand-in, by the trust store of the JVM.
    */
   private static void startUploadTarget(Path folder) throws Exception {
      // PKCS12 file that keytool writes, and that is read back just below.
      Path keys = folder.resolve("upload.p12");
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "upload", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
            "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD)
            .inheritIO().start();
      // A nonzero exit means no key store was written, so the test stops here.
      assertEquals(0, keytool.waitFor());
      KeyStore key = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keys)) {
         key.load(in, PASSWORD.toCharArray());
      }
      // The new trust store starts from the host's host.jks and adds the upload certificate, so
      // the JVM trusts both servers.
      KeyStore trusted = KeyStore.getInstance("JKS");
      try (InputStream in = Files.newInputStream(folder.resolve("host.jks"))) {
         // A null password loads the entries without checking the store's integrity.
         trusted.load(in, null);
      }
      trusted.setCertificateEntry("upload", key.getCertificate("upload"));
      try (OutputStream out = Files.newOutputStream(folder.resolve("trusted.jks"))) {
         trusted.store(out, PASSWORD.toCharArray());
      }
      // A JVM-wide setting: SSL contexts built with the defaults after this point trust both
      // certificates.
      System.setProperty("javax.net.ssl.trustStore", folder.resolve("trusted.jks").toString());
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(key, PASSWORD.toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      // The null trust managers and null random make the JDK use its defaults; only the key side
      // is set here.
      tls.init(keyManagers.getKeyManagers(), null, null);
      // Bound to loopback on a free port; a backlog of 0 leaves the queue size to the system
      // default.
      _uploadTarget = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      _uploadTarget.setHttpsConfigurator(new HttpsConfigurator(tls));
      _uploadTarget.createContext("/", exchange -> {
         String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
         // Each request is recorded before it is answered, so refused requests appear in _uploads
         // as well.
         _uploads.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
         // 201 for paths under /ok and 403 otherwise; -1 means the response has no body.
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/ok") ? 201 : 403, -1);
         exchange.close();
      });
      _uploadTarget.start();
   }

   /** @return the text of each bundle of the ZIP file, unzipped ("" for an empty entry) */
   private static List<String> download(String path) throws Exception {
      // Sent with _browser so the signed-in session applies, over plain HTTP on the server's port.
      HttpResponse<byte[]> zip = _browser.send(HttpRequest.newBuilder(
            URI.create("http://localhost:" + _server.getPort() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
      // A non-200 fails here, before the body is read as a ZIP.
      assertEquals(200, zip.statusCode());
      List<String> bundles = new ArrayList<String>();
      try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
         while (entries.getNextEntry() != null) {
            byte[] bundle = entries.readAllBytes();
            // Each non-empty entry is gunzipped. An empty entry maps to "", because
            // GZIPInputStream cannot read a header from zero bytes.
            bundles.add(bundle.length == 0 ? "" : new String(
                  new GZIPInputStream(new ByteArrayInputStream(bundle)).readAllBytes(), StandardCharsets.UTF_8));
         }
      }
      return bundles;
   }

   private static HttpResponse<String> send(String method, String path, String json) throws Exception {
      // Without a body, no Content-Type is sent; with one, it is sent as application/json.
      return json == null ? TestServer.send(_browser, _server, method, path, null)
            : TestServer.send(_browser, _server, method, path, json, "Content-Type", "application/json");
   }

   private static String journalSince(long size) throws Exception {
      // Reads the whole journal and drops its first size characters, leaving the text appended
      // since that size was taken.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }
}
