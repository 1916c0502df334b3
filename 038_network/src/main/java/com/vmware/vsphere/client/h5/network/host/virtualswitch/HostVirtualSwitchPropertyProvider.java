/*
 * Answers host-scoped queries in the "virtualswitch" property namespace: lists of a host's
 * switches, properties, policies and edit-dialog data for one switch, port group details, and the
 * port groups of one vSwitch. Most methods fetch a bound data model for the host through the
 * QueryBindingService and pass it to a parser class. The switch-list methods build HostSwitchItem
 * arrays here instead. For distributed (proxy) switches, the DVS UUIDs on the host are checked
 * against the UUIDs of DVSs the data model can reach. Specs for the unreachable ones come from one
 * parameterised "dvsesByUuids" query and supply fallback references and issue flags. Calls share
 * no state beyond the three injected query services.
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.h5.network.host.portgroup.PortGroupParser;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.DvsUuidData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.EditStandardSwitchData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.EditStandardSwitchDialogData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostSwitchIssueType;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostSwitchItem;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostSwitchItemsData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostSwitchType;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostVirtualStandardSwitchData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostVirtualSwitchData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostVirtualSwitchPoliciesData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostVirtualSwitchPortGroupData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.PortGroupItem;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.StandardSwitchPropertiesData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.spec.VirtualSwitchIdSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.modules.api.network.ProxySwitchSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data provider for all vSwitch related properties.
 */
public class HostVirtualSwitchPropertyProvider implements PropertyProviderBean {
   private static final Log _logger =
         LogFactory.getLog(HostVirtualSwitchPropertyProvider.class);

   /**
    * Parameterised property asked for in retrieveMissingProxySwitches, with the array of unmatched
    * DVS UUIDs as its argument; the result is cast to ProxySwitchSpec[].
    */
   private static final String DVS_BY_UUIDS_PROPERTY = "dvsesByUuids";
   /**
    * Host property path read directly through the QueryExecutor in getPortGroups; its value is
    * cast to PortGroup[].
    */
   private static final String HOST_PORT_GROUPS = "config.network.portgroup";

   /**
    * Used to fetch the annotated data models for a host; set once by the constructor and never
    * reassigned.
    */
   private QueryBindingService _queryBindingService;
   /**
    * Used both for the plain port group property read and, with the spec builder, for the
    * parameterised DVS-by-UUID request.
    */
   private QueryExecutor _queryExecutor;
   private QuerySpecBuilder _querySpecBuilder;

