// Stands in for the server of the sample remote plug-in (com.example.plugin, another program than this
// one): its manifest and its web hooks, over HTTPS on the loopback address.
package com.example.plugin.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.host.standin.HostCgiStandIn;

/**
 * The plug-in server over HTTPS on the loopback address: {@code GET /plugin.json} answers the manifest
 * file; a POST to any other path is a call of a web hook (e.g. the SAML token push hook that the manifest
 * names), whose request (its {@code Authorization} header and body) is kept and answered with 200; a GET
 * of such a path answers what its hook was sent, as a JSON array; any other method is refused with 405:
 *
 * <pre>
 *   java -cp target/classes:$(cat target/classpath.txt) com.example.plugin.standin.PluginServerStandIn [port [trust store [manifest]]]
 * </pre>
 *
 * (port 8445 by default, that of the setting {@code system.plugin.standin.url}, at which the sample
 * extension of the manager-server stand-in registers the plug-in's manifest; the host stand-in's trust
 * store by default, to which its certificate is added, as the server trusts a plug-in server by its trust
 * store; manifest {@code stubs/plugin/plugin.json}).
 */
public final class PluginServerStandIn {
   private static final int DEFAULT_PORT = 8445;
   private static final String DEFAULT_MANIFEST = "stubs/plugin/plugin.json";
   private static final String MANIFEST = "/plugin.json";

   private final HttpsServer server;
   private final Path manifest;
   private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

   /**
    * @param port 0 for any free one
    * @param trustStore the file its certificate is added to
    * @param manifest the file answered as the manifest
    */
   public PluginServerStandIn(int port, Path trustStore, Path manifest) throws Exception {
      this.manifest = manifest;
      server = HostCgiStandIn.makeServer(port, trustStore, "plugin-server-standin");
      server.createContext("/", this::handle);
   }

   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      Path trustStore = Paths.get(args.length > 1 ? args[1] : HostCgiStandIn.DEFAULT_TRUST_STORE);
      PluginServerStandIn plugin = new PluginServerStandIn(port, trustStore,
            Paths.get(args.length > 2 ? args[2] : DEFAULT_MANIFEST));
      plugin.start();
      System.out.println("Plug-in server stand-in listening on https://localhost:" + plugin.getPort() + MANIFEST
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

   /** @return what the web hook at the path was sent: each call's authorization and body */
   public List<Map<String, String>> received(String path) {
      return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
   }

   private void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      byte[] answer = null;
      if ("GET".equals(exchange.getRequestMethod())) {
         answer = MANIFEST.equals(path) ? Files.readAllBytes(manifest)
               : new ObjectMapper().writeValueAsBytes(received(path));
         exchange.getResponseHeaders().set("Content-Type", "application/json");
         exchange.sendResponseHeaders(200, answer.length);
      } else if ("POST".equals(exchange.getRequestMethod()) && !MANIFEST.equals(path)) {
         Map<String, String> call = new LinkedHashMap<>();
         call.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
         try (InputStream in = exchange.getRequestBody()) {
            call.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
         }
         received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(call);
         exchange.sendResponseHeaders(200, -1);
      } else {
         exchange.sendResponseHeaders(405, -1);
      }
      if (answer != null) {
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
         }
      }
      exchange.close();
   }
}
