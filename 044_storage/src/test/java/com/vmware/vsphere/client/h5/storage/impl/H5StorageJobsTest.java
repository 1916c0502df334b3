/*
 * Exercises the storage data and mutation endpoints end to end. Property reads go to
 * /data/properties/{id} and mutations to /mutation/apply, all through one HttpClient that logs in
 * once before any test. Object ids are built from the constants below as urn:vmomi:<type>:<id>
 * followed by a shared GUID suffix. mutate snapshots the journal size, posts the spec, then
 * decodes only the bytes appended since, so each Mutation carries the status, the body and exactly
 * the backend calls its request caused.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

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
 * The H5 storage views' jobs through the server, as a signed-in user runs them: host storage
 * adapters and devices, the datastore's general data and connectivity, the VMFS create options,
 * mounting an NFS datastore on more hosts, and the file browser's folder and delete, over the
 * manager-server stand-in's inventory (stubs/inventory/044_storage.json and 056_storage.json).
 */
class H5StorageJobsTest {
   /**
    * Starts with a colon and is appended to each id below, so HOST reads
    * urn:vmomi:HostSystem:host-56 followed by that colon and the GUID.
    */
   private static final String GUID = ":00000000-0000-0000-0000-000000000001";
   private static final String HOST = "urn:vmomi:HostSystem:host-56" + GUID;
   private static final String VMFS = "urn:vmomi:Datastore:datastore-561" + GUID;
   private static final String NFS = "urn:vmomi:Datastore:datastore-562" + GUID;
   private static final String VVOL = "urn:vmomi:Datastore:datastore-441" + GUID;
   private static final String DC = "urn:vmomi:Datacenter:datacenter-2" + GUID;
   /**
    * mutate appends the simple spec name, so "MountNfsDatastoreSpec" becomes
    * com.vmware.vsphere.client.h5.storage.spec.MountNfsDatastoreSpec in the request.
    */
   private static final String SPECS = "com.vmware.vsphere.client.h5.storage.spec.";

   private static WebClientServer _server;
   private static Path _journal;
   /**
    * Built when the class loads, before start() runs, so the login there and every request after
    * it go through this one client.
    */
   private static final HttpClient _browser = TestServer.browser();

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void listsTheHostStorageAdaptersAndDevices() throws Exception {
      // A null third argument sends no parameters, only the property name.
      String adapters = properties(HOST, "storageadapter:hostStorageAdapters", null);
      String fibreChannel = properties("urn:vmomi:HostSystem:host-44" + GUID, "storageadapter:hostStorageAdapters", null);
      String devices = properties(HOST, "storagedevice:hostStorageDevices", null);

      assertTrue(adapters.contains("\"isIScsiEnabledOnHost\":true") && adapters.contains("\"device\":\"vmhba65\","
            + "\"type\":\"ISCSI\""), adapters);
      assertTrue(adapters.contains("\"numberOfDevices\":1,\"numberOfPaths\":1"), adapters);
      assertTrue(fibreChannel.contains("\"type\":\"FIBRECHANNEL\""), fibreChannel);
      // the device that backs the VMFS datastore names it, the free one none
      assertTrue(devices.contains("\"datastoreItem\":{\"ref\":\"" + VMFS + "\",\"name\":\"vmfs-ds-01\",\"type\":\"VMFS\"}"),
            devices);
      // split yields one more piece than there are matches: one "datastoreItem" gives two pieces,
      // and 2 - 1 = 1 proves that exactly one device names a datastore.
      assertEquals(1, devices.split("datastoreItem").length - 1, devices);
   }

   @Test
   void readsTheGeneralDataAndConnectivityOfDatastores() throws Exception {
      String capacity = properties(VMFS, "datastore:datastoreGeneralCapacityData", null);
      String nfsBacking = properties(NFS, "datastore:nfsDeviceBackingData", null);
      String vvolHosts = properties(VVOL, "connectivityWithHost:nfsVvolDatastoreConnectivity", null);
      // Not a property read: the list endpoint evaluates areAllDatastoresNfs over the object
      // given, here only the VMFS datastore.
      String vmfsIsNfs = TestServer.send(_browser, _server, "GET", "/data/list?model=Datastore"
            + "&properties=areAllDatastoresNfs&object=" + VMFS, null).body();

      assertTrue(capacity.contains("{\"label\":\"Free space\",\"value\":\"375 GB\"}"), capacity);
      assertTrue(nfsBacking.contains("{\"label\":\"Server\",\"value\":\"nfs.example.test\"}"), nfsBacking);
      assertTrue(vvolHosts.contains("\"hostFormattedName\":\"esx-44.example.test\",\"isAccessible\":true"), vvolHosts);
      // a selection of one VMFS datastore offers no NFS-only action
      assertTrue(vmfsIsNfs.contains("\"areAllDatastoresNfs\":false"), vmfsIsNfs);
   }

   @Test
   void givesTheVmfsCreateOptionsOfADevice() throws Exception {
      // The parameter names its spec class in _type, built from SPECS; properties() then wraps it
      // with the property name and URL-encodes it.
      String options = properties(HOST, "datastore:vmfsDatastoreCreateOptionsData", "{\"_type\": \"" + SPECS
            + "VmfsDatastoreCreateOptionQuerySpec\", \"devicePath\":"
            + " \"/vmfs/devices/disks/naa.6000c29a00000000000000000000a562\", \"vmfsMajorVersion\": 6}");

      assertTrue(options.contains("\"optionItems\":[{\"vmfsDatastoreOption\":"), options);
      assertTrue(options.contains("\"vmfsExtent\":{\"partition\":1"), options);
   }