   /**
    * All three services are required by the methods below; none is null-checked here, so a null
    * argument only fails when a method that uses it is called.
    */
   public HostVirtualSwitchPropertyProvider(
         QueryBindingService queryBindingService, QueryExecutor queryExecutor,
         QuerySpecBuilder querySpecBuilder) {
      _queryBindingService = queryBindingService;
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   /**
    * Retrieves data about the proxy and standard switches of a host.
    *
    * @param hostMor
    *           The subject Host reference
    * @return Returns {@link HostSwitchItemsData} with data for both Proxy and
    *         Standard switches.
    */
   @ModelMetadata(type = "HostSystem",
         propertyNamespace = "virtualswitch", property = "proxyAndStandardSwitches")
   public HostSwitchItemsData getProxyAndStandardSwitches(ManagedObjectReference hostMor) {
      // Passing false leaves opaque switches out; proxy and standard switches are still both
      // included.
      return getHostSwitchItemsData(hostMor, false);
   }

   /**
    * Retrieves data about virtual standard switches
    *
    * @param hostMor
    *           host reference
    * @return data about virtual standard switches
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "virtualswitch",
         property = "virtualStandardSwitches")
   public HostSwitchItemsData getVirtualStandardSwitches(ManagedObjectReference hostMor) {
      // Only the standard-switch part of the host data is bound here, so no DVS lookup or issue
      // detection happens on this path.
      HostVirtualStandardSwitchData data =
            _queryBindingService.prepare(HostVirtualStandardSwitchData.class).fetch(hostMor);
      // A missing model yields an empty result object rather than null, so callers can always read
      // switchItems.
      if (data == null) {
         return HostSwitchItemsData.newEmptyInstance();
      }

      // Null array entries are skipped inside the helper, so the result may be shorter than
      // data.standardSwitches.
      List<HostSwitchItem> standardSwitchItems =
            getHostVirtualStandardSwitchItems(data.standardSwitches);

      HostSwitchItemsData result = new HostSwitchItemsData();
      result.switchItems = standardSwitchItems.toArray(new HostSwitchItem[standardSwitchItems.size()]);
      return result;
   }

   /**
    * Retrieves data about all the virtual switches of a host.
    *
    * @param hostMor
    *           The subject Host reference
    * @return Returns {@link HostSwitchItemsData} with data for all the vSwitches
    *         (Proxy, Standard and Opaque).
    */
   @ModelMetadata(type = "HostSystem",
         propertyNamespace = "virtualswitch", property = "allVirtualSwitches")
   public HostSwitchItemsData getAllVirtualSwitches(ManagedObjectReference hostMor) {
      // Same assembly as getProxyAndStandardSwitches, with opaque switches appended at the end of
      // the list.
      return getHostSwitchItemsData(hostMor, true);
   }

   /**
    * Retrieves the properties view data of a virtual switch.
    *
    * @param hostMor
    *           The subject Host reference
    * @param switchIdSpec
    *           The subject vSwitch/ProxySwitch id and type
    * @return Returns {@link StandardSwitchPropertiesData}
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "virtualswitch",
         property = "propertiesViewData")
   public StandardSwitchPropertiesData getPropertiesViewData(
         ManagedObjectReference hostMor, VirtualSwitchIdSpec switchIdSpec) {
      // Validate.notNull throws IllegalArgumentException for a null spec before any query is
      // issued; the host reference itself is not checked.
      Validate.notNull(switchIdSpec);
      // The fetched model is handed to the parser as is, including when it is null.
      HostVirtualStandardSwitchData data =
            _queryBindingService.prepare(HostVirtualStandardSwitchData.class).fetch(hostMor);

      return HostVirtualSwitchParser.getPropertiesViewData(data, switchIdSpec);
   }

   /**
    * Retrieves the policies view data of a virtual switch.
    *
    * @param hostMor
    *           The subject Host reference
    * @param switchIdSpec
    *           The subject vSwitch id and type
    * @return Returns {@link HostNetworkDetailsData.PortPolicy}
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "virtualswitch",
         property = "policiesViewData")
   public HostNetworkDetailsData.PortPolicy getPoliciesViewData(
         ManagedObjectReference hostMor, VirtualSwitchIdSpec switchIdSpec) {
      // Same guard as the other per-switch views; the policies model is a separate binding from
      // the standard-switch model.
      Validate.notNull(switchIdSpec);
      HostVirtualSwitchPoliciesData data =
            _queryBindingService.prepare(HostVirtualSwitchPoliciesData.class).fetch(hostMor);

      return HostVirtualSwitchParser.getPoliciesViewData(data, switchIdSpec);
   }

   /**
    * Retrieves vSwitch edit dialog data.
    *
    * @param hostMor
    *           The subject Host reference
    * @param switchIdSpec
    *           The subject vSwitch data
    * @return Returns {@link EditStandardSwitchDialogData} object
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "virtualswitch",
         property = "editDialogData")
   public EditStandardSwitchDialogData getEditDialogData(
         ManagedObjectReference hostMor, VirtualSwitchIdSpec switchIdSpec) {
      // The edit dialog reads its own EditStandardSwitchData binding, so its fields can differ
      // from those used by the properties view.
      Validate.notNull(switchIdSpec);
      EditStandardSwitchData data =
            _queryBindingService.prepare(EditStandardSwitchData.class).fetch(hostMor);

      return HostVirtualSwitchParser.getEditDialogData(data, switchIdSpec);
   }

   /**
    * Builds the switch list in a fixed order: distributed (proxy) switches first, then standard,
    * then optionally opaque. Example: a host with one proxy switch, two standard and one opaque
    * switch gives 4 items for allVirtualSwitches and 3 for proxyAndStandardSwitches.
    */
   private HostSwitchItemsData getHostSwitchItemsData(
         ManagedObjectReference hostMor, boolean includeOpaqueSwitches) {
      HostVirtualSwitchData data =
            _queryBindingService.prepare(HostVirtualSwitchData.class).fetch(hostMor);
      if (data == null) {
         return HostSwitchItemsData.newEmptyInstance();
      }

      ArrayList<HostSwitchItem> hostSwitchItems = new ArrayList<HostSwitchItem>();
      // getHostProxySwitchItems iterates data.proxySwitches without its own null check, so the
      // guard must stay here.
      if (data.proxySwitches != null) {
         hostSwitchItems.addAll(getHostProxySwitchItems(data, hostMor));
      }

      // A null standardSwitches array is handled inside the helper and contributes nothing.
      hostSwitchItems.addAll(getHostVirtualStandardSwitchItems(data.standardSwitches));

      if (includeOpaqueSwitches) {
         hostSwitchItems.addAll(getHostOpaqueSwitchItems(data.opaqueSwitches));
      }

      HostSwitchItemsData result = new HostSwitchItemsData();
      result.switchItems =
            hostSwitchItems.toArray(new HostSwitchItem[hostSwitchItems.size()]);
      return result;

   }

   /**
    * Maps each non-null standard switch to an item carrying key, name, MTU and type; issueType is
    * always None because no issue detection runs for standard switches. A null array gives an
    * empty list.
    */
   private List<HostSwitchItem> getHostVirtualStandardSwitchItems(
         VirtualSwitch[] standardSwitches) {
      ArrayList<HostSwitchItem> hostSwitchItems = new ArrayList<HostSwitchItem>();
      if (standardSwitches != null) {
         for (VirtualSwitch vswitch : standardSwitches) {
            if (vswitch != null) {
               HostSwitchItem switchItem = new HostSwitchItem();
               switchItem.key = vswitch.key;
               switchItem.name = vswitch.name;
               switchItem.type = HostSwitchType.StandardSwitch;
               switchItem.issueType = HostSwitchIssueType.None;
               switchItem.mtu = vswitch.mtu;
               hostSwitchItems.add(switchItem);
            }
         }
      }
      return hostSwitchItems;
   }

   /**
    * ArrayUtils.isEmpty treats both a null and a zero-length array as empty. Only key, name and
    * type are assigned here, so the other item fields stay at their defaults.
    */
   private List<HostSwitchItem> getHostOpaqueSwitchItems(
         OpaqueSwitch[] opaqueSwitches) {
      ArrayList<HostSwitchItem> switchItems = new ArrayList<HostSwitchItem>();
      if (!ArrayUtils.isEmpty(opaqueSwitches)) {
         for (OpaqueSwitch ovs : opaqueSwitches) {
            if (ovs != null) {
               HostSwitchItem switchItem = new HostSwitchItem();
               switchItem.key = ovs.key;

               // Decode the opaque switch name
               switchItem.name = MixedUtil.unescapeVimEntityNameSpecialChars(ovs.name);
               switchItem.type = HostSwitchType.OpaqueSwitch;

               switchItems.add(switchItem);
            }
         }
      }
      return switchItems;
   }

   /**
    * Requires data.proxySwitches to be non-null. Builds two UUID lookups first: references of
    * reachable DVSs, and specs fetched for unreachable ones. Each proxy switch is then resolved
    * against them in that order.
    */
   @SuppressWarnings("deprecation")
   private List<HostSwitchItem> getHostProxySwitchItems(
         HostVirtualSwitchData data, ManagedObjectReference hostMor) {
      List<HostSwitchItem> result = new ArrayList<HostSwitchItem>();
      // Retrieve the dvs references that have already proxy switches attached
      Map<String, ManagedObjectReference> dvsUuidToMor = extractDvsRefs(data);

      // Missing dvs refs for proxy switches
      Map<String, ProxySwitchSpec> uuidToMissingDvsSpecMap =
            getUuidToMissingDvsSpecMap(hostMor, data);

      // Null entries are skipped here, but each non-null one yields exactly one item, even when no
      // DVS reference is found.
      for (HostProxySwitch proxySwitch : data.proxySwitches) {
         if (proxySwitch != null) {
            HostSwitchItem switchItem = new HostSwitchItem();
            switchItem.key = proxySwitch.key;
            switchItem.dvsUuid = proxySwitch.dvsUuid;

            // Decode DvsName to be displayed in the UI
            switchItem.name =
                  MixedUtil.unescapeVimEntityNameSpecialChars(proxySwitch.dvsName);

            switchItem.type = HostSwitchType.DistributedSwitch;
            // Boolean.TRUE.equals maps a null nsxtEnabled to false instead of throwing on
            // unboxing.
            switchItem.isNsxSwitch = Boolean.TRUE.equals(proxySwitch.nsxtEnabled);

            // Try to get the proxy switch dvs reference.
            // Get it either from the already existing proxy switches,
            // or from the proxySwitch info
            ManagedObjectReference dvsRef = dvsUuidToMor.get(proxySwitch.dvsUuid);
            // Fallback for a proxy switch whose DVS is not among the reachable ones. If the spec
            // is also absent, for example because the UUID query failed, dvsRef stays null.
            if (dvsRef == null) {
               ProxySwitchSpec spec = uuidToMissingDvsSpecMap.get(proxySwitch.dvsUuid);
               if (spec != null) {
                  dvsRef = spec.dvsRef;
               }
            }

            switchItem.dvsRef = dvsRef;

            // Issue detection runs after dvsRef is set; it may also set isDvsDetached, isGhost and
            // overwrite dvsUuid with the same value.
            populateIssueData(switchItem, proxySwitch, uuidToMissingDvsSpecMap,
                  data.hostName);
            result.add(switchItem);
         }
      }
      return result;
   }

   /**
    * Retrieves port group data for the port group Properties view tab.
    *
    * @param hostMor
    *           The subject Host reference
    * @param portGroupKey
    *           The subject port group key
    * @return Returns {@link HostNetworkDetailsData} with data for port group
    * Properties view tab
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "virtualswitch",
         property = "portGroupPropertyViewData")
   public HostNetworkDetailsData getHostPortGroupPropertyViewData(
         ManagedObjectReference hostMor, String portGroupKey) {
      // Only the key is validated; the fetched port group model goes to the parser even when null.
      Validate.notNull(portGroupKey);
      HostVirtualSwitchPortGroupData portGroupsData =
            _queryBindingService.prepare(HostVirtualSwitchPortGroupData.class).fetch(hostMor);
      return PortGroupParser.getPortGroupDetails(portGroupsData, portGroupKey);
   }


   /**
    * Same as the key-based lookup, but the parser matches the port group by name; a null name is
    * rejected by Validate.notNull.
    */
   @ModelMetadata(type = "HostSystem", propertyNamespace = "virtualswitch",
      property = "portGroupPropertyViewDataByName")
   public HostNetworkDetailsData getPortGroupPropertyViewDataByName(
      ManagedObjectReference hostMor, String portGroupName) {
      Validate.notNull(portGroupName);
      HostVirtualSwitchPortGroupData portGroupsData =
         _queryBindingService.prepare(HostVirtualSwitchPortGroupData.class).fetch(hostMor);
      return PortGroupParser.getPortGroupDetailsByName(portGroupsData, portGroupName);
   }

   /**
    * Retrieve data to be displayed in the vSwitch's port group subtab. The
    * portgroups are sorted by name and contain information about the number of
    * ports and the pnics used for the given port group.
    *
    * @param hostMor
    *           The subject Host reference
    * @param vswitch
    *           the subject vswitch defined by its key or name
    * @return array of {@link PortGroupItem} entities, one for each port group
    *         used by the specified vswitch sorted by name.
    * @throws Exception
    */
   @SuppressWarnings({"deprecation", "restriction"})
   @ModelMetadata(type = "HostSystem", propertyNamespace = "virtualswitch",
         property = "portGroups")
   public PortGroupItem[] getPortGroups(ManagedObjectReference hostMor, String vswitch)
         throws Exception {
      // Port groups are matched by exact, case-sensitive equality of the given string with each
      // port group's vswitch field. A null vswitch or a null property value gives an empty array
      // rather than an error.
      List<PortGroupItem> portGroupItems = new ArrayList<PortGroupItem>();
      PortGroup[] portGroups =
            (PortGroup[]) _queryExecutor.getProperty(hostMor, HOST_PORT_GROUPS);
      if (portGroups != null && vswitch != null) {
         for (PortGroup portGroup : portGroups) {
            if (vswitch.equals(portGroup.vswitch)) {
               PortGroupItem portGroupItem = new PortGroupItem();
               portGroupItem.portgroupName = portGroup.spec.name;
               portGroupItem.vlanId = portGroup.spec.vlanId;
               portGroupItem.portgroupKey = portGroup.key;
               // When the array is null, activePorts is not assigned and keeps the item's default.
               if (portGroup.port != null) { // The "port" array may be null
                  portGroupItem.activePorts = portGroup.port.length;
               }
               // Active NICs are listed before standby NICs in one comma-separated string.
               // Example: active ["vmnic0","vmnic1"] and standby ["vmnic2"] give "vmnic0, vmnic1,
               // vmnic2". With no teaming or NIC order the result is an empty string.
               StringBuilder uplinks = new StringBuilder();
               if (portGroup.computedPolicy.nicTeaming != null
                     && portGroup.computedPolicy.nicTeaming.nicOrder != null) {
                  NetworkPolicy.NicOrderPolicy nicOrder =
                        portGroup.computedPolicy.nicTeaming.nicOrder;
                  if (nicOrder.activeNic != null) {
                     for (String activeNic : nicOrder.activeNic) {
                        // The separator depends on the builder's length, not the loop index, so
                        // the first standby NIC gets a comma only if some active NIC was already
                        // written.
                        if (uplinks.length() > 0) {
                           uplinks.append(", ");
                        }
                        uplinks.append(activeNic);
                     }
                  }
                  if (nicOrder.standbyNic != null) {
                     for (String standbyNic : nicOrder.standbyNic) {
                        if (uplinks.length() > 0) {
                           uplinks.append(", ");
                        }
                        uplinks.append(standbyNic);
                     }
                  }
               }
               portGroupItem.uplinks = uplinks.toString();

               portGroupItems.add(portGroupItem);
            }
         }
      }

      // Null names sort first; the rest use String.compareTo, which is case-sensitive. Example:
      // "VM Network" sorts before "vMotion" because 'V' is below 'v', and both sort after a
      // null-named group.
      Collections.sort(portGroupItems, new Comparator<PortGroupItem>() {
         @Override
         public int compare(PortGroupItem item1, PortGroupItem item2) {
            if (item1.portgroupName == null && item2.portgroupName == null) {
               return 0;
            } else if (item1.portgroupName == null) {
               return -1;
            } else if (item2.portgroupName == null) {
               return 1;
            }

            return item1.portgroupName.compareTo(item2.portgroupName);
         }
      });

      return portGroupItems.toArray(new PortGroupItem[portGroupItems.size()]);
   }

   /**
    * Three steps: find host DVS UUIDs absent from the reachable set, fetch their specs in one
    * query, and index the specs by UUID. The returned map is never null; it is empty when nothing
    * is missing or the query fails.
    */
   private Map<String, ProxySwitchSpec> getUuidToMissingDvsSpecMap(
         ManagedObjectReference hostMor, HostVirtualSwitchData data) {

      String[] missingDvsUuids = extractMissingDvsUuids(data);

      // Get the actual ProxySwitchSpecs of the non-existing DVSs (UUIDs).
      ProxySwitchSpec[] missingProxySwitches =
            retrieveMissingProxySwitches(hostMor, missingDvsUuids);
      return createUuidToMissingDvsSpecMap(missingProxySwitches);
   }

   private ProxySwitchSpec[] retrieveMissingProxySwitches(
         ManagedObjectReference hostMor, String[] missingDvsUuids) {
      // An empty UUID list skips the remote request entirely; the null return becomes an empty map
      // downstream.
      if (ArrayUtils.isEmpty(missingDvsUuids)) {
         return null;
      }

      ProxySwitchSpec[] missingProxySwitches = null;
      // A failure is logged and swallowed, so the switch list still loads, just without detached,
      // ghost or privilege information for unresolved switches.
      try {
         missingProxySwitches = (ProxySwitchSpec[]) NetworkUtil.requestPropertyWithParam(
               _queryExecutor, _querySpecBuilder, hostMor, DVS_BY_UUIDS_PROPERTY,
               missingDvsUuids);
      } catch (Exception ex) {
         _logger.error("Failed to load dvsesByUuid property: " + ex.getMessage(), ex);
      }

      return missingProxySwitches;
   }

   /**
    * A UUID counts as missing when a proxy switch carries a non-empty UUID not among the reachable
    * DVS UUIDs. Example: reachable {A} and proxy UUIDs A, B and "" give ["B"]. A list is used, so
    * two proxy switches sharing one missing UUID add it twice.
    */
   private String[] extractMissingDvsUuids(HostVirtualSwitchData data) {
      // Extract a list of all proxySwitches that have non-existing DVSs (UUIDs).
      // This will include non-existing DVSs and ghost proxySwitches
      List<String> missingUuids = new ArrayList<String>();
      // Set of non-empty UUIDs from the bound DVS data, used only for the membership test below.
      Set<String> existingUuids = new HashSet<String>();
      // Pre-process DVS UUIDs of DVS that we have access to.
      if (data.dvsUuidData != null) {
         for (DvsUuidData dvsUuidData : data.dvsUuidData) {
            if (dvsUuidData != null && StringUtils.isNotEmpty(dvsUuidData.uuid)) {
               existingUuids.add(dvsUuidData.uuid);
            }
         }
      }

      if (data.proxySwitches != null) {
         // All the DVS Uuids of the proxySwitches that are not among the accessible DVSs
         for (HostProxySwitch proxySwitch : data.proxySwitches) {
            if (StringUtils.isNotEmpty(proxySwitch.dvsUuid)
                  && !existingUuids.contains(proxySwitch.dvsUuid)) {
               missingUuids.add(proxySwitch.dvsUuid);
            }
         }
      }

      return missingUuids.toArray(new String[missingUuids.size()]);
   }

   /**
    * Indexes the bound DVS data by UUID, casting each provider to a ManagedObjectReference.
    * Entries with a null or empty UUID are skipped; if a UUID repeats, the later entry's reference
    * replaces the earlier one.
    */
   private Map<String, ManagedObjectReference> extractDvsRefs(HostVirtualSwitchData data) {
      Map<String, ManagedObjectReference> result =
            new HashMap<String, ManagedObjectReference>();
      if (data.dvsUuidData != null) {
         for (DvsUuidData dvsUuidData : data.dvsUuidData) {
            if (dvsUuidData != null && StringUtils.isNotEmpty(dvsUuidData.uuid)) {
               result.put(dvsUuidData.uuid, (ManagedObjectReference) dvsUuidData.provider);
            }
         }
      }
      return result;
   }

   /**
    * Sets the item's issue from the missing-DVS spec and the pnic list, by precedence: ghost proxy
    * switch gives Alert, then a spec without a DVS reference gives a privileges Warning, then an
    * empty pnic list gives a Warning, otherwise None. Example: a reachable DVS with no pnics gets
    * the pnic warning.
    */
   private void populateIssueData(HostSwitchItem item,
                                  HostProxySwitch proxySwitch,
                                  Map<String, ProxySwitchSpec> uuidToMissingDvsSpecMap,
                                  String hostName) {
      // No issues with the current HostProxySwitch
      if (uuidToMissingDvsSpecMap == null || proxySwitch == null
            || proxySwitch.dvsUuid == null) {
         // The map built by this class is never null, so in practice this branch is reached when
         // the proxy switch or its UUID is null.
         item.issueType = HostSwitchIssueType.None;
         return;
      }

      ProxySwitchSpec missingDvsProxySpec =
            uuidToMissingDvsSpecMap.get(proxySwitch.dvsUuid);
      // Any proxy switch whose UUID had to be looked up is marked detached, even if it ends with
      // issueType None, such as a resolved, non-ghost spec with pnics attached.
      if (missingDvsProxySpec != null) {
         item.isDvsDetached = true;
         item.dvsUuid = proxySwitch.dvsUuid;
      }

      // Check for ghost proxy switch
      if (missingDvsProxySpec != null && missingDvsProxySpec.isGhostProxySwitch) {
         // The host name is passed as an argument to the localized ghost message; the other two
         // messages take none.
         item.issueText = NetworkStringUtil.getString("HostSwitchIssueType.ghostProxySwitchError", hostName);
         item.issueType = HostSwitchIssueType.Alert;
         item.dvsUuid = proxySwitch.dvsUuid;
         item.isGhost = true;
      } else if (arePrivilegesMissing(missingDvsProxySpec)) {
         item.issueText = NetworkStringUtil.getString("HostSwitchIssueType.noPrivilegesOnDvsWarning");
         item.issueType = HostSwitchIssueType.Warning;
      } else if (!arePnicsAttached(proxySwitch)) {
         item.issueText = NetworkStringUtil.getString("HostSwitchIssueType.noHostPnicsAttachedWarning");
         item.issueType = HostSwitchIssueType.Warning;
      } else {
         item.issueType = HostSwitchIssueType.None;
      }
   }

   /**
    * Keys each spec by its own dvsUuid, so a spec is found even if the returned order differs from
    * the requested UUIDs. A repeated UUID keeps the last spec; a null array gives an empty map.
    */
   private HashMap<String, ProxySwitchSpec> createUuidToMissingDvsSpecMap(
         ProxySwitchSpec[] proxySwitches) {
      HashMap<String, ProxySwitchSpec> uuidToMissingDvsSpecMap =
            new HashMap<String, ProxySwitchSpec>();
      if (proxySwitches == null) {
         return uuidToMissingDvsSpecMap;
      }

      for (ProxySwitchSpec missingDvsSpec : proxySwitches) {
         uuidToMissingDvsSpecMap.put(missingDvsSpec.dvsUuid, missingDvsSpec);
      }
      return uuidToMissingDvsSpecMap;
   }

   /**
    * True only when the proxy switch exists and its pnic array is non-null and non-empty; the
    * boxed result is unboxed by the caller's negation.
    */
   private Boolean arePnicsAttached(HostProxySwitch proxySwitch) {
      return proxySwitch != null && !ArrayUtils.isEmpty(proxySwitch.pnic);
   }

   /**
    * A non-ghost spec that came back without a DVS reference is taken as lacking access to that
    * DVS; ghost specs are excluded because they are reported separately as alerts.
    */
   private Boolean arePrivilegesMissing(ProxySwitchSpec proxySpec) {
      return proxySpec != null && proxySpec.dvsRef == null &&
            !proxySpec.isGhostProxySwitch;
   }
}
