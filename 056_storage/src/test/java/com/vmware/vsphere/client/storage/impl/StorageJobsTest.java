/*
 * Runs the storage jobs end to end. start brings up HostCgiStandIn on a fresh trust store, points
 * the JVM trust store and the server's host address at it, starts the server and signs the shared
 * client in once, so every test acts as that user. Each test reads through properties, a GET of
 * /data/properties with an optional parameter, or writes through mutate, a POST of /mutation whose
 * answer is paired with only the journal text written during that POST. Assertions then check the
 * answer body, the journal slice or both. All tests share the one server, host and journal started
 * here.
 */
package com.vmware.vsphere.client.storage.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.host.standin.HostCgiStandIn;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The storage jobs of this part through the server, as a signed-in user runs them: datastore
 * properties, create, increase, mount and unmount, delete, refresh and rescan, the file browser,
 * storage devices, I/O filters and storage I/O control, over the manager-server stand-in's
 * inventory (stubs/inventory/056_storage.json), whose journal shows what the manager was asked, and
 * the HTTPS side of the host stand-in, to which the file browser's files go.
 */
class StorageJobsTest {
   /**
    * Suffix appended to every managed object id used here; the same guid without its leading colon
    * is the serverGuid the journal prints (see the datacenter built in the browse test).
    */
   private static final String GUID = ":00000000-0000-0000-0000-000000000001";
   private static final String HOST = "urn:vmomi:HostSystem:host-56" + GUID;
   private static final String VMFS = "urn:vmomi:Datastore:datastore-561" + GUID;
   private static final String NFS = "urn:vmomi:Datastore:datastore-562" + GUID;
   private static final String DC = "urn:vmomi:Datacenter:datacenter-2" + GUID;
   private static final String SPECS = "com.vmware.vsphere.client.storage.";
   /**
    * Canonical name of the host's free disk; it recurs in DISK, in the extents of the create and
    * extend specs and in the device list.
    */
   private static final String FREE_DISK = "naa.6000c29a00000000000000000000a562";
   /**
    * The free disk as the specs carry it: 419430400 blocks of 512 bytes, that is 214748364800
    * bytes (200 GiB). Only devicePath has a slash right before the name, which the missing-disk
    * case in the create test relies on.
    */
   private static final String DISK = "{\"disk\": {\"canonicalName\": \"" + FREE_DISK + "\", \"devicePath\":"
         + " \"/vmfs/devices/disks/" + FREE_DISK + "\", \"capacity\": {\"blockSize\": 512, \"block\": 419430400}}}";
   /** The free disk's single-extent option, as the stand-in's datastore system gives it. */
   private static final String OPTION_INFO = "{\"_type\": \"com.vmware.vim.binding.vim.host."
         + "VmfsDatastoreOption$SingleExtentInfo\", \"layout\": {\"total\": {\"blockSize\": 512, \"block\": 419430400},"
         + " \"partition\": [{\"partition\": 1, \"start\": {\"blockSize\": 512, \"block\": 2048},"
         + " \"end\": {\"blockSize\": 512, \"block\": 419430366}}]}, \"vmfsExtent\": {\"partition\": 1,"
         + " \"start\": {\"blockSize\": 512, \"block\": 2048}, \"end\": {\"blockSize\": 512, \"block\": 419430366}}}";
   /**
    * A JSON fragment, not a whole object: it is spliced into both the VMFS create spec and the
    * extend spec as a GPT layout with the single partition 1.
    */
   private static final String PARTITION =
         "\"partition\": {\"partitionFormat\": \"gpt\", \"partition\": [{\"partition\": 1}]}";

   private static WebClientServer _server;
   private static HostCgiStandIn _host;
   /**
    * Temp file handed to HostCgiStandIn before it starts, then used both as the JVM's default
    * trust store and by trusting for the direct file transfers.
    */
   private static Path _trustStore;
   /**
    * Journal file of what the manager server was asked; mutate reads only the part that grows
    * during one request.
    */
   private static Path _journal;
   /**
    * One client for every server request, signed in once in start.
    */
   private static final HttpClient _browser = TestServer.browser();

