/*
 * Runs the network jobs end to end through one started, signed-in server. Property reads go over
 * GET /data/properties, mutations are posted to /mutation/add, apply or validate, and raw data
 * service queries go to /remoting/dataService/getData. Specs and parameters are written with
 * single quotes, which json() turns into double quotes before sending. Onward calls are checked in
 * the journal file: a test notes its size, acts, then searches the text written after that offset.
 * One test calls the add-host vnic parser directly, without the server, and all others share the
 * server, client and journal, so later tests see earlier changes.
 */
package com.vmware.vsphere.client.h5.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.server.TestServer;
import com.vmware.vise.server.WebClientServer;
import com.vmware.vsphere.client.h5.network.dvs.addhost.DvsAddHostVnicParser;
import com.vmware.vsphere.client.h5.network.dvs.addhost.data.DvsAddManageHostVnicHostData;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvsHostVnicModel;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The network jobs (038 over 022 and 015's expressions) through the running server, as a signed-in
 * user calls them: host networking, distributed switches and port groups, VM network migration.
 * The calls to the manager server are read from the stand-in's journal (objects of
 * stubs/inventory/022_client.json). In the specs, ' stands for ".
 */
class NetworkJobsTest {
   /**
    * Guid part of every id built by id(); the direct parser test also uses it in its references.
    */
   private static final String GUID = "00000000-0000-0000-0000-000000000001";
   private static final String HOST = id("HostSystem:host-225");
   private static final String DVS = id("VmwareDistributedVirtualSwitch:dvs-227");
   private static final String DVPG = id("DistributedVirtualPortgroup:dvportgroup-229");
   private static final String NETWORK = id("Network:network-230");
   private static final String VM = id("VirtualMachine:vm-226");
   private static final String NETWORK_FOLDER = id("Folder:group-n221");
   /**
    * Uuid of the switch: it names the switch's entry in an exported archive and is sent as
    * switchUuid and to the vnic parser.
    */
   private static final String UUID = "50 22 7a 2c 00 00 00 00-00 00 00 00 00 00 02 27";
   private static final String H5 = "com.vmware.vsphere.client.h5.network.";
   /**
    * Prefixes of spec classes outside this package; tests append the class name.
    */
   private static final String DVS_SPEC = "com.vmware.vsphere.client.dvs.api.spec.";
   private static final String HOST_API = "com.vmware.vsphere.client.modules.api.network.";
   /**
    * Journal prefix of host-225's network system calls; the trailing space lets it be followed
    * directly by the method name.
    */
   private static final String NETWORK_SYSTEM = "HostNetworkSystem:networkSystem-225 ";

   /**
    * Set once in start() and shared by every test, so objects one test creates or changes remain
    * for later tests.
    */
   private static final ObjectMapper JSON = new ObjectMapper();
   private static WebClientServer _server;
   private static HttpClient _browser;
   private static Path _journal;

   /**
    * The server is started, the journal located and the shared client signed in before any test;
    * if vmomi.standin.journal is unset, Paths.get gets null and setup fails.
    */
   @BeforeAll
   static void start() throws Exception {
      _server = TestServer.start();
      _journal = Paths.get(System.getProperty("vmomi.standin.journal"));
      _browser = TestServer.browser();
      TestServer.login(_browser, _server, TestServer.USER, TestServer.PASSWORD);
   }

   @AfterAll
   static void stop() {
      _server.stop();
   }

   @Test
   void editsAndRemovesStandardSwitches() throws Exception {
      long before = journalSize();
      // A null parameter makes properties() send the property names alone.
      JsonNode switches = properties(HOST, "virtualswitch:proxyAndStandardSwitches", null);

      // Full edit of vSwitch0 with MTU 9000 and vmnic0 active.
      HttpResponse<String> edited = mutate("apply", HOST,
            H5 + "host.virtualswitch.model.EditStandardSwitchDialogData", "{'teamingAndFailover': "
            + "{'loadBalancing': 'loadbalance_srcid', 'pnics': {'active': ['vmnic0'], 'standby': [],"
            + " 'unused': []}}, 'securityPolicies': {}, 'trafficShapingPolicies': {},"
            + " 'propertiesData': {'name': 'vSwitch0', 'mtu': 9000}}");
      // A switch name the host lacks: only InvalidArgument in the body is checked, not the status
      // code.
      HttpResponse<String> unknown = mutate("apply", HOST,
            H5 + "host.virtualswitch.model.EditStandardSwitchDialogData",
            "{'propertiesData': {'name': 'vSwitch9'}}");
      // Runs after the edit, so the switch just edited is the one removed.
      HttpResponse<String> removed = mutate("apply", HOST,
            H5 + "host.virtualswitch.spec.RemoveVirtualSwitchSpec", "{'vSwitchName': 'vSwitch0'}");

      // the proxy switch is matched to its distributed switch (the host's "dvs" relation)
      assertEquals(DVS, switches.at("/virtualswitch:proxyAndStandardSwitches/switchItems/0/dvsRef")
            .asText(), switches.toString());
      assertEquals(200, edited.statusCode(), edited.body());
      assertTrue(unknown.body().contains("InvalidArgument"), unknown.body());
      assertEquals(200, removed.statusCode(), removed.body());
      String journal = journalSince(before);
      // Two separate contains checks, so the MTU need not sit in the same journal entry as the
      // switch name.
      assertTrue(journal.contains(NETWORK_SYSTEM + "updateVirtualSwitch [\"vSwitch0\"")
            && journal.contains("\"mtu\":9000"), journal);
      assertTrue(journal.contains(NETWORK_SYSTEM + "removeVirtualSwitch [\"vSwitch0\"]"), journal);
   }

   @Test
   void editsAndRemovesHostPortGroups() throws Exception {
      long before = journalSize();
      // The parameter is the port group key as a JSON string; the dialog data names vSwitch0 as
      // its switch.
      JsonNode dialog = properties(HOST, "portgroup:portgroupDialogData",
            "'key-vim.host.PortGroup-VM Network'");

      // Renames VM Network, which goes out as updatePortGroup with the old name and a spec holding
      // the new name and VLAN 22.
      HttpResponse<String> edited = mutate("apply", HOST,
            H5 + "host.portgroup.model.EditPortgroupDialogData", "{'properties': {'portgroupName':"
            + " 'VM Network 2', 'oldPortgroupName': 'VM Network', 'vswitchName': 'vSwitch0',"
            + " 'portgroupVlanId': 22}, 'securityPolicies': {}, 'trafficShapingPolicies': {},"
            + " 'teamingAndFailover': {'pnics': {'active': ['vmnic0'], 'standby': [], 'unused': []}}}");
      HttpResponse<String> removed = mutate("apply", HOST,
            H5 + "host.portgroup.model.PortGroupRemoveSpec", "{'portgroupName': 'VM Network'}");

      assertEquals("vSwitch0", dialog.at("/portgroup:portgroupDialogData/properties/vswitchName")
            .asText(), dialog.toString());
      assertEquals(200, edited.statusCode(), edited.body());
      assertEquals(200, removed.statusCode(), removed.body());
      String journal = journalSince(before);
      assertTrue(journal.contains(NETWORK_SYSTEM + "updatePortGroup [\"VM Network\",{\"name\":"
            + "\"VM Network 2\",\"vlanId\":22"), journal);
      assertTrue(journal.contains(NETWORK_SYSTEM + "removePortGroup [\"VM Network\"]"), journal);
   }

