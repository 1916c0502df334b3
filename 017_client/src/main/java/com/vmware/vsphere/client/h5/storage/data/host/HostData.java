package com.vmware.vsphere.client.h5.storage.data.host;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.Capability;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vise.util.Version;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@Dto
public class HostData {

   /**
    * Versions compared against esxVersion in newInstance to derive NFS over IPv6 and VMFS6
    * support.
    */
   private static final Version ESX_5_5 = new Version("5.5.0");

   private static final Version ESX_6_5 = new Version("6.5.0");

   public ManagedObjectReference hostRef;

   public String formattedName;

   public String hostName;

   public String clusterName;

   public boolean isHostConnected;

   public boolean isHostStandByState;

   public boolean isHostNotResponding;

   public boolean hasConfigStoragePrivilege;

   public Boolean isNfs4Supported;

   public Boolean isIpV6NfsSupported;

   public Boolean isVMFS6Supported;

   public Boolean isInDomain;

   public Boolean areKerberosCredentialsSet;

   public Boolean isKerberos5iSupported;

   public Boolean isVmknicBindingSupported;

   public Boolean isVvolSupported;

   public String[] virtualNics;

   public Boolean isNvmeVvolSupported;

   /**
    * Creates instance of the host data object
    * 
    * @param hostRef
    *           managed object reference of the host
    * @param name
    *           host name
    * @param connectionState
    *           connection state of the host
    * @param powerState
    *           power state of the host
    * @param clusterName
    *           name of the cluster containing the host
    * @param hasConfigStoragePrivilege
    *           whether the user has configure storage privilege on the host
    * @param capability
    *           capability of the host
    * @param esxVersion
    *           version of the host
    * @param isInDomain
    *           is the host in active directory domain
    * @param virtualNics
    *           virtual network interfaces of the host, filtered to those on
    *           the default TCP/IP stack
    * @return the created instance
    */
   public static HostData newInstance(ManagedObjectReference hostRef, String name,
         HostSystem.ConnectionState connectionState, HostSystem.PowerState powerState,
         String clusterName, boolean hasConfigStoragePrivilege, Capability capability,
         String esxVersion, Boolean isInDomain, VirtualNic[] virtualNics) {
      HostData host = new HostData();

      // Only the connected state counts as connected; notResponding, disconnected and any other
      // state leave this false.
      host.isHostConnected = HostSystem.ConnectionState.connected.equals(connectionState);
      host.hostRef = hostRef;

      // A not-responding host in standby gets the standby label instead of the not-responding one,
      // so at most one of the two flags is set.
      if (HostSystem.ConnectionState.notResponding.equals(connectionState)) {
         if (HostSystem.PowerState.standBy.equals(powerState)) {
            host.formattedName = ModulesApiUtil
                  .getString("vmfsDatastore.options.hostState.standby", name);
            host.isHostStandByState = true;
         } else {
            host.formattedName = ModulesApiUtil
                  .getString("vmfsDatastore.options.hostState.notResponding", name);
            host.isHostNotResponding = true;
         }
      } else if (HostSystem.ConnectionState.disconnected.equals(connectionState)) {
         host.formattedName = ModulesApiUtil
               .getString("vmfsDatastore.options.hostState.disconnected", name);
      } else {
         // Any state other than notResponding or disconnected shows the plain name with no state
         // label.
         host.formattedName = name;
      }
      host.hostName = name;
      host.clusterName = clusterName;
      host.hasConfigStoragePrivilege = hasConfigStoragePrivilege;

      // Without capability the support flags stay null, meaning unknown rather than false.
      if (capability != null) {
         host.isNfs4Supported = capability.nfs41Supported;
         host.isVvolSupported = capability.virtualVolumeDatastoreSupported;
         host.isKerberos5iSupported = capability.nfs41Krb5iSupported;
         host.isVmknicBindingSupported = capability.vmknicBindingSupported;
         host.isNvmeVvolSupported = capability.nvmeVvolSupported;
      }

      // The comparison is strictly greater than 5.5.0, so 5.5.0 itself gives false and 6.0.0 gives
      // true.
      host.isIpV6NfsSupported =
            Version.compare(new Version(esxVersion), ESX_5_5) > 0;

      // The comparison is inclusive, so 6.5.0 and later give true and 6.0.0 gives false.
      host.isVMFS6Supported =
            Version.compare(new Version(esxVersion), ESX_6_5) >= 0;

      host.isInDomain = isInDomain;

      // virtualNics stays null when no NICs array is passed.
      if (virtualNics != null) {
         host.virtualNics = H5StorageUtil.filterDefaultTcpipStackVirtualNics(virtualNics);
      }
      return host;
   }
}
