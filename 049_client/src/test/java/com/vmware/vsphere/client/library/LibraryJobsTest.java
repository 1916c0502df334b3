/*
 * Drives the library, template and OVF jobs end to end over HTTP against one running server,
 * signed in once, and checks three things: the JSON that the data service returns, the results and
 * status codes of the mutations, and the lines the vAPI calls append to a journal file. Each test
 * notes the journal's length before its mutations and reads only the text appended after that
 * offset. This keeps its checks apart from the calls of other tests, which share the same server,
 * client and journal. All requests go through the helpers at the end: properties (GET
 * /data/properties), mutate (POST /mutation/<operation>), and result, which requires status 200
 * and unwraps the "result" field.
 */
package com.vmware.vsphere.client.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content-library and OVF jobs (049, 033, 051 and 021's deploy service) through the running
 * server, as a signed-in user calls them: the providers' properties, and the mutations, whose calls
 * to the vAPI services are read from the stand-in's journal (objects of stubs/inventory/049_client.json,
 * 033_h5.json, 051_provisioning.json and 021_client.json).
 */
class LibraryJobsTest {
   /**
    * Server guid appended to every URI built here. The journal shows objects either by bare id
    * (lib-local-1) or as id, colon, guid (vm-101:GUID), so the assertions build both forms from
    * this one value.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   /**
    * vAPI URIs have the form urn:vapi:<type>:<id>:<guid>. The <id> part, such as lib-local-1 or
    * item-ovf-1, is what the journal lines and some results carry.
    */
   private static final String LOCAL_LIBRARY = "urn:vapi:com.vmware.content.Library:lib-local-1:" + GUID;
   private static final String SUBSCRIBED_LIBRARY = "urn:vapi:com.vmware.content.Library:lib-sub-1:" + GUID;
   private static final String OVF_ITEM = "urn:vapi:com.vmware.content.library.Item:item-ovf-1:" + GUID;
   private static final String VMTX_ITEM = "urn:vapi:com.vmware.content.library.Item:item-vmtx-1:" + GUID;
   /**
    * Built through id(), so the value is "urn:vmomi:VirtualMachine:vm-101:" followed by GUID.
    */
   private static final String VM_101 = id("VirtualMachine:vm-101");
   private static final String RP_26 = id("ResourcePool:resgroup-26");
   /**
    * Package prefixes of the spec classes. Each mutate call appends a simple name, for example
    * LIBRARY + "CreateLibrarySpec".
    */
   private static final String LIBRARY = "com.vmware.vsphere.client.library.";
   private static final String ITEM = "com.vmware.vsphere.client.libraryItem.specs.";
   private static final String VERSIONING = "com.vmware.vsphere.client.libraryItem.versioning.specs.";
   private static final String PROVISIONING = "com.vmware.vsphere.client.provisioning.spec.";

   /**
    * One mapper reads every response body and every task id taken from a body.
    */
   private static final ObjectMapper JSON = new ObjectMapper();
   /**
    * The server, the signed-in client and the journal path are static. They are set once in start
    * and shared by every test method.
    */
   private static WebClientServer _server;
   private static HttpClient _browser;
   /**
    * Path comes from a system property. The file may not exist before the first call, which
    * journalSize allows for.
    */
   private static Path _journal;