   @Test
   void editsAndRemovesVmkernelAdapters() throws Exception {
      long before = journalSize();
      // Edit model of vmk0; its IPv4 page must carry the adapter's address.
      JsonNode model = properties(HOST, "vnic:editHostVnicModel", "'vmk0'");

      // Validating a removal queries the iSCSI manager for vmk1's status, and the answer must be a
      // pass message.
      HttpResponse<String> validated = mutate("validate", HOST, HOST_API + "VirtualNicRemoveSpec",
            "{'virtualNicName': 'vmk1'}");
      // The inner spec goes out unchanged, seen as updateVirtualNic with only MTU 1500.
      HttpResponse<String> edited = mutate("apply", HOST, HOST_API + "VirtualNicEditSpec",
            "{'virtualNicName': 'vmk1', 'spec': {'mtu': 1500}}");
      HttpResponse<String> removed = mutate("apply", HOST, HOST_API + "VirtualNicRemoveSpec",
            "{'virtualNicName': 'vmk1', 'isServiceConsoleVirtualNic': false}");

      assertEquals("192.0.2.25", model.at("/vnic:editHostVnicModel/editIpv4PageModel/ipAddress")
            .asText(), model.toString());
      assertTrue(validated.body().contains("\"messageType\":\"pass\""), validated.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("IscsiManager:iscsiManager-225 queryVnicStatus [\"vmk1\"]"), journal);
      // The mutation's body is put before the journal in the message, so a failed check also shows
      // the server's answer.
      assertTrue(journal.contains(NETWORK_SYSTEM + "updateVirtualNic [\"vmk1\",{\"mtu\":1500}]"),
            edited.body() + journal);
      assertTrue(journal.contains(NETWORK_SYSTEM + "removeVirtualNic [\"vmk1\"]"), removed.body() + journal);
   }

   @Test
   void reassignsPhysicalAdapters() throws Exception {
      long before = journalSize();
      // With vSwitch0 as parameter, vmnic2 is the first unclaimed adapter, and the apply below
      // makes it active.
      JsonNode adapters = properties(HOST, "pnic:physicalAdaptersWithDetails", "'vSwitch0'");

      HttpResponse<String> applied = mutate("apply", HOST,
            H5 + "host.managepnic.model.VssPnicReconfigureSpec", "{'vSwitchName': 'vSwitch0',"
            + " 'activeNic': ['vmnic0', 'vmnic2'], 'standbyNic': [], 'unusedNic': []}");
      // An unknown switch name is refused with InvalidArgument.
      HttpResponse<String> unknown = mutate("apply", HOST,
            H5 + "host.managepnic.model.VssPnicReconfigureSpec", "{'vSwitchName': 'vSwitch9',"
            + " 'activeNic': [], 'standbyNic': [], 'unusedNic': []}");

      assertEquals("vmnic2", adapters.at("/pnic:physicalAdaptersWithDetails/unclaimed/0").asText(),
            adapters.toString());
      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(unknown.body().contains("InvalidArgument"), unknown.body());
      // The active list reaches the journal in the order sent.
      assertTrue(journalSince(before).contains("\"activeNic\":[\"vmnic0\",\"vmnic2\"]"),
            journalSince(before));
   }

   @Test
   void reconfiguresTcpIpStacks() throws Exception {
      long before = journalSize();
      // The first stack listed carries an IPv4 gateway.
      JsonNode stacks = properties(HOST, "netstack:netStackData", null);

      // Raising the connection limit of defaultTcpipStack goes out as updateNetworkConfig with a
      // netStackSpec.
      HttpResponse<String> applied = mutate("apply", HOST,
            H5 + "host.netstack.model.NetStackReconfigureSpec", "{'netStackInstanceKey':"
            + " 'defaultTcpipStack', 'name': 'defaultTcpipStack', 'requestedMaxNumberOfConnections': 12000}");
      // A stack key the host lacks gives InvalidArgument.
      HttpResponse<String> unknown = mutate("apply", HOST,
            H5 + "host.netstack.model.NetStackReconfigureSpec", "{'netStackInstanceKey': 'nsx'}");

      assertEquals("192.0.2.1", stacks.at("/netstack:netStackData/netStackItems/0/ipv4GatewayAddress")
            .asText(), stacks.toString());
      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(unknown.body().contains("InvalidArgument"), unknown.body());
      assertTrue(journalSince(before).contains(NETWORK_SYSTEM + "updateNetworkConfig [{\"netStackSpec\""),
            journalSince(before));
   }

   @Test
   void addsNetworkingToAHost() throws Exception {
      String spec = "com.vmware.vsphere.client.network.HostNetworkingAddSpec";
      long before = journalSize();

      // Adds a vMotion vmkernel adapter with DHCP and vMotion turned on.
      HttpResponse<String> added = mutate("apply", HOST, spec, "{'networkConfig': {'vnic': [{'changeOperation':"
            + " 'add', 'portgroup': 'vMotion', 'spec': {'ip': {'dhcp': true}}}]},"
            + " 'vmkernelSettingsSpec': {'isVmotionEnabled': true}}");
      // Without networkConfig there is nothing to add, and the answer carries InvalidArgument.
      HttpResponse<String> withoutConfig = mutate("apply", HOST, spec, "{'vmkernelSettingsSpec': {}}");

      assertEquals(200, added.statusCode(), added.body());
      assertTrue(withoutConfig.body().contains("InvalidArgument"), withoutConfig.body());
      // the settings go to the adapter that the host reports it made
      String journal = journalSince(before);
      assertTrue(journal.contains(NETWORK_SYSTEM + "updateNetworkConfig [{\"vnic\":[{\"changeOperation\":\"add\""),
            journal);
      // isVmotionEnabled maps to the vmotion type of selectVnic.
      assertTrue(journal.contains("virtualNicManager-225 selectVnic [\"vmotion\",\"vmk2\"]"), journal);
   }

