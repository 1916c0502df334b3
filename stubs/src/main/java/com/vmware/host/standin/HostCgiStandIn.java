// Stands in for the HTTPS side of a host (a hypervisor the project does not hold), of the manager
// server and of its node: the list of the support manifests a host's support script gives, read from a
// file, and the support bundle of some of them, the files of the datastores (upload and download), the
// screen of a machine, the files of the content library's items (upload and download), and the node's
// files that the parts read through the sidecar, on the loopback address.
package com.vmware.host.standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.standin.Inventory;

/**
 * The support script of a host, {@code GET /cgi-bin/vm-support.cgi?listmanifests=1} and
 * {@code ?manifests=<ids separated by spaces or '+'>}, over HTTPS on the loopback address:
 *
 * <pre>
 *   java -cp target/classes:$(cat target/classpath.txt) com.vmware.host.standin.HostCgiStandIn [port [trust store]]
 * </pre>
 *
 * (port 8443 by default, the one of the setting {@code system.host.standin.address}, which the
 * sample host of 046 is named by; trust store {@code target/host-standin-truststore.jks} by
 * default). Its certificate, for {@code localhost}, is made by the JDK's keytool at the start and
 * written to the trust store file, which the web client server is started with
 * ({@code -Djavax.net.ssl.trustStore=...}), as a host's certificate is trusted by the server's
 * trust store. The list is the file {@code stubs/host/manifests.xml} (system property
 * {@code host.standin.manifests}); the bundle is a gzip file that names the host and each manifest
 * asked for, all of which the list must hold. A request without the CGI ticket cookie
 * ({@code vmware_cgi_ticket}) is refused with 401, one for another script or query, or for a manifest
 * the list lacks, with 404.
 * <p>
 * The datastore files of the host, {@code /folder/<path>?dcPath=..&dsName=<datastore>} as the file
 * browser's transfer endpoints name them: a PUT keeps the body as the file {@code [dsName] path}
 * (in memory), a GET answers it (404 when it is not kept); a GET of a folder (a path that ends in {@code /})
 * answers the files kept below it, a line each: its path below the folder, a tab and its size. All need the
 * generic service ticket
 * that the manager-server stand-in hands out (the {@code acquireGenericServiceTicket} answer of its
 * inventory) as the CGI ticket cookie; another ticket or none is refused with 401.
 * <p>
 * As the manager server (whose address the setting {@code system.manager.standin.address} gives, by
 * default that of the host), it also answers: the files under {@code /folder/} as above (the transfers
 * through the manager server); and {@code GET /screen?id=<machine>[&w=<width>&h=<height>]}, the screen of
 * a machine or snapshot of the inventory as a PNG image of that size (640 x 480 by default), with the
 * session cookie {@code vmware_soap_session} (else 401; a machine the inventory lacks: 404).
 * <p>
 * As the transfer side of the manager server's content library, it keeps the files of the library items at the
 * addresses of the library's sessions, {@code /cls/data/<item>/<name>} (upload) and {@code /cls/download/<item>/<name>}
 * (download): a PUT or POST keeps the body as the file of the item (in memory), a GET of either address answers it
 * and a DELETE removes it (404 when it is not kept).
 */
public final class HostCgiStandIn {
   private static final int DEFAULT_PORT = 8443;
   public static final String DEFAULT_TRUST_STORE = "target/host-standin-truststore.jks";
   private static final String SCRIPT = "/cgi-bin/vm-support.cgi";
   private static final String LIST_MANIFESTS = "listmanifests=1";
   private static final String MANIFESTS = "manifests=";
   private static final String TICKET_COOKIE = "vmware_cgi_ticket=";
   private static final String FOLDER = "/folder/";
   public static final String PASSWORD = "host-standin";
   private static final String SCREEN = "/screen";
   private static final String SESSION_COOKIE = "vmware_soap_session=";
   private static final String LIBRARY = "/cls/";

   private final HttpsServer server;
   private final Path manifests;
   private final Map<String, byte[]> files = new ConcurrentHashMap<>();
   /** The files of the library items, by {@code <item>/<name>}. */
   private final Map<String, byte[]> libraryFiles = new ConcurrentHashMap<>();

