package com.vmware.vsphere.client.vcaddons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The status of the add-on services read through the server as a signed-in user reads it: the
 * extensions the manager-server stand-in registers (stubs/inventory/057_vcaddons.json) and their
 * settings, read over HTTP from the add-on services' stand-in (stubs/vcaddons) this server serves.
 */
class AddOnServicesJobsTest {
   private static final String ROOT_FOLDER = "/data/properties/urn:vmomi:Folder:group-d1:";

   private static WebClientServer _server;
   private static HttpClient _browser;

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsWhetherTheAddOnServicesAreInstalledAndTheirSettings() throws Exception {
      HttpResponse<String> status = get(ROOT_FOLDER + "00000000-0000-0000-0000-000000000001?properties="
            + "autoDeployExtensionInstalled,esxiDumpCollectorExtensionInstalled,"
            + "eSXiDumpCollectorConfiguration,sysLogCollectorExtensionInstalled,sysLogCollectorConfiguration");
      HttpResponse<String> otherServer = get(ROOT_FOLDER + "11111111-1111-1111-1111-111111111111"
            + "?properties=autoDeployExtensionInstalled");

      String body = status.body();
      assertEquals(200, status.statusCode(), body);
      // the auto deploy configuration itself is 035's (its provider, registered first, serves it too)
      assertTrue(body.contains("\"autoDeployExtensionInstalled\":true"), body);
      assertTrue(body.contains("\"esxiDumpCollectorExtensionInstalled\":true")
            && body.contains("{\"key\":\"port\",\"value\":\"6500\"}"), body);
      assertTrue(body.contains("\"sysLogCollectorExtensionInstalled\":true")
            && body.contains("\"listeningPorts\":[{\"key\":\"UDP\",\"value\":\"514\"}")
            && body.contains("\"logLocation\":\"/var/log/collector/esx-01.example.test/syslog.log\""), body);
      assertTrue(otherServer.body().contains("The session has no connection to the server"), otherServer.body());
   }

   private static HttpResponse<String> get(String path) throws Exception {
      return TestServer.send(_browser, _server, "GET", path, null);
   }
}