   @Test
   void bindsAndUnbindsIscsiPorts() throws Exception {
      long before = journalSize();
      // The first bound port of vmhba65 uses vmk1.
      JsonNode bound = properties(HOST, "iscsiPortBinding:boundIscsiPortInfoData", "'vmhba65'");
      String params = "{'params': [{'iscsiHbaName': 'vmhba65', 'vnicDevice': 'vmk0'}]}";
      String spec = "com.vmware.vsphere.client.network.host.iscsi.specs.IscsiPortBinding";

      // The same params bind and then unbind vmk0 on vmhba65.
      HttpResponse<String> added = mutate("apply", HOST, spec + "AddSpec", params);
      HttpResponse<String> removed = mutate("apply", HOST, spec + "RemoveSpec", params);
      // An empty spec has no params and is refused as not valid.
      HttpResponse<String> withoutParams = mutate("apply", HOST, spec + "AddSpec", "{}");

      assertEquals("vmk1", bound.at("/iscsiPortBinding:boundIscsiPortInfoData/portInfoItems/0/vmKernelAdapter")
            .asText(), bound.toString());
      assertEquals(200, added.statusCode(), added.body());
      assertEquals(200, removed.statusCode(), removed.body());
      assertTrue(withoutParams.body().contains("not valid"), withoutParams.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("IscsiManager:iscsiManager-225 bindVnic [\"vmhba65\",\"vmk0\"]"), journal);
      assertTrue(journal.contains("IscsiManager:iscsiManager-225 unbindVnic [\"vmhba65\",\"vmk0\""), journal);
   }

   @Test
   void createsDistributedSwitches() throws Exception {
      long before = journalSize();
      // Template for both create calls; %d takes the uplink count, and the parent folder travels
      // inside the spec.
      String spec = "{'parentEntityMor': '" + NETWORK_FOLDER + "', 'uniqueDvsName': 'DSwitch-NEW',"
            + " 'selectedVersion': '8.0.0', 'numberOfUplinks': %d, 'createDefaultPortgroup': true,"
            + " 'defaultPortgroupName': 'DPG-NEW'}";

      // add takes no target, so mutate() leaves the target parameter out.
      HttpResponse<String> created = mutate("add", null, H5 + "dvs.create.model.DvsCreateWizardMutationSpec",
            String.format(spec, 4));
      // 40 uplinks is out of range, and the answer names the bounds 1 and 32.
      HttpResponse<String> tooManyUplinks = mutate("add", null,
            H5 + "dvs.create.model.DvsCreateWizardMutationSpec", String.format(spec, 40));
      // Versions offered at the folder; the second entry is 7.0.3.
      JsonNode versions = properties(NETWORK_FOLDER, "supportedProductSpec", null);

      assertEquals("7.0.3", versions.at("/supportedProductSpec/1/version").asText(), versions.toString());
      assertEquals(200, created.statusCode(), created.body());
      assertTrue(tooManyUplinks.body().contains("between 1 and 32"), tooManyUplinks.body());
      assertTrue(journalSince(before).contains("Folder:group-n221 createDistributedVirtualSwitch"
            + " [{\"configSpec\":{\"_type\":\"vim.dvs.VmwareDistributedVirtualSwitch.ConfigSpec\",\"name\":\"DSwitch-NEW\""),
            journalSince(before));
      // the default port group is added to the switch made
      String dvs = JSON.readTree(created.body()).at("/effect/affectedEntites/0").asText().split(":")[3];
      // The new switch's key must precede addPortgroups for DPG-NEW in the journal.
      assertTrue(journalSince(before).contains(dvs + " addPortgroups [[{\"name\":\"DPG-NEW\""), journalSince(before));
      // the switch made is below the root folder, its name taken, and holds its port group
      String taken = mutate("validate", NETWORK_FOLDER, H5 + "dvs.editsettings.model.DvsNameSpec",
            "{'name': 'DSwitch-NEW'}").body();
      assertTrue(taken.contains("already exists"), taken);
      // The count of 2 is the default port group plus the uplink port group that the export below
      // names.
      assertEquals(2, properties(id("VmwareDistributedVirtualSwitch:" + dvs), "numberOfAccessiblePortgroups", null)
            .get("numberOfAccessiblePortgroups").asInt());
      // with its uplink port group, which its export names as one
      String metadata = entries(properties(id("VmwareDistributedVirtualSwitch:" + dvs), "dvs:exportDvsConfiguration",
            "{'_type': 'com.vmware.vsphere.client.h5.network.dvs.export.model.ExportDvsSpec', 'includePortGroups': true,"
            + " 'description': 'new'}").get("dvs:exportDvsConfiguration").asText()).get("META-INF/data.xml");
      // (?s) lets .* cross line breaks, and [^>]* keeps the name and the uplink type inside one
      // element.
      assertTrue(metadata.matches("(?s).*ns1:name=\"DSwitch-NEW-Uplinks\"[^>]* ns1:type=\"uplink\".*"), metadata);
   }

   @Test
   void editsDistributedSwitchSettings() throws Exception {
      long before = journalSize();
      JsonNode settings = properties(DVS, "dvsedit:settingsdata", null);

      // The configSpec names its binding class in _type; the journal shows the matching vim type
      // name and only the fields sent.
      HttpResponse<String> applied = mutate("apply", DVS, DVS_SPEC + "DvsConfigSpec",
            "{'configSpec': {'_type': 'com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch$ConfigSpec',"
            + " 'configVersion': '3', 'name': 'DSwitch-Renamed'}}");
      // No name at all gives the not-provided message.
      String noName = mutate("validate", DVS, H5 + "dvs.editsettings.model.DvsNameSpec", "{}").body();
      // A name of 255 characters gives the too-long result.
      String tooLong = mutate("validate", DVS, H5 + "dvs.editsettings.model.DvsNameSpec",
            "{'name': '" + "n".repeat(255) + "'}").body();
      // the name of a switch below the root folder, checked for another object and for the switch itself
      String taken = mutate("validate", NETWORK_FOLDER, H5 + "dvs.editsettings.model.DvsNameSpec",
            "{'name': 'DSwitch-NET'}").body();
      // The same name validated at the switch itself gives neither a result nor an error.
      String own = mutate("validate", DVS, H5 + "dvs.editsettings.model.DvsNameSpec", "{'name': 'DSwitch-NET'}").body();

      assertTrue(noName.contains("distributed switch name not provided"), noName);
      assertTrue(tooLong.contains("\"result\":\"The name is too long.\""), tooLong);
      assertTrue(taken.contains("\"result\":\"A distributed switch with this name already exists.\""), taken);
      assertTrue(!own.contains("result") && !own.contains("error"), own);
      assertEquals("legacyFiltering", settings.at("/dvsedit:settingsdata/multicastFilteringMode").asText(),
            settings.toString());
      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(journalSince(before).contains("VmwareDistributedVirtualSwitch:dvs-227 reconfigure"
            + " [{\"_type\":\"vim.dvs.VmwareDistributedVirtualSwitch.ConfigSpec\",\"configVersion\":\"3\","
            + "\"name\":\"DSwitch-Renamed\"}]"), journalSince(before));
   }