   @BeforeAll
   static void start() throws Exception {
      // Starts the server once for the whole class. stop shuts it down after the last test.
      _server = TestServer.start();
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      // Signs _browser in before any test. Every request made by properties and mutate goes
      // through this client, so it is made as this user.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void librariesAreCreatedEditedSyncedDeletedAndValidated() throws Exception {
      // Several properties are asked for in one comma-separated list. properties URL-encodes the
      // list, so the comma travels as %2C.
      JsonNode library = properties(LOCAL_LIBRARY, "backingDatastores,isSubscriptionsCapabilitySupported");
      // 020's summary of a library through the query service: its type and the size of its items, formatted
      String summary = TestServer.send(_browser, _server, "GET", "/data/list?model=com.vmware.content.LibraryModel"
            + "&properties=libraryType.@formatted,fileSizeInBytes.@formatted&object="
            + URLEncoder.encode(SUBSCRIBED_LIBRARY, StandardCharsets.UTF_8), null).body();
      // Offset taken before the mutations of this test, so journalSince(start) returns only the
      // calls these mutations made.
      long start = journalSize();
      // The creation answers with a body whose "task" field is read below to find the task that
      // the creation started.
      HttpResponse<String> create = mutate("add", null, LIBRARY + "CreateLibrarySpec", "{\"name\": \"Lib2\","
            + " \"type\": \"LOCAL\", \"vcServiceGuid\": \"" + GUID + "\", \"useDatastore\": true, \"useFilesystem\":"
            + " false, \"isExternallyPublished\": false, \"isAuthBasic\": false, \"datastoreRefs\": [\""
            + id("Datastore:datastore-115") + "\"]}");
      mutate("apply", LOCAL_LIBRARY, LIBRARY + "specs.EditLibraryBasicSpec", "{\"name\": \"Templates2\"}");
      mutate("apply", SUBSCRIBED_LIBRARY, LIBRARY + "specs.SyncLibrarySpec", "{}");
      mutate("remove", LOCAL_LIBRARY, LIBRARY + "specs.DeleteLibrarySpec", "{}");
      JsonNode taken = result(mutate("validate", null, LIBRARY + "specs.LibraryNameValidatorSpec",
            "{\"libraryName\": \"Templates\"}"));
      JsonNode url = result(mutate("validate", SUBSCRIBED_LIBRARY, LIBRARY + "specs.SubscriptionUrlValidatorSpec",
            "{\"name\": \"s\", \"subscriptionUrl\": \"https://localhost/cls/lib.json\", \"isAuthBasic\": false}"));
      // Captured before the two failing calls below, so nothing they might log is part of this
      // journal text.
      String journal = journalSince(start);
      // the mistakes: a library without a name, a subscription URL that is no URL
      HttpResponse<String> noName = mutate("add", null, LIBRARY + "CreateLibrarySpec",
            "{\"name\": \"\", \"type\": \"LOCAL\", \"vcServiceGuid\": \"" + GUID + "\"}");
      HttpResponse<String> badUrl = mutate("validate", SUBSCRIBED_LIBRARY,
            LIBRARY + "specs.SubscriptionUrlValidatorSpec", "{\"name\": \"s\", \"subscriptionUrl\": \"not a url\"}");

      // Every assertion passes the body or journal as its message, so a failure shows what the
      // server actually returned.
      assertEquals(id("Datastore:datastore-115"), library.at("/backingDatastores/0").asText(), library.toString());
      assertTrue(library.get("isSubscriptionsCapabilitySupported").asBoolean());
      assertTrue(summary.contains("{\"libraryType.@formatted\":\"Subscribed\",\"fileSizeInBytes.@formatted\":\"512 B\"}"),
            summary);
      assertEquals(200, create.statusCode(), create.body());
      assertTrue(journal.contains("com.vmware.content.LocalLibrary:* create"), journal);
      // the task that the creation started, found by the call's activation id
      JsonNode task = properties(JSON.readTree(create.body()).get("task").asText(), "info").get("info");
      // descriptionId names the vAPI operation that the task ran. Here it is the create of a local
      // library.
      assertEquals("com.vmware.content.LocalLibrary.create", task.get("descriptionId").asText(), task.toString());
      assertTrue(journal.contains("TaskManager createCollector [{\"activationId\":[\"" + task.get("activationId").asText()),
            journal);
      // the task's result, a fresh library that holds what was sent (the edit reads it back); another, another
      String created = task.get("result").asText();
      // New offset so that the edit's update call can be checked on its own, apart from the
      // earlier create.
      long edit = journalSize();
      mutate("apply", "urn:vapi:com.vmware.content.Library:" + created + ":" + GUID, LIBRARY + "specs.EditLibrarySpec",
            "{\"isLocalLibrary\": true, \"isPublished\": false, \"isAuthBasic\": false, \"passwordHasChanged\": false}");
      // The update must echo the name "Lib2" sent at creation, which shows that the edit read the
      // created library back before writing it.
      assertTrue(created.startsWith("standin-library-") && journalSince(edit).contains("LocalLibrary:* update [\""
            + created + "\",{\"id\":\"" + created + "\",\"name\":\"Lib2\""), journalSince(edit));
      // listed from then on: read through the data service, its name taken, deleted as the local library it is
      String createdUri = "urn:vapi:com.vmware.content.Library:" + created + ":" + GUID;
      // Once created, the library can be read through the data service by the URI built from the
      // task's result id.
      assertEquals("Lib2", properties(createdUri, "name").get("name").asText());
      // The same name validator that accepted no existing "Templates" now refuses "Lib2", because
      // the created library holds it.
      assertFalse(result(mutate("validate", null, LIBRARY + "specs.LibraryNameValidatorSpec",
            "{\"libraryName\": \"Lib2\"}")).asBoolean());
      // Offset before the delete, so that the delete call of the created library is looked for in
      // its own slice of the journal.
      long delete = journalSize();
      HttpResponse<String> deleted = mutate("remove", createdUri, LIBRARY + "specs.DeleteLibrarySpec", "{}");
      assertTrue(deleted.body().contains("\"task\"") && journalSince(delete).contains("LocalLibrary:* delete [\""
            + created + "\"]"), deleted.body());
      // After the delete, the data service answers 404 for the library's URI. This shows that the
      // library is gone from the listing.
      assertEquals(404, TestServer.send(_browser, _server, "GET", "/data/properties/" + createdUri + "?properties=name",
            null).statusCode());
      // A second creation whose task result must differ from the first. Each creation therefore
      // yields a fresh library id.
      HttpResponse<String> other = mutate("add", null, LIBRARY + "CreateLibrarySpec", "{\"name\": \"Lib3\", \"type\":"
            + " \"LOCAL\", \"vcServiceGuid\": \"" + GUID + "\", \"useDatastore\": false, \"useFilesystem\": false,"
            + " \"isExternallyPublished\": false, \"isAuthBasic\": false}");
      assertFalse(properties(JSON.readTree(other.body()).get("task").asText(), "info").at("/info/result").asText()
            .equals(created), other.body());
      assertTrue(journal.contains("lib-local-1 update [\"lib-local-1\",{\"name\":\"Templates2\"}]"), journal);
      assertTrue(journal.contains("com.vmware.content.SubscribedLibrary:* sync [\"lib-sub-1\"]"), journal);
      assertTrue(journal.contains("com.vmware.content.LocalLibrary:* delete [\"lib-local-1\"]"), journal);
      assertFalse(taken.asBoolean());
      assertTrue(url.isObject(), url.toString());
      assertTrue(journal.contains("SubscribedLibrary:* probe [{\"subscriptionUrl\":\"https://localhost/cls/lib.json\""),
            journal);
      // A library with an empty name fails the whole request with status 500, and the body carries
      // the localized message.
      assertEquals(500, noName.statusCode());
      assertTrue(noName.body().contains("Enter a name for the library."), noName.body());
      // The text "no protocol" is the message java.net.MalformedURLException gives for a string
      // without a scheme, such as "not a url".
      assertTrue(badUrl.body().contains("no protocol"), badUrl.body());
   }