   @BeforeAll
   static void start() throws Exception {
      _trustStore = Files.createTempFile("host-standin", ".jks");
      // Port 0 is passed; the port actually used is read back through getPort for the server
      // settings and for the expected transfer URLs.
      _host = new HostCgiStandIn(0, _trustStore);
      _host.start();
      // the server trusts the stand-in's certificate (that of the host and of the manager server) by its trust store
      System.setProperty("javax.net.ssl.trustStore", _trustStore.toString());
      Properties settings = TestServer.settings();
      // the sample host that mounts datastore-563 is named by this address
      settings.setProperty("system.host.standin.address", "localhost:" + _host.getPort());
      // The trust store property and the host address are both set before the server is built,
      // since the JVM reads javax.net.ssl.trustStore when its default TLS context is first
      // created.
      _server = new WebClientServer(settings);
      _server.start();
      // Read only after the server has started; mutate treats a file that does not yet exist as
      // empty for its size before a call.
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      // The server is stopped before the host it talks to.
      _server.stop();
      _host.stop();
   }

   @Test
   void readsDatastoreProperties() throws Exception {
      // The parameter is a JSON string, the host id, so the path count is that of the VMFS
      // datastore's extents on this host.
      String paths = properties(VMFS, "pathCount", "\"" + HOST + "\"");
      String multipathing = properties(HOST, "extentsMultipathingInfo", "\"" + VMFS + "\"");
      // No parameter, two properties in one request, so the parameter rule in properties is not
      // involved.
      String hosts = properties(NFS, "hostKey,dc", null);
      // An NFS datastore given to the VMFS-only multipathing property answers with the message
      // checked below.
      String notVmfs = properties(HOST, "extentsMultipathingInfo", "\"" + NFS + "\"");
      // 020's filter of a host's NFS datastores: hostKey and a specificType LIKE "NFS*"
      String nfs = TestServer.send(_browser, _server, "GET", "/data/list?model=Datastore&properties=specificType"
            + "&filter=nfsDatastores&object=" + HOST, null).body();

      assertTrue(paths.contains("\"totalNumberOfPaths\":1"), paths);
      assertTrue(multipathing.contains("\"pathSelectionPolicy\":{\"policy\":\"VMW_PSP_FIXED\"}")
            && multipathing.contains("\"ownerPlugin\":\"NMP\""), multipathing);
      assertTrue(hosts.contains("\"hostKey\":[\"" + HOST + "\"]") && hosts.contains("\"dc\":\"" + DC + "\""), hosts);
      assertTrue(notVmfs.contains("not a VMFS datastore"), notVmfs);
      // Exact match: the filter yields the NFS datastore as the host's only NFS datastore, with
      // only the asked property.
      assertEquals("[{\"id\":\"" + NFS + "\",\"properties\":{\"specificType\":\"NFS\"}}]", nfs);
   }