   @Test
   void upgradesDistributedSwitches() throws Exception {
      long before = journalSize();
      // Upgrade wizard data holds the resource pool statistics and the prerequisite checks.
      JsonNode wizard = properties(DVS, "niocupgrade:wizardData", null);

      // The target product spec goes out as performProductSpecOperation with the upgrade
      // operation.
      HttpResponse<String> applied = mutate("apply", DVS, H5 + "dvs.upgrade.model.DvsUpgradeWizardSpec",
            "{'productSpec': {'vendor': 'Stand-in', 'version': '8.0.0', 'build': '227'}}");

      // the switch's pools are the system ones: none is user defined
      assertEquals(0, wizard.at("/niocupgrade:wizardData/niocUpgradeStatistics/userDefinedNrpCount").asInt(),
            wizard.toString());
      assertEquals("pass", wizard.at("/niocupgrade:wizardData/prerequisiteCheckResults/0/type").asText());
      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(journalSince(before).contains("performProductSpecOperation [\"upgrade\""),
            journalSince(before));
   }

   @Test
   void updatesHealthCheck() throws Exception {
      long before = journalSize();
      // The VLAN and MTU check reads as off.
      JsonNode settings = properties(DVS, "dvsHealthCheckManage:dvsHealthCheckSettingsData", null);

      // The config item names its binding type; the journal shows the vim type with enable and
      // interval as sent.
      HttpResponse<String> applied = mutate("apply", DVS, DVS_SPEC + "DvsUpdateHealthCheckSpec",
            "{'config': [{'_type': 'com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch"
            + "$VlanMtuHealthCheckConfig', 'enable': true, 'interval': 2}]}");

      assertEquals(false, settings.at("/dvsHealthCheckManage:dvsHealthCheckSettingsData/vlanMtuEnabled")
            .asBoolean(), settings.toString());
      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(journalSince(before).contains("updateHealthCheckConfig [[{\"_type\":"
            + "\"vim.dvs.VmwareDistributedVirtualSwitch.VlanMtuHealthCheckConfig\",\"enable\":true,\"interval\":2}]]"),
            journalSince(before));
   }

   @Test
   void configuresLinkAggregationGroups() throws Exception {
      long before = journalSize();
      // The create model proposes lag1 as the name of a new group.
      JsonNode model = properties(DVS, "lacp:lagCreateModel", null);
      String groups = "{'groups': [{'operation': 'add', 'lacpGroupConfig': {'name': 'lag1',"
            + " 'mode': 'active', 'uplinkNum': 2, 'loadbalanceAlgorithm': 'srcIp'}}]}";

      // The same groups are validated, which gives an empty result list, and then applied.
      HttpResponse<String> validated = mutate("validate", DVS, H5 + "dvs.lacp.spec.LacpConfigSpec", groups);
      HttpResponse<String> applied = mutate("apply", DVS, H5 + "dvs.lacp.spec.LacpConfigSpec", groups);

      assertEquals("lag1", model.at("/lacp:lagCreateModel/uniqueName").asText(), model.toString());
      // the switch's free uplinks: 32 less its two uplink names
      assertEquals(30, model.at("/lacp:lagCreateModel/maxUplinkNum").asInt());
      assertTrue(validated.body().contains("\"result\":[]"), validated.body());
      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(journalSince(before).contains("updateLacpGroupConfig [[{\"operation\":\"add\""),
            journalSince(before));
   }

   @Test
   void addsAndRemovesPortMirroringSessions() throws Exception {
      long before = journalSize();
      // The wizard proposes Session 0 as the name of a new session.
      JsonNode wizard = properties(DVS, "dvswitchportmirroring:addSpanSessionWizardData", null);

      // Port 10 mirrored both ways to port 11; the journal must show the destination port and an
      // add operation.
      HttpResponse<String> added = mutate("apply", DVS,
            H5 + "dvs.portmirroring.model.wizard.DvsAddSpanSessionSpec", "{'sessionName': 'Session 0',"
            + " 'sessionType': 'dvPortMirror', 'enabled': true, 'sourcePortsIngress': ['10'],"
            + " 'sourcePortsEgress': ['10'], 'destinationPorts': ['11']}");
      // Removing by session key sends a vspanSession with key span-1.
      HttpResponse<String> removed = mutate("apply", DVS, H5 + "dvs.portmirroring.model.DvsPortMirroringSpec",
            "{'sessionKey': 'span-1'}");

      assertEquals("Session 0", wizard.at("/dvswitchportmirroring:addSpanSessionWizardData/sessionName")
            .asText(), wizard.toString());
      assertEquals(200, added.statusCode(), added.body());
      assertEquals(200, removed.statusCode(), removed.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("\"destinationPort\":{\"portKey\":[\"11\"]}")
            && journal.contains("\"operation\":\"add\""), journal);
      assertTrue(journal.contains("{\"vspanSession\":{\"key\":\"span-1\""), journal);
   }

   @Test
   void managesNetworkResources() throws Exception {
      long before = journalSize();
      JsonNode traffic = properties(DVS, "dvsresmgmt:systemTrafficViewData", null);
      // infrastructureTrafficConfig takes the traffic key as a JSON string parameter.
      JsonNode vmotion = properties(DVS, "infrastructureTrafficConfig", "'vmotion'");
      // An unknown key gives an empty properties object, not an error.
      JsonNode unknown = properties(DVS, "infrastructureTrafficConfig", "'iscsi-x'");

      // Custom shares for vMotion, seen as an infrastructureTrafficResourceConfig starting with
      // the vmotion key.
      HttpResponse<String> system = mutate("apply", DVS,
            H5 + "dvs.resmgmt.systemtraffic.model.DvsSystemTrafficEditDialogData", "{'configVersion': '3',"
            + " 'key': 'vmotion', 'sharesLevel': 'custom', 'sharesValue': 75, 'reservation': 0, 'limit': -1}");
      // The binding ConfigSpec is the spec class itself, with $ for the nested class; mutate()
      // URL-encodes it.
      HttpResponse<String> pool = mutate("apply", DVS,
            "com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool$ConfigSpec",
            "{'operation': 'add', 'name': 'pool-a', 'allocationInfo': {'reservationQuota': 100}}");

      // The first system traffic item listed is management.
      assertEquals("management", traffic.at("/dvsresmgmt:systemTrafficViewData/listData/items/0/key").asText(),
            traffic.toString());
      assertEquals("vmotion", vmotion.at("/infrastructureTrafficConfig/key").asText(), vmotion.toString());
      assertTrue(unknown.isEmpty(), unknown.toString());
      assertEquals(200, system.statusCode(), system.body());
      assertEquals(200, pool.statusCode(), pool.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("\"infrastructureTrafficResourceConfig\":[{\"key\":\"vmotion\""), journal);
      assertTrue(journal.contains("reconfigureVmVnicNetworkResourcePool [[{\"operation\":\"add\","
            + "\"name\":\"pool-a\""), journal);
   }