   @Test
   void subscriptionsAreCreatedAndTheirComputeResourceChecked() throws Exception {
      // Offset before the subscription is created, so the journal slice holds only that call.
      long start = journalSize();
      HttpResponse<String> create = mutate("apply", LOCAL_LIBRARY, LIBRARY + "specs.CreateSubscriptionSpec",
            "{\"createSpecSubscribedLibrary\": {}}");
      String journal = journalSince(start);
      // Validating a host as the subscription target answers with the resource pool to use,
      // unwrapped by result.
      JsonNode host = result(mutate("validate", null, LIBRARY + "specs.ComputeResourceSubscriptionSpec",
            "{\"targetRef\": \"" + id("HostSystem:host-52") + "\"}"));
      // A virtual machine is no compute resource, so this validation is not passed through result,
      // whose 200 check would fail. Only its body is inspected.
      HttpResponse<String> vm = mutate("validate", null, LIBRARY + "specs.ComputeResourceSubscriptionSpec",
            "{\"targetRef\": \"" + VM_101 + "\"}");

      assertEquals(200, create.statusCode(), create.body());
      assertTrue(journal.contains("com.vmware.content.library.Subscriptions:* create"), journal);
      // The host host-52 resolves to the resource pool resgroup-108.
      assertEquals(id("ResourcePool:resgroup-108"), host.get("resourcePool").asText(), host.toString());
      assertTrue(vm.body().contains("Select a host, cluster, resource pool or vApp."), vm.body());
   }