   /**
    * @param port 0 for any free one
    * @param trustStore the file the certificate is written to
    */
   public HostCgiStandIn(int port, Path trustStore) throws Exception {
      manifests = Paths.get(System.getProperty("host.standin.manifests", "stubs/host/manifests.xml"));
      server = makeServer(port, trustStore, "host-standin");
      server.createContext(SCRIPT, this::handle);
      server.createContext(FOLDER, this::handleFile);
      server.createContext(SCREEN, this::handleScreen);
      serveNodeFiles();
      server.createContext(LIBRARY, this::handleLibraryFile);
   }

   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      Path trustStore = Paths.get(args.length > 1 ? args[1] : DEFAULT_TRUST_STORE);
      HostCgiStandIn host = new HostCgiStandIn(port, trustStore);
      host.start();
      System.out.println("Host stand-in listening on https://localhost:" + host.getPort() + SCRIPT
            + "; its certificate is in the trust store " + trustStore.toAbsolutePath());
   }

   public void start() {
      server.start();
   }

   public void stop() {
      server.stop(0);
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   /**
    * @return an HTTPS server on the loopback address (port 0 for any free one) with a key made by
    *       {@link #makeKeys}
    */
   public static HttpsServer makeServer(int port, Path trustStore, String alias) throws Exception {
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(makeKeys(trustStore, alias), PASSWORD.toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keyManagers.getKeyManagers(), null, null);
      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      return server;
   }

   /**
    * Makes the key and certificate with keytool and adds the certificate, under the alias, to the
    * trust store (made when the file is missing or empty), which other stand-ins may share.
    */
   private static KeyStore makeKeys(Path trustStore, String alias) throws Exception {
      Path folder = Files.createTempDirectory("host-standin");
      try {
         Path store = folder.resolve("host.p12");
         Process keytool = new ProcessBuilder(
               Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
               "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname",
               "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
               "-keystore", store.toString(), "-storepass", PASSWORD).inheritIO().start();
         if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the key store " + store);
         }
         KeyStore keys = KeyStore.getInstance("PKCS12");
         try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
         }
         KeyStore trusted = KeyStore.getInstance("JKS");
         if (Files.exists(trustStore) && Files.size(trustStore) > 0) {
            try (InputStream in = Files.newInputStream(trustStore)) {
               trusted.load(in, null);
            }
         } else {
            trusted.load(null, null);
         }
         trusted.setCertificateEntry(alias, keys.getCertificate("host"));
         if (trustStore.toAbsolutePath().getParent() != null) {
            Files.createDirectories(trustStore.toAbsolutePath().getParent());
         }
         try (OutputStream out = Files.newOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
         }
         return keys;
      } finally {
         try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
         }
      }
   }

   private void handle(HttpExchange exchange) throws IOException {
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookie == null || !cookie.contains(TICKET_COOKIE)) {
         send(exchange, 401, "text/plain", "No CGI ticket".getBytes(StandardCharsets.UTF_8));
      } else if (!"GET".equals(exchange.getRequestMethod()) || !SCRIPT.equals(exchange.getRequestURI().getPath())
            || exchange.getRequestURI().getQuery() == null) {
         send(exchange, 404, "text/plain", "Not served".getBytes(StandardCharsets.UTF_8));
      } else if (LIST_MANIFESTS.equals(exchange.getRequestURI().getQuery())) {
         send(exchange, 200, "text/xml", Files.readAllBytes(manifests));
      } else if (exchange.getRequestURI().getQuery().startsWith(MANIFESTS)) {
         sendBundle(exchange, exchange.getRequestURI().getQuery().substring(MANIFESTS.length()).trim());
      } else {
         send(exchange, 404, "text/plain", "Not served".getBytes(StandardCharsets.UTF_8));
      }
   }

   private void handleFile(HttpExchange exchange) throws IOException {
      String ticket = Inventory.get().answer(new ManagedObjectReference("SessionManager", "SessionManager"),
            "acquireGenericServiceTicket").path("id").asText();
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      String datastore = query(exchange).get("dsName");
      String file = "[" + datastore + "] " + exchange.getRequestURI().getPath().substring(FOLDER.length());
      if (cookie == null || Stream.of(cookie.split(";")).map(String::trim).noneMatch((TICKET_COOKIE + ticket)::equals)) {
         send(exchange, 401, "text/plain", "No valid ticket".getBytes(StandardCharsets.UTF_8));
      } else if (datastore != null && "PUT".equals(exchange.getRequestMethod())) {
         files.put(file, exchange.getRequestBody().readAllBytes());
         send(exchange, 201, "text/plain", file.getBytes(StandardCharsets.UTF_8));
      } else if (datastore != null && "GET".equals(exchange.getRequestMethod())
            && exchange.getRequestURI().getPath().endsWith("/")) {
         StringBuilder list = new StringBuilder();
         files.forEach((name, body) -> list.append(name.startsWith(file) ? name.substring(file.length()) + "\t"
               + body.length + "\n" : ""));
         send(exchange, 200, "text/plain", list.toString().getBytes(StandardCharsets.UTF_8));
      } else if (datastore != null && "GET".equals(exchange.getRequestMethod()) && files.containsKey(file)) {
         send(exchange, 200, "application/octet-stream", files.get(file));
      } else {
         send(exchange, 404, "text/plain", ("No file " + file).getBytes(StandardCharsets.UTF_8));
      }
   }

   private void handleScreen(HttpExchange exchange) throws IOException {
      Map<String, String> query = query(exchange);
      String id = query.getOrDefault("id", "");
      String cookie = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookie == null || !cookie.contains(SESSION_COOKIE)) {
         send(exchange, 401, "text/plain", "No session".getBytes(StandardCharsets.UTF_8));
      } else if (!Inventory.get().contains(new ManagedObjectReference("VirtualMachine", id))
            && !Inventory.get().contains(new ManagedObjectReference("VirtualMachineSnapshot", id))) {
         send(exchange, 404, "text/plain", ("No machine " + id).getBytes(StandardCharsets.UTF_8));
      } else {
         BufferedImage screen = new BufferedImage(Integer.parseInt(query.getOrDefault("w", "640")),
               Integer.parseInt(query.getOrDefault("h", "480")), BufferedImage.TYPE_INT_RGB);
         ByteArrayOutputStream png = new ByteArrayOutputStream();
         ImageIO.write(screen, "png", png);
         send(exchange, 200, "image/png", png.toByteArray());
      }
   }

   /**
    * As the HTTPS side of a node, to which the sidecar of the web client server takes the calls to a
    * node's own port: {@code GET} of a path below {@code /supportbundle} and {@code /apiexplorer/}
    * answers the file of that path below the node's folder ({@code stubs/host/node}, system property
    * {@code host.standin.node}; the query is not read), 404 when it has none.
    */
   private void serveNodeFiles() {
      Path folder = Paths.get(System.getProperty("host.standin.node", "stubs/host/node")).toAbsolutePath().normalize();
      HttpHandler handler = exchange -> {
         Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
         if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(folder) && Files.isRegularFile(file)) {
            send(exchange, 200, file.toString().endsWith(".html") ? "text/html" : "text/plain", Files.readAllBytes(file));
         } else {
            send(exchange, 404, "text/plain", ("No file " + exchange.getRequestURI().getPath())
                  .getBytes(StandardCharsets.UTF_8));
         }
      };
      server.createContext("/supportbundle", handler);
      server.createContext("/apiexplorer/", handler);
   }

   /** A file of a library item: kept by a PUT or POST, answered to a GET. */
   private void handleLibraryFile(HttpExchange exchange) throws IOException {
      String[] path = exchange.getRequestURI().getPath().substring(LIBRARY.length()).split("/", 2);
      String method = exchange.getRequestMethod();
      String file = path.length > 1 ? path[1] : "";
      if (!path[0].equals("data") && !path[0].equals("download") || !file.contains("/")) {
         send(exchange, 404, "text/plain", "Not served".getBytes(StandardCharsets.UTF_8));
      } else if ("PUT".equals(method) || "POST".equals(method)) {
         libraryFiles.put(file, exchange.getRequestBody().readAllBytes());
         send(exchange, 201, "text/plain", file.getBytes(StandardCharsets.UTF_8));
      } else if ("GET".equals(method) && libraryFiles.containsKey(file)) {
         send(exchange, 200, "application/octet-stream", libraryFiles.get(file));
      } else if ("DELETE".equals(method) && libraryFiles.remove(file) != null) {
         send(exchange, 200, "text/plain", file.getBytes(StandardCharsets.UTF_8));
      } else {
         send(exchange, 404, "text/plain", ("No file " + file).getBytes(StandardCharsets.UTF_8));
      }
   }

   /** The parameters of the request's query, decoded ('%20' and '+' as spaces). */
   private static Map<String, String> query(HttpExchange exchange) {
      Map<String, String> parameters = new HashMap<>();
      String query = exchange.getRequestURI().getRawQuery();
      for (String parameter : query == null ? new String[0] : query.split("&")) {
         String[] nameAndValue = parameter.split("=", 2);
         parameters.put(nameAndValue[0],
               nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
      }
      return parameters;
   }

   /** The bundle of the manifests (ids separated by spaces or '+'), each of which the list must hold. */
   private void sendBundle(HttpExchange exchange, String ids) throws IOException {
      String list = new String(Files.readAllBytes(manifests), StandardCharsets.UTF_8);
      StringBuilder bundle = new StringBuilder("Support bundle of ")
            .append(exchange.getRequestHeaders().getFirst("Host")).append('\n');
      for (String id : ids.split("[\\s+]+")) {
         if (id.isEmpty() || !list.contains("id=\"" + id + "\"")) {
            send(exchange, 404, "text/plain", ("No manifest " + id).getBytes(StandardCharsets.UTF_8));
            return;
         }
         bundle.append("manifest ").append(id).append('\n');
      }
      ByteArrayOutputStream gzip = new ByteArrayOutputStream();
      try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
         out.write(bundle.toString().getBytes(StandardCharsets.UTF_8));
      }
      send(exchange, 200, "application/x-gzip", gzip.toByteArray());
   }

   private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }
}