   /** A page of a switch's ports, as the port lists ask the data service for it (022's port adapter). */
   @Test
   void pagesThePortsOfASwitch() throws Exception {
      long before = journalSize();
      // the second page of two of the switch's four ports (the offset counts from 1)
      String page = TestServer.send(_browser, _server, "POST", "/remoting/dataService/getData", json("[{'querySpec': "
            + "[{'resultSpec': {'maxResultCount': 2, 'offset': 3}, 'resourceSpec': {'constraint': {'_type':"
            + " 'com.vmware.vise.data.Constraint', 'targetType': 'DVPort'}, 'propertySpecs': [{'type': 'DVPort',"
            + " 'propertyNames': ['key', 'name'], 'parameters': [{'propertyName': 'key', 'parameter': {'_type':"
            + " '" + DVS_SPEC + "DistributedVirtualPortFilterSpec', 'dvs': '" + DVS + "'}}]}]}}]}]"),
            "Content-Type", "application/json").body();

      // Port key 11 is in the page, matched in the data service's propertyName and value form.
      assertTrue(page.contains("\"propertyName\":\"key\",\"value\":\"11\""), page);
      // Offset 3 with at most 2 results selects the third and fourth ports, so the switch is asked
      // for just those keys, 10 and 11.
      assertTrue(journalSince(before).contains("dvs-227 fetchPorts [{\"portKey\":[\"10\",\"11\"]}]"),
            journalSince(before));
   }

   /** The ports of machines none of which is on a port of the switch: none. */
   @Test
   void filtersNoPortsByMachinesOnNoPort() throws Exception {
      // The vms filter names vm-231, and the answer's item list must be empty.
      String ports = TestServer.send(_browser, _server, "POST", "/remoting/dataService/getData", json("[{'querySpec': "
            + "[{'resourceSpec': {'constraint': {'_type': 'com.vmware.vise.data.Constraint', 'targetType': 'DVPort'},"
            + " 'propertySpecs': [{'type': 'DVPort', 'propertyNames': ['key', 'name'], 'parameters': [{'propertyName':"
            + " 'key', 'parameter': {'_type': '" + DVS_SPEC + "DistributedVirtualPortFilterSpec', 'dvs': '" + DVS + "',"
            + " 'vms': ['" + id("VirtualMachine:vm-231") + "']}}]}]}}]}]"), "Content-Type", "application/json").body();

      assertTrue(ports.contains("\"items\":[]"), ports);
   }

   @Test
   void setsTrafficRulesOnPorts() throws Exception {
      long before = journalSize();
      // The third port in the ports view is port-10.
      JsonNode ports = properties(DVS, "dvsports:portsViewData", null);

      // A rule added on port 10 goes out as reconfigurePort with an edit of key 10.
      HttpResponse<String> added = mutate("apply", DVS, H5 + "dvs.ports.model.DvsPortAddTrafficRuleSpec",
            "{'portKey': '10', 'newRule': {'name': 'drop-all', 'direction': 'both', 'action': 'drop'}}");
      // Port 10 has no filter configuration to remove r-1 from, and the answer says so.
      HttpResponse<String> noFilter = mutate("apply", DVS, H5 + "dvs.ports.model.DvsPortRemoveTrafficRuleSpec",
            "{'portKey': '10', 'ruleKey': 'r-1'}");

      assertEquals("port-10", ports.at("/dvsports:portsViewData/ports/2/name").asText(), ports.toString());
      assertEquals(200, added.statusCode(), added.body());
      assertTrue(noFilter.body().contains("no traffic filter configuration"), noFilter.body());
      assertTrue(journalSince(before).contains("reconfigurePort [[{\"operation\":\"edit\",\"key\":\"10\""),
            journalSince(before));
   }

   @Test
   void managesMemberHosts() throws Exception {
      long before = journalSize();
      // Hosts offered for the switch; host-225 comes first.
      JsonNode hosts = properties(DVS, "dvs:newHostsData", null);

      // host-225 is already a member and gets vmnic2 on Uplink 2 of the uplink port group.
      HttpResponse<String> applied = mutate("apply", DVS, H5 + "dvs.addhost.model.DvsAddAndManageHostsSpec",
            "{'dvsConfigVersion': '3', 'hosts': ['" + HOST + "'], 'hostsToMutate': ['" + HOST + "'],"
            + " 'areMemberHosts': true, 'pnicAssignmentSpecs': [{'host': '" + HOST + "', 'pnicDevice':"
            + " 'vmnic2', 'uplinkPortgroupKey': 'dvportgroup-228', 'uplink': 'Uplink 2'}]}");

      assertEquals(HOST, hosts.at("/dvs:newHostsData/hosts/0/hostRef").asText(), hosts.toString());
      assertEquals(200, applied.statusCode(), applied.body());
      // the pnic joins the host's proxy switch on the port of its uplink
      assertTrue(journalSince(before).contains(NETWORK_SYSTEM + "updateNetworkConfig [{\"proxySwitch\"")
            && journalSince(before).contains("{\"pnicDevice\":\"vmnic2\",\"uplinkPortKey\":\"1\""),
            journalSince(before));
   }