   @Test
   void libraryItemsAreCopiedImportedAndExported() throws Exception {
      JsonNode files = properties(OVF_ITEM, "files");
      long start = journalSize();
      // Copies the OVF item into the local library under a new name. Only the copy call's presence
      // in the journal is checked.
      mutate("add", null, ITEM + "CopyLibraryItemSpec", "{\"sourceLibraryItemUri\": \"" + OVF_ITEM
            + "\", \"selectedLibraryUri\": \"" + LOCAL_LIBRARY + "\", \"itemName\": \"ubuntu-copy\"}");
      HttpResponse<String> imported = mutate("apply", OVF_ITEM, ITEM + "ImportLibraryItemSpec", "{\"source\":"
            + " \"https://localhost/images/ubuntu.ovf\", \"target\": \"" + LOCAL_LIBRARY + "\", \"itemName\": \"u3\","
            + " \"transferType\": \"ovf\", \"serverGuid\": \"" + GUID + "\"}");
      // The import's result is the update session. Its id ends in ":update-session-1", and it
      // names the item being updated.
      JsonNode session = result(imported);
      mutate("validate", LOCAL_LIBRARY, ITEM + "ImportLibraryItemProgressSpec",
            "{\"sessionID\": \"update-session-1\", \"transferProgress\": 60}");
      mutate("apply", LOCAL_LIBRARY, ITEM + "ImportLibraryItemCompleteSpec",
            "{\"updateSessionID\": \"update-session-1\", \"isCanceled\": false}");
      HttpResponse<String> download = mutate("apply", OVF_ITEM, ITEM + "ExportLibraryItemSpec", "{}");
      JsonNode endpoints = result(mutate("validate", OVF_ITEM, ITEM + "ExportLibraryItemValidateSpec",
            "{\"sessionID\": \"download-session-1\"}"));
      // the files of the item of the session that the export opened
      JsonNode itemFiles = result(mutate("validate", OVF_ITEM, ITEM + "ExportLibraryItemValidateSpec",
            "{\"sessionID\": \"" + result(download).asText() + "\"}"));
      // The journal slice covers the copy, import, progress, completion and export calls, and
      // stops before the two failing checks.
      String journal = journalSince(start);
      // the mistakes: a name that the library holds already, a session that was never opened
      JsonNode taken = result(mutate("validate", null, ITEM + "LibraryItemNameValidatorSpec",
            "{\"libraryItemNames\": [\"ubuntu\"], \"libraryUri\": \"" + LOCAL_LIBRARY + "\"}"));
      // An unknown session does not fail the request. It answers 200 with the text result
      // UPDATE_SESSION_NOT_FOUND.
      JsonNode neverOpened = result(mutate("apply", LOCAL_LIBRARY, ITEM + "ImportLibraryOvaItemCompleteSpec",
            "{\"updateSessionID\": \"no-such-session\", \"isPullSession\": false}"));

      // The property value is compared as compact JSON text, so order and quoting must match
      // exactly.
      assertEquals("[\"ubuntu.ovf\",\"ubuntu-disk1.vmdk\"]", files.get("files").toString());
      assertTrue(journal.contains("Item:* copy"), journal);
      assertTrue(session.get("id").asText().endsWith(":update-session-1")
            && session.get("libraryItemId").asText().equals("item-ovf-1"), session.toString());
      // the import from a URL runs as the task of its session
      assertTrue(imported.body().contains("\"task\":\"urn:vmomi:Task:standin-task-"), imported.body());
      // The file added to the session names the OVF as its source type and the import URL as its
      // source endpoint.
      assertTrue(journal.contains("updatesession.File:update-session-1 add [\"")
            && journal.contains(":update-session-1\",{\"name\":\"ubuntu.ovf\","
            + "\"sourceType\":\"ovf\",\"sourceEndpoint\":{\"uri\":\"https://localhost/images/ubuntu.ovf\"}}]"), journal);
      assertTrue(journal.contains("update-session-1 keepAlive [\"update-session-1\",60]"), journal);
      assertTrue(journal.contains("update-session-1 complete [\"update-session-1\"]"), journal);
      // the session's id starts with the activation id of its task
      assertTrue(result(download).asText().endsWith(":download-session-1")
            && download.body().contains("\"task\":\"urn:vmomi:Task:standin-task-"), download.body());
      // Base URL of the transfer endpoints, built from the address in a system property and the
      // item's id.
      String transfer = "https://" + System.getProperty("manager.standin.address") + "/cls/download/item-ovf-1/";
      assertEquals(transfer + "ubuntu.ovf", endpoints.at("/endPointList/0/endpoint").asText(), endpoints.toString());
      // findValuesAsText gathers every "sourceFile" field in document order. The list's toString
      // gives "[a, b]", which is why there are no quotes.
      assertEquals("[ubuntu.ovf, ubuntu-disk1.vmdk]", itemFiles.findValuesAsText("sourceFile").toString(),
            itemFiles.toString());
      assertEquals(transfer + "ubuntu-disk1.vmdk", itemFiles.at("/endPointList/1/endpoint").asText());
      assertFalse(taken.asBoolean());
      assertEquals("UPDATE_SESSION_NOT_FOUND", neverOpened.asText());

      // an update cancelled while another user imports a new item: the updated item stays
      HttpClient other = TestServer.browser();
      TestServer.login(other, _server, "jdoe@vsphere.local", "Jdoe!234");
      // Marks update-session-1 as the update of an existing item, with no disk files, before it is
      // cancelled below.
      mutate("validate", LOCAL_LIBRARY, ITEM + "ImportLibraryItemValidateSpec",
            "{\"sessionID\": \"update-session-1\", \"isUpdate\": true, \"vmdkFiles\": []}");
      // Sent with TestServer.send directly, because mutate always uses _browser. PULL makes this a
      // new import from the URL.
      TestServer.send(other, _server, "POST", "/mutation/add?spec=" + ITEM + "ImportLibraryItemSpec", "{\"source\":"
            + " \"https://localhost/images/new.ovf\", \"target\": \"" + LOCAL_LIBRARY + "\", \"itemName\": \"new\","
            + " \"transferType\": \"PULL\", \"serverGuid\": \"" + GUID + "\"}", "Content-Type", "application/json");
      // Offset taken just before the cancel, so the check below sees only what the cancel did.
      long cancel = journalSize();
      mutate("apply", LOCAL_LIBRARY, ITEM + "ImportLibraryItemCompleteSpec",
            "{\"updateSessionID\": \"update-session-1\", \"isCanceled\": true}");
      // Cancelling the update must not delete item-ovf-1, even while the other user's new import
      // is open in the same library.
      assertFalse(journalSince(cancel).contains("Item:item-ovf-1 delete"), journalSince(cancel));
   }

