/*
 * Converts vSphere host physical NIC data into the models that the adapter views show. The public
 * entry points pick which NICs to include: unclaimed ones, the active, standby and unused ones of
 * a teaming order, or both for failover. Each chosen NIC then goes through
 * createHostPnicDetailsItem. That method finds the NIC's matching PCI device, SR-IOV record, RDMA
 * device and network hint, and formats CDP/LLDP values as display strings through formatValue. All
 * methods are static and hold no state apart from the logger, so callers may invoke them in any
 * order.
 */
package com.vmware.vsphere.client.h5.network.host.pnic;

import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkPolicy.NicOrderPolicy;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PhysicalNic.CdpDeviceCapability;
import com.vmware.vim.binding.vim.host.PhysicalNic.CdpInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic.LinkSpeedDuplex;
import com.vmware.vim.binding.vim.host.PhysicalNic.LldpInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic.NetworkHint;
import com.vmware.vim.binding.vim.host.PhysicalNic.NetworkHint.IpNetwork;
import com.vmware.vim.binding.vim.host.PhysicalNic.NetworkHint.NamedNetwork;
import com.vmware.vim.binding.vim.host.PhysicalNic.ResourcePoolSchedulerDisallowedReason;
import com.vmware.vim.binding.vim.host.RdmaDevice;
import com.vmware.vim.binding.vim.host.RdmaDevice.Capability;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.host.pnic.model.EditHostPnicModel;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicDetailsData;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicItem;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicSwitchData;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicsWithDetailsModel;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.network.host.api.CdpInfoItem;
import com.vmware.vsphere.client.network.host.api.DeviceCapabilitiesItem;
import com.vmware.vsphere.client.network.host.api.HostPnicDetailsItem;
import com.vmware.vsphere.client.network.host.api.LldpInfoItem;
import com.vmware.vsphere.client.network.host.api.RdmaInfo;
import com.vmware.vsphere.client.network.host.api.SriovInfoItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PnicParser {
    private static final Log _logger = LogFactory.getLog(PnicParser.class);

    /**
     * Speed and duplex values of the extra link specification that createEditPnicModel appends to
     * stand for auto-negotiation.
     */
    public static final int AUTO_LINK_SPEED_SPEED = 0;
    public static final boolean AUTO_LINK_SPEED_DUPLEX = false;
    /**
     * Subnets tagged with either of these VLAN ids are listed by getIpNetworkHints as the plain
     * subnet, without a VLAN label.
     */
    public static final int VLAN_NUM_NONE = 0;
    public static final int VLAN_NUM_ALL = 4095;

    /**
     * Passed to NetworkUtil.compareNicDevices when sorting adapter items by device name.
     */
    public static final String PNIC_DEVICE_PREFIX = "vmnic";

    /**
     * Builds the details item for one NIC by copying its own fields and then looking up related
     * records in the arrays of pnicDetailsData. PCI devices are matched by PCI id, hints by device
     * name, SR-IOV by PCI id, and RDMA devices by key. Returns null when either argument is null.
     */
    public static HostPnicDetailsItem createHostPnicDetailsItem(PhysicalNic pnic,
                                                                HostPnicDetailsData pnicDetailsData) {
        if (pnic == null || pnicDetailsData == null) {
            return null;
        }

        HostPnicDetailsItem pnicDetailsItem = new HostPnicDetailsItem();
        // The location text is the localized "pnicDetails.pci" message filled with the NIC's PCI
        // id.
        pnicDetailsItem.location = NetworkStringUtil.getString("pnicDetails.pci",
                pnic.getPci());

        pnicDetailsItem.deviceName = pnic.getDevice();
        pnicDetailsItem.driverName = pnic.getDriver();
        // A NIC counts as connected only when it reports a current link speed; otherwise the
        // actual and configured speed fields stay unset.
        pnicDetailsItem.isConnected = pnic.getLinkSpeed() != null;
        if (pnicDetailsItem.isConnected) {
            pnicDetailsItem.actualSpeed = pnic.getLinkSpeed().getSpeedMb();
            pnicDetailsItem.isActualSpeedFullDuplex = pnic.getLinkSpeed().isDuplex();
            // The configured speed is filled only for a connected NIC whose spec sets an explicit
            // link speed, so a NIC without one leaves configuredSpeed unset.
            if (pnic.getSpec() != null && pnic.getSpec().getLinkSpeed() != null) {
                pnicDetailsItem.configuredSpeed = pnic.getSpec().getLinkSpeed().getSpeedMb();
                pnicDetailsItem.isConfiguredSpeedFullDuplex = pnic.getSpec()
                        .getLinkSpeed().isDuplex();
            }
        }

        // Matching uses the NIC's PCI id; when no PCI devices were supplied, or none match,
        // adapterName stays unset.
        PciDevice pciDevice = getPciDevice(pnic, pnicDetailsData.pciDevices);

        if (pciDevice != null) {
            // adapterName = vendorName deviceName
            pnicDetailsItem.adapterName = String.format("%s %s", //$NON-NLS-1$
                    pciDevice.getVendorName(), pciDevice.getDeviceName());
        }

        // Gets the IPv4, IPv6 and named-network hints for this device as an array, which is empty
        // when there are no hints.
        pnicDetailsItem.networkHints = getNetworkHints(pnic.getDevice(),
                pnicDetailsData.ipV6Enabled, pnicDetailsData.networkHints);

        // Resource-pool scheduler data is copied only when the NIC reports it and
        // NetworkUtil.isPnicAttachedToVss says the NIC is not attached to a standard switch.
        if (pnic.resourcePoolSchedulerAllowed != null
                && !NetworkUtil.isPnicAttachedToVss(pnic, pnicDetailsData.vSwitches)) {
            pnicDetailsItem.resourcePoolSchedulerAllowed = pnic.resourcePoolSchedulerAllowed;
            pnicDetailsItem.resourcePoolSchedulerDisallowedReasons = getResourcePoolSchedulerDisallowedReasons(pnic);
        }

        // CDP and LLDP items are built only when hints were supplied for the host at all.
        // areNetworkHintsRetrieved then becomes true even if this NIC has no hint of its own, in
        // which case both items stay null.
        if (!ArrayUtils.isEmpty(pnicDetailsData.networkHints)) {
            pnicDetailsItem.areNetworkHintsRetrieved = true;
            NetworkHint networkHint = getNetworkHint(pnic.device,
                    pnicDetailsData.networkHints);
            pnicDetailsItem.cdpInfo = getCdpInfoItem(networkHint);
            pnicDetailsItem.lldpInfo = getLldpInfoItem(networkHint);
        }

        // Passing false to assignSriovInfoItem leaves out the active flag and the maximum VF
        // count, which only the edit model needs.
        SriovInfo pnicSriovInfo = NetworkUtil.getSriovByPnic(pnic.pci,
                pnicDetailsData.sriovInfo);
        pnicDetailsItem.sriovInfo = assignSriovInfoItem(pnicSriovInfo, false);

        // Found by the NIC's rdmaDevice key; rdmaData is null when the NIC has no key or no device
        // matches.
        RdmaDevice rdmaDevice = getRdmaDeviceByName(pnic.rdmaDevice,
                pnicDetailsData.rdmaDevices);
        pnicDetailsItem.rdmaData = getRdmaDeviceData(rdmaDevice);

        return pnicDetailsItem;
    }

    /**
     * Retrieves the names of the unclaimed physical adapters assigned to a host with all their details. A
     * physical adapter is unclaimed when it is not bound to any virtual switch on this host.
     */
    public static HostPnicsWithDetailsModel getUnclaimedPhysicalAdaptersWithDetails(
            HostPnicSwitchData pnicSwitchData) {
        // With no switch data or no NICs the model comes back with its lists and map unset, not
        // empty.
        HostPnicsWithDetailsModel hostPnicsWithDetailsModel = new HostPnicsWithDetailsModel();
        if (pnicSwitchData == null
                || ArrayUtils.isEmpty(pnicSwitchData.pnics)) {
            return hostPnicsWithDetailsModel;
        }

        // All three collections are created only past the guard, so in this case callers get empty
        // collections, never null ones.
        hostPnicsWithDetailsModel.unclaimed = new ArrayList<String>();
        hostPnicsWithDetailsModel.pnicDetails = new HashMap<String, HostPnicDetailsItem>();
        hostPnicsWithDetailsModel.unclaimedNetworkOffloadCompatiblePnics = new ArrayList<>();

        for (PhysicalNic pnic : pnicSwitchData.pnics) {
            // A NIC is unclaimed when getVirtualSwitch finds no standard, proxy or opaque switch
            // that lists its key.
            boolean isUnclaimed = getVirtualSwitch(pnic,
                    pnicSwitchData.vSwitches,
                    pnicSwitchData.proxySwitches,
                    pnicSwitchData.opaqueSwitches) == null;

             if (isUnclaimed)
             {
                 hostPnicsWithDetailsModel.unclaimed.add(pnic.device);
                 // An unclaimed NIC with a DPU id is also recorded as network-offload compatible,
                 // in addition to the plain unclaimed list.
                 if (pnic.dpuId != null) {
                     hostPnicsWithDetailsModel.unclaimedNetworkOffloadCompatiblePnics.add(pnic.device);
                 }
                 // Details are keyed by device name, so two NICs sharing a device name would leave
                 // only the later entry.
                 hostPnicsWithDetailsModel.pnicDetails.put(pnic.device,
                         createHostPnicDetailsItem(pnic, pnicSwitchData));
             }
        }

        return hostPnicsWithDetailsModel;
    }


    /**
     * Collect the active, standby and unused NICs for a VSS along with their details.
     *
     * @param pnicDetailsData
     *            Container with data which is needed for the creation of pnic details.
     * @param nicOrder
     *            NicTeamingPolicy to retrieve the nics from.
     * @param vSwitch
     *            Switch for which active or standby NICs are retrieved.
     * @return the model, or null when there are no active, standby or unused NICs
     */
    public static HostPnicsWithDetailsModel getPnicWithDetails(
            HostPnicDetailsData pnicDetailsData, NicOrderPolicy nicOrder, VirtualSwitch vSwitch) {

        List<String> active = null;
        List<String> standby = null;
        List<String> unused = null;

        // The three name lists are read from the teaming order only when there are NICs to resolve
        // them against; otherwise all stay null and the method returns null below.
        if (pnicDetailsData != null
                && org.apache.commons.lang.ArrayUtils.isNotEmpty(pnicDetailsData.pnics)) {
            active = NetworkUtil.getActiveNics(nicOrder);
            standby = NetworkUtil.getStandbyNics(nicOrder);
            unused = NetworkUtil.getUnusedNics(nicOrder, vSwitch, pnicDetailsData.pnics);
        }

        // Returns null rather than an empty model, and getFailOverPnicsWithDetails relies on that
        // to build its own model.
        if (CollectionUtils.isEmpty(active) && CollectionUtils.isEmpty(standby)
                && CollectionUtils.isEmpty(unused)) {
            return null;
        }

        HostPnicsWithDetailsModel pnicsWithDetailsModel = new HostPnicsWithDetailsModel();
        pnicsWithDetailsModel.active = new ArrayList<String>();
        pnicsWithDetailsModel.standby = new ArrayList<String>();
        pnicsWithDetailsModel.unused = new ArrayList<String>();

        pnicsWithDetailsModel.pnicDetails = new HashMap<String, HostPnicDetailsItem>();

        // Each loop keeps the order of the teaming policy and skips names that do not resolve to a
        // host NIC. Such names appear in neither the list nor the details map.
        if (CollectionUtils.isNotEmpty(active)) {
            for (String pnicName : active) {
                PhysicalNic pnic = NetworkUtil.getPnicByName(pnicName, pnicDetailsData.pnics);
                if (pnic != null) {
                    pnicsWithDetailsModel.active.add(pnic.device);
                    pnicsWithDetailsModel.pnicDetails.put(pnic.device,
                            createHostPnicDetailsItem(pnic, pnicDetailsData));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(standby)) {
            for (String pnicName : standby) {
                PhysicalNic pnic = NetworkUtil.getPnicByName(pnicName, pnicDetailsData.pnics);
                if (pnic != null) {
                    pnicsWithDetailsModel.standby.add(pnic.device);
                    pnicsWithDetailsModel.pnicDetails.put(pnic.device,
                            createHostPnicDetailsItem(pnic, pnicDetailsData));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(unused)) {
            for (String pnicName : unused) {
                PhysicalNic pnic = NetworkUtil.getPnicByName(pnicName, pnicDetailsData.pnics);
                if (pnic != null) {
                    pnicsWithDetailsModel.unused.add(pnic.device);
                    pnicsWithDetailsModel.pnicDetails.put(pnic.device,
                            createHostPnicDetailsItem(pnic, pnicDetailsData));
                }
            }
        }

        return pnicsWithDetailsModel;
    }

    /**
     * Collect the active, standby, unused and unclaimed NICs for a VSS along with their details.
     *
     * @return Returns a model which maps bound pnics and unclaimed ones
     */
    public static HostPnicsWithDetailsModel getFailOverPnicsWithDetails(
            HostPnicSwitchData pnicSwitchData, NicOrderPolicy nicOrder,
            VirtualSwitch vSwitch) {

        // HostPnicSwitchData is passed where HostPnicDetailsData is expected, so the same object
        // serves both the teaming lookup and the switch lookup below.
        HostPnicsWithDetailsModel hostPnicsWithDetailsModel = getPnicWithDetails(pnicSwitchData,
                nicOrder, vSwitch);

        // When no NIC is active, standby or unused, a fresh model holds only the details map, and
        // its active, standby and unused lists stay null.
        if (hostPnicsWithDetailsModel == null) {
            hostPnicsWithDetailsModel = new HostPnicsWithDetailsModel();
            hostPnicsWithDetailsModel.pnicDetails = new HashMap<String, HostPnicDetailsItem>();
        }

        // Unclaimed NICs are found against every standard, proxy and opaque switch of the host,
        // not just vSwitch.
        hostPnicsWithDetailsModel.unclaimed = new ArrayList<String>();

        List<PhysicalNic> unclaimedPhysicalNics =
                        getUnclaimedPhysicalAdaptersWithDetails(
                                pnicSwitchData.pnics,
                                pnicSwitchData.vSwitches,
                                pnicSwitchData.proxySwitches,
                                pnicSwitchData.opaqueSwitches
                        );

        List<String> unclaimedNetworkOffloadCompatiblePnics = new ArrayList<>();
        // Each unclaimed NIC adds its device name and details. NICs with a DPU id also go into the
        // offload-compatible list, which replaces any previous value in one step at the end.
        for (PhysicalNic pnic : unclaimedPhysicalNics) {
            hostPnicsWithDetailsModel.unclaimed.add(pnic.device);
            hostPnicsWithDetailsModel.pnicDetails.put(pnic.device,
                    createHostPnicDetailsItem(pnic, pnicSwitchData));
            if (pnic.dpuId != null) {
                unclaimedNetworkOffloadCompatiblePnics.add(pnic.device);
            }
        }
        hostPnicsWithDetailsModel.unclaimedNetworkOffloadCompatiblePnics = unclaimedNetworkOffloadCompatiblePnics;

        return hostPnicsWithDetailsModel;
    }

    /**
     * Returns the NIC's IP and named network hints as one display string. When the device or hints
     * are null, or no hint matches the device, it falls back to the localized
     * "pnicData.noNetworks" text.
     */
    public static String getNetworkHint(String pnicDevice, Boolean ipV6Enabled,
                                        NetworkHint[] networkHints) {
        String networkHint = NetworkStringUtil.getString("pnicData.noNetworks");

        if (pnicDevice != null && networkHints != null) {
            List<String> allNetworkHints = getIpNetworkHints(ipV6Enabled,
                    networkHints, pnicDevice);
            allNetworkHints.addAll(getNamedNetworkHints(networkHints, pnicDevice));

            String hintText = StringUtils.join(allNetworkHints
                            .toArray(new String[allNetworkHints.size()]),
                    ",\n");

            // An empty joined text means no hint matched, so the fallback message is kept.
            if (StringUtils.isNotEmpty(hintText)) {
                networkHint = hintText;
            }
        }
        return networkHint;
    }

    /**
     * Looks up the switch that holds the NIC using the standard, proxy and opaque switch arrays of
     * the host's network info; returns null when either argument is null or no switch lists the
     * NIC.
     */
    public static HostPnicItem.VirtualSwitch getVirtualSwitch(PhysicalNic pnic, NetworkInfo networkInfo) {
        if (pnic != null && networkInfo != null) {
            return getVirtualSwitch(pnic, networkInfo.vswitch, networkInfo.proxySwitch, networkInfo.opaqueSwitch);
        }

        return null;
    }

    /**
     * Sorts the given list in place and returns the same list, or null for a null list.
     */
    public static List<HostPnicItem> sortPnicsByDeviceNumerically(List<HostPnicItem> pnicItems) {
        if (pnicItems == null) {
            return null;
        }

        Collections.sort(pnicItems, new Comparator<HostPnicItem>() {
            @Override
            public int compare(HostPnicItem item1, HostPnicItem item2) {
                // A null item is placed ahead of the item it is compared with.
                if (item1 == null) {
                    return -1;
                }
                if (item2 == null) {
                    return 1;
                }

                // The device comparison itself is done by NetworkUtil.compareNicDevices with the
                // vmnic prefix.
                return NetworkUtil.compareNicDevices(item1.device, item2.device, PNIC_DEVICE_PREFIX);
            }
        });

        return pnicItems;
    }

    /**
     * Builds the edit model from the NIC's PCI id, device name, selectable link specifications,
     * current link speed and SR-IOV data; returns null for a null NIC.
     */
    public static EditHostPnicModel createEditPnicModel(PhysicalNic pnic, SriovInfo sriovInfo) {
        if (pnic == null) {
            return null;
        }

        EditHostPnicModel editHostPnicModel = new EditHostPnicModel();
        editHostPnicModel.pci = pnic.pci;
        editHostPnicModel.name = pnic.device;

        // The selectable list holds the NIC's valid link specifications in their given order,
        // followed by the auto-negotiation entry when that is supported.
        editHostPnicModel.linkSpecification = new ArrayList<PhysicalNic.LinkSpeedDuplex>();

        if (pnic.validLinkSpecification != null) {
            editHostPnicModel.linkSpecification.addAll(Arrays.asList(pnic.validLinkSpecification));
        }

        // Only an explicit TRUE counts, so a null autoNegotiateSupported adds no auto entry.
        if (Boolean.TRUE.equals(pnic.autoNegotiateSupported)) {
            // Add auto-negotiation configuration
            editHostPnicModel.linkSpecification.add(new LinkSpeedDuplex(AUTO_LINK_SPEED_SPEED, AUTO_LINK_SPEED_DUPLEX));

            // With no configured speed, the auto entry just appended, which is the last element,
            // becomes the preselected value. For example, valid specs of 1000 and 10000 full
            // duplex plus auto support give three choices, with the speed-0 entry selected.
            if (pnic.spec.linkSpeed == null) {
                editHostPnicModel.linkSpeed = editHostPnicModel.linkSpecification.get(editHostPnicModel.linkSpecification
                        .size() - 1);
            }
        }

        // A configured speed always overrides the auto preselection. If there is no configured
        // speed and no auto support, linkSpeed stays unset.
        if (pnic.spec.linkSpeed != null) {
            editHostPnicModel.linkSpeed = pnic.spec.linkSpeed;
        }

        editHostPnicModel.sriovInfoItem = assignSriovInfoItem(sriovInfo, true);

        return editHostPnicModel;
    }

    /**
     * Copies SR-IOV capability, enabled state and virtual-function counts into a display item, or
     * returns null when there is no SR-IOV info.
     */
    public static SriovInfoItem assignSriovInfoItem(
            SriovInfo pnicSriovInfo, boolean isEditPnicModel) {
        if (pnicSriovInfo == null) {
            return null;
        }

        SriovInfoItem sriovInfo = new SriovInfoItem();
        sriovInfo.sriovCapable = pnicSriovInfo.sriovCapable;
        sriovInfo.sriovEnabled = pnicSriovInfo.sriovEnabled;
        sriovInfo.numVirtualFunction = pnicSriovInfo.numVirtualFunction;
        sriovInfo.numVirtualFunctionsRequested = pnicSriovInfo.numVirtualFunctionRequested;

        // Only the edit dialog gets the active flag and the maximum supported virtual-function
        // count; the details view calls with false.
        if (isEditPnicModel) {
            sriovInfo.sriovActive = pnicSriovInfo.sriovActive;
            sriovInfo.maxVirtualFunctionSupported = pnicSriovInfo.maxVirtualFunctionSupported;
        }

        return sriovInfo;
    }

    /**
     * Returns the first RDMA device whose key equals rdmaDeviceKey. Returns null for a null key, a
     * null or empty array, or no match.
     */
    private static RdmaDevice getRdmaDeviceByName(String rdmaDeviceKey,
                                                  RdmaDevice[] rdmaDevices) {
        if (rdmaDevices == null || rdmaDevices.length == 0 || rdmaDeviceKey == null) {
            return null;
        }

        for (RdmaDevice rdmaDevice : rdmaDevices) {
            if (rdmaDeviceKey.equals(rdmaDevice.key)) {
                return rdmaDevice;
            }
        }

        return null;
    }

    /**
     * Turns an RDMA device into display data: device and key copied, status derived from the
     * driver, and supported protocols listed. Returns null for a null device.
     */
    private static RdmaInfo getRdmaDeviceData(RdmaDevice rdmaDevice) {
        if (rdmaDevice == null) {
            return null;
        }

        RdmaInfo rdmaInfo = new RdmaInfo();
        rdmaInfo.device = rdmaDevice.device;
        rdmaInfo.key = rdmaDevice.key;

        // Status is the localized "enabled" text whenever a driver is set, and "disabled"
        // otherwise.
        rdmaInfo.status = rdmaDevice.driver != null ?
                NetworkStringUtil.getString("enabled") :
                NetworkStringUtil.getString("disabled");

        if (rdmaDevice.capability != null) {
            Capability capability = rdmaDevice.capability;

            // Protocols are listed in the fixed order RoCE v1, RoCE v2, iWARP, each as a localized
            // name.
            List<String> protocolsList = new ArrayList<>();
            if (capability.roceV1Capable) {
                protocolsList.add(NetworkStringUtil.getString("rdma.device.protocol.rocev1"));
            }

            if (capability.roceV2Capable) {
                protocolsList.add(NetworkStringUtil.getString("rdma.device.protocol.rocev2"));
            }

            if (capability.iWarpCapable) {
                protocolsList.add(NetworkStringUtil.getString("rdma.device.protocol.iwarp"));
            }

            // Joined with ", "; a device with none of the three capabilities gets an empty string.
            // Without a capability object, protocol stays unset.
            rdmaInfo.protocol = StringUtils.join(protocolsList, ", ");
        }

        return rdmaInfo;
    }

    /**
     * Retrieves the unclaimed physical adapters assigned to a host. A physical adapter is unclaimed when it
     * is not bound to any standard, proxy or opaque switch on this host.
     */
    private static List<PhysicalNic> getUnclaimedPhysicalAdaptersWithDetails(
            PhysicalNic[] hostPnics, VirtualSwitch[] standardSwitches, HostProxySwitch[] hostProxySwitches, OpaqueSwitch[] opaqueSwitches) {
        // Returns an empty list for null NICs, otherwise every NIC for which getVirtualSwitch
        // finds no switch, in host order.
        List<PhysicalNic> unclaimedPhysicalNics = new ArrayList<PhysicalNic>();
        if (hostPnics == null) {
            return unclaimedPhysicalNics;
        }
        for (PhysicalNic pnic : hostPnics) {
            HostPnicItem.VirtualSwitch virtualSwitch = getVirtualSwitch(pnic, standardSwitches, hostProxySwitches, opaqueSwitches);
            if (virtualSwitch == null)
            {
                unclaimedPhysicalNics.add(pnic);
            }
        }

        return unclaimedPhysicalNics;
    }

    /**
     * Array form of the hint list that getNetworkHint joins. It returns an empty array instead of
     * the fallback message when the device or hints are null.
     */
    private static String[] getNetworkHints(String pnicDevice, Boolean ipV6Enabled,
                                            NetworkHint[] networkHints) {

        if (pnicDevice != null && networkHints != null) {
            List<String> allNetworkHints = getIpNetworkHints(ipV6Enabled,
                    networkHints, pnicDevice);
            allNetworkHints.addAll(getNamedNetworkHints(networkHints, pnicDevice));

            return allNetworkHints.toArray(new String[allNetworkHints.size()]);
        }

        return new String[0];
    }

    /**
     * Scans every PCI device without stopping, so if several share the NIC's PCI id, the last one
     * is returned; returns null when none match or the array is null.
     */
    private static PciDevice getPciDevice(PhysicalNic pnic, PciDevice[] pciDevices) {
        PciDevice pciDevice = null;
        if (pciDevices != null) {
            // Get the pnic's device
            for (PciDevice pci : pciDevices) {
                if (pnic.getPci().equals(pci.getId())) {
                    pciDevice = pci;
                }
            }
        }
        return pciDevice;
    }

    /**
     * Maps each reason the NIC reports to a localized message, keeping their order; returns an
     * empty array when the NIC reports none.
     */
    private static String[] getResourcePoolSchedulerDisallowedReasons(PhysicalNic pnic) {
        if (pnic.resourcePoolSchedulerDisallowedReason == null) {
            return new String[0];
        }

        List<String> localizedReasons = new ArrayList<String>();
        for (String reason : pnic.resourcePoolSchedulerDisallowedReason) {
            // Reasons arrive as strings and are compared with the enum constant names, so only
            // hardwareUnsupported and userOptOut produce messages.
            if (ResourcePoolSchedulerDisallowedReason.hardwareUnsupported.name()
                    .equals(reason)) {
                localizedReasons.add(NetworkStringUtil
                        .getString("PnicView.resAllocDisallowReason.hardwareUnsupported"));
            } else if (ResourcePoolSchedulerDisallowedReason.userOptOut.name().equals(
                    reason)) {
                localizedReasons.add(NetworkStringUtil
                        .getString("PnicView.resAllocDisallowReason.usrOptOut"));
            } else {
                // An unrecognized reason is only logged and is left out of the result.
                _logger.warn("Unknown resource pool scheduler disallowed reason: " + reason);
            }
        }

        return localizedReasons.toArray(new String[localizedReasons.size()]);
    }

    /**
     * Builds the CDP item from the hint's connected-switch-port data; returns null when there is
     * no hint or no CDP data.
     */
    private static CdpInfoItem getCdpInfoItem(NetworkHint networkHint) {
        if (networkHint == null || networkHint.connectedSwitchPort == null) {
            return null;
        }
        CdpInfo cdpInfo = networkHint.connectedSwitchPort;
        CdpInfoItem cdpInfoItem = new CdpInfoItem();

        // formatValue turns a null field into "", a Boolean into the localized enabled/disabled
        // text, and anything else into its toString, so every field ends up a display string.
        cdpInfoItem.version = formatValue(cdpInfo.cdpVersion);
        cdpInfoItem.timeout = formatValue(cdpInfo.timeout);
        cdpInfoItem.ttl = formatValue(cdpInfo.ttl);
        cdpInfoItem.samples = formatValue(cdpInfo.samples);
        cdpInfoItem.devId = formatValue(cdpInfo.devId);
        cdpInfoItem.address = formatValue(cdpInfo.address);
        cdpInfoItem.portId = formatValue(cdpInfo.portId);
        cdpInfoItem.softwareVersion = formatValue(cdpInfo.softwareVersion);
        cdpInfoItem.hardwarePlatform = formatValue(cdpInfo.hardwarePlatform);
        cdpInfoItem.ipPrefix = formatValue(cdpInfo.ipPrefix);
        cdpInfoItem.ipPrefixLen = formatValue(cdpInfo.ipPrefixLen);
        cdpInfoItem.vlan = formatValue(cdpInfo.vlan);
        cdpInfoItem.fullDuplex = formatValue(cdpInfo.fullDuplex);
        cdpInfoItem.mtu = formatValue(cdpInfo.mtu);
        cdpInfoItem.systemName = formatValue(cdpInfo.systemName);
        cdpInfoItem.systemOID = formatValue(cdpInfo.systemOID);
        cdpInfoItem.mgmtAddr = formatValue(cdpInfo.mgmtAddr);
        cdpInfoItem.location = formatValue(cdpInfo.location);

        // getDeviceCapability never returns null, so the item always carries a capabilities
        // object, possibly with every field unset.
        cdpInfoItem.deviceCapabilities = getDeviceCapability(cdpInfo.deviceCapability);

        return cdpInfoItem;
    }

    /**
     * Builds the LLDP item from the hint's LLDP data; returns null when there is no hint or no
     * LLDP data.
     */
    private static LldpInfoItem getLldpInfoItem(NetworkHint networkHint) {
        if (networkHint == null || networkHint.lldpInfo == null) {
            return null;
        }

        LldpInfo lldpInfo = networkHint.lldpInfo;
        LldpInfoItem lldpInfoItem = new LldpInfoItem();

        lldpInfoItem.chassisId = formatValue(lldpInfo.chassisId);
        lldpInfoItem.portId = formatValue(lldpInfo.portId);
        lldpInfoItem.ttl = formatValue(lldpInfo.timeToLive);

        // The parameter list drops null entries and any value that is a CdpDeviceCapability; that
        // value is shown through deviceCapabilities instead. The list stays null when there are no
        // parameters.
        if (!ArrayUtils.isEmpty(lldpInfo.parameter)) {
            lldpInfoItem.parameter = new ArrayList<KeyAnyValue>();
            for (KeyAnyValue param : lldpInfo.parameter) {
                if (param != null && !(param.getValue() instanceof CdpDeviceCapability)) {
                    lldpInfoItem.parameter.add(param);
                }
            }
        }

        // The capability comes from the first parameter holding a CdpDeviceCapability, or null if
        // none does.
        CdpDeviceCapability deviceCapability = getCdpDeviceCapability(lldpInfo.parameter);
        lldpInfoItem.deviceCapabilities = getDeviceCapability(deviceCapability);

        return lldpInfoItem;
    }

    /**
     * Always returns a capabilities item. Its flags are formatted as enabled/disabled text only
     * when a capability is given and are left unset otherwise.
     */
    private static DeviceCapabilitiesItem getDeviceCapability(CdpDeviceCapability deviceCapability) {
        DeviceCapabilitiesItem deviceCapabilitiesItem = new DeviceCapabilitiesItem();

        if (deviceCapability != null) {
            deviceCapabilitiesItem.router = formatValue(deviceCapability.router);
            deviceCapabilitiesItem.transparentBridge = formatValue(deviceCapability.transparentBridge);
            deviceCapabilitiesItem.sourceRouteBridge = formatValue(deviceCapability.sourceRouteBridge);
            deviceCapabilitiesItem.networkSwitch = formatValue(deviceCapability.networkSwitch);
            deviceCapabilitiesItem.host = formatValue(deviceCapability.host);
            deviceCapabilitiesItem.igmpEnabled = formatValue(deviceCapability.igmpEnabled);
            deviceCapabilitiesItem.repeater = formatValue(deviceCapability.repeater);
        }

        return deviceCapabilitiesItem;
    }

    /**
     * Returns the value of the first parameter that is a CdpDeviceCapability, or null for a null
     * or empty array or no such parameter.
     */
    private static CdpDeviceCapability getCdpDeviceCapability(KeyAnyValue[] keyAnyValues) {
        if (ArrayUtils.isEmpty(keyAnyValues)) {
            return null;
        }

        for (KeyAnyValue param : keyAnyValues) {
            if (param != null && param.getValue() != null && param.getValue() instanceof CdpDeviceCapability) {
                return (CdpDeviceCapability) param.getValue();
            }
        }

        return null;
    }

    /**
     * Returns the first hint whose device equals pnicDevice. Later hints for the same device are
     * ignored here, unlike in the hint-list methods, which read all of them.
     */
    private static NetworkHint getNetworkHint(String pnicDevice, NetworkHint[] networkHints) {

        if (ArrayUtils.isEmpty(networkHints) || pnicDevice == null) {
            return null;
        }

        for (NetworkHint hint : networkHints) {
            if (pnicDevice.equals(hint.device)) {
                return hint;
            }
        }

        return null;
    }

    /**
     * Collects the network names from every hint for the device, in array order; it returns an
     * empty list when the device or hints are null.
     */
    private static List<String> getNamedNetworkHints(NetworkHint[] networkHints, String pnicDevice) {
        ArrayList<String> namedHints = new ArrayList<String>();

        if (networkHints != null && pnicDevice != null) {
            for (NetworkHint nHint : networkHints) {
                // StringUtils.equals is null-safe, so a hint with no device matches no NIC.
                if (StringUtils.equals(pnicDevice, nHint.device)
                        && !ArrayUtils.isEmpty(nHint.network)) {
                    for (NamedNetwork nNetwork : nHint.network) {
                        namedHints.add(nNetwork.network);
                    }
                }
            }
        }

        return namedHints;
    }

    /**
     * Lists the subnet hints for the device, with IPv4 first and then IPv6 only when isIpv6Enabled
     * is TRUE. The list is empty when the device is null or empty or the hints are null.
     */
    private static List<String> getIpNetworkHints(Boolean isIpv6Enabled,
                                                  NetworkHint[] networkHints,
                                                  String pnicDevice) {
        ArrayList<String> ipHints = new ArrayList<String>();
        ArrayList<String> ipv6Hints = new ArrayList<String>();
        // Unlike the named-network lookup, an empty device name also yields no hints here.
        if (networkHints != null && StringUtils.isNotEmpty(pnicDevice)) {
            for (NetworkHint nHint : networkHints) {
                if (StringUtils.equals(pnicDevice, nHint.device)
                        && !ArrayUtils.isEmpty(nHint.subnet)) {
                    for (IpNetwork ipNetwork : nHint.subnet) {
                        // Subnets without an address are skipped.
                        if (ipNetwork.ipSubnet != null) {
                            String ipNetworkHint;

                            if (ipNetwork.vlanId != VLAN_NUM_NONE
                                    && ipNetwork.vlanId != VLAN_NUM_ALL) {
                                ipNetworkHint = NetworkStringUtil.getString("pnicData.vlan",
                                        ipNetwork.ipSubnet, ipNetwork.vlanId.toString());
                            } else {
                                ipNetworkHint = ipNetwork.ipSubnet;
                            }

                            // A subnet is classed as IPv4 when its text has a dot, whatever the
                            // IPv6 flag says. Otherwise it is kept only when the flag is TRUE and
                            // the text has a colon, and it goes to a separate list that is
                            // appended after all IPv4 hints.
                            if (ipNetwork.ipSubnet.contains(".")) {
                                ipHints.add(ipNetworkHint);
                            } else if (isIpv6Enabled != null && isIpv6Enabled) {
                                if (ipNetwork.ipSubnet.contains(":")) { //$NON-NLS-1$
                                    ipv6Hints.add(ipNetworkHint);
                                }
                            }
                        }
                    }
                }
            }
            // IPv6 hints are listed after all IPv4 hints
            ipHints.addAll(ipv6Hints);
        }
        return ipHints;
    }

    /**
     * Returns the name and icon of the first switch whose pnic keys include the NIC's key, or null
     * when none does. A new item is built on each call.
     */
    private static HostPnicItem.VirtualSwitch getVirtualSwitch(PhysicalNic pnic,
                                                  VirtualSwitch[] vSwitches,
                                                  HostProxySwitch[] proxySwitches,
                                                  OpaqueSwitch[] opaqueSwitches) {
        HostPnicItem.VirtualSwitch virtualSwitch = new HostPnicItem.VirtualSwitch();

        // Standard switches are checked first, so a key listed there wins over any proxy or opaque
        // switch that also lists it.
        if (vSwitches != null) {
            for (com.vmware.vim.binding.vim.host.VirtualSwitch vSwitch : vSwitches) {
                if (vSwitch.pnic != null) {
                    for (String pnicKey : vSwitch.pnic) {
                        if (StringUtils.equals(pnicKey, pnic.key)) {
                            virtualSwitch.switchName = MixedUtil.unescapeVimEntityNameSpecialChars(vSwitch.name);
                            virtualSwitch.iconId = "network-lib-ui-icon-vswitch";
                            return virtualSwitch;
                        }
                    }
                }
            }
        }

        // Proxy switches are shown under their distributed switch name.
        if (proxySwitches != null) {
            for (HostProxySwitch hostProxySwitch : proxySwitches) {
                if (hostProxySwitch.pnic != null) {
                    for (String pnicKey : hostProxySwitch.pnic) {
                        if (StringUtils.equals(pnicKey, pnic.key)) {
                            virtualSwitch.switchName = MixedUtil.unescapeVimEntityNameSpecialChars(hostProxySwitch.dvsName);
                            virtualSwitch.iconId = "vsphere-icon-dv-switch";
                            return virtualSwitch;
                        }
                    }
                }
            }
        }

        // Opaque switches are checked last.
        if (opaqueSwitches != null) {
            for (OpaqueSwitch opaqueSwitch : opaqueSwitches) {
                if (opaqueSwitch.pnic != null) {
                    for (String pnicKey : opaqueSwitch.pnic) {
                        if (StringUtils.equals(pnicKey, pnic.key)) {
                            // An opaque switch with neither a name nor a key is skipped even when
                            // it lists the NIC, and the search goes on.
                            if (StringUtils.isNotEmpty(opaqueSwitch.name)) {
                                virtualSwitch.switchName = MixedUtil.unescapeVimEntityNameSpecialChars(opaqueSwitch.name);
                                virtualSwitch.iconId = "network-lib-ui-icon-opaqueSwitch";
                                return virtualSwitch;
                            } else if (opaqueSwitch.key != null) {
                                // Without a name, fall back to the key with its
                                // "key-vim.host.OpaqueSwitch-" prefix removed.
                                String opaqueSwitchKey = opaqueSwitch.key.replace("key-vim.host.OpaqueSwitch-", "");
                                virtualSwitch.switchName = MixedUtil.unescapeVimEntityNameSpecialChars(opaqueSwitchKey);
                                virtualSwitch.iconId = "network-lib-ui-icon-opaqueSwitch";
                                return virtualSwitch;
                            }
                        }
                    }
                }
            }
        }

        // No switch claims the NIC; callers treat this as the NIC being unclaimed.
        return null;
    }

    /**
     * Booleans go to formatBooleanValue; a null of any type gives "", since instanceof is false
     * for null; anything else uses toString, so an Integer 1500 becomes "1500".
     */
    private static <T> String formatValue(T value) {
        if (value instanceof Boolean) {
            return formatBooleanValue((Boolean) value);
        }

        return value == null ? "" : value.toString();
    }

    /**
     * Maps null to "", true to the localized "enabled" text and false to the localized "disabled"
     * text.
     */
    private static String formatBooleanValue(Boolean value) {
        if (value == null) {
            return "";
        } else if (value) {
            return NetworkStringUtil.getString("enabled");
        } else {
            return NetworkStringUtil.getString("disabled");
        }
    }
}
