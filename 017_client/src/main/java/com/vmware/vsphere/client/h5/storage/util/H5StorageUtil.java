/*
 * Static helpers that turn vSphere storage binding objects (datastores, host bus adapters, SCSI
 * LUNs, paths, NAS volumes, storage containers) into display strings and simple yes/no checks for
 * the client UI. Most labels are looked up by resource key through ModulesApiUtil.getString, and
 * unknown input is usually passed through unchanged or mapped to an empty string or null. The
 * class keeps no mutable state, so methods can be called independently and in any order. Only
 * queryParentDatacenterRef reaches outside the given objects, running one QueryService query to
 * find a datacenter.
 */
package com.vmware.vsphere.client.h5.storage.util;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.StorageResourceManager;
import com.vmware.vim.binding.vim.host.DiskDimensions;
import com.vmware.vim.binding.vim.host.FibreChannelHba;
import com.vmware.vim.binding.vim.host.FibreChannelTargetTransport;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FileSystemVolumeInfo;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vim.host.InternetScsiTargetTransport;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.NasVolume;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.ScsiDisk;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.TargetTransport;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VmfsDatastoreInfo;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;
import com.vmware.vsphere.client.storage.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class H5StorageUtil {
   /**
    * Datacenter property names used as the where-clause in queryParentDatacenterRef, matching a
    * cluster or a datastore reference respectively.
    */
   private static final String DC_TO_CLUSTER_RELATION = "cluster";
   private static final String DC_TO_DATASTORE_RELATION = "datastore";
   /**
    * Used by lbaToBytes when an LBA reports a block size of 0.
    */
   private static final long BLOCK_SIZE_DEFAULT = 512L;
   public static final String VMFS = "vmfs";
   public static final String VSAND = "vsanD";
   /**
    * Filled with HBA device, channel, target and LUN, e.g. "dev1", 0, 2, 5 gives "dev1:C0:T2:L5".
    */
   private static final String PATH_RUNTIME_NAME_TMPL = "%s:C%s:T%s:L%s";
   /**
    * When a VMFS volume reports this exact version string, formatVmfsVersion falls back to
    * majorVersion.
    */
   private static final String VMFS_ZERO_VERSION = "0.00";
   public static final String NFS3 = "NFS";
   public static final String NFS41 = "NFS41";
   public static final String VVOL = "vvol";
   public static final String NVME_VVOL = "NVMe";
   public static final String VSAN = "vsan";
   public static final String VMFS3 = "VMFS 3";
   public static final String VMFS5 = "VMFS 5";
   public static final String VMFS6 = "VMFS 6";

   /**
    * Matching is case-insensitive against the type constants above; any other value, including
    * null, is returned as given rather than localized.
    */
   public static String localizeDatastoreSpecificType(String specificType) {
      if (NFS41.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.nfs41");
      } else if (NFS3.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.nfs3");
      } else if (VVOL.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.vvol");
      } else if (VSAN.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.vsan");
      } else if (VSAND.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.vsand");
      } else if (VMFS3.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.vmfs3");
      } else if (VMFS5.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.vmfs5");
      } else if (VMFS6.equalsIgnoreCase(specificType)) {
         return ModulesApiUtil.getString("datastore.vmfs6");
      }

      return specificType;
   }

   public static long lbaToBytes(DiskDimensions.Lba lba) {
      // A reported block size of 0 falls back to 512, e.g. 1000 blocks with blockSize 0 gives
      // 512000 bytes.
      long blockSize = lba.blockSize == 0 ? BLOCK_SIZE_DEFAULT : lba.blockSize;

      return lba.block * blockSize;
   }

   /**
    * A null flag is treated as not flash, so it yields the "hdd" label.
    */
   public static String formatFlash(Boolean isFlash) {
      if (isFlash != null && isFlash.booleanValue()) {
         return ModulesApiUtil.getString("flash");
      }

      return ModulesApiUtil.getString("hdd");
   }

   /**
    * Covers only NFS 4.1, NFS 3 and vVol; vSAN and VMFS types come back unchanged, unlike
    * localizeDatastoreSpecificType.
    */
   public static String formatDatastoreType(String dsType) {
      if (NFS41.equalsIgnoreCase(dsType)) {
         return ModulesApiUtil.getString("datastore.nfs41");
      } else if (NFS3.equalsIgnoreCase(dsType)) {
         return ModulesApiUtil.getString("datastore.nfs3");
      } else if (VVOL.equalsIgnoreCase(dsType)) {
         return ModulesApiUtil.getString("datastore.vvol");
      }

      return dsType;
   }

   /**
    * Null counts as not supported.
    */
   public static String formatSupportedValue(Boolean supported) {
      if (Boolean.TRUE.equals(supported)) {
         return ModulesApiUtil.getString("supported");
      }

      return ModulesApiUtil.getString("notSupported");
   }

   /**
    * Null counts as disabled.
    */
   public static String formatEnabledValue(Boolean enabled) {
      if (Boolean.TRUE.equals(enabled)) {
         return ModulesApiUtil.getString("enabled");
      }

      return ModulesApiUtil.getString("disabled");
   }

   public static boolean isVmfsDsType(String dsType) {
      return VMFS.equalsIgnoreCase(dsType);
   }

   /**
    * Every one of the HBA, path, device, channel, target and LUN values must be non-null; if any
    * is missing the result is an empty string.
    */
   public static String formatPathRuntimeName(StoragePathData data) {
      if (data.pathHba != null && data.path != null && data.pathHba.device != null &&
          data.path.channelNumber != null && data.path.targetNumber != null &&
          data.path.lunNumber != null) {
         return String.format(PATH_RUNTIME_NAME_TMPL, data.pathHba.device,
                  String.valueOf(data.path.channelNumber),
                  String.valueOf(data.path.targetNumber), String.valueOf(data.path.lunNumber));
      }
      return "";
   }

   public static String formatTargetStringForPath(TargetTransport transport) {
      String formatted = "";
      if (transport == null) {
         return formatted;
      }

      // Fibre Channel targets show node and port WWNs, each formatted by formatWWPN, where a zero
      // WWN becomes empty.
      if (transport instanceof FibreChannelTargetTransport) {

         FibreChannelTargetTransport fibreTransport = (FibreChannelTargetTransport) transport;
         String nodeName = formatWWPN(fibreTransport.getNodeWorldWideName());
         String portName = formatWWPN(fibreTransport.getPortWorldWideName());
         if (StringUtils.isEmpty(nodeName) && StringUtils.isEmpty(portName)) {
            return formatted;
         }

         // If only one WWN is present it is returned alone, without a separating space.
         if (StringUtils.isEmpty(nodeName)) {
            return portName;
         }

         if (StringUtils.isEmpty(portName)) {
            return nodeName;
         }

         formatted = String.format("%s %s", nodeName, portName);

      } else if (transport instanceof InternetScsiTargetTransport) {

         InternetScsiTargetTransport iscsiTransport = (InternetScsiTargetTransport) transport;
         StringBuilder ipAddressesStringBuilder = new StringBuilder();
         String[] ipAddresses = iscsiTransport.address;
         if (ipAddresses != null) {
            // Joins the addresses with ", " and adds no separator after the last one; a null array
            // gives an empty address list.
            for (int i = 0; i < ipAddresses.length; i++) {
               String ipAddress = ipAddresses[i];
               ipAddressesStringBuilder.append(ipAddress);
               if (i < ipAddresses.length - 1) {
                  ipAddressesStringBuilder.append(", ");
               }
            }
         }
         String ipAddressesString = ipAddressesStringBuilder.toString();

         if (StringUtils.isEmpty(iscsiTransport.iScsiName)
                  && StringUtils.isEmpty(ipAddressesString)) {
            return "";
         }

         // When only addresses are present, a localized placeholder takes the name's place, so the
         // output never starts with a bare colon.
         String name = StringUtils.isNotEmpty(iscsiTransport.iScsiName) ? iscsiTransport.iScsiName
                  : ModulesApiUtil.getString("storage.adapters.iscsi.noName");
         formatted = String.format("%s:%s", name, ipAddressesString);
      }
      // Any transport type other than Fibre Channel or iSCSI yields an empty string.
      return formatted;
   }

   public static String formatAccessMode(String accessMode) {
      // The comparison is exact and case-sensitive against the enum names; any other value,
      // including null, yields an empty string.
      if (MountInfo.AccessMode.readOnly.toString().equals(accessMode)) {
         return ModulesApiUtil.getString("datastore.accessMode.readOnly");
      } else if (MountInfo.AccessMode.readWrite.toString().equals(accessMode)) {
         return ModulesApiUtil.getString("datastore.accessMode.readWrite");
      }

      return "";
   }

   public static String formatKerberosAuthentication(NasVolume nasVolume) {
      if (nasVolume == null || NFS3.equals(nasVolume.getType())) {
         // For NFS v3 do not display this information.
         return null;
      }

      // Both KRB5 and KRB5I count as enabled, with distinct labels; any other security type,
      // including null, is reported as disabled.
      if (NasVolume.SecurityType.SEC_KRB5.toString().equals(nasVolume.getSecurityType())) {
         return ModulesApiUtil.getString("datastore.kerberosAuthentication.enabledKrb5");
      }
      if (NasVolume.SecurityType.SEC_KRB5I.toString().equals(nasVolume.getSecurityType())) {
         return ModulesApiUtil.getString("datastore.kerberosAuthentication.enabledKrb5i");
      }

      return ModulesApiUtil.getString("datastore.kerberosAuthentication.disabled");
   }

   /**
    * Fibre Channel uses the same node/port combining rule as formatTargetStringForPath, except
    * that two zero WWNs yield an empty string here. Adapters that are neither Fibre Channel nor
    * iSCSI get the "na" label.
    */
   public static String formatHostStorageAdapterIdentifier(HostBusAdapter hba) {
      if (hba instanceof FibreChannelHba) {
         FibreChannelHba fibreChannelHba = (FibreChannelHba) hba;
         String nodeName = formatWWPN(fibreChannelHba.nodeWorldWideName);
         String portName = formatWWPN(fibreChannelHba.portWorldWideName);

         String result;
         if (nodeName.isEmpty()) {
            result = portName;
         } else if (portName.isEmpty()) {
            result = nodeName;
         } else {
            result = nodeName + " " + portName;
         }
         return result;
      }
      if (hba instanceof InternetScsiHba) {
         String result;
         InternetScsiHba iscsiHba = (InternetScsiHba) hba;
         // With alias "a" and name "n" the result is "a(n)"; if either one is empty, the other is
         // used alone.
         if (StringUtils.isEmpty(iscsiHba.iScsiAlias)) {
            result = iscsiHba.iScsiName;
         } else if (StringUtils.isEmpty(iscsiHba.iScsiName)) {
            result = iscsiHba.iScsiAlias;
         } else {
            result = String.format("%s(%s)", iscsiHba.iScsiAlias, iscsiHba.iScsiName);
         }
         // Reached when the alias is empty and the name is null.
         if (result == null) {
            result = ModulesApiUtil.getString("na");
         }
         return result;
      }
      return ModulesApiUtil.getString("na");
   }

   /**
    * Zero means no WWN and gives "". Otherwise the value is written as hex, padded to an even
    * length and split into byte pairs, e.g. 0x1234567 becomes "1234567", then "01234567", then
    * "01:23:45:67".
    */
   public static String formatWWPN(long wwpn) {
      if (wwpn == 0) {
         return "";
      }
      StringBuilder builder = new StringBuilder(Long.toHexString(wwpn));
      if (builder.length() % 2 != 0) {
         builder.insert(0, "0");
      }
      // Inserting from the right end leftwards keeps the earlier indices valid while colons are
      // added.
      for (int i = builder.length() - 2; i > 0; i -= 2) {
         builder.insert(i, ":");
      }
      return builder.toString();
   }

   /**
    * Returns null for any connection state other than notResponding or disconnected. A host that
    * is not responding but in standby power state is labelled standby instead.
    */
   public static String getHostStateIssue(HostSystem.ConnectionState connectionState,
            HostSystem.PowerState powerState) {
      String hostState = null;
      if (connectionState == HostSystem.ConnectionState.notResponding) {
         if (powerState == HostSystem.PowerState.standBy) {
            hostState = ModulesApiUtil.getString("hostState.standBy");
         } else {
            hostState = ModulesApiUtil.getString("hostState.notResponding");
         }
      } else if (connectionState == HostSystem.ConnectionState.disconnected) {
         hostState = ModulesApiUtil.getString("hostState.disconnected");
      }

      return hostState;
   }

   /**
    * A null issue, such as the one getHostStateIssue returns for a connected host, leaves the host
    * name unchanged.
    */
   public static String appendIssue(String hostName, String compatibilityIssue) {
      if (compatibilityIssue == null) {
         return hostName;
      }
      return ModulesApiUtil.getString("formattedHostName.label", hostName, compatibilityIssue);
   }

   /**
    * Only non-force-mounted VMFS datastores with at least one host mount qualify. The action is
    * available as soon as one host's mounted flag equals isUnmounting, so unmount needs a mounted
    * host and mount needs an unmounted one.
    */
   public static boolean checkMountUnmountVmfsDatastoreActionAvailability(Boolean isUnmounting,
            Datastore.Info dsInfo, Datastore.HostMount[] hostMounts) {
      if (!(dsInfo instanceof VmfsDatastoreInfo)) {
         // no vmfs ds.
         return false;
      }
      if (StorageUtil.isForceMountedVMFSDatastore(dsInfo)) {
         return false;
      }
      // check the mount states for unmount/mount
      if (ArrayUtils.isEmpty(hostMounts)) {
         return false;
      }

      // check for any hosts that are mounted(unmount) or unmounted(mount)
      for (Datastore.HostMount hostMount : hostMounts) {
         // Host mounts without mountInfo are skipped.
         if (hostMount.mountInfo != null
                  && isUnmounting.equals(hostMount.mountInfo.mounted)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Normally formats version as given. For "0.00" it uses majorVersion when positive, e.g. 6
    * becomes "6", and otherwise passes an empty string to the format.
    */
   public static String formatVmfsVersion(VmfsVolume vmfsVolume) {
      String vmfsVersion = ModulesApiUtil.getString("vmfsDatastore.version.format",
               vmfsVolume.version);
      if (VMFS_ZERO_VERSION.equals(vmfsVolume.version)) {
         if (vmfsVolume.majorVersion > 0) {
            vmfsVersion = ModulesApiUtil.getString("vmfsDatastore.version.format",
                     Integer.toString(vmfsVolume.majorVersion));
         } else {
            vmfsVersion = ModulesApiUtil.getString("vmfsDatastore.version.format", "");
         }
      }

      return vmfsVersion;
   }

   /**
    * Automatic mode shows the configured percentage of peak throughput, so iormConfigInfo must be
    * non-null in that case.
    */
   public static String formatIormMode(boolean isAutomaticMode,
            StorageResourceManager.IORMConfigInfo iormConfigInfo) {
      if (isAutomaticMode) {
         return ModulesApiUtil.getString("datastore.manage.general.datastoreCapabilities.iormMode.automatic",
                  iormConfigInfo.percentOfPeakThroughput.toString());
      }
      return ModulesApiUtil.getString("datastore.manage.general.datastoreCapabilities.iormMode.manual");
   }

   /**
    * LUNs that are not SCSI disks have no sector format and give "".
    */
   public static String getSectorFormatByScsiLun(ScsiLun scsiLun) {
      if (scsiLun instanceof ScsiDisk) {
         String scsiDiskType = ((ScsiDisk) scsiLun).scsiDiskType;
         return getSectorFormatByScsiDiskType(scsiDiskType);
      }

      return "";
   }

   public static String getSectorFormatByScsiDiskType(String scsiDiskType) {
      if (scsiDiskType != null) {
         String diskTypeKey = "scsiDisk.scsiDiskType.unknown";
         // valueOf requires the exact enum constant name and throws IllegalArgumentException for
         // any other string. Constants without a case here map to the unknown label.
         switch (ScsiDisk.ScsiDiskType.valueOf(scsiDiskType)) {
            case native512:
               diskTypeKey = "scsiDisk.scsiDiskType.native512";
               break;
            case emulated512:
               diskTypeKey = "scsiDisk.scsiDiskType.emulated512";
               break;
            case native4k:
               diskTypeKey = "scsiDisk.scsiDiskType.native4k";
               break;
            case SoftwareEmulated4k:
               diskTypeKey = "scsiDisk.scsiDiskType.softwareEmulated4k";
               break;
            default:
               break;
         }
         return ModulesApiUtil.getString(diskTypeKey);
      }
      return "";
   }

   /**
    * Duplicates collapse in the set. The first state found in the order ok, off,
    * lostCommunication, error wins, e.g. {"error","ok"} gives ok. A null array, an empty array or
    * only other states give unknownState.
    */
   public static ScsiLun.State getOperationalState(String[] operationalState) {
      if (operationalState != null) {
         Set<String> operationalStateSet = new HashSet<String>();
         Collections.addAll(operationalStateSet, operationalState);
         // In the case of multiple states, choose the most important one
         // in this order of priority.
         if (operationalStateSet.contains(ScsiLun.State.ok.toString())) {
            return ScsiLun.State.ok;
         } else if (operationalStateSet.contains(ScsiLun.State.off.toString())) {
            return ScsiLun.State.off;
         } else if (operationalStateSet.contains(ScsiLun.State.lostCommunication.toString())) {
            return ScsiLun.State.lostCommunication;
         } else if (operationalStateSet.contains(ScsiLun.State.error.toString())) {
            return ScsiLun.State.error;
         }
      }
      return ScsiLun.State.unknownState;
   }

   /**
    * The check is a case-insensitive "vsan:" prefix on the container UUID; a null container or
    * empty UUID is false.
    */
   public static boolean isVsanContainer(StorageContainer container) {
      if(container != null && !StringUtils.isEmpty(container.uuid)) {
         return container.uuid.toLowerCase().startsWith("vsan:");
      }

      return false;
   }

   /**
    * True if any array ID starts with "iofilters:", ignoring case; null or empty IDs are skipped.
    */
   public static boolean isIoFilterContainer(StorageContainer container) {
      if(container != null && container.arrayId != null && !ArrayUtils.isEmpty(container.arrayId)) {
         for (String arrayId : container.arrayId) {
            if (StringUtils.isNotEmpty(arrayId) && arrayId.toLowerCase().startsWith("iofilters:")) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Retrieves NasVolume instance from FileSystemVolumeInfo.mountInfo filtered by
    * passed MountInfo instance.
    *
    * @param fileSystemVolumeInfo FileSystemVolumeInfo instance.
    * @param mountInfo MountInfo instance.
    * @return NasVolume instance or null if no NasVolume found.
    */
   public static NasVolume getNasVolumeByMountInfo(FileSystemVolumeInfo fileSystemVolumeInfo, MountInfo mountInfo) {
      if (fileSystemVolumeInfo == null || mountInfo == null ||
               fileSystemVolumeInfo.mountInfo == null || fileSystemVolumeInfo.mountInfo == null) {
         return null;
      }

      // Returns the first NAS volume whose mount path equals the given path; non-NAS volumes are
      // skipped.
      for (FileSystemMountInfo fileSystemMountInfo : fileSystemVolumeInfo.mountInfo) {
         if (fileSystemMountInfo.volume instanceof NasVolume &&
                  fileSystemMountInfo.mountInfo.path.equals(mountInfo.path)) {
            return (NasVolume) fileSystemMountInfo.volume;
         }
      }
      return null;
   }

   /**
    * Two specs match when both are non-null and have equal remote host and remote path; if either
    * spec is null the result is false.
    */
   public static boolean areNasVolumeSpecsEqual(final NasVolume.Specification nasVolumeSpecification1,
            final NasVolume.Specification nasVolumeSpecification2) {
      if (nasVolumeSpecification1 != null && nasVolumeSpecification2 != null) {
         return nasVolumeSpecification1.remoteHost.equals(nasVolumeSpecification2.remoteHost)
                  && nasVolumeSpecification1.remotePath.equals(nasVolumeSpecification2.remotePath);
      } else {
         return false;
      }
   }

   /**
    * A datacenter reference is returned as-is. Clusters and datastores are resolved by querying
    * for the Datacenter whose relation property contains the object. Any other type, a null input
    * or an empty result gives null.
    */
   public static ManagedObjectReference queryParentDatacenterRef(final QueryService queryService, final ManagedObjectReference objRef) {
      if (queryService == null || objRef == null) {
         return null;
      }
      if (ManagedObjectUtil.isOfType(objRef, Datacenter.class.getSimpleName())) {
         return objRef;
      } else {
         String property;
         if (ManagedObjectUtil.isOfType(objRef, ClusterComputeResource.class.getSimpleName())) {
            property = DC_TO_CLUSTER_RELATION;
         } else if (ManagedObjectUtil.isOfType(objRef, Datastore.class.getSimpleName())) {
            property = DC_TO_DATASTORE_RELATION;
         } else {
            return null;
         }
         ResultSet resultSet = queryService.select("@modelKey")
                  .from(Datacenter.class.getSimpleName())
                  .where(property, PropertyPredicate.ComparisonOperator.EQUAL, objRef)
                  .fetch();
         if (isResultSetNullOrEmpty(resultSet)) {
            return null;
         }
         // When several rows come back, only the first row's model key is used.
         return (ManagedObjectReference) resultSet.getItems().get(0).get("@modelKey");
      }
   }

   /**
    * Treats a null ResultSet, null items and an empty item list alike.
    */
   public static boolean isResultSetNullOrEmpty(final ResultSet resultSet) {
      return resultSet == null || resultSet.getItems() == null || resultSet.getItems().isEmpty();
   }

   public static boolean isVsanDirectDatastore(final Datastore.Summary dsSummary) {
      return dsSummary != null && VSAND.equalsIgnoreCase(dsSummary.getType());
   }

   public static boolean isVsanDirectDatastore(final String dsType) {
      return VSAND.equalsIgnoreCase(dsType);
   }

   /**
    * Overlay a string with the given character starting at index passed as parameter.
    *
    * @param str input string
    * @param overlayStartIndex start index for the overlay
    * @param overlayChar every char of the overlay is the same
    * @return overlayed string
    */
   public static String overlay(String str, int overlayStartIndex, char overlayChar) {
      if (str == null) {
         return null;
      }

      // Start indices that are not positive or not inside the string fall back to 0, masking
      // everything, e.g. ("abcdef", 2, '*') gives "ab****", while ("abc", 5, '*') gives "***". An
      // empty string stays empty.
      int startIndex = overlayStartIndex > 0 && overlayStartIndex < str.length() ?
                                                                   overlayStartIndex : 0;
      int overlayLength = str.length() - startIndex;
      return StringUtils.overlay(str, StringUtils.repeat(overlayChar,
               overlayLength), startIndex, str.length());
   }

   /**
    * Filter default tcpip stack virtual nics from provided virtual nics.
    *
    * @param virtualNics the virtual nics to filter.
    * @return the device names of the virtual nics on the default tcpip stack.
    */
   public static String[] filterDefaultTcpipStackVirtualNics(VirtualNic[] virtualNics) {
      // Keeps input order. Null NICs and NICs without a spec are skipped, while the array itself
      // and each spec's stack key must be non-null.
      List<String> result = new ArrayList<String>();
      for (VirtualNic virtualNic : virtualNics) {
         if (virtualNic != null && virtualNic.spec != null &&
                  virtualNic.spec.netStackInstanceKey.equals(NetStackInstance.SystemStackKey.defaultTcpipStack.name())) {
            result.add(virtualNic.device);
         }
      }
      return result.toArray(new String[result.size()]);
   }
}