   @Test
   void vmTemplatesAreCreatedDeployedCheckedOutAndIn() throws Exception {
      // 033's machine and guest system of a template item (and the guest system of an OVF item's
      // template), through the query service's joined models
      JsonNode template = properties(VMTX_ITEM, "morIdOfVmtx,guestOSForLibraryItem");
      // The OVF item has no machine of its own, so morIdOfVmtx is absent while its guest system is
      // still filled in.
      JsonNode notTemplate = properties(OVF_ITEM, "morIdOfVmtx,guestOSForLibraryItem");
      // 049's OVF templates of the root folder's server, with the guest system of their OVF template model
      JsonNode templates = properties(id("Folder:group-d1"), "libraryTemplates").at("/libraryTemplates/resultSet/0/items");
      // the template of the item carries the item's id, and is no checked-out machine
      String checkedOut = TestServer.send(_browser, _server, "GET", "/data/list?model=VirtualMachine&properties="
            + "isCheckedOutVM,managedByLibrary&object=" + URLEncoder.encode(id("VirtualMachine:vm-102"),
            StandardCharsets.UTF_8), null).body();
      long start = journalSize();
      mutate("apply", VM_101, "com.vmware.vsphere.client.h5.vmtx.libraryItem.specs.CreateVmtxLibraryItemSpec",
            "{\"contentLibrary\": \"" + LOCAL_LIBRARY + "\", \"name\": \"web-tmpl\", \"folder\": \"group-v3\"}");
      mutate("add", null, "com.vmware.vsphere.client.h5.vmtx.libraryItem.specs.DeployVmtxLibraryItemSpec",
            "{\"libraryItemUri\": \"" + VMTX_ITEM + "\", \"name\": \"web-02\", \"placementSpec\": {}}");
      mutate("apply", VMTX_ITEM, VERSIONING + "CheckoutTemplateSpec", "{\"vmName\": \"web-co\", \"folderId\":"
            + " \"group-v3\", \"computeResourceId\": \"" + id("ResourcePool:resgroup-108") + "\"}");
      HttpResponse<String> checkin = mutate("apply", VM_101, VERSIONING + "CheckinVmSpec",
            "{\"templateId\": \"" + VMTX_ITEM + "\", \"note\": \"n\"}");
      String journal = journalSince(start);
      // the mistake: the template named by its bare id instead of its URI
      HttpResponse<String> bareId = mutate("apply", VM_101, VERSIONING + "CheckinVmSpec",
            "{\"templateId\": \"item-vmtx-1\"}");
      // the item reads the checked-in version; it is rolled back to the one before, which, deleted, it is not
      String version = properties(JSON.readTree(checkin.body()).get("task").asText(), "info").at("/info/result")
            .asText();
      String current = properties(VMTX_ITEM, "contentVersion").get("contentVersion").asText();
      // The version before the checked-in one, as decimal text. For example, a result of "5" gives
      // {"versionId": "4"}. parseLong throws if the result is not a number.
      String earlier = "{\"versionId\": \"" + (Long.parseLong(version) - 1) + "\"}";
      // A revert to the earlier version answers with the item's URI as its result.
      HttpResponse<String> revert = mutate("apply", VMTX_ITEM, VERSIONING + "RevertSpec", earlier);
      mutate("remove", VMTX_ITEM, VERSIONING + "DeleteTemplateSpec", earlier);
      HttpResponse<String> deleted = mutate("apply", VMTX_ITEM, VERSIONING + "RevertSpec", earlier);

      assertEquals(id("VirtualMachine:vm-102"), template.get("morIdOfVmtx").asText(), template.toString());
      assertEquals("Red Hat Enterprise Linux 9 (64-bit)", template.get("guestOSForLibraryItem").asText());
      assertTrue(checkedOut.contains("\"isCheckedOutVM\":false") && checkedOut.contains(VMTX_ITEM), checkedOut);
      assertFalse(notTemplate.has("morIdOfVmtx"), notTemplate.toString());
      assertEquals("Ubuntu Linux (64-bit)", notTemplate.get("guestOSForLibraryItem").asText());
      assertEquals(OVF_ITEM, templates.at("/0/resourceObject").asText(), templates.toString());
      assertTrue(templates.toString().contains("\"propertyName\":\"com.vmware.content.type.ovf.OvfTemplate/vmTemplate/"
            + "osDescription\",\"value\":\"Ubuntu Linux (64-bit)\""), templates.toString());
      assertTrue(journal.contains("vm_template.LibraryItems:* create [{\"sourceVm\":\"vm-101:" + GUID
            + "\",\"name\":\"web-tmpl\",\"library\":\"lib-local-1\""), journal);
      assertTrue(journal.contains("vm_template.LibraryItems:item-vmtx-1 deploy [\"item-vmtx-1\",{\"name\":\"web-02\""),
            journal);
      assertTrue(journal.contains("CheckOuts:* checkOut [\"item-vmtx-1\",{\"name\":\"web-co\""), journal);
      assertEquals(200, checkin.statusCode(), checkin.body());
      assertTrue(journal.contains("CheckOuts:* checkIn [\"item-vmtx-1\",\"vm-101:" + GUID + "\""), journal);
      assertTrue(bareId.body().contains("Not a urn:vapi URI: item-vmtx-1"), bareId.body());
      // contentVersion is a vAPI URI whose id part is the version returned by the check-in.
      assertEquals("urn:vapi:com.vmware.content.library.item.ContentVersion:" + version + ":" + GUID, current);
      assertEquals(VMTX_ITEM, JSON.readTree(revert.body()).path("result").asText(), revert.body());
      assertTrue(deleted.body().contains("NotFound"), deleted.body());
   }