   @Test
   void createsVmfsNfsAndVvolDatastores() throws Exception {
      // 100 GB of the option's extent: 209715200 blocks from block 2048
      Mutation vmfs = mutate("add", null, "VmfsDatastoreCreateSpec", "{\"host\": \"" + HOST + "\","
            + " \"datastoreSize\": 107374182400, \"disk\": " + DISK + ", \"createOption\": {\"info\": " + OPTION_INFO
            + "}, \"vmfsDatastoreCreateSpec\": {" + PARTITION + ", \"vmfs\": {\"volumeName\": \"vmfs-ds-02\","
            + " \"extent\": {\"diskName\": \"" + FREE_DISK + "\", \"partition\": 1}}}}");
      // The greedy prefix makes this the value of the last "result" field, the new datastore's id;
      // without one the whole body is left and the read below fails.
      String made = vmfs.body.replaceAll(".*\"result\":\"([^\"]*)\".*", "$1");
      // a disk that the host does not have
      Mutation noDisk = mutate("add", null, "VmfsDatastoreCreateSpec", "{\"host\": \"" + HOST + "\","
            + " \"datastoreSize\": 107374182400, \"disk\": " + DISK.replace("/" + FREE_DISK, "/naa.none")
            + ", \"createOption\": {\"info\": " + OPTION_INFO + "}, \"vmfsDatastoreCreateSpec\": {" + PARTITION
            + ", \"vmfs\": {\"volumeName\": \"vmfs-ds-03\", \"extent\": {\"diskName\": \"naa.none\"}}}}");
      // The create names a storage folder; the journal then shows the new datastore moved into it.
      Mutation nfs = mutate("add", null, "NfsDatastoreCreateSpec", "{\"host\": \"" + HOST + "\", \"storageFolder\":"
            + " \"urn:vmomi:Folder:group-s5" + GUID + "\", \"nfsDatastoreCreateSpec\": {\"remoteHost\": \"nfs.example.test\","
            + " \"remotePath\": \"/export/ds02\", \"localPath\": \"nfs-ds-02\"}}");
      Mutation vvol = mutate("add", null, "vvol.CreateVvolDatastoreSpec", "{\"host\": \"" + HOST + "\","
            + " \"vvolDatastoreSpec\": {\"name\": \"vvol-ds-02\", \"scId\": \"vvol:56a1\"}}");
      // Without nfsDatastoreCreateSpec the request fails as a bad argument, checked below as
      // status 500.
      Mutation noSpec = mutate("add", null, "NfsDatastoreCreateSpec", "{\"host\": \"" + HOST + "\"}");

      assertEquals(200, vmfs.status, vmfs.body);
      // Trace: 107374182400 bytes / 512 = 209715200 blocks; starting at block 2048 the last block
      // is 2048 + 209715200 - 1 = 209717247, and the partition info is computed for the
      // devicePath, not the canonical name.
      assertTrue(vmfs.journal.contains("computeDiskPartitionInfo [\"/vmfs/devices/disks/" + FREE_DISK + "\"")
            && vmfs.journal.contains("\"end\":{\"blockSize\":512,\"block\":209717247}"), vmfs.journal);
      // each a new datastore
      assertTrue(vmfs.journal.contains("createVmfsDatastore") && vmfs.body.contains("Datastore:standin-datastore-"),
            vmfs.body);
      // The created id read back: its name and summary must show the volume name and the VMFS
      // type.
      String read = properties(made, "name,summary", null);
      assertTrue(read.contains("\"name\":\"vmfs-ds-02\",\"summary\":{\"datastore\":\"" + made
            + "\",\"name\":\"vmfs-ds-02\"") && read.contains("\"type\":\"VMFS\""), read);
      // The failed disk lookup stops the job before any createVmfsDatastore call reaches the
      // manager.
      assertTrue(noDisk.body.contains("NotFound") && !noDisk.journal.contains("createVmfsDatastore"), noDisk.body);
      assertTrue(nfs.journal.contains("createNasDatastore") && nfs.journal.contains(
            "Folder:group-s5 moveInto [[{\"type\":\"Datastore\",\"value\":\"standin-datastore-"), nfs.journal);
      assertTrue(vvol.journal.contains("createVvolDatastore") && vvol.body.contains("Datastore:standin-datastore-"),
            vvol.body);
      assertEquals(500, noSpec.status);
      assertTrue(noSpec.body.contains("An argument is not valid."), noSpec.body);
   }

   @Test
   void increasesDatastoreCapacityByANewExtent() throws Exception {
      // 50 GB more on the free disk: 104857600 blocks from block 2048
      String increase = "{\"host\": \"" + HOST + "\","
            + " \"sizeToAdd\": 53687091200, \"disk\": " + DISK + ", \"increaseOption\": {\"info\": " + OPTION_INFO
            + ", \"spec\": {\"_type\": \"com.vmware.vim.binding.vim.host.VmfsDatastoreExtendSpec\", " + PARTITION
            + ", \"extent\": [{\"diskName\": \"" + FREE_DISK + "\", \"partition\": 1}]}}}";
      // Trace: 53687091200 bytes / 512 = 104857600 blocks; from block 2048 the new extent ends at
      // 2048 + 104857600 - 1 = 104859647, the end asserted below.
      Mutation extend = mutate("apply", VMFS, "DatastoreIncreaseSpec", increase);
      // The same increase spec aimed at the NFS datastore; only its result field is checked.
      Mutation other = mutate("apply", NFS, "DatastoreIncreaseSpec", increase);
      // No increaseOption: the job fails with status 500.
      Mutation noOption = mutate("apply", VMFS, "DatastoreIncreaseSpec",
            "{\"host\": \"" + HOST + "\", \"disk\": " + DISK + "}");

      assertEquals(200, extend.status, extend.body);
      assertTrue(extend.journal.contains("\"end\":{\"blockSize\":512,\"block\":104859647}"), extend.journal);
      // The extend is addressed by the datastore's own reference, datastore-561.
      assertTrue(extend.journal.contains("extendVmfsDatastore [{\"type\":\"Datastore\",\"value\":\"datastore-561\""),
            extend.journal);
      // the datastore the call was made for
      assertTrue(extend.body.contains("\"result\":\"" + VMFS) && other.body.contains("\"result\":\"" + NFS), other.body);
      assertEquals(500, noOption.status, noOption.body);
   }

