// Stands in for the auto deploy service's HTTPS upload endpoint (com.vmware.rbd.upload), which takes
// depot files, on the loopback address.
package com.vmware.rbd.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;


import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.host.standin.HostCgiStandIn;

/**
 * {@code POST /upload} over HTTPS on the loopback address keeps the body it is sent as the file
 * {@code upload-<n>} of its folder and answers 200; an empty body is refused with 400, every other
 * method with 405:
 *
 * <pre>
 *   java -cp target/classes:$(cat target/classpath.txt) com.vmware.rbd.standin.AutoDeployUploadStandIn [port [trust store [folder]]]
 * </pre>
 *
 * (port 8444 by default, that of the setting {@code system.autodeploy.upload.standin.url}, which
 * the lookup service registers; the host stand-in's trust store by default, to which its
 * certificate is added, as the server trusts it by its trust store; folder
 * {@code target/autodeploy-uploads}).
 */
public final class AutoDeployUploadStandIn {
   private static final int DEFAULT_PORT = 8444;
   private static final String DEFAULT_FOLDER = "target/autodeploy-uploads";
   private static final String ROUTE = "/upload";

   private final HttpsServer server;
   private final Path folder;
   private final AtomicInteger uploads = new AtomicInteger();

   /**
    * @param port 0 for any free one
    * @param trustStore the file its certificate is added to
    * @param folder where the uploaded files are kept
    */
   public AutoDeployUploadStandIn(int port, Path trustStore, Path folder) throws Exception {
      this.folder = Files.createDirectories(folder);
      server = HostCgiStandIn.makeServer(port, trustStore, "autodeploy-upload-standin");
      server.createContext(ROUTE, this::handle);
   }

   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
      Path trustStore = Paths.get(args.length > 1 ? args[1] : HostCgiStandIn.DEFAULT_TRUST_STORE);
      AutoDeployUploadStandIn upload = new AutoDeployUploadStandIn(port, trustStore,
            Paths.get(args.length > 2 ? args[2] : DEFAULT_FOLDER));
      upload.start();
      System.out.println("Auto deploy upload stand-in listening on https://localhost:" + upload.getPort() + ROUTE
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

   private void handle(HttpExchange exchange) throws IOException {
      if (!"POST".equals(exchange.getRequestMethod())) {
         exchange.sendResponseHeaders(405, -1);
      } else {
         byte[] file;
         try (InputStream in = exchange.getRequestBody()) {
            file = in.readAllBytes();
         }
         if (file.length == 0) {
            exchange.sendResponseHeaders(400, -1);
         } else {
            Files.write(folder.resolve("upload-" + uploads.incrementAndGet()), file);
            exchange.sendResponseHeaders(200, -1);
         }
      }
      exchange.close();
   }
}