   @Test
   void ovfTemplateIsCheckedStepByStepAndDeployedToAResourcePool() throws Exception {
      // Deploying an OVF must be offered on the resource pool resgroup-108.
      JsonNode available = properties(id("ResourcePool:resgroup-108"), "isDeployOvfAvailable");
      // The first step chooses the deploy-on-resource-pool workflow. Its result carries
      // newContext, the wizard context that every later step is sent, and newWorkflowPath, the
      // steps that follow.
      JsonNode selected = result(mutate("validate", RP_26, PROVISIONING + "DeployOnResourcePoolValidationSpec",
            "{\"name\": \"appliance-01\", \"template\": \"https://localhost/images/ubuntu.ovf\", \"provisioningTarget\": \""
                  + RP_26 + "\", \"host\": \"" + id("HostSystem:host-52") + "\", \"folder\": \"" + id("Folder:group-v3")
                  + "\", \"sourceType\": \"PULL_SOURCE\", \"commonContext\": [{\"_type\":"
                  + " \"com.vmware.vsphere.client.provisioning.workflow.Workflow\", \"id\": \"deployOvfOnResourcePool\"}]}"));
      // Turned back into JSON text so it can be pasted into the spec strings below.
      String context = selected.get("newContext").toString();
      // eulaInfo is read with the context as its parameter. properties wraps it into a parameters
      // list for that one property.
      JsonNode eula = properties("urn:vri:com.vmware.vsphere.client.provisioning.Context:wizard", "eulaInfo",
            context);
      // The deployment option step answers with an updated context, though only its presence is
      // checked.
      JsonNode option = result(mutate("validate", null, PROVISIONING + "DeploymentOptionValidationSpec",
            "{\"commonContext\": " + context + ", \"selectedOptionKey\": \"small\"}"));
      // Network validation takes two sub-specs, the network mappings and the IP allocation, each
      // sent the same context.
      JsonNode network = result(mutate("validate", RP_26, PROVISIONING + "NetworkConfigValidationSpec",
            "{\"networkMappingsValidationSpec\": {\"commonContext\": " + context + ", \"mappingSpec\":"
                  + " {\"networkMappings\": [{\"sourceNetworkName\": \"VM Network\", \"targetNetwork\": \""
                  + id("Network:network-31") + "\"}]}}, \"ipAllocationValidationSpec\": {\"commonContext\": " + context
                  + ", \"ovfIpAllocationParams\": {\"ipAllocationPolicy\": \"DHCP\", \"ipProtocol\": \"IPV4\"}}}"));
      // the service names the datastore and profile of the machine's files, and no disk group
      JsonNode mappings = properties(RP_26, "vcde:ovfDeployStorageMappings", "[{\"_type\": \"com.vmware.vcenter.ovf."
            + "DatastoreMappingParams\", \"targetDatastore\": \"datastore-115:" + GUID + "\", \"targetProfile\": \"pol-gold\","
            + " \"availableDatastores\": [{\"id\": \"datastore-37:" + GUID + "\"}, {\"id\": \"datastore-115:" + GUID + "\"}]}]")
            .at("/vcde:ovfDeployStorageMappings/diskGroups/0");
      // Storage validation with no disk groups still answers with a commonContext.
      JsonNode storage = result(mutate("validate", RP_26,
            "com.vmware.vsphere.client.provisioning.ovf.spec.StorageValidationSpec",
            "{\"commonContext\": " + context + ", \"diskGroups\": []}"));
      // Validated against a cluster. The body is parsed whole rather than through result, and its
      // "parameter" field must name the resource pool RP_26.
      JsonNode resource = JSON.readTree(mutate("validate", id("ClusterComputeResource:domain-c26"),
            PROVISIONING + "DeployOnResourcePoolSpec", "{\"inOvfMode\": false, \"inVmMode\": false}").body());
      long start = journalSize();
      // The deploy sends the context from the first step as its parameters.
      HttpResponse<String> deploy = mutate("add", null, PROVISIONING + "DeployOnResourcePoolSpec",
            "{\"name\": \"appliance-01\", \"resourcePool\": \"" + RP_26 + "\", \"parameters\": " + context + "}");
      String journal = journalSince(start);
      // the mistake: a context that lacks the deployment options
      HttpResponse<String> noOptions = mutate("validate", null, PROVISIONING + "DeploymentOptionValidationSpec",
            "{\"commonContext\": [], \"selectedOptionKey\": \"large\"}");

      assertTrue(available.get("isDeployOvfAvailable").asBoolean());
      assertTrue(selected.get("newWorkflowPath").toString().contains("acceptEula"), selected.toString());
      assertEquals("You may use this appliance for tests only.", eula.at("/eulaInfo/eula/0").asText(), eula.toString());
      assertTrue(option.has("newContext"), option.toString());
      assertTrue(network.toString().contains("\"ipAllocationPolicy\":\"DHCP\""), network.toString());
      assertTrue(storage.has("commonContext"), storage.toString());
      assertEquals(id("Datastore:datastore-115") + " pol-gold", mappings.get("targetDatastore").asText() + " "
            + mappings.get("targetProfile").asText(), mappings.toString());
      assertEquals(RP_26, resource.get("parameter").asText(), resource.toString());
      assertEquals(200, deploy.statusCode(), deploy.body());
      // (?s) lets .* span the journal's lines. The back-reference \1 requires that the id captured
      // after "ImportSession:" reappear as the first argument of instantiate.
      assertTrue(journal.matches("(?s).*ImportSession:(standin-importsession-\\d+) instantiate \\[\"\\1\".*"), journal);
      assertTrue(noOptions.body().contains("spec.commonContext does not contain OvfDeploymentOptionParams."),
            noOptions.body());
   }