   @Test
   void unmountsAndMountsAVmfsDatastore() throws Exception {
      // Both mount jobs target the host and name the datastore in the spec.
      Mutation unmount = mutate("applyOnMultiEntity", HOST, "VmfsDatastoreUnmountSpec",
            "{\"datastoreToUnmount\": \"" + VMFS + "\"}");
      Mutation mount = mutate("applyOnMultiEntity", HOST, "VmfsDatastoreHostsMountSpec",
            "{\"datastoreToMount\": \"" + VMFS + "\"}");
      Mutation nfs = mutate("applyOnMultiEntity", HOST, "VmfsDatastoreUnmountSpec",
            "{\"datastoreToUnmount\": \"" + NFS + "\"}");

      // Unmount and mount name the VMFS volume by its uuid from the inventory, not by the
      // datastore id.
      assertTrue(unmount.journal.contains("unmountVmfsVolume [\"5f0c56a1-0000-0000-0000-000000000561\"]"),
            unmount.journal);
      assertTrue(mount.journal.contains("mountVmfsVolume [\"5f0c56a1-0000-0000-0000-000000000561\"]"), mount.journal);
      // The NFS datastore is refused before any unmount is asked.
      assertTrue(nfs.body.contains("not a VMFS datastore"), nfs.body);
   }

   @Test
   void deletesDatastoresThroughTheHostsThatMountThem() throws Exception {
      // A VMFS datastore is removed by one removeDatastore call naming datastore-561.
      Mutation vmfs = mutate("remove", VMFS, "DatastoreRemovalSpec", "{\"selectedContextObject\": \"" + VMFS + "\"}");
      // an NFS datastore is unmounted from each connected host that mounts it (hostKey)
      Mutation nfs = mutate("remove", NFS, "DatastoreRemovalSpec", "{\"selectedContextObject\": \"" + NFS + "\"}");
      Mutation notNfs = mutate("applyOnMultiEntity", HOST, "NfsDatastoreRemovalSpec",
            "{\"datastoreToRemove\": \"" + VMFS + "\"}");

      assertEquals(200, vmfs.status, vmfs.body);
      assertTrue(vmfs.journal.contains("removeDatastore [{\"type\":\"Datastore\",\"value\":\"datastore-561\""),
            vmfs.journal);
      // The NFS removal goes to datastoreSystem-56, that of host-56, the host
      // readsDatastoreProperties finds in the NFS datastore's hostKey.
      assertTrue(nfs.journal.contains("datastoreSystem-56 removeDatastore [{\"type\":\"Datastore\","
            + "\"value\":\"datastore-562\""), nfs.journal);
      // The NFS removal spec given a VMFS datastore answers with this message.
      assertTrue(notNfs.body.contains("not an NFS datastore"), notNfs.body);
   }

   @Test
   void refreshesADatastoreAndRescansTheHostAdapters() throws Exception {
      // An empty spec is enough; the datastore comes from the target alone.
      Mutation refresh = mutate("apply", VMFS, "DatastoreRefreshSpec", "{}");
      // Each true flag maps to its own call on the host's storage system: rescanAllHba and
      // rescanVmfs.
      Mutation rescan = mutate("apply", HOST, "adapters.StorageAdapterRescanSpec",
            "{\"rescanHbas\": true, \"rescanVmfs\": true}");
      // An adapter key the host lacks ends in a not-found message naming the adapter.
      Mutation unknown = mutate("apply", HOST, "adapters.StorageAdapterRescanSpec",
            "{\"adapterKey\": \"key-vim.host.BlockHba-vmhba9\", \"rescanHbas\": true}");

      assertTrue(refresh.journal.contains("Datastore:datastore-561 refreshStorageInfo"), refresh.journal);
      assertTrue(rescan.journal.contains("storageSystem-56 rescanAllHba")
            && rescan.journal.contains("storageSystem-56 rescanVmfs"), rescan.journal);
      assertTrue(unknown.body.contains("vmhba9 was not found"), unknown.body);
   }

