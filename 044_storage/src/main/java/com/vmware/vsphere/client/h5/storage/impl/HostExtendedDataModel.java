/*
 * Declares HostSystem derived properties as static functions: each annotation names the output and
 * the source property paths whose values arrive as parameters. Each function returns true only
 * when its capability test passes and the host is usable. All but the last check usability through
 * isHostConnected on connectionState. markPerenniallyReservedActionAvailable checks usability
 * through the isHostConnectedAndPoweredOn property. A null input always counts as not available.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.HostSystem;

public class HostExtendedDataModel {

    /**
     * True when connected and any one adapter kind can be added. Example: connected, iSCSI already
     * enabled (TRUE), no FCoE NICs, one RDMA device gives true through the RDMA branch.
     */
    @DerivedProperty(value = "HostSystem/isAddSoftwareAdapterActionAvailable")
    public static boolean isAddSoftwareAdapterActionAvailable(
            @SourceProperty(value = "HostSystem/runtime/connectionState") HostSystem.ConnectionState connectionState,
            @SourceProperty(value = "HostSystem/config/storageDevice/softwareInternetScsiEnabled") Boolean softwareInternetScsiEnabled,
            @SourceProperty(value = "HostSystem/fcoeCapablePnics") Object[] fcoeCapablePnics,
            @SourceProperty(value = "HostSystem/config/network/rdmaDevice") Object[] rdmaDevices) {
        // Only an explicit FALSE counts as addable; a null iSCSI flag makes this branch false.
        boolean canAddIscsiAdapter = Boolean.FALSE.equals(softwareInternetScsiEnabled);
        boolean canAddFcoeAdapter = fcoeCapablePnics != null && fcoeCapablePnics.length > 0;
        boolean canAddRdmaAdapter = rdmaDevices != null && rdmaDevices.length > 0;

        return isHostConnected(connectionState) && (canAddIscsiAdapter || canAddFcoeAdapter || canAddRdmaAdapter);
    }

    /**
     * The iSCSI-only case of the combined check above, with the same handling of a null flag.
     */
    @DerivedProperty(value = "HostSystem/isAddIscsiSoftwareAdapterActionAvailable")
    public static boolean isAddIscsiSoftwareAdapterActionAvailable(
            @SourceProperty(value = "HostSystem/runtime/connectionState") HostSystem.ConnectionState connectionState,
            @SourceProperty(value = "HostSystem/config/storageDevice/softwareInternetScsiEnabled") Boolean softwareInternetScsiEnabled) {
        boolean canAddIscsiAdapter = Boolean.FALSE.equals(softwareInternetScsiEnabled);

        return isHostConnected(connectionState) && canAddIscsiAdapter;
    }

    @DerivedProperty(value = "HostSystem/isAddFcoeSoftwareAdapterActionAvailable")
    public static boolean isAddFcoeSoftwareAdapterActionAvailable(
            @SourceProperty(value = "HostSystem/runtime/connectionState") HostSystem.ConnectionState connectionState,
            @SourceProperty(value = "HostSystem/fcoeCapablePnics") Object[] fcoeCapablePnics) {
        // A null or empty NIC array makes the action unavailable.
        boolean canAddFcoeAdapter = fcoeCapablePnics != null && fcoeCapablePnics.length > 0;

        return isHostConnected(connectionState) && canAddFcoeAdapter;
    }

    @DerivedProperty(value = "HostSystem/isAddNvmeOverRdmaSoftwareAdapterActionAvailable")
    public static boolean isAddNvmeOverRdmaSoftwareAdapterActionAvailable(
            @SourceProperty(value = "HostSystem/runtime/connectionState") HostSystem.ConnectionState connectionState,
            @SourceProperty(value = "HostSystem/config/network/rdmaDevice") Object[] rdmaDevices) {
        // Needs at least one RDMA device; a null array counts as none.
        boolean canAddNvmeOverRdmaAdapter = rdmaDevices != null && rdmaDevices.length > 0;

        return isHostConnected(connectionState) && canAddNvmeOverRdmaAdapter;
    }

    @DerivedProperty(value = "HostSystem/isAddNvmeOverTcpSoftwareAdapterActionAvailable")
    public static boolean isAddNvmeOverTcpSoftwareAdapterActionAvailable(
            @SourceProperty(value = "HostSystem/runtime/connectionState") HostSystem.ConnectionState connectionState,
            @SourceProperty(value = "HostSystem/capability/nvmeOverTcpSupported") Boolean nvmeOverTcpSupported) {
        // Compared against TRUE, so a null capability value gives false.
        boolean canAddNvmeOverTcpAdapter = Boolean.TRUE.equals(nvmeOverTcpSupported);

        return isHostConnected(connectionState) && canAddNvmeOverTcpAdapter;
    }

    @DerivedProperty(value = "HostSystem/markAsSsdActionsAvailable")
    public static boolean markAsSsdActionsAvailable(
            @SourceProperty(value = "HostSystem/capability/markAsSsdSupported") Boolean markAsSsdSupported,
            @SourceProperty(value = "HostSystem/runtime/connectionState") HostSystem.ConnectionState connectionState) {
        // False whenever the capability is null or false, even on a connected host.
        return isHostConnected(connectionState) && Boolean.TRUE.equals(markAsSsdSupported);
    }

    @DerivedProperty(value = "HostSystem/markAsLocalActionsAvailable")
    public static boolean markAsLocalActionsAvailable(
            @SourceProperty(value = "HostSystem/capability/markAsLocalSupported") Boolean markAsLocalSupported,
            @SourceProperty(value = "HostSystem/runtime/connectionState") HostSystem.ConnectionState connectionState) {
        return isHostConnected(connectionState) && Boolean.TRUE.equals(markAsLocalSupported);
    }

    @DerivedProperty(value = "HostSystem/markPerenniallyReservedActionAvailable")
    public static boolean markPerenniallyReservedActionAvailable(
            @SourceProperty(value = "HostSystem/capability/markPerenniallyReservedSupported") Boolean markPerenniallyReservedSupported,
            @SourceProperty(value = "HostSystem/isHostConnectedAndPoweredOn") Boolean isHostConnectedAndPoweredOn) {
        // Relies on another derived property for host state instead of connectionState, so a
        // powered-off but connected host gets false.
        return Boolean.TRUE.equals(isHostConnectedAndPoweredOn) && Boolean.TRUE.equals(markPerenniallyReservedSupported);
    }

    /**
     * The constant is on the left, so a null state returns false instead of throwing.
     */
    private static boolean isHostConnected(HostSystem.ConnectionState connectionState) {
        return HostSystem.ConnectionState.connected.equals(connectionState);
    }
}