   @Test
   void machineIsExportedToALibraryAndForDownload() throws Exception {
      // Three properties of the machine read at once: the libraries it can be exported to, whether
      // OVF export is offered, and the export flags.
      JsonNode targets = properties(VM_101, "targetLibraries,isExportOvfAvailable,ovfExportFlags");
      long start = journalSize();
      HttpResponse<String> toLibrary = mutate("apply", VM_101, PROVISIONING + "AddToLibrarySpec",
            "{\"name\": \"web-01\", \"contentLibrary\": \"" + LOCAL_LIBRARY + "\", \"exportFlags\": []}");
      // Exporting for download answers at once with the export session's id as its result.
      JsonNode download = result(mutate("apply", VM_101, ITEM + "ExportOVFSpec", "{\"name\": \"web-01\"}"));
      String journal = journalSince(start);
      // the mistake: no library to export to
      HttpResponse<String> noLibrary = mutate("apply", VM_101, PROVISIONING + "AddToLibrarySpec",
            "{\"name\": \"web-01\"}");

      assertEquals(LOCAL_LIBRARY, targets.at("/targetLibraries/0/id").asText(), targets.toString());
      assertTrue(targets.get("isExportOvfAvailable").asBoolean());
      assertEquals("PRESERVE_MAC", targets.at("/ovfExportFlags/0/option").asText());
      assertEquals("Keep the MAC addresses", targets.at("/ovfExportFlags/0/description/defaultMessage").asText());
      assertEquals(200, toLibrary.statusCode(), toLibrary.body());
      assertEquals("com.vmware.vcenter.ovf.ExportSession.create", properties(JSON.readTree(toLibrary.body()).get("task")
            .asText(), "info").at("/info/descriptionId").asText(), toLibrary.body());
      assertTrue(journal.contains("\"targetType\":\"CONTENT_LIBRARY_TARGET\",\"name\":\"web-01\","
            + "\"contentLibrary\":\"lib-local-1\""), journal);
      assertTrue(download.asText().startsWith("standin-exportsession-"), download.toString());
      assertTrue(journal.contains("\"targetType\":\"DOWNLOAD_TARGET\""), journal);
      // Without a content library, the export to a library fails with status 500.
      assertEquals(500, noLibrary.statusCode(), noLibrary.body());
   }

