/*
 * Runs the /poweractions routes of a running server against two HTTPS servers on the loopback
 * address: the script-execution host at port 5050 and a host from TestServer used for library file
 * transfers. start brings both up before the web server because the server's settings carry the
 * transfer host's port, and stop shuts everything down in reverse order. Tests start scripts with
 * /poweractions/script/run and pull id and runspaceId out of the reply text with regular
 * expressions. They then pass these ids to the output, result and runspace routes. get asserts 200
 * and returns the body; post returns the raw response so failures can be checked.
 */
package com.vmware.vsphere.client.h5.poweractions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.host.standin.HostCgiStandIn;
import com.vmware.ses.standin.ScriptExecutionHostStandIn;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

/**
 * The power actions (041) through the running server's routes /poweractions/*, against the
 * script-execution host stand-in over HTTPS on the loopback address, as a logged-in user calls them.
 */
class PowerActionsJobsTest {
   /**
    * Server part that ends every object and library id built here.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static ScriptExecutionHostStandIn _host;
   private static HostCgiStandIn _managerStandIn;
   private static WebClientServer _server;
   private static HttpClient _browser;

   @BeforeAll
   static void start() throws Exception {
      // the HTTPS side of the manager server, where the files of the library items are transferred
      _managerStandIn = TestServer.trustedHostStandIn();
      // 041 calls the host at port 5050, over HTTPS, trusted by the same trust store
      _host = new ScriptExecutionHostStandIn(5050, Paths.get(System.getProperty("javax.net.ssl.trustStore")));
      _host.start();
      // TestServer's settings with one key overwritten to point at the transfer host's port, so
      // the server is built directly instead of through TestServer.start().
      Properties settings = TestServer.settings();
      settings.setProperty("system.host.standin.address", "localhost:" + _managerStandIn.getPort());
      _server = new WebClientServer(settings);
      _server.start();
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      // Reverse order of start, so the server goes down before the hosts it calls.
      _server.stop();
      _host.stop();
      _managerStandIn.stop();
   }

   @Test
   void runsAScriptWithItsParameterAndReadsItsOutputStreamsAndResult() throws Exception {
      String details = get("/poweractions/hostDetails");
      // In Java, "\\n" becomes the two characters backslash and n, which JSON then reads as a line
      // break in the script body. The who parameter takes its value from a one-element array.
      String run = post("/poweractions/script/run", "{\"script\": {\"name\": \"greet\", \"body\":"
            + " \"param([string]$who)\\nWrite-Output \\\"Hello $who\\\"\\nWrite-Warning \\\"careful\\\"\","
            + " \"params\": [{\"name\": \"who\", \"type\": \"System.String\", \"value\": [\"admin\"]}]},"
            + " \"isPersistent\": true}").body();
      // The greedy ".*" captures the last "id" in the reply; "runspaceId" does not match, because
      // the pattern needs a quote right before id.
      String id = run.replaceAll("(?s).*\"id\":\"([^\"]+)\".*", "$1");
      String runspace = run.replaceAll("(?s).*\"runspaceId\":\"([^\"]+)\".*", "$1");
      // The output route takes the bare script id as its body, not a JSON object.
      String output = post("/poweractions/script/output", id).body();
      String result = post("/poweractions/script/result",
            "{\"runspaceId\": \"" + runspace + "\", \"scriptId\": \"" + id + "\", \"isPersistent\": true}").body();
      // A script that throws still gets a reply, with status "error" and the thrown text as error.
      String failed = post("/poweractions/script/run",
            "{\"script\": {\"name\": \"bad\", \"body\": \"throw 'no such vm'\"}, \"isPersistent\": true}").body();

      assertTrue(details.contains("\"isAvailable\":true"), details);
      assertTrue(run.contains("\"status\":\"success\""), run);
      // Standard output comes back as one string with its trailing newline, and warnings come back
      // as separate message and type objects.
      assertTrue(output.contains("\"output\":\"Hello admin\\n\"")
            && output.contains("{\"message\":\"careful\",\"type\":\"warning\"}"), output);
      assertTrue(result.contains("\"name\":\"greet\""), result);
      // the runspace was logged in to the user's server before the script ran
      assertTrue(get("/poweractions/scriptsExecutions").contains("\"name\":\"vcLogin\",\"state\":\"success\""));
      assertTrue(failed.contains("\"status\":\"error\"") && failed.contains("\"error\":\"no such vm\""), failed);
   }

   @Test
   void runsAConsoleCommandInTheDefaultRunspaceUntilItIsDestroyed() throws Exception {
      // isPersistent false runs the command in the default runspace, which the console output
      // route reads from.
      String run = post("/poweractions/script/run",
            "{\"script\": {\"body\": \"$x = 4\\necho \\\"x is $x\\\"\"}, \"isPersistent\": false}").body();
      String id = run.replaceAll("(?s).*\"id\":\"([^\"]+)\".*", "$1");
      String output = post("/poweractions/script/console/output", id).body();
      post("/poweractions/destroyDefaultRunspace", "");
      // Once the default runspace is destroyed, the same id is expected to give 500.
      HttpResponse<String> gone = post("/poweractions/script/console/output", id);

      assertTrue(output.contains("\"output\":\"x is 4\\n\""), output);
      assertEquals(500, gone.statusCode(), gone.body());
   }

   @Test
   void deletesARunspaceOfItsOwn() throws Exception {
      // runInNewRunspace asks for a runspace of this script's own, whose id the reply returns.
      String run = post("/poweractions/script/run", "{\"script\": {\"body\": \"echo 1\"}, \"isPersistent\": false,"
            + " \"runInNewRunspace\": true}").body();
      String id = run.replaceAll("(?s).*\"id\":\"([^\"]+)\".*", "$1");
      String runspace = run.replaceAll("(?s).*\"runspaceId\":\"([^\"]+)\".*", "$1");
      String spec = "{\"runspaceId\": \"" + runspace + "\", \"scriptId\": \"" + id + "\", \"isPersistent\": false}";

      assertEquals(200, post("/poweractions/script/result", spec).statusCode());
      post("/poweractions/runspace/delete", runspace);
      // After the delete, the same result request is expected to give 500.
      assertEquals(500, post("/poweractions/script/result", spec).statusCode());
   }

   @Test
   void generatesTheArgumentScriptOfAnObjectParameterOnly() throws Exception {
      // For an object-typed parameter, the template is chosen by the last segment of the type, and
      // the urn is split into 'VirtualMachine-vm-101' and GUID as server_instance_uuid.
      String vm = post("/poweractions/argumentScripts", "{\"name\": \"vm\", \"type\":"
            + " \"VMware.VimAutomation.ViCore.Types.V1.Inventory.VirtualMachine\", \"value\":"
            + " [\"urn:vmomi:VirtualMachine:vm-101:" + GUID + "\"]}").body();
      String text = post("/poweractions/argumentScripts",
            "{\"name\": \"who\", \"type\": \"System.String\", \"value\": [\"a\"]}").body();

      assertTrue(vm.contains("\"scriptTransformation\":\"& 'vm-by-id-server-instance-uuid' -id"
            + " 'VirtualMachine-vm-101' -server_instance_uuid '00000000-0000-0000-0000-000000000001'\""), vm);
      // A plain string parameter yields no template and no transformation, so the whole body is
      // compared exactly.
      assertEquals("{\"scriptTemplate\":null,\"scriptTransformation\":null}", text);
   }

   @Test
   void listsTheScriptLibrariesAndTheirScriptsAndNeedsALibraryForItsItems() throws Exception {
      String libraries = get("/poweractions/scriptLibraries");
      String scripts = get("/poweractions/scriptLibraryItems?libraryUri="
            + URLEncoder.encode("urn:vapi:com.vmware.content.Library:lib-sub-1:" + GUID,
                  StandardCharsets.UTF_8));
      // Without libraryUri the route is expected to answer 400.
      HttpResponse<String> items = TestServer.send(_browser, _server, "GET", "/poweractions/scriptLibraryItems", null);

      assertTrue(libraries.contains("{\"id\":\"urn:vapi:com.vmware.content.Library:lib-local-1:"
            + "00000000-0000-0000-0000-000000000001\",\"name\":\"Templates\",\"isLocalLibrary\":true}"), libraries);
      assertTrue(scripts.contains("\"name\":\"restart-vm.ps1\",\"id\":\"urn:vapi:com.vmware.content.library.Item:item-script-1:"),
            scripts);
      // the item's content version, read as the reference of that version, and its size as formatted
      assertTrue(scripts.contains("\"version\":\"3\"") && scripts.contains("\"size\":\"512 B\""), scripts);
      assertEquals(400, items.statusCode());
   }

   @Test
   void fetchesTheScriptOfALibraryItemWithItsParameters() throws Exception {
      // a script item imported into a library (049), its file pushed to the upload endpoint of its session
      String library = "urn:vapi:com.vmware.content.Library:lib-local-1:" + GUID;
      // A PUSH import: the reply gives the upload endpoint and the session id that validate needs.
      String imported = post("/mutation/add?spec=com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemSpec",
            "{\"source\": \"file:///scripts/greet.ps1\", \"target\": \"" + library + "\", \"itemName\": \"greet.ps1\","
                  + " \"transferType\": \"PUSH\", \"serverGuid\": \"" + GUID + "\"}").body();
      String endpoint = imported.replaceAll("(?s).*\"endpoint\":\"([^\"]+)\".*", "$1");
      // A new client with no login PUTs the script text to the endpoint; its response is not
      // checked.
      HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(endpoint)).PUT(HttpRequest.BodyPublishers
            .ofString("param([string]$who = 'the admin')\nWrite-Output \"Hello $who\"")).build(),
            HttpResponse.BodyHandlers.ofString());
      // Validating with the session id and the library target finishes the import, so the item can
      // be read afterwards.
      post("/mutation/validate?spec=com.vmware.vsphere.client.libraryItem.specs.ImportLibraryItemValidateSpec&target="
            + URLEncoder.encode(library, StandardCharsets.UTF_8), "{\"sessionID\": \"" + imported.replaceAll("(?s).*\"sessionId\":\"([^\"]+)\".*", "$1") + "\"}");
      String item = "urn:vapi:com.vmware.content.library.Item:" + endpoint.split("/")[5] + ":" + GUID;

      String content = get("/poweractions/scriptLibraryItemContent?libraryItemUri="
            + URLEncoder.encode(item, StandardCharsets.UTF_8));

      assertTrue(content.contains("\"body\":\"param([string]$who = 'the admin')\\nWrite-Output \\\"Hello $who\\\"\""),
            content);
      // the default keeps the spaces between its quotes
      assertTrue(content.contains("\"params\":[{\"id\":\"1\",\"name\":\"who\",\"type\":\"string\",\"value\":[\"the admin\"]"),
            content);
   }

   /**
    * Any status other than 200 fails the test here and prints the reply body.
    */
   private static String get(String path) throws Exception {
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", path, null);
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   /**
    * Every POST is marked as JSON, even the bare id bodies and the empty body.
    */
   private static HttpResponse<String> post(String path, String body) throws Exception {
      return TestServer.send(_browser, _server, "POST", path, body, "Content-Type", "application/json");
   }
}