   @Test
   void exportsImportsAndRestoresConfigurations() throws Exception {
      long before = journalSize();
      // The switch export with its port groups is a base64 zip archive, reused below as configData
      // for the import and the restore.
      JsonNode exported = properties(DVS, "dvs:exportDvsConfiguration", "{'_type': '"
            + "com.vmware.vsphere.client.h5.network.dvs.export.model.ExportDvsSpec', 'includePortGroups': true,"
            + " 'description': 'backup'}");
      String archive = exported.get("dvs:exportDvsConfiguration").asText();
      // a port group alone: the backup of its switch and of it, each its own configuration
      Map<String, String> portgroup = entries(properties(DVPG, "dvs:exportDvsConfiguration", "{'_type': '"
            + "com.vmware.vsphere.client.h5.network.dvs.export.model.ExportDvsSpec', 'includePortGroups': false,"
            + " 'description': 'one'}").get("dvs:exportDvsConfiguration").asText());
      // a switch that is not there: the error answer gives the message of the provider that failed
      HttpResponse<String> noSwitch = TestServer.send(_browser, _server, "GET", "/data/properties/"
            + id("VmwareDistributedVirtualSwitch:dvs-999") + "?properties=dvs:exportDvsConfiguration&parameters="
            + URLEncoder.encode(json("[{'propertyName': 'dvs:exportDvsConfiguration', 'parameter': {'_type': '"
            + "com.vmware.vsphere.client.h5.network.dvs.export.model.ExportDvsSpec', 'description': 'none'}}]"),
            StandardCharsets.UTF_8), null);

      // DSwitch-NET already exists, so the import goes to the folder under a new name; the journal
      // must show DSwitch-NET-2 and createEntityWithNewIdentifier.
      HttpResponse<String> imported = mutate("apply", NETWORK_FOLDER, DVS_SPEC + "DvsImportActionSpec",
            "{'configData': '" + archive + "', 'createNewObjectKeys': true, 'infoSpec': {'dvsName':"
            + " 'DSwitch-NET', 'nameAlreadyExists': true, 'newDvsName': 'DSwitch-NET-2'}}");
      // The same archive restored onto the switch it came from.
      HttpResponse<String> restored = mutate("apply", DVS, DVS_SPEC + "DvsRestoreActionSpec",
            "{'configData': '" + archive + "'}");
      // configData that the import rejects as not a valid distributed switch backup.
      HttpResponse<String> notABackup = mutate("apply", NETWORK_FOLDER, DVS_SPEC + "DvsImportActionSpec",
            "{'configData': 'bm90IGEgemlw', 'createNewObjectKeys': true}");

      // The metadata must name the port group and carry the description given.
      String metadata = entries(archive).get("META-INF/data.xml");
      assertTrue(metadata != null && metadata.contains("ns1:name=\"DPortGroup-NET\"")
            && metadata.contains("backup"), metadata);
      // Set.of compared with keySet means exactly three entries: the metadata, the switch's backup
      // named by UUID and the port group's backup.
      assertEquals(Set.of("META-INF/data.xml", "data/" + UUID + ".bak", "data/dvportgroup-229.bak"), portgroup.keySet());
      assertTrue(portgroup.get("data/dvportgroup-229.bak").contains("\"name\":\"DPortGroup-NET\""), portgroup.toString());
      assertEquals(200, imported.statusCode(), imported.body());
      assertEquals(200, restored.statusCode(), restored.body());
      assertTrue(notABackup.body().contains("not a valid distributed switch"), notABackup.body());
      assertEquals(500, noSwitch.statusCode(), noSwitch.body());
      assertTrue(noSwitch.body().contains("The configuration could not be exported."), noSwitch.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("\"name\":\"DSwitch-NET-2\"") && journal.contains("createEntityWithNewIdentifier"),
            journal);
      // the port groups go into the switch that the import of the backup created
      assertTrue(journal.contains("\"container\":{\"type\":\"VmwareDistributedVirtualSwitch\",\"value\":\"standin-dvs-"),
            journal);
      assertTrue(journal.contains("\"applyToEntitySpecified\""), journal);
   }

   @Test
   void createsAndEditsPortGroups() throws Exception {
      long before = journalSize();
      // Properties read before the edit below changes numPorts to 16.
      JsonNode properties = properties(DVPG, "dvpg:dvPortgroupProperties", null);

      // Create has no target; the switch is named by switchRef inside the spec.
      HttpResponse<String> created = mutate("add", null, "com.vmware.vsphere.client.dvportgroup.DvPortgroupCreateSpec",
            "{'switchRef': '" + DVS + "', 'configSpec': {'name': 'DPortGroup-NEW', 'type': 'earlyBinding',"
            + " 'numPorts': 8}}");
      // a name with the characters the manager server takes escaped
      HttpResponse<String> special = mutate("add", null, "com.vmware.vsphere.client.dvportgroup.DvPortgroupCreateSpec",
            "{'switchRef': '" + DVS + "', 'configSpec': {'name': 'Web/DB 100%', 'type': 'earlyBinding'}}");
      // The uplink port group's name, validated at another port group of the switch, is reported
      // as taken.
      HttpResponse<String> sameName = mutate("validate", DVPG, H5 + "dvportgroup.model.DvPortgroupNameSpec",
            "{'name': 'DSwitch-NET-Uplinks'}");
      // The binding ConfigSpec with configVersion 2 goes out as reconfigure with the fields sent.
      HttpResponse<String> edited = mutate("apply", DVPG,
            "com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup$ConfigSpec",
            "{'configVersion': '2', 'numPorts': 16, 'description': 'edited'}");

      assertEquals(8, properties.at("/dvpg:dvPortgroupProperties/numberOfPorts").asInt(), properties.toString());
      assertEquals(200, created.statusCode(), created.body());
      assertTrue(sameName.body().contains("already exists"), sameName.body());
      assertEquals(200, edited.statusCode(), edited.body());
      String journal = journalSince(before);
      assertTrue(journal.contains("dvs-227 addPortgroups [[{\"name\":\"DPortGroup-NEW\""), journal);
      assertEquals(200, special.statusCode(), special.body());
      // In the journal the slash becomes %2f and the percent sign %25, the rest of the name
      // unchanged.
      assertTrue(journal.contains("dvs-227 addPortgroups [[{\"name\":\"Web%2fDB 100%25\""), journal);
      assertTrue(journal.contains("dvportgroup-229 reconfigure [{\"configVersion\":\"2\",\"numPorts\":16"), journal);
   }

   @Test
   void addsAndRemovesPortGroupTrafficRules() throws Exception {
      long before = journalSize();
      String rules = H5 + "dvportgroup.trafficfilter.";

      // The rule goes out as a reconfigure of the port group's default port config with a
      // filterPolicy.
      HttpResponse<String> added = mutate("apply", DVPG, rules + "DvpgAddTrafficRuleSpec",
            "{'newRule': {'name': 'drop-all', 'direction': 'both', 'action': 'drop'}}");
      // The port group has no filter configuration, so removing r-1 is refused with that message.
      HttpResponse<String> noFilter = mutate("apply", DVPG, rules + "DvpgRemoveTrafficRuleSpec", "{'key': 'r-1'}");

      assertEquals(200, added.statusCode(), added.body());
      assertTrue(noFilter.body().contains("no traffic filter configuration"), noFilter.body());
      assertTrue(journalSince(before).contains("dvportgroup-229 reconfigure [{\"configVersion\":\"2\","
            + "\"defaultPortConfig\":{\"filterPolicy\""), journalSince(before));
   }

   @Test
   void addsVmkernelAdaptersToPortGroups() throws Exception {
      long before = journalSize();

      // One vmkernel adapter on host-225 with a static IPv4 address and vMotion on.
      HttpResponse<String> added = mutate("apply", DVPG, H5 + "dvportgroup.addvnics.DvpgAddVnicsSpec",
            "{'switchUuid': '" + UUID + "', 'portgroupKey': 'dvportgroup-229', 'mtu': 1500,"
            + " 'netStackInstanceKey': 'defaultTcpipStack', 'vnicSettingsSpec': {'isVmotionEnabled': true},"
            + " 'ipSettingsSpec': {'ipv4Enabled': true, 'dhcpEnabled': false}, 'vnicIpSpecs': [{'hostRef': '"
            + HOST + "', 'ipAddress': '198.51.100.26', 'subnetMask': '255.255.255.0'}]}");

      assertEquals(200, added.statusCode(), added.body());
      String journal = journalSince(before);
      assertTrue(journal.contains(NETWORK_SYSTEM + "addVirtualNic [\"\",{\"ip\":{\"dhcp\":false,"
            + "\"ipAddress\":\"198.51.100.26\""), journal);
      // vMotion is turned on for vmk2 through selectVnic.
      assertTrue(journal.contains("virtualNicManager-225 selectVnic [\"vmotion\",\"vmk2\"]"), journal);
   }