   @Test
   void transferSourceIsProbedOverHttp() throws Exception {
      HttpServer source = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      source.createContext("/", exchange -> {
         // Only /app.ovf exists, and every other path gets 404. A length of -1 sends the status
         // with no body.
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/app.ovf") ? 200 : 404, -1);
         exchange.close();
      });
      source.start();
      try {
         // The sources must be probed over plain HTTP on this port, so the URL is built from the
         // port the server actually bound.
         String base = "http://127.0.0.1:" + source.getAddress().getPort();
         JsonNode ready = probe(base + "/app.ovf");
         // the mistakes: a file the source does not have, a scheme that is not probed
         JsonNode missing = probe(base + "/missing.ovf");
         JsonNode ftp = probe("ftp://127.0.0.1/app.ovf");

         assertEquals("READY", ready.get("status").asText(), ready.toString());
         assertEquals("ERROR", missing.get("status").asText(), missing.toString());
         assertEquals("The source is not found.", missing.get("errorMessage").asText());
         assertFalse(ftp.get("probePerformed").asBoolean(), ftp.toString());
         assertEquals("Only HTTP and HTTPS sources are supported.", ftp.get("errorMessage").asText());
      } finally {
         // Stops the HTTP server even when an assertion fails, so the port is not left bound.
         source.stop(0);
      }
   }

   /**
    * Probes a source through the sourceProbe property of a TransferSource object whose id holds
    * the URL.
    */
   private static JsonNode probe(String url) throws Exception {
      // Encoded twice. The first pass makes the URL one part of the vri URI, and the second
      // survives its use in the path, because properties does not encode the id. For example,
      // "http:" becomes "http%3A" and then "http%253A".
      String encoded = URLEncoder.encode(URLEncoder.encode(url, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
      return properties("urn:vri:com.vmware.vsphere.client.TransferSource:" + encoded, "sourceProbe")
            .get("sourceProbe");
   }

   /**
    * Reads properties that take no parameter.
    */
   private static JsonNode properties(String id, String names) throws Exception {
      return properties(id, names, null);
   }

   /** @param parameter the JSON of the parameter of the one property named, null for none */
   private static JsonNode properties(String id, String names, String parameter) throws Exception {
      // The id goes into the path as given, so callers must encode anything in it that the path
      // would break on. Only the property list is encoded.
      String path = "/data/properties/" + id + "?properties=" + URLEncoder.encode(names, StandardCharsets.UTF_8);
      if (parameter != null) {
         // The parameter is attached under propertyName names, the whole list. This only works
         // when names holds a single property.
         path += "&parameters=" + URLEncoder.encode("[{\"propertyName\": \"" + names + "\", \"parameter\": "
               + parameter + "}]", StandardCharsets.UTF_8);
      }
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", path, null);
      // Every properties read must answer 200. The JSON returned is the "properties" object of the
      // body.
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body()).get("properties");
   }

   /** @param target an id, null for none */
   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // target is optional. When present, it is URL-encoded, because URIs hold colons. The spec
      // goes as the JSON body.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec=" + specClass
            + (target != null ? "&target=" + URLEncoder.encode(target, StandardCharsets.UTF_8) : ""), spec,
            "Content-Type", "application/json");
   }

   private static JsonNode result(HttpResponse<String> response) throws Exception {
      // Asserts 200 before unwrapping. The "result" field may hold a boolean, a text id or an
      // object, depending on the spec.
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body()).get("result");
   }

   private static long journalSize() throws Exception {
      // Returns 0 while the journal file does not exist yet, so that a later journalSince(0) reads
      // the file from its start.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long size) throws Exception {
      // Reads the whole journal and drops the first size characters. The result holds only the
      // calls made after the matching journalSize.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }

   private static String id(String object) {
      // Builds a vmomi URI from "Type:id". For example, "Folder:group-d1" becomes
      // "urn:vmomi:Folder:group-d1:" followed by GUID.
      return "urn:vmomi:" + object + ":" + GUID;
   }
}
