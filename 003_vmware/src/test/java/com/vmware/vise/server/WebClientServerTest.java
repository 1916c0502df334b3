package com.vmware.vise.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server started from its settings, with the parts (here the scheduled tasks of 052, the
 * customization specs of 024 and a host flag that 037 adds to the query library) and the
 * manager-server stand-in's inventory, called over HTTP as a logged-in user would.
 */
class WebClientServerTest {
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static final String HOST = "urn:vmomi:HostSystem:host-52:" + GUID;
   private static final String TASK = "urn:vmomi:ScheduledTask:schedule-521:" + GUID;
   private static final String VM = "urn:vmomi:VirtualMachine:vm-101:" + GUID;
   private static final String SPEC = "com.vmware.vise.core.model.scheduling.ScheduledTaskSpec";
   private static final String CUSTOMIZATION_SPEC =
         "com.vmware.vsphere.client.customizations.VmCustomizationSpec";

   private static WebClientServer _server;
   private static Path _journal;
   private static final HttpClient _http =
         HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

   @BeforeAll
   static void start() throws Exception {
      Properties settings = TestServer.settings();
      _journal = Paths.get(settings.getProperty("system.vmomi.standin.journal"));
      _server = new WebClientServer(settings);
      _server.start();
      // the calls below are a logged-in user's
      TestServer.login(_http, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void readsTheScheduledTasksOfAHost() throws Exception {
      HttpResponse<String> response = get("/data/properties/" + HOST + "?properties=allScheduledTasks");

      assertEquals(200, response.statusCode(), response.body());
      assertTrue(response.body().contains("Enter maintenance mode nightly"), response.body());
      assertTrue(response.body().contains("Reboot once"), response.body());
   }

   @Test
   void runsAndRemovesScheduledTasksAndJournalsTheCalls() throws Exception {
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;

      HttpResponse<String> response = post("apply", HOST, SPEC, "{\"scheduledTask\": \"" + TASK + "\","
            + " \"recurrence\": {\"_type\": \"com.vmware.vise.core.model.scheduler.OnceScheduler\"}}");

      HttpResponse<String> removed = post("remove", TASK.replace("521", "522"), SPEC, "{}");

      assertEquals(200, response.statusCode(), response.body());
      assertEquals(200, removed.statusCode(), removed.body());
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      assertTrue(journal.contains("ScheduledTask:schedule-521 run"), journal);
      assertTrue(journal.contains("ScheduledTask:schedule-522 remove"), journal);
   }

   @Test
   void answersTheProvidersErrorForARecurrenceItCannotRun() throws Exception {
      HttpResponse<String> response = post("apply", HOST, SPEC,
            "{\"recurrence\": {\"_type\": \"com.vmware.vise.core.model.scheduler.DailyScheduler\"}}");

      assertEquals(500, response.statusCode(), response.body());
      assertTrue(response.body().contains("ClassCastException"), response.body());
   }

   @Test
   void readsTheSubclassThatTypeNamesForAFieldDeclaredWithItsSuperClass() throws Exception {
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;

      // identity is declared as IdentitySettings; only a Sysprep identity gets the encryption key
      HttpResponse<String> response = post("add", null, CUSTOMIZATION_SPEC, "{\"customizationSpecManager\":"
            + " \"urn:vmomi:CustomizationSpecManager:CustomizationSpecManager:" + GUID + "\","
            + " \"config\": {\"info\": {\"name\": \"win-01\"}, \"spec\": {\"identity\": {\"_type\":"
            + " \"com.vmware.vim.binding.vim.vm.customization.Sysprep\", \"guiUnattended\": {},"
            + " \"identification\": {}}}}}");

      assertEquals(200, response.statusCode(), response.body());
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      assertTrue(journal.contains("CustomizationSpecManager create") && journal.contains("\"encryptionKey\""),
            journal);
   }

   @Test
   void filtersOnAPartsDerivedPropertyThroughTheQueryLibraryAndSortsByName() throws Exception {
      // the UI's query: hosts whose isHostConnected (037's @DerivedProperty) is true, names descending
      HttpResponse<String> response = _http.send(HttpRequest.newBuilder(uri("/remoting/dataService/getData"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                  "[{\"querySpec\": [{\"resourceSpec\": {\"constraint\": {\"_type\":"
                  + " \"com.vmware.vise.data.query.PropertyConstraint\", \"targetType\": \"HostSystem\","
                  + " \"propertyName\": \"HostSystem/isHostConnected\", \"comparator\": \"EQUALS\","
                  + " \"comparableValue\": true}, \"propertySpecs\": [{\"type\": \"HostSystem\","
                  + " \"propertyNames\": [\"name\"]}]}, \"resultSpec\": {\"order\": {\"orderingProperties\":"
                  + " [{\"type\": \"HostSystem\", \"propertyNames\": [\"name\"],"
                  + " \"orderingType\": \"DESCENDING\"}]}}}]}]")).build(),
            HttpResponse.BodyHandlers.ofString());

      assertEquals(200, response.statusCode(), response.body());
      List<String> ids = new ArrayList<String>();
      List<String> names = new ArrayList<String>();
      for (JsonNode item : new ObjectMapper().readTree(response.body()).at("/resultSet/0/items")) {
         ids.add(item.get("resourceObject").asText());
         names.add(item.at("/properties/0/value").asText());
      }
      List<String> descending = new ArrayList<String>(names);
      descending.sort(Collections.reverseOrder());
      assertEquals(descending, names);
      // of 046's hosts, host-46 is connected and host-47 is not
      assertTrue(ids.contains("urn:vmomi:HostSystem:host-46:" + GUID)
            && !ids.contains("urn:vmomi:HostSystem:host-47:" + GUID), ids.toString());
   }

   @Test
   void validatesAPropertyOfAHostThroughTheProviderMappedToIt() throws Exception {
      HttpResponse<String> response = post("validate", "urn:vmomi:HostSystem:host-46:" + GUID,
            "com.vmware.vise.data.common.DynamicObject&property=powerConfigSoftware",
            "{\"properties\": [{\"name\": \"login\", \"value\": \"root\"}]}");

      assertEquals(200, response.statusCode(), response.body());
      assertTrue(response.body().contains("All parameters are required."), response.body());
   }

   @Test
   void schedulesAPowerOffOfSeveralMachinesAndAppliesAnArrayOfSpecs() throws Exception {
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;

      HttpResponse<String> deferred = post("applyOnMultiEntityDeferred", VM,
            "com.vmware.vsphere.client.vm.powerops.VmPowerStateSpec&target=urn:vmomi:VirtualMachine:vm-102:"
            + GUID + "&schedule=" + URLEncoder.encode("{\"name\": \"off\"}", StandardCharsets.UTF_8),
            "{\"powerState\": \"poweredOff\"}");
      HttpResponse<String> multiSpec = post("applyMultiSpec", VM,
            "com.vmware.vsphere.client.attribute.CustomFieldSpec%5B%5D",
            "[{\"operationId\": \"EDIT\", \"owner\": \"" + VM + "\", \"name\": \"owner\", \"value\": \"ops\"}]");

      assertEquals(200, deferred.statusCode(), deferred.body());
      assertEquals(200, multiSpec.statusCode(), multiSpec.body());
      String journal = new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) before);
      assertTrue(journal.contains("\"name\":\"off (2)\"")
            && journal.contains("vm-101 setCustomValue [\"owner\",\"ops\"]"), journal);
   }

   @Test
   void answersTheModelOfAControllersErrorHandlerAsJson() throws Exception {
      HttpResponse<String> badVmRef = TestServer.send(_http, _server, "POST", "/getProgressFile",
            "vmRef=vm-77&vmUsername=root&vmPassword=x&vmFile=firstboot", "Content-Type",
            "application/x-www-form-urlencoded");

      assertEquals(500, badVmRef.statusCode());
      assertEquals("{\"message\":\"Invalid parameter vmRef\"}", badVmRef.body());
   }

   private static HttpResponse<String> get(String path) throws Exception {
      return _http.send(HttpRequest.newBuilder(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
   }

   /**
    * @param target null for none
    */
   private static HttpResponse<String> post(String operation, String target, String specClass, String spec)
         throws Exception {
      URI uri = uri("/mutation/" + operation + "?spec=" + specClass
            + (target != null ? "&target=" + URLEncoder.encode(target, StandardCharsets.UTF_8) : ""));
      return _http.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(spec)).build(), HttpResponse.BodyHandlers.ofString());
   }

   private static URI uri(String path) {
      return URI.create("http://localhost:" + _server.getPort() + path);
   }
}