   /** Adapters with IPv4 off and no IPv4 gateway type. */
   @Test
   void addVnicsWithoutAnIpv4GatewayType() throws Exception {
      long before = journalSize();

      // IPv4 off with a null gateway type: the adapter is still added, with dhcp false and an IPv6
      // config.
      HttpResponse<String> added = mutate("apply", DVPG, H5 + "dvportgroup.addvnics.DvpgAddVnicsSpec",
            "{'switchUuid': '" + UUID + "', 'portgroupKey': 'dvportgroup-229', 'mtu': 1500,"
            + " 'netStackInstanceKey': 'defaultTcpipStack', 'ipSettingsSpec': {'ipv4Enabled': false,"
            + " 'defaultGatewayType': null, 'ipv6Enabled': true, 'dhcpV6Enabled': true},"
            + " 'vnicIpSpecs': [{'hostRef': '" + HOST + "'}]}");

      assertEquals(200, added.statusCode(), added.body());
      assertTrue(journalSince(before).contains(NETWORK_SYSTEM + "addVirtualNic [\"\",{\"ip\":{\"dhcp\":false,"
            + "\"ipV6Config\""), journalSince(before));
   }

   /** A gateway for the TCP/IP stack of a host that has no route configuration yet (host-46 of 046). */
   @Test
   void addVnicsSetsTheGatewayOfAHostWithoutRoutes() throws Exception {
      long before = journalSize();

      // DHCP on IPv4 with a netStack gateway, for host-46.
      HttpResponse<String> added = mutate("apply", DVPG, H5 + "dvportgroup.addvnics.DvpgAddVnicsSpec",
            "{'switchUuid': '" + UUID + "', 'portgroupKey': 'dvportgroup-229', 'mtu': 1500,"
            + " 'netStackInstanceKey': 'defaultTcpipStack', 'ipSettingsSpec': {'ipv4Enabled': true,"
            + " 'dhcpEnabled': true, 'defaultGatewayType': 'netStack', 'defaultGateway': '198.51.100.1'},"
            + " 'vnicIpSpecs': [{'hostRef': '" + id("HostSystem:host-46") + "'}]}");

      assertEquals(200, added.statusCode(), added.body());
      // The gateway goes to updateIpRouteConfig on host-46's network system.
      assertTrue(journalSince(before).contains("HostNetworkSystem:networkSystem-46 updateIpRouteConfig"
            + " [{\"defaultGateway\":\"198.51.100.1\"}]"), journalSince(before));
   }

   @Test
   void migratesVirtualMachineNetworking() throws Exception {
      long before = journalSize();
      String spec = H5 + "vm.migrate.specs.MigrateVmNetworkingDragAndDropSpec";
      // Machines listed with the port group as source network; vm-226 is the first.
      JsonNode listed = properties(NETWORK, "migratevms:vmsNetworkProperties", "{'_type': '"
            + H5 + "vm.migrate.specs.MigrateVmPropertySpec', 'sourceNetworkRef': '" + DVPG + "'}");

      // Moves vm-226 from the port group to the standard network.
      HttpResponse<String> migrated = mutate("apply", NETWORK, spec, "{'vmIds': ['" + VM + "'],"
            + " 'sourceNetworkId': '" + DVPG + "', 'destinationNetworkId': '" + NETWORK + "'}");
      // Source and destination swapped: vm-226 is not on that source, and the answer says none can
      // be migrated.
      HttpResponse<String> notOnSource = mutate("apply", NETWORK, spec, "{'vmIds': ['" + VM + "'],"
            + " 'sourceNetworkId': '" + NETWORK + "', 'destinationNetworkId': '" + DVPG + "'}");

      assertEquals(VM, listed.at("/migratevms:vmsNetworkProperties/vmListItems/0/vmId").asText(),
            listed.toString());
      assertEquals(200, migrated.statusCode(), migrated.body());
      assertTrue(notOnSource.body().contains("No virtual machines can be migrated"), notOnSource.body());
      // The reconfigure must carry a NetworkBackingInfo naming VM Network.
      assertTrue(journalSince(before).contains("VirtualMachine:vm-226 reconfigure")
            && journalSince(before).contains("\"backing\":{\"_type\":\"vim.vm.device.VirtualEthernetCard.NetworkBackingInfo\","
            + "\"deviceName\":\"VM Network\"}"), journalSince(before));
   }

   /** The standard networks of a host and the number of its machines on each (022's switch diagram). */
   @Test
   void countsTheMachinesOfStandardNetworks() throws Exception {
      // Exactly one standard network, VM Network, with one machine on it.
      JsonNode networks = properties(HOST, "standardNetworkSpec", null).get("standardNetworkSpec");

      assertEquals(1, networks.size(), networks.toString());
      assertEquals("VM Network", networks.at("/0/name").asText(), networks.toString());
      assertEquals(1, networks.at("/0/vmCount").asInt(), networks.toString());
   }

   /** A network that names no IP pool has none (022's port group provider over 025's IpPoolUtil). */
   @Test
   void readsNoIpPoolOfANetworkWithoutOne() throws Exception {
      HttpResponse<String> pool = TestServer.send(_browser, _server, "GET", "/data/properties/" + NETWORK
            + "?properties=ipPool", null);

      assertEquals(200, pool.statusCode(), pool.body());
      // path() gives a missing node rather than null for an absent key, so this check cannot
      // throw.
      assertTrue(JSON.readTree(pool.body()).get("properties").path("ipPool").isMissingNode(), pool.body());
   }

   /** The kind of a network, as the platform derives it, and its label (038). */
   @Test
   void labelsTheKindOfANetwork() throws Exception {
      // Three networks of different kinds read one at a time.
      JsonNode portGroup = properties(DVPG, "networkType,networkTypeFormatted", null);
      JsonNode uplinks = properties(id("DistributedVirtualPortgroup:dvportgroup-228"), "networkTypeFormatted", null);
      JsonNode standard = properties(NETWORK, "networkTypeFormatted", null);
      // asked for as properties of the union types of 015's expressions
      String unionTypes = TestServer.send(_browser, _server, "POST", "/remoting/dataService/getData", json("[{'querySpec': ["
            + "{'resourceSpec': {'constraint': {'_type': 'com.vmware.vise.data.query.ObjectIdentityConstraint', 'target': '"
            + DVPG + "'}, 'propertySpecs': [{'type': 'AnyNetwork', 'propertyNames': ['name', 'networkTypeFormatted']}]}},"
            + "{'resourceSpec': {'constraint': {'_type': 'com.vmware.vise.data.query.ObjectIdentityConstraint', 'target': '"
            + NETWORK + "'}, 'propertySpecs': [{'type': 'HostNetwork', 'propertyNames': ['networkTypeFormatted']}]}}]}]"),
            "Content-Type", "application/json").body();

      // Both union types give the same values as the direct reads below.
      assertTrue(unionTypes.contains("\"propertyName\":\"name\",\"value\":\"DPortGroup-NET\"")
            && unionTypes.contains("\"propertyName\":\"networkTypeFormatted\",\"value\":\"Distributed port group\"")
            && unionTypes.contains("\"propertyName\":\"networkTypeFormatted\",\"value\":\"Standard network\""),
            unionTypes);
      // The port group's networkType is 2, and its formatted label is Distributed port group.
      assertEquals(2, portGroup.get("networkType").asInt(), portGroup.toString());
      assertEquals("Distributed port group", portGroup.get("networkTypeFormatted").asText());
      assertEquals("Uplink port group", uplinks.get("networkTypeFormatted").asText(), uplinks.toString());
      assertEquals("Standard network", standard.get("networkTypeFormatted").asText(), standard.toString());
   }

