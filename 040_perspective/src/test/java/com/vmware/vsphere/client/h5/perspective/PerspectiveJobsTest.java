/*
 * Creates perspectives and their assignments through the /mutation/add route of a running server
 * and checks their effect through property and data-service queries. A single administrator
 * client, signed in once before all tests, makes every call, except where a test signs a second
 * user in. add posts a spec of the named class and asserts 200. post returns the raw response so a
 * test can check a refusal. Server state is shared across tests, and each test creates a
 * perspective under a name of its own; the server refuses a second perspective with the same name.
 */
package com.vmware.vsphere.client.h5.perspective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

/**
 * Perspectives (040) through the running server, as a logged-in administrator keeps them.
 */
class PerspectiveJobsTest {
   /**
    * The object whose computed properties the tests read.
    */
   private static final String ROOT_FOLDER = "urn:vmomi:Folder:group-d1:00000000-0000-0000-0000-000000000001";
   /**
    * Spec class name passed as the spec query value of /mutation/add.
    */
   private static final String PERSPECTIVE = "com.vmware.vsphere.client.h5.perspective.model.PerspectiveBase";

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
   void aPerspectiveAssignedToAUserHidesItsExtensionsFromThatUser() throws Exception {
      String perspective = add(PERSPECTIVE,
            "{\"name\": \"Auditors\", \"description\": \"read only\", \"disabledExtensionIds\": [\"vsphere.core.vm.manage\"]}");
      // "(?s)" lets "." match line breaks. The greedy ".*" makes the capture the last id that
      // directly follows "result":{; for example, a body containing "result":{"id":"p1" becomes
      // "p1". If nothing matches, replaceAll returns the body unchanged.
      String id = perspective.replaceAll("(?s).*\"result\":\\{\"id\":\"([^\"]+)\".*", "$1");
      String assignment = add("com.vmware.vsphere.client.h5.perspective.model.AssignmentBase",
            "{\"perspectiveId\": \"" + id + "\", \"priority\": 1, \"assignee\":"
                  + " {\"type\": \"user\", \"name\": \"operator\", \"domain\": \"vsphere.local\"}}");
      // parameters is a URL-encoded JSON array that gives the property its argument, here the
      // assignee whose restriction is read.
      HttpResponse<String> restriction = TestServer.send(_browser, _server, "GET", "/data/properties/"
            + ROOT_FOLDER + "?properties=uiRestrictionForAssignee&parameters=" + URLEncoder.encode(
                  "[{\"propertyName\": \"uiRestrictionForAssignee\", \"parameter\": \"operator@vsphere.local\"}]",
                  StandardCharsets.UTF_8), null);

      // The reply of the assignment is expected to nest the perspective by the id just created.
      assertTrue(assignment.contains("\"perspective\":{\"id\":\"" + id + "\""), assignment);
      assertTrue(restriction.body().contains("\"disabledExtensionIds\":[\"vsphere.core.vm.manage\"]"),
            restriction.body());
   }

   @Test
   void buildsTheExtensionTreeOfTheObjectViewsAndHidesDisabledExtensionsFromTheirUser() throws Exception {
      // Read before any perspective of this test exists.
      String tree = TestServer.send(_browser, _server, "GET", "/data/properties/" + ROOT_FOLDER
            + "?properties=perspectiveExtensionTree", null).body();
      String id = add(PERSPECTIVE, "{\"name\": \"No quickstart\", \"description\": \"\","
            + " \"disabledExtensionIds\": [\"vsphere.core.cluster.quickstart.hci\"]}")
            .replaceAll("(?s).*\"result\":\\{\"id\":\"([^\"]+)\".*", "$1");
      add("com.vmware.vsphere.client.h5.perspective.model.AssignmentBase", "{\"perspectiveId\": \"" + id
            + "\", \"priority\": 1, \"assignee\": {\"type\": \"user\", \"name\": \"jdoe\","
            + " \"domain\": \"vsphere.local\"}}");
      // A second client with its own login, so the same property can be read as jdoe and as the
      // administrator.
      HttpClient jdoe = TestServer.browser();
      TestServer.login(jdoe, _server, "jdoe@vsphere.local", "Jdoe!234");
      String quickstart = "/data/properties/urn:vmomi:ClusterComputeResource:domain-c26:"
            + "00000000-0000-0000-0000-000000000001?properties=hciWorkflowEnabled";

      // the views of the shipped plugin.xml: named by their object type, or by their own name
      assertTrue(tree.contains("{\"payload\":{\"extensionId\":\"vsphere.core.host.view\",\"name\":\"Hosts\","
            + "\"icon\":\"vsphere-icon-host\"},\"children\":[{\"payload\":{\"extensionId\":"
            + "\"vsphere.core.host.summary\",\"name\":\"Summary\"}"), tree);
      // Only jdoe is assigned the perspective that disables the quickstart extension, so jdoe
      // reads false while the administrator below still reads true.
      assertTrue(TestServer.send(jdoe, _server, "GET", quickstart, null).body()
            .contains("\"hciWorkflowEnabled\":false"));
      assertTrue(TestServer.send(_browser, _server, "GET", quickstart, null).body()
            .contains("\"hciWorkflowEnabled\":true"));
   }

   @Test
   void refusesASecondPerspectiveOfTheSameName() throws Exception {
      add(PERSPECTIVE, "{\"name\": \"Operators\", \"description\": \"\", \"disabledExtensionIds\": []}");

      HttpResponse<String> second = post(PERSPECTIVE,
            "{\"name\": \"Operators\", \"description\": \"again\", \"disabledExtensionIds\": []}");

      // The duplicate is refused with 500, and the reason is carried in the body.
      assertEquals(500, second.statusCode(), second.body());
      assertTrue(second.body().contains("A perspective named Operators already exists."), second.body());
   }

   @Test
   void savesAndListsAPerspectiveThatNamesNoDisabledExtensions() throws Exception {
      // The spec leaves out disabledExtensionIds entirely.
      add(PERSPECTIVE, "{\"name\": \"Viewers\", \"description\": \"\"}");

      // A getData call with an EQUALS property constraint on an empty comparable value; the test
      // expects the new perspective in the reply.
      HttpResponse<String> all = TestServer.send(_browser, _server, "POST", "/remoting/dataService/getData",
            "[{\"querySpec\": [{\"resourceSpec\": {\"constraint\": {\"_type\": \"com.vmware.vise.data.query."
                  + "PropertyConstraint\", \"targetType\": \"Perspective\", \"propertyName\": \"perspective\","
                  + " \"comparator\": \"EQUALS\", \"comparableValue\": \"\"}, \"propertySpecs\": [{\"type\":"
                  + " \"Perspective\", \"propertyNames\": [\"perspective\"]}]}}]}]", "Content-Type", "application/json");

      // A new perspective is expected to list an empty assignments array.
      assertTrue(all.body().contains("\"name\":\"Viewers\",\"description\":\"\",\"assignments\":[]"), all.body());
   }

   /**
    * Returns the body text so callers can pull ids out of it with regular expressions.
    */
   private static String add(String specClass, String spec) throws Exception {
      HttpResponse<String> response = post(specClass, spec);
      assertEquals(200, response.statusCode(), response.body());
      return response.body();
   }

   private static HttpResponse<String> post(String specClass, String spec) throws Exception {
      return TestServer.send(_browser, _server, "POST", "/mutation/add?spec=" + specClass, spec,
            "Content-Type", "application/json");
   }
}