   @Test
   void mountsAnNfsDatastoreOnMoreHosts() throws Exception {
      Mutation mount = mutate(NFS, "MountNfsDatastoreSpec",
            "{\"hostsToMount\": [{\"hostRef\": \"urn:vmomi:HostSystem:host-44" + GUID + "\"}]}");
      // The same mount spec aimed at the VMFS datastore, which must fail without any backend call.
      Mutation notNfs = mutate(VMFS, "MountNfsDatastoreSpec",
            "{\"hostsToMount\": [{\"hostRef\": \"urn:vmomi:HostSystem:host-44" + GUID + "\"}]}");

      assertEquals(200, mount.status, mount.body);
      // created on the new host like the mounted one: same server, path and access mode
      assertTrue(mount.journal.contains("HostDatastoreSystem:datastoreSystem-44 createNasDatastore [{\"remoteHost\":"
            + "\"nfs.example.test\",\"remotePath\":\"/export/ds01\""), mount.journal);
      assertTrue(mount.journal.contains("\"localPath\":\"nfs-ds-01\",\"accessMode\":\"readWrite\""), mount.journal);
      assertEquals(500, notNfs.status, notNfs.body);
      // An empty journal slice shows the refused mount reached no backend call before failing.
      assertTrue(notNfs.journal.isEmpty(), notNfs.journal);
   }

   @Test
   void createsAFolderAndDeletesFiles() throws Exception {
      Mutation folder = mutate(VMFS, "DatastoreCreateFolderSpec", "{\"datacenter\": \"" + DC + "\", \"folderName\":"
            + " \"[vmfs-ds-01] iso\", \"isRootFolder\": true, \"supportTopLevelDirectoryCreate\": true}");
      // a top-level folder of a vVol datastore goes through the namespace manager
      Mutation vvolFolder = mutate(VVOL, "DatastoreCreateFolderSpec", "{\"datacenter\": \"" + DC + "\","
            + " \"folderName\": \"vm-02\", \"isRootFolder\": true, \"policy\": \"policy-1\"}");
      // Two targets go in one mutation: the file first, then the folder that holds it.
      Mutation delete = mutate(VMFS, "DatastoreDeleteFileSpec", "{\"sourceDatacenter\": \"" + DC + "\","
            + " \"targetFiles\": [\"[vmfs-ds-01] iso/a.iso\", \"[vmfs-ds-01] iso\"], \"fileTypes\": [\"File\", \"Folder\"]}");
      // the mistake: a file the server refuses to delete
      Mutation refused = mutate(VMFS, "DatastoreDeleteFileSpec", "{\"sourceDatacenter\": \"" + DC + "\","
            + " \"targetFiles\": [\"[vmfs-ds-01] iso/locked.iso\"], \"fileTypes\": [\"File\"]}");

      assertTrue(folder.journal.contains("FileManager makeDirectory [\"[vmfs-ds-01] iso\""), folder.journal);
      assertTrue(vvolFolder.journal.contains("DatastoreNamespaceManager CreateDirectory [{\"type\":\"Datastore\","
            + "\"value\":\"datastore-441\""), vvolFolder.journal);
      // Each target is paired with the type at the same position in fileTypes, so a.iso goes with
      // File and the folder with Folder, and each pair shows in the journal.
      assertTrue(delete.journal.contains("\"[vmfs-ds-01] iso/a.iso\",\"File\"]")
            && delete.journal.contains("\"[vmfs-ds-01] iso\",\"Folder\"]"), delete.journal);
      assertEquals(500, refused.status, refused.body);
      assertTrue(refused.body.contains("The file [vmfs-ds-01] iso/locked.iso is in use."), refused.body);
   }

   /** @param parameter the property's parameter as JSON, null for none */
   private static String properties(String id, String property, String parameter) throws Exception {
      // Only the property name goes in unencoded. The parameter, when given, is wrapped as
      // [{"propertyName": property, "parameter": parameter}] and URL-encoded, so its braces,
      // quotes and spaces survive the query string.
      String query = "?properties=" + property;
      if (parameter != null) {
         query += "&parameters=" + URLEncoder.encode("[{\"propertyName\": \"" + property
               + "\", \"parameter\": " + parameter + "}]", StandardCharsets.UTF_8);
      }
      return TestServer.send(_browser, _server, "GET", "/data/properties/" + id + query, null).body();
   }

   private static Mutation mutate(String target, String spec, String body) throws Exception {
      // A journal that does not exist yet counts as size 0, so anything the request writes is read
      // from the start.
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      HttpResponse<String> response = TestServer.send(_browser, _server, "POST", "/mutation/apply?spec=" + SPECS
            + spec + "&target=" + target, body, "Content-Type", "application/json");
      byte[] journal = Files.readAllBytes(_journal);
      // Decodes from the byte offset, so earlier multi-byte UTF-8 text cannot shift the cut. The
      // int casts need a journal under 2 GiB.
      return new Mutation(response, new String(journal, (int) before, journal.length - (int) before,
            StandardCharsets.UTF_8));
   }

   /** A mutation's answer and what the manager server was asked during it. */
   private static final class Mutation {
      final int status;
      final String body;
      final String journal;

      /**
       * Copies the status and body out of the response at once, so the assertions work on plain
       * fields.
       */
      Mutation(HttpResponse<String> response, String journal) {
         this.status = response.statusCode();
         this.body = response.body();
         this.journal = journal;
      }
   }
}