   /** The list labels of a port group on a private VLAN whose type is not given (stubs/inventory/038_network.json). */
   @Test
   void dvpgListLabelsAPrivateVlanPortGroup() throws Exception {
      JsonNode labels = properties(id("DistributedVirtualPortgroup:dvportgroup-238"),
            "portgroupVlanLabelDerived,portBindingLabelDerived", null);

      // With no VLAN type given, the VLAN label is --.
      assertEquals("--", labels.path("portgroupVlanLabelDerived").asText(), labels.toString());
      assertEquals("Static binding", labels.path("portBindingLabelDerived").asText(), labels.toString());
   }

   /** A host whose name was not read is left out of the vnic table of the add-host wizard. */
   @Test
   void leavesAHostWithoutANameOutOfTheVnicTable() {
      // Models built by hand and passed to the parser, with no server involved.
      DvsHostVnicModel named = new DvsHostVnicModel();
      named.provider = new ManagedObjectReference("HostSystem", "host-225", GUID);
      named.name = "esx-net.example.test";
      DvsHostVnicModel unnamed = new DvsHostVnicModel();
      // The second host has a provider but no name.
      unnamed.provider = new ManagedObjectReference("HostSystem", "host-226", GUID);

      // true and the switch UUID are passed as given; only hostsItems is read.
      DvsAddManageHostVnicHostData[] hosts =
            DvsAddHostVnicParser.parseHostVnics(Arrays.asList(named, unnamed), true, UUID).hostsItems;

      assertEquals(1, hosts.length);
      assertEquals("esx-net.example.test", hosts[0].name);
   }

   /** The entries of a zip archive in base64, by name. */
   private static Map<String, String> entries(String archive) throws Exception {
      // Decodes the base64 text, then reads each entry whole as UTF-8, keyed by entry name; a
      // repeated name keeps the last entry.
      Map<String, String> entries = new HashMap<>();
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(archive)))) {
         for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
         }
      }
      return entries;
   }

   /** @param parameter the parameter as JSON (' for "), null for none */
   private static JsonNode properties(String id, String names, String parameter) throws Exception {
      // names is URL-encoded, as it may hold commas.
      String path = "/data/properties/" + id + "?properties=" + URLEncoder.encode(names, StandardCharsets.UTF_8);
      // The whole names string becomes the propertyName of the single parameter entry, so every
      // call here with a parameter names one property.
      if (parameter != null) {
         path += "&parameters=" + URLEncoder.encode(json("[{'propertyName': '" + names + "', 'parameter': "
               + parameter + "}]"), StandardCharsets.UTF_8);
      }
      HttpResponse<String> response = TestServer.send(_browser, _server, "GET", path, null);
      // Any status other than 200 fails with the body; the returned node is null if the answer has
      // no properties field.
      assertEquals(200, response.statusCode(), response.body());
      return JSON.readTree(response.body()).get("properties");
   }

   /** @param spec the spec as JSON (' for ") */
   private static HttpResponse<String> mutate(String operation, String target, String specClass, String spec)
         throws Exception {
      // The spec class is URL-encoded because binding class names contain $; the target is left
      // out when null, as for add.
      return TestServer.send(_browser, _server, "POST", "/mutation/" + operation + "?spec="
            + URLEncoder.encode(specClass, StandardCharsets.UTF_8)
            + (target != null ? "&target=" + URLEncoder.encode(target, StandardCharsets.UTF_8) : ""),
            json(spec), "Content-Type", "application/json");
   }

   private static String json(String text) {
      // Every single quote is replaced, so no value in a spec can hold an apostrophe.
      return text.replace('\'', '"');
   }

   private static long journalSize() throws Exception {
      // A journal that does not exist yet counts as offset 0.
      return Files.exists(_journal) ? Files.size(_journal) : 0;
   }

   private static String journalSince(long size) throws Exception {
      // The whole journal is read and the text past the offset returned; checks use contains, so
      // entry order is free.
      return new String(Files.readAllBytes(_journal), StandardCharsets.UTF_8).substring((int) size);
   }

   private static String id(String object) {
      // For example, id("Folder:group-n221") gives urn:vmomi:Folder:group-n221: followed by GUID.
      return "urn:vmomi:" + object + ":" + GUID;
   }

   /** Shares set on a machine's adapter while no level is chosen: the level stays unset. */
   @Test
   void setsVmAdapterSharesWithoutALevel() throws Exception {
      long before = journalSize();

      // sharesValue 50 with no sharesLevel: the journal shows shares 50 and reservation 10 in the
      // adapter's allocation.
      HttpResponse<String> applied = mutate("apply", DVS, H5 + "dvs.resmgmt.nrp.model.DvsVmVnicResourceSettingsSpec",
            "{'sharesValue': 50, 'reservation': 10, 'limit': -1, 'vnicSpecs': [{'vmRef': '" + VM + "',"
            + " 'deviceEditingAllowed': true, 'networkAdapters': [{'_type':"
            + " 'com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3', 'key': 4000}]}]}");

      assertEquals(200, applied.statusCode(), applied.body());
      assertTrue(journalSince(before).contains("VirtualMachine:vm-226 reconfigure [{\"deviceChange\":[{\"operation\":"
            + "\"edit\",\"device\":{\"_type\":\"vim.vm.device.VirtualVmxnet3\",\"key\":4000,\"resourceAllocation\":"
            + "{\"reservation\":10,\"share\":{\"shares\":50}"), journalSince(before));
   }

   /** The traffic filter of an uplink port, whose port group sets no override flag. */
   @Test
   void readsTheTrafficFilterOfAnUplinkPort() throws Exception {
      JsonNode filter = properties(DVS, "dvsport:portTrafficFilterData",
            "{'portgroupKey': 'dvportgroup-228', 'portId': '0'}");

      // asBoolean(true) returns true for a missing or non-boolean field, so only an explicit false
      // passes.
      assertEquals(false, filter.at("/dvsport:portTrafficFilterData/isTrafficRulesetOverrideEnabled").asBoolean(true),
            filter.toString());
   }
}
