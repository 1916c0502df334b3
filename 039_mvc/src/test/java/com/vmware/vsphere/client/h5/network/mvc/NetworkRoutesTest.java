/*
 * Drives the network-view HTTP routes of a running server through one logged-in client and checks
 * chosen fields of the JSON replies by JSON pointer. One server and one client are created before
 * all tests and shared by them, and the server is stopped after the last test. A successful call
 * goes through get or send, then through json, which asserts status 200 and parses the body. Tests
 * that expect a failure keep the raw response from send instead, because json would fail on any
 * status other than 200.
 */
package com.vmware.vsphere.client.h5.network.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The routes of the network views (039's controllers over 038's diagram builders and 022's
 * providers) through the running server, as a signed-in browser calls them, on the objects of
 * stubs/inventory/022_client.json.
 */
class NetworkRoutesTest {
   /**
    * Server part that id() appends to every object reference, giving "urn:vmomi:<type>:<value>:"
    * followed by GUID.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static final String HOST = id("HostSystem:host-225");
   private static final String DVS = id("VmwareDistributedVirtualSwitch:dvs-227");
   private static final String DVPG = id("DistributedVirtualPortgroup:dvportgroup-229");
   private static final String VM = id("VirtualMachine:vm-226");

   /**
    * One mapper, used by json() for every reply.
    */
   private static final ObjectMapper JSON = new ObjectMapper();
   /**
    * Set once in start() and shared by every test, so all calls go out through the same signed-in
    * client.
    */
   private static WebClientServer _server;
   private static HttpClient _browser;

   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      _browser = TestServer.browser();
      // Needs both the started server and the client, so it must come after the two lines above.
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      // Stops only the server; the client is not closed here.
      _server.stop();
   }

   @Test
   void listsTheNetworksOfTheSelector() throws Exception {
      // filterSpec is a JSON object sent as a URL-encoded query value; both network kinds are
      // switched on, so both kinds of network are expected in the list.
      JsonNode networks = get("/networkSelector/list?targetObjectId=" + encode(HOST) + "&take=10&filterSpec="
            + encode("{\"includeStandardNetworks\": true, \"includeDistributedPortGroups\": true}"));
      // Same route with no take and no filterSpec; the assertion below expects 400, so the route
      // requires these parameters.
      HttpResponse<String> withoutSpec = send("GET", "/networkSelector/list?targetObjectId=" + encode(HOST), null);
      // a network the UI has selected already comes first
      JsonNode preselected = get("/networkSelector/list?targetObjectId=" + encode(HOST) + "&take=10&filterSpec="
            + encode("{\"includeStandardNetworks\": true, \"includeDistributedPortGroups\": true, \"networksCount\": 1,"
            + " \"networks\": [{\"type\": \"Network\", \"value\": \"network-230\", \"serverGuid\": \"" + GUID + "\"}]}"));

      // The message argument prints the whole reply when the check fails; index 0 is expected to
      // be the distributed port group and index 1 the standard network.
      assertEquals("DPortGroup-NET", networks.at("/networks/0/name").asText(), networks.toString());
      assertEquals("VM Network", networks.at("/networks/1/name").asText());
      assertEquals(400, withoutSpec.statusCode(), withoutSpec.body());
      // With network-230 named in the spec's networks, "VM Network" moves from index 1 to index 0,
      // so the test expects network-230 to be that network.
      assertEquals("VM Network", preselected.at("/networks/0/name").asText(), preselected.toString());
   }

   @Test
   void drawsDistributedSwitches() throws Exception {
      // The model route is a POST; "{}" is a non-null body, so send adds the JSON content type.
      JsonNode model = json(send("POST", "/switchDiagram/model?targetObjectId=" + encode(DVS), "{}"));
      // Shared by the three batch calls below; the switch UUID contains spaces, so it is
      // URL-encoded like the ids.
      String batch = "/switchDiagram/batchvms?targetDvsId=" + encode(DVS) + "&switchUuid="
            + encode("50 22 7a 2c 00 00 00 00-00 00 00 00 00 00 02 27");
      // the machines of a port group on all hosts of the switch
      JsonNode vms = json(send("POST", batch, "{\"portgroupKeys\": [\"dvportgroup-229\"], \"portgroupIds\": [\""
            + DVPG + "\"]}"));
      // the machines of a port group on the hosts the diagram's filter names
      JsonNode onHost = json(send("POST", batch, "{\"portgroupKeys\": [\"dvportgroup-229\"], \"portgroupIds\": [\""
            + DVPG + "\"], \"switchDiagramFilter\": {\"hostValues\": [\"host-225\"]}}"));
      // A body that names no port groups; the test expects 500 here, not 400.
      HttpResponse<String> withoutPortgroups = send("POST", batch, "{}");

      // Ordinary and uplink port groups come back in separate arrays, with dvportgroup-228
      // expected on the uplink side.
      assertEquals("dvportgroup-229", model.at("/portGroups/0/id").asText(), model.toString());
      assertEquals("VLAN ID 22", model.at("/portGroups/0/vlan").asText());
      assertEquals("dvportgroup-228", model.at("/uplinkPortGroups/0/id").asText());
      // portModelsByPortgroup is keyed by port group key, so the pointer segment "dvportgroup-229"
      // is that key and not an index.
      assertEquals("vm-net-01", vms.at("/portModelsByPortgroup/dvportgroup-229/0/vmName").asText(), vms.toString());
      assertEquals("vm-net-01", onHost.at("/portModelsByPortgroup/dvportgroup-229/0/vmName").asText(),
            onHost.toString());
      assertEquals(500, withoutPortgroups.statusCode());
   }

   @Test
   void detailsTheDiagramItems() throws Exception {
      // Each detail route takes its own parameters: pnic and portgroup by targetObjectId, vmk by
      // switch and host, dvpg by port group, and vm by machine, switch and virtual device key.
      JsonNode pnic = get("/switchDiagramDetails/pnic?targetObjectId=" + encode(HOST) + "&pnicDevice=vmnic0");
      // The port group key contains a space, so it must be encoded.
      JsonNode portgroup = get("/switchDiagramDetails/portgroup?targetObjectId=" + encode(HOST)
            + "&portgroupKey=" + encode("key-vim.host.PortGroup-VM Network"));
      JsonNode vmk = get("/switchDiagramDetails/vmk?targetDvsId=" + encode(DVS) + "&targetHostId=" + encode(HOST)
            + "&vmk=vmk1");
      JsonNode dvpg = get("/switchDiagramDetails/dvpg?targetObjectId=" + encode(DVPG) + "&isNsxPortgroup=false");
      JsonNode vm = get("/switchDiagramDetails/vm?targetVmId=" + encode(VM) + "&targetDvsId=" + encode(DVS)
            + "&virtualDeviceKey=4000");

      assertEquals(10000, pnic.get("actualSpeed").asInt(), pnic.toString());
      assertEquals("VM Network", portgroup.get("networkLabel").asText(), portgroup.toString());
      assertEquals(9000, vmk.at("/hostNetworkDetailsData/mtu").asInt(), vmk.toString());
      assertEquals(8, dvpg.at("/properties/numberOfPorts").asInt(), dvpg.toString());
      assertEquals("VMXNET 3", vm.at("/vmVnicModel/adapterType").asText(), vm.toString());
   }

   @Test
   void filtersTheDiagramByHostsPortGroupsAndMachines() throws Exception {
      String dialog = "/switchDiagramFilterDialog/";
      // The hosts list is a GET. The filtered* routes are POSTs whose body is a JSON array of bare
      // values such as "host-225", not full urn ids.
      JsonNode hosts = get(dialog + "hosts?targetDvsId=" + encode(DVS));
      JsonNode filteredHosts = json(send("POST", dialog + "filteredHostsData?targetDvsId=" + encode(DVS),
            "[\"host-225\"]"));
      JsonNode filteredPortGroups = json(send("POST", dialog + "filteredPortGroupsData?targetDvsId="
            + encode(DVS), "[\"dvportgroup-229\"]"));
      JsonNode filteredVms = json(send("POST", dialog + "filteredVmsData?targetDvsId=" + encode(DVS),
            "[\"vm-226\"]"));

      assertEquals("esx-net.example.test", hosts.at("/dvsHosts/0/hostName").asText(), hosts.toString());
      assertEquals("connected", filteredHosts.at("/filteredItemDataModels/0/hostConnectionState").asText(),
            filteredHosts.toString());
      assertEquals("DPortGroup-NET", filteredPortGroups.at("/filteredItemDataModels/0/name").asText(),
            filteredPortGroups.toString());
      assertEquals("vm-net-01", filteredVms.at("/filteredItemDataModels/0/name").asText(), filteredVms.toString());
   }

   @Test
   void drawsStandardSwitches() throws Exception {
      // The standard switch model is a top-level array with one entry per switch, so the pointers
      // below begin with "/0".
      JsonNode model = get("/vswitchDiagram/model?targetObjectId=" + encode(HOST));
      JsonNode vms = json(send("POST", "/vswitchDiagram/vssVms?targetObjectId=" + encode(HOST),
            "{\"switchKeys\": [\"key-vim.host.VirtualSwitch-vSwitch0\"]}"));
      // Called with an empty object; the assertion below expects an empty portModelsByPortgroup.
      JsonNode opaque = json(send("POST", "/vswitchDiagram/ovsVms?targetObjectId=" + encode(HOST), "{}"));

      assertEquals("key-vim.host.VirtualSwitch-vSwitch0", model.at("/0/switchKey").asText(), model.toString());
      // the management VMkernel adapter sits on the port of its port group
      assertEquals("Management Network", model.at("/0/portGroups/0/title").asText());
      // size() counts the elements of the vmkernelAdapters array, so exactly one adapter is
      // expected on that port group.
      assertEquals(1, model.at("/0/portGroups/0/vmkernelAdapters").size(), model.toString());
      // Only checks that the key is present, not what it contains.
      assertTrue(vms.has("portModelsByPortgroup"), vms.toString());
      assertTrue(opaque.get("portModelsByPortgroup").isEmpty(), opaque.toString());
   }

   private static JsonNode get(String path) throws Exception {
      return json(send("GET", path, null));
   }

   /**
    * The status is checked before parsing, so a failed call reports the server's body instead of a
    * parse error.
    */
   private static JsonNode json(HttpResponse<String> response) throws Exception {
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body());
   }

   /**
    * A null body sends no content type; any other body, even "{}", is sent as application/json.
    */
   private static HttpResponse<String> send(String method, String path, String body) throws Exception {
      return body == null ? TestServer.send(_browser, _server, method, path, null)
            : TestServer.send(_browser, _server, method, path, body, "Content-Type", "application/json");
   }

   /**
    * Form encoding: a space becomes "+" and ":" becomes "%3A", so "key-vim.host.PortGroup-VM
    * Network" is sent as "key-vim.host.PortGroup-VM+Network".
    */
   private static String encode(String text) {
      return URLEncoder.encode(text, StandardCharsets.UTF_8);
   }

   private static String id(String object) {
      return "urn:vmomi:" + object + ":" + GUID;
   }
}