   @Test
   void browsesCreatesRenamesCopiesAndTransfersDatastoreFiles() throws Exception {
      // The file property takes a FileSpec parameter: the folder's datastore path and an empty
      // search spec.
      String files = properties(VMFS, "file", "{\"_type\": \"com.vmware.vsphere.client.common.storage.FileSpec\","
            + " \"datastorePath\": \"[vmfs-ds-01] iso\", \"searchSpec\": {\"_type\":"
            + " \"com.vmware.vim.binding.vim.host.DatastoreBrowser$SearchSpec\"}}");
      Mutation folder = mutate("add", null, "DatastoreCreateFolderSpec", "{\"datacenter\": \"" + DC + "\","
            + " \"datastore\": \"" + VMFS + "\", \"folderName\": \"[vmfs-ds-01] iso\", \"isRootFolder\": true,"
            + " \"supportTopLevelDirectoryCreate\": true}");
      // the rename and the copy read the datacenter of the datastores ("dc")
      Mutation rename = mutate("apply", VMFS, "DatastoreFileRenameSpec",
            "{\"sourcePath\": \"[vmfs-ds-01] iso/a.iso\", \"destinationName\": \"b.iso\"}");
      // The destination is a bare datastore, so the path rule gives "[nfs-ds-01] /b.iso" (see
      // DatastorePathUtilTest).
      Mutation copy = mutate("apply", VMFS, "DatastoreFileCopySpec", "{\"sourcePaths\": [\"[vmfs-ds-01] iso/b.iso\"],"
            + " \"sourceFileTypes\": [\"File\"], \"sourceDatacenter\": \"" + DC + "\", \"destinationPath\":"
            + " \"[nfs-ds-01]\", \"destinationDatastore\": \"" + NFS + "\"}");
      // A file name with a space and a plus sign, to check how the transfer URL encodes them.
      String endpoints = properties(VMFS, "fileTransferEndpoints", "{\"_type\": \"" + SPECS + "DatastoreFilePathsSpec\","
            + " \"datacenter\": \"" + DC + "\", \"datastorePaths\": [\"[vmfs-ds-01] iso/a b+c.iso\"]}");
      // A source path with no bracketed datastore cannot be parsed, so the rename answers with the
      // parse message.
      Mutation badPath = mutate("apply", VMFS, "DatastoreFileRenameSpec",
            "{\"sourcePath\": \"vm-01.vmx\", \"destinationName\": \"b.vmx\"}");

      // The datacenter reference as the journal prints it, its serverGuid being GUID without the
      // leading colon.
      String datacenter = "{\"type\":\"Datacenter\",\"value\":\"datacenter-2\",\"serverGuid\":\""
            + GUID.substring(1) + "\"}";
      assertTrue(files.contains("\"folderPath\":\"[vmfs-ds-01] iso\""), files);
      assertTrue(folder.journal.contains("FileManager makeDirectory [\"[vmfs-ds-01] iso\""), folder.journal);
      // The move's arguments are the source datacenter, the source path, null and the destination
      // path; the rename keeps the folder iso and replaces only the last element.
      assertTrue(rename.journal.contains("FileManager move [" + datacenter + ",\"[vmfs-ds-01] iso/a.iso\",null,"
            + "\"[vmfs-ds-01] iso/b.iso\""), rename.journal);
      assertTrue(copy.journal.contains("FileManager copy [" + datacenter + ",\"[vmfs-ds-01] iso/b.iso\","
            + datacenter + ",\"[nfs-ds-01] /b.iso\""), copy.journal);
      // Trace of the encoding: the space becomes %20 and the plus becomes %2B in the URL's path.
      assertTrue(endpoints.contains("/folder/iso/a%20b%2Bc.iso?dcPath=")
            && endpoints.contains("\"ticket\":\"standin-service-ticket\""), endpoints);
      assertTrue(badPath.body.contains("Unable to match vm-01.vmx"), badPath.body);
   }

