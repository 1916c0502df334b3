/*
 * Defines derived properties of hosts, clusters and host profiles, each computed by a static
 * method from the source properties named on its parameters. Most of them gate a UI action by
 * combining HostPropertiesUtil.isHostConnected with null or emptiness checks on related references
 * and flags. Two check the server version through the parent's server GUID, and one turns consumed
 * persistent memory into a percentage. The methods share no state and can be called in any order;
 * powerConfigInfoImmutable is a plain property read straight from the host.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vim.binding.vim.cluster.DasFdmAvailabilityState;
import com.vmware.vim.binding.vim.cluster.DasFdmHostState;
import com.vmware.vim.binding.vim.host.BootDeviceInfo;
import com.vmware.vim.binding.vim.host.PartialMaintenanceModeRuntimeInfo;
import com.vmware.vim.binding.vim.host.SgxRegistrationInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.h5.host.util.HostPropertiesUtil;

import java.util.ArrayList;
import java.util.List;

public class HostExtendedDataModel {

   /**
    * Boxed Boolean, so it can stay null when the source value is absent.
    */
   @Property("HostSystem/powerConfigHardware/@info/immutable")
   public Boolean powerConfigInfoImmutable;

   @DerivedProperty("HostSystem/isHostInPartialMaintenanceMode")
   public static boolean isHostInPartialMaintenanceMode(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState ConnectionState,
         @SourceProperty("HostSystem/runtime/partialMaintenanceMode") PartialMaintenanceModeRuntimeInfo[] partialMaintenanceMode) {

      // HostPropertiesUtil takes the partial-mode array first and the connection state second, the
      // reverse of this method's parameter order.
      return HostPropertiesUtil.getIsHostInPartMainMode(partialMaintenanceMode, ConnectionState);
   }

   @DerivedProperty("HostSystem/isHostConnected")
   public static boolean isHostConnected(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState connectionState) {

      return HostPropertiesUtil.isHostConnected(connectionState);
   }

   @DerivedProperty("HostSystem/isManualTimeSyncEnabled")
   public static boolean isManualTimeSyncEnabled(
         @SourceProperty("HostSystem/config/dateTimeInfo/systemClockProtocol") String systemClockProtocol,
         @SourceProperty("HostSystem/runtime/connectionState") final ConnectionState connectionState) {

      boolean isHostConnected = HostPropertiesUtil.isHostConnected(connectionState);
      // True only for a connected host whose clock protocol is null. Any non-null protocol string,
      // even an empty one, gives false.
      return isHostConnected && systemClockProtocol == null;
   }

   /**
    * Indicates whether you can edit the auto-start and shutdown extension of a vm.
    */
   @DerivedProperty("HostSystem/isEditVmStartupShutdownAllowed")
   public static boolean isEditVmStartupShutdownAllowed(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState connectionState,
         @SourceProperty("HostSystem/runtime/dasHostState") DasFdmHostState dasState,
         @SourceProperty("HostSystem/vm") ManagedObjectReference[] vms) {

      // A null array and an empty array both count as no VMs, and that alone blocks the edit.
      boolean areVMsPresentOnHost = vms != null && vms.length > 0;

      // Needs a connected host with at least one VM, and either no HA host state or a state string
      // equal to one of three enum names. For example, "uninitialized" passes and any other string
      // fails.
      return HostPropertiesUtil.isHostConnected(connectionState) &&
            areVMsPresentOnHost && (dasState == null
                  || dasState.state.equals(DasFdmAvailabilityState.uninitialized.name()) ||
                  dasState.state.equals(DasFdmAvailabilityState.uninitializationError.name()) ||
                  dasState.state.equals(DasFdmAvailabilityState.initializationError.name()));
   }

   /**
    * Indicates whether you can attach a host profile to the host
    */
   @DerivedProperty("HostSystem/isAttachedHostProfileAllowed")
   public static boolean isAttachHostProfileAllowed(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState connectionState,
         @SourceProperty("HostSystem/hp") ManagedObjectReference profile,
         @SourceProperty("HostSystem/isHostPartOfCMEnabledCluster") Boolean isHostPartOfCMEnabledCluster) {
      // Boolean.TRUE.equals treats a null cluster flag as false, so a missing flag does not block
      // attaching. Attaching also needs a connected host with no profile reference yet.
      return !(Boolean.TRUE.equals(isHostPartOfCMEnabledCluster)) && HostPropertiesUtil.isHostConnected(connectionState)
            && profile == null;
   }

   /**
    * Indicates whether you can detach a host profile from the host
    */
   @DerivedProperty("HostSystem/isDetachedHostProfileAllowed")
   public static boolean isDetachHostProfileAllowed(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState connectionState,
         @SourceProperty("HostSystem/hp") ManagedObjectReference profile) {
      // The counterpart of attach: it needs an existing profile reference, and unlike attach it
      // ignores the cluster flag.
      return HostPropertiesUtil.isHostConnected(connectionState) && profile != null;
   }

   @DerivedProperty("HostSystem/isChangeHostProfileAllowed")
   public static boolean getIsChangeHostProfileAllowed(
         @SourceProperty("HostSystem/hp") ManagedObjectReference hp,
         @SourceProperty("HostSystem/isHostPartOfCMEnabledCluster") Boolean isHostPartOfCMEnabledCluster) {
      // Unlike attach and detach, this does not check connection state. A null cluster flag counts
      // as false.
      return !(Boolean.TRUE.equals(isHostPartOfCMEnabledCluster)) && hp != null;
   }

   @DerivedProperty("HostSystem/refreshCertificateVisible")
   public static boolean isRefreshCertificateVisible(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState connectionState,
         @SourceProperty("HostSystem/configManager/certificateManager") ManagedObjectReference certManager) {
      // Needs both a connected host and a non-null certificate manager reference.
      return HostPropertiesUtil.isHostConnected(connectionState) && certManager != null;
   }

   @DerivedProperty("HostSystem/hyperthreadingEditAllowed")
   public static boolean isHyperthreadEditAllowed(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState connectionState,
         @SourceProperty("HostSystem/config/hyperThread/available") Boolean htAvailable) {
      // A null availability flag counts as hyperthreading not available.
      return HostPropertiesUtil.isHostConnected(connectionState) && Boolean.TRUE.equals(htAvailable);
   }

   @DerivedProperty("HostSystem/bootDevicesEditAllowed")
   public static boolean isBootDevicesEditAllowed(
         @SourceProperty("HostSystem/runtime/connectionState") ConnectionState connectionState,
         @SourceProperty("HostSystem/bootDeviceInfo") BootDeviceInfo bootDeviceInfo) {
      // A null info object, a null device array and an empty array all mean there are no boot
      // devices.
      boolean hasBootDevices = bootDeviceInfo != null && bootDeviceInfo.bootDevices != null &&
            bootDeviceInfo.bootDevices.length > 0;
      return HostPropertiesUtil.isHostConnected(connectionState) && hasBootDevices;
   }

   /**
    * Determines if SGX is available on host for registration
    */
   @DerivedProperty("HostSystem/sgxRegisterAllowed")
   public static boolean isSgxRegisterAllowed(
         @SourceProperty("HostSystem/hardware/sgxInfo/registrationInfo") SgxRegistrationInfo sgxRegistrationInfo) {

      // Needs registration info with no BIOS error and a status matching the incomplete enum name,
      // ignoring case. A null status fails because equalsIgnoreCase returns false for null.
      return sgxRegistrationInfo != null && sgxRegistrationInfo.biosError == null &&
            SgxRegistrationInfo.RegistrationStatus.incomplete.toString()
                  .equalsIgnoreCase(sgxRegistrationInfo.status);

   }

   /**
    * @return true if associated host profile mor exists, host is connected and server is 65 or later,
    * false otherwise
    */
   @DerivedProperty("HostSystem/isHostCustomizationsAvailable")
   public static boolean isHostCustomizationsAvailable(
         @SourceProperty("HostSystem/parent") final ManagedObjectReference parentMor,
         @SourceProperty("HostSystem/runtime/connectionState") final ConnectionState connectionState,
         @SourceProperty("HostSystem/hp") final ManagedObjectReference hostProfileMor) {
      // The parent reference supplies the server GUID for the version check. A null parent
      // short-circuits to false before VcServiceUtil is called.
      return HostPropertiesUtil.isHostConnected(connectionState) && hostProfileMor != null &&
            parentMor != null && VcServiceUtil.is65VcOrLaterByServerGuid(parentMor.getServerGuid());
   }

   /**
    * @return true if host profile mor exists, server is 65 or later and there is at least one host
    */
   @DerivedProperty("ClusterComputeResource/isHostCustomizationsAvailable")
   public static boolean isHostCustomizationsAvailable(
         @SourceProperty("ClusterComputeResource/hp") final ManagedObjectReference hostProfileMor,
         @SourceProperty("ClusterComputeResource/parent") final ManagedObjectReference parentMor,
         @SourceProperty("ClusterComputeResource/host") final ManagedObjectReference[] hosts) {
      // Cluster overload: it runs the same GUID check through the cluster's parent and needs at
      // least one host. Connection state is not considered here.
      return hostProfileMor != null && parentMor != null
            && VcServiceUtil.is65VcOrLaterByServerGuid(parentMor.getServerGuid())
            && hosts != null && hosts.length > 0;
   }

   /**
    * @return true if host profile exists for this host and it is connected, false otherwise
    */
   @DerivedProperty("HostSystem/isHostConnectedAndHasAttachedProfile")
   public static boolean getIsHostConnectedAndHasAttachedProfile(
         @SourceProperty("HostSystem/hp") final ManagedObjectReference associatedHostProfileMor,
         @SourceProperty("HostSystem/runtime/connectionState") final ConnectionState connectionState) {
      boolean isHostProfileAttached = associatedHostProfileMor != null;
      boolean isHostConnected = HostPropertiesUtil.isHostConnected(connectionState);
      // Both conditions are computed first, then combined.
      return isHostConnected && isHostProfileAttached;
   }

   /**
    * @return true if at least one entity is a host and bulk answer file flag is enabled
    */
   @DerivedProperty("HostProfile/isEditTreeHostCustomizationsAvailable")
   public static boolean getIsEditTreeHostCustomizationsAvailable(
         @SourceProperty("HostProfile/entity") final ManagedObjectReference[] entities,
         @SourceProperty("HostProfile/isBulkAnswerFileEnabled") final boolean isBulkAnswerFileEnabled) {
      // An entity counts as a host only when its type string equals the simple class name of
      // HostSystem. References of any other type are skipped, and a null array leaves the list
      // empty.
      List<ManagedObjectReference> hostRefs = new ArrayList<>();
      if (entities != null) {
         for (ManagedObjectReference ref : entities) {
            if (HostSystem.class.getSimpleName().equals(ref.getType())) {
               hostRefs.add(ref);
            }
         }
      }

      // The list is used only for its size: the result is true when at least one host entity
      // exists and the bulk flag is set.
      return hostRefs.size() > 0 && isBulkAnswerFileEnabled;
   }

   /**
    * @return true if the host is in connected state and is standalone
    */
   @DerivedProperty("HostSystem/canEditDefaultHwVersionAction")
   public static boolean getCanEditDefaultHwVersionAction(
         @SourceProperty("HostSystem/runtime/connectionState") final ConnectionState connectionState,
         @SourceProperty("HostSystem/isStandalone") final Boolean isStandalone) {
      // A null standalone flag counts as not standalone.
      return Boolean.TRUE.equals(isStandalone) && HostPropertiesUtil.isHostConnected(connectionState);
   }

   /**  
    * @param consumedPMem
    * @param capacity
    * @return consumed PMem percentage
    * Calculates consumed pMem percentage from capacity and consumed
    */
   @DerivedProperty("HostSystem/consumedPMemPercentage")
   public static long getConsumedPMemPercentage(@SourceProperty("HostSystem/consumedPMem") final long consumedPMem,
                                                @SourceProperty("HostSystem/hardware/persistentMemoryInfo/capacityInMB") final Long capacity) {
      // A null or zero capacity returns 0 instead of dividing. Otherwise the percentage is
      // computed in double and rounded; for example, 512 of 2048 gives 25.0, which becomes 25, and
      // 1 of 3 gives 33.33, which becomes 33.
      if(capacity != null && capacity != 0) {
         return Math.round(consumedPMem * 100.0 / capacity);
      } else {
         return 0;
      }
   }
}