   @Test
   void uploadsAndDownloadsADatastoreFileThroughAHostThatMountsIt() throws Exception {
      String endpoints = properties("urn:vmomi:Datastore:datastore-563" + GUID, "fileTransferEndpoints", "{\"_type\": \""
            + SPECS + "DatastoreFilePathsSpec\", \"datacenter\": \"" + DC + "\", \"datastorePaths\": [\"[files-ds-01] iso/a.iso\"]}");
      // The first endpoint of the returned list carries the url and ticket used below.
      JsonNode endpoint = new ObjectMapper().readTree(endpoints).at("/properties/fileTransferEndpoints/0");
      URI file = URI.create(endpoint.path("url").asText());
      // The ticket goes to the host as this cookie.
      String cookie = "vmware_cgi_ticket=" + endpoint.path("ticket").asText();
      // A separate client with no server session, trusting only the certificates of the trust
      // store.
      HttpClient browser = HttpClient.newBuilder().sslContext(trusting(_trustStore)).build();
      int upload = browser.send(HttpRequest.newBuilder(file).header("Cookie", cookie)
            .PUT(HttpRequest.BodyPublishers.ofString("iso image")).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
      HttpResponse<String> download = browser.send(HttpRequest.newBuilder(file).header("Cookie", cookie).build(),
            HttpResponse.BodyHandlers.ofString());

      // The URL points at the host's HTTPS address, with ha-datacenter as dcPath and the
      // datastore's name as dsName.
      assertEquals("https://localhost:" + _host.getPort() + "/folder/iso/a.iso?dcPath=ha-datacenter&dsName=files-ds-01&enc=std",
            file.toString());
      assertEquals(201, upload);
      assertEquals("iso image", download.body());
   }

   @Test
   void uploadsAndDownloadsADatastoreFileThroughTheManagerServer() throws Exception {
      String endpoints = properties(VMFS, "fileTransferEndpoints", "{\"_type\": \"" + SPECS + "DatastoreFilePathsSpecEx\","
            + " \"alwaysTransferThroughVc\": true, \"datacenter\": \"" + DC + "\", \"datastorePaths\": [\"[vmfs-ds-01] vm-01/vm-01.vmx\"]}");
      JsonNode endpoint = new ObjectMapper().readTree(endpoints).at("/properties/fileTransferEndpoints/0");
      URI file = URI.create(endpoint.path("url").asText());
      HttpClient browser = HttpClient.newBuilder().sslContext(trusting(_trustStore)).build();
      // The builder is reused, so a header added to it carries over to every request built
      // afterwards.
      HttpRequest.Builder request = HttpRequest.newBuilder(file);
      // Built before the cookie is added, this request shows the ticket is required.
      int withoutTicket = browser.send(request.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
      request.header("Cookie", "vmware_cgi_ticket=" + endpoint.path("ticket").asText());
      int upload = browser.send(request.PUT(HttpRequest.BodyPublishers.ofString("config")).build(),
            HttpResponse.BodyHandlers.ofString()).statusCode();
      // GET switches the reused builder back from PUT, keeping the URL and the cookie.
      String download = browser.send(request.GET().build(), HttpResponse.BodyHandlers.ofString()).body();

      // the manager server's own address, where the stand-in serves it
      assertTrue(file.toString().startsWith("https://localhost:" + _host.getPort() + "/folder/vm-01/vm-01.vmx?dcPath="),
            file.toString());
      assertEquals(401, withoutTicket);
      assertEquals(201, upload);
      assertEquals("config", download);
   }

   @Test
   void movesFilesToAnotherDatastore() throws Exception {
      String move = "{\"sourcePaths\": [\"[vmfs-ds-01] iso/a.iso\"], \"sourceFileTypes\": [\"File\"],"
            + " \"sourceDatacenter\": \"" + DC + "\", \"destinationDatastore\": \"" + NFS + "\", \"destinationPath\": ";
      // The destination folder gets the file name appended: "[nfs-ds-01] isos" becomes
      // "[nfs-ds-01] isos/a.iso".
      Mutation moved = mutate("apply", VMFS, "DatastoreFileMoveSpec", move + "\"[nfs-ds-01] isos\"}");
      // a destination without its datastore is no datastore path: nothing is moved
      Mutation noDatastore = mutate("apply", VMFS, "DatastoreFileMoveSpec", move + "\"isos\"}");

      assertEquals(200, moved.status, moved.body);
      // The journal's move arguments end with the destination path, false and the file type
      // "File".
      assertTrue(moved.journal.contains("FileManager move [") && moved.journal.contains("\"[vmfs-ds-01] iso/a.iso\"")
            && moved.journal.contains("\"[nfs-ds-01] isos/a.iso\",false,\"File\"]"), moved.journal);
      assertFalse(noDatastore.journal.contains("FileManager move"), noDatastore.journal);
   }

   @Test
   void listsTheStorageAdaptersOfAHostAndNoneOfAHostWithoutStorageInformation() throws Exception {
      String adapters = properties(HOST, "storageAdapterSummaryData", null);
      // host-47 has no storage system, so no storage device information
      String none = properties("urn:vmomi:HostSystem:host-47" + GUID, "storageAdapterSummaryData", null);

      assertTrue(adapters.contains("\"device\":\"vmhba65\""), adapters);
      assertTrue(none.contains("\"storageAdapterSummaryData\":[]"), none);
   }

   @Test
   void attachesDetachesTagsAndSetsThePathPolicyOfStorageDevices() throws Exception {
      String devices = properties(HOST, "storageAdapterDevices", null);
      // The same LUN is detached and then attached again; the mount flag chooses between
      // detachScsiLun and attachScsiLun.
      Mutation detach = mutate("apply", HOST, "adapters.StorageDeviceMountSpec",
            "{\"lunUuid\": \"0100000000535453303032\", \"mount\": false}");
      Mutation attach = mutate("apply", HOST, "adapters.StorageDeviceMountSpec",
            "{\"lunUuid\": \"0100000000535453303032\", \"mount\": true}");
      // isSSD true maps to markAsSsd; below, isLocal false maps to markAsNonLocal.
      Mutation flash = mutate("apply", HOST, "TagDiskAsSsdSpec",
            "{\"diskUUID\": [\"0100000000535453303031\"], \"isSSD\": true}");
      Mutation local = mutate("apply", HOST, "TagDiskAsLocalSpec",
            "{\"diskUUID\": [\"0100000000535453303032\"], \"isLocal\": false}");
      // The policy object is passed through as given, next to the LUN id.
      Mutation policy = mutate("apply", HOST, "MultipathLunPolicySpec",
            "{\"logicalUnitId\": \"0100000000535453303032\", \"policy\": {\"policy\": \"VMW_PSP_MRU\"}}");

      assertTrue(devices.contains(FREE_DISK), devices);
      assertTrue(detach.journal.contains("detachScsiLun [\"0100000000535453303032\"]"), detach.journal);
      assertTrue(attach.journal.contains("attachScsiLun [\"0100000000535453303032\"]"), attach.journal);
      assertTrue(flash.journal.contains("markAsSsd [\"0100000000535453303031\"]"), flash.journal);
      assertTrue(local.journal.contains("markAsNonLocal [\"0100000000535453303032\"]"), local.journal);
      assertTrue(policy.journal.contains(
            "setMultipathLunPolicy [\"0100000000535453303032\",{\"policy\":\"VMW_PSP_MRU\"}]"), policy.journal);
   }

   @Test
   void describesEachAdvancedSettingOfAnIscsiTargetAsItsValue() throws Exception {
      // digests settable at target level only; an option the target supports but has no value of
      String spec = "{\"_type\": \"" + SPECS + "adapters.InternetScsiTargetsAdvancedSettingsRetrievalSpec\","
            + " \"device\": \"vmhba65\", \"isSoftwareIScsi\": true, \"digestCapabilities\": {\"headerDigestSettable\":"
            + " false, \"dataDigestSettable\": false, \"targetHeaderDigestSettable\": true, \"targetDataDigestSettable\":"
            + " true}, \"targetSet\": {\"sendTargets\": [{\"address\": \"iscsi.example.test\", \"port\": 3260,"
            + " \"digestProperties\": {\"headerDigestType\": \"digestPreferred\", \"headerDigestInherited\": true,"
            + " \"dataDigestType\": \"digestProhibited\", \"dataDigestInherited\": false}, \"supportedAdvancedOptions\":"
            + " [{\"key\": \"DelayedAck\", \"label\": \"Delayed ACK\", \"optionType\": {\"_type\":"
            + " \"com.vmware.vim.binding.vim.option.BoolOption\", \"supported\": true}}], \"advancedOptions\": []}]}}";
      String property = "internetScsiTargetAdvancedSettings";
      // The values come from the property itself, the descriptors from the same property suffixed
      // with ".@info".
      JsonNode values = new ObjectMapper().readTree(properties(HOST, property, spec)).at("/properties/" + property);
      JsonNode info = new ObjectMapper().readTree(properties(HOST, property + ".@info", spec))
            .at("/properties/" + property + ".@info/properties");

      // Three values are returned, the DelayedAck option being the third (index 2).
      assertEquals(3, values.size(), values.toString());
      assertEquals("DelayedAck", values.at("/2/tag/optionKey").asText(), values.toString());
      // the i-th descriptor describes the i-th value, the inherited flag included
      assertEquals(values.size(), info.size(), info.toString());
      // For each index, the value's field count must equal the count of fields in its descriptor's
      // valueType.
      for (int i = 0; i < values.size(); i++) {
         assertEquals(values.get(i).get("properties").size(), info.get(i).at("/valueType/properties").size(),
               info.toString());
      }
   }

   @Test
   void listsTheIoFiltersOfAHostAndACluster() throws Exception {
      String cluster = "urn:vmomi:ClusterComputeResource:domain-c46" + GUID;
      String host = properties(HOST, "ioFilterData", null);
      String clusterFilters = properties(cluster, "ioFilterData", null);
      // The filterId parameter picks which filter's per-host data the cluster returns.
      String hosts = properties(cluster, "hostsFilterData", "{\"_type\": \"" + SPECS
            + "iofilters.spec.QueryComputeResourceFilterDataSpec\", \"filterId\": \"VMW_vmwarevmcrypt_1.0.0\"}");

      assertTrue(host.contains("\"available\":true") && host.contains("VMW_vmwarevmcrypt_1.0.0"), host);
      assertTrue(clusterFilters.contains("\"computeResource\":\"" + cluster + "\""), clusterFilters);
      assertTrue(hosts.contains("HostSystem:host-47") && hosts.contains("esx-47.example.test"), hosts);
   }

   @Test
   void configuresStorageIoControl() throws Exception {
      String label = properties(VMFS, "congestionThresholdModeLabel", null);
      // The spec name starts with "com.", so mutate uses it as given rather than under SPECS.
      Mutation configure = mutate("apply", VMFS, "com.vmware.vim.binding.vim.StorageResourceManager$IORMConfigSpec",
            "{\"enabled\": true, \"congestionThresholdMode\": \"manual\", \"congestionThreshold\": 25}");
      // With no target there is no datastore to configure, and the answer says so.
      Mutation noDatastore = mutate("apply", null, "com.vmware.vim.binding.vim.StorageResourceManager$IORMConfigSpec",
            "{\"enabled\": false}");

      // The mode label comes back as text naming a share of peak throughput.
      assertTrue(label.contains("90% of peak throughput"), label);
      assertTrue(configure.journal.contains(
            "ConfigureDatastoreIORM [{\"type\":\"Datastore\",\"value\":\"datastore-561\""), configure.journal);
      assertTrue(noDatastore.body.contains("The datastore is not valid."), noDatastore.body);
   }

   /** A TLS context trusting the certificates of the trust store. */
   private static SSLContext trusting(Path trustStore) throws Exception {
      TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // KeyStore.getInstance(File, char[]) finds the store type from the file itself and opens it
      // with HostCgiStandIn.PASSWORD.
      trust.init(KeyStore.getInstance(trustStore.toFile(), HostCgiStandIn.PASSWORD.toCharArray()));
      SSLContext tls = SSLContext.getInstance("TLS");
      // No key managers, so no client certificate is sent; a null random source means the default
      // one.
      tls.init(null, trust.getTrustManagers(), null);
      return tls;
   }

   /** @param parameter the property's parameter as JSON, null for none */
   private static String properties(String id, String properties, String parameter) throws Exception {
      // properties may list several names separated by commas, e.g. "hostKey,dc".
      String query = "?properties=" + properties;
      if (parameter != null) {
         // The parameter is wrapped in a one-element array whose propertyName is the whole
         // properties string, so a parameter only fits a single-property read; the array is
         // URL-encoded as UTF-8.
         query += "&parameters=" + URLEncoder.encode("[{\"propertyName\": \"" + properties
               + "\", \"parameter\": " + parameter + "}]", StandardCharsets.UTF_8);
      }
      // For example properties(HOST, "ioFilterData", null) requests /data/properties/<HOST
      // id>?properties=ioFilterData.
      return TestServer.send(_browser, _server, "GET", "/data/properties/" + id + query, null).body();
   }

   /** @param spec the spec class, below this part's spec package unless it names its own package */
   private static Mutation mutate(String operation, String target, String spec, String body) throws Exception {
      // The journal size before the request; 0 if the file does not exist yet.
      long before = Files.exists(_journal) ? Files.size(_journal) : 0;
      // Spec names are resolved like this: "adapters.StorageAdapterRescanSpec" becomes
      // "com.vmware.vsphere.client.storage.adapters.StorageAdapterRescanSpec", while a name
      // starting with "com." stays as it is; the target parameter is left out when target is null.
      HttpResponse<String> response = TestServer.send(_browser, _server, "POST", "/mutation/" + operation
            + "?spec=" + (spec.startsWith("com.") ? spec : SPECS + spec) + (target != null ? "&target=" + target : ""),
            body, "Content-Type", "application/json");
      // The whole journal is read after the answer arrives; only the bytes past the size taken
      // before belong to this request.
      byte[] journal = Files.readAllBytes(_journal);
      // The slice holds just this request's calls as long as nothing else writes to the journal
      // during it; it is empty when the job asked the manager nothing.
      return new Mutation(response, new String(journal, (int) before, journal.length - (int) before,
            StandardCharsets.UTF_8));
   }

   /** A mutation's answer and what the manager server was asked during it. */
   private static final class Mutation {
      final int status;
      final String body;
      final String journal;

      Mutation(HttpResponse<String> response, String journal) {
         this.status = response.statusCode();
         this.body = response.body();
         this.journal = journal;
      }
   }
}
