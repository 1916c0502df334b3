/*
 * Builds the edit page models for one host virtual NIC from an EditHostVnicQueryBinding and the
 * VirtualNic being edited. findVirtualNicOrThrow resolves the vnic by device name. The create
 * methods are independent of each other: each combines the vnic's spec with host-wide data from
 * the binding, namely net stack instances and their runtime info, the VirtualNicManager net
 * configs, host route and DNS config, and capability flags. Gateways come from the vnic's own
 * route override when it carries one. Otherwise they come from its net stack instance, or from the
 * host-wide config when the host lacks TCP/IP stack support. Missing required inputs raise
 * IllegalArgumentException through Validate.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.network.host.netstack.NetStackUtil;
import com.vmware.vsphere.client.h5.network.host.vnic.VnicUtils;
import com.vmware.vsphere.client.h5.network.util.IpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class EditHostVnicModelAdapter {

   /**
    * Used when the spec reports no MTU or an MTU of 0.
    */
   private static final int DEFAULT_MTU = 1500;
   private static final String VIRTUAL_NIC_IS_NULL = "virtualNic is null";
   private static final String VIRTUAL_NIC_SPEC_IS_NULL = "virtualNic specification is null";
   private static final String VNIC_IS_NOT_FOUND = "Vnic is not found";
   private static final String EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL = "editHostVnicQueryBinding is null";

   /**
    * Fills the port-properties page with which traffic types may be configured and are enabled,
    * capability flags, the vnic's stack identity and its MTU.
    */
   public static EditPortPropertiesPageModel createEditPortPropertiesPageModel(
         EditHostVnicQueryBinding editHostVnicQueryBinding, VirtualNic virtualNic) {
      Validate.notNull(editHostVnicQueryBinding, EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL);
      Validate.notNull(virtualNic, VIRTUAL_NIC_IS_NULL);
      EditPortPropertiesPageModel editPortPropertiesPageModel = new EditPortPropertiesPageModel();

      // vMotion can be configured only when the vnic sits on the default stack, or the host has no
      // stack support, and the dedicated vmotion system stack has no vmknics.
      editPortPropertiesPageModel.isVmotionConfigurable = isTrafficConfigurableOnNetStack(
            editHostVnicQueryBinding.isTcpIpStackSupported, virtualNic.spec.netStackInstanceKey,
            editHostVnicQueryBinding.netStackInstanceRuntimeInfos,
            NetStackInstance.SystemStackKey.vmotion.name());

      editPortPropertiesPageModel.isProvisioningConfigurable = isTrafficConfigurableOnNetStack(
            editHostVnicQueryBinding.isTcpIpStackSupported, virtualNic.spec.netStackInstanceKey,
            editHostVnicQueryBinding.netStackInstanceRuntimeInfos,
            NetStackInstance.SystemStackKey.vSphereProvisioning.name());

      // The vSAN flag comes from the host network capability, while the other support flags are
      // copied directly from the binding.
      editPortPropertiesPageModel.isVsanSupported = editHostVnicQueryBinding.hostNetworkCapability.vsanSupported;
      editPortPropertiesPageModel.isProvisioningNfcTrafficSupported = editHostVnicQueryBinding.isProvisioningNfcTrafficSupported;
      editPortPropertiesPageModel.isVrTrafficSupported = editHostVnicQueryBinding.isVrTrafficSupported;
      editPortPropertiesPageModel.isVrNfcTrafficSupported = editHostVnicQueryBinding.isVrNfcTrafficSupported;
      editPortPropertiesPageModel.isTcpIpStackSupported = editHostVnicQueryBinding.isTcpIpStackSupported;

      // Without stack support, the default-stack flag and stack name keep their model defaults.
      if (editPortPropertiesPageModel.isTcpIpStackSupported) {
         editPortPropertiesPageModel.isTcpIpStackTheDefaultOne =
               VnicUtils.isDefaultNetStackInstance(virtualNic.spec.netStackInstanceKey);
         // The stack name is looked up by matching the vnic's stack key against the binding's net
         // stack instances.
         editPortPropertiesPageModel.tcpIpStackName =
               NetStackUtil.getNetStackInstanceName(
                     NetStackUtil.getNetStackInstanceByKey(
                           virtualNic.spec.netStackInstanceKey,
                           editHostVnicQueryBinding.netStackInstance));
      }

      // Without vnicManagerInfo, every traffic-enabled flag keeps its model default.
      if (editHostVnicQueryBinding.vnicManagerInfo != null) {
         String vnicKey = virtualNic.key;
         VirtualNicManager.NetConfig[] netConfigs = editHostVnicQueryBinding.vnicManagerInfo.netConfig;

         editPortPropertiesPageModel.isVmotionEnabled = VnicUtils.
               isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vmotion, netConfigs);
         editPortPropertiesPageModel.isProvisioningNfcTrafficEnabled = VnicUtils.
               isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vSphereProvisioning, netConfigs);
         editPortPropertiesPageModel.isFtEnabled = VnicUtils.
               isTrafficEnabled(vnicKey, VirtualNicManager.NicType.faultToleranceLogging, netConfigs);
         // The HA flag follows the management traffic type.
         editPortPropertiesPageModel.isHaEnabled = VnicUtils.
               isTrafficEnabled(vnicKey, VirtualNicManager.NicType.management, netConfigs);
         editPortPropertiesPageModel.isVRTrafficEnabled = VnicUtils.
               isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vSphereReplication, netConfigs);
         editPortPropertiesPageModel.isVrNfcTrafficEnabled = VnicUtils.
               isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vSphereReplicationNFC, netConfigs);
         editPortPropertiesPageModel.isVsanEnabled = VnicUtils.
               isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vsan, netConfigs);
      }

      // A null or 0 MTU becomes 1500; a value such as 9000 is kept as is.
      editPortPropertiesPageModel.mtuInBytes = getMtu(virtualNic.spec.mtu);

      return editPortPropertiesPageModel;
   }

   /**
    * Fills the IPv4 page with the address mode, address and mask, the gateway and override flag,
    * DNS servers and support flags.
    */
   public static EditIpv4PageModel createIpv4PageModel(EditHostVnicQueryBinding editHostVnicQueryBinding,
         VirtualNic virtualNic) {
      Validate.notNull(editHostVnicQueryBinding, EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL);
      Validate.notNull(virtualNic, VIRTUAL_NIC_IS_NULL);
      Validate.notNull(virtualNic.spec, VIRTUAL_NIC_SPEC_IS_NULL);

      EditIpv4PageModel ipv4page = new EditIpv4PageModel();

      // See toIpSettingsOption; a null spec.ip yields unset.
      ipv4page.ipSettingsOption = toIpSettingsOption(virtualNic.spec.ip).name();

      if (virtualNic.spec.ip != null) {
         ipv4page.ipAddress = virtualNic.spec.ip.ipAddress;
         ipv4page.subnetMask = virtualNic.spec.ip.subnetMask;
      }

      ipv4page.ipv6Enabled = editHostVnicQueryBinding.isIpv6Enabled;

      // A null stack key is replaced by the default stack key, so the gateway and DNS lookups
      // below search for the default stack.
      String netStackInstanceKey = virtualNic.spec.netStackInstanceKey != null ? virtualNic.spec.netStackInstanceKey
            :NetStackInstance.SystemStackKey.defaultTcpipStack.toString();

      ipv4page.defaultGateway = getIpv4Gateway(editHostVnicQueryBinding, netStackInstanceKey, virtualNic.spec.ipRouteSpec);

      // The override flag is set only when the vnic's own route config carries an IPv4 gateway.
      if (virtualNic.spec.ipRouteSpec != null
            && virtualNic.spec.ipRouteSpec.ipRouteConfig != null
            && virtualNic.spec.ipRouteSpec.ipRouteConfig.defaultGateway != null) {
         ipv4page.isGatewayOverriden = true;
      }

      // Null for vnics on a non-default stack; see getDnsServers.
      ipv4page.dnsServers = getDnsServers(editHostVnicQueryBinding, netStackInstanceKey);

      ipv4page.isGatewayFeatureSupported = editHostVnicQueryBinding.isGatewayFeatureSupported;

      return ipv4page;
   }

   /**
    * Fills the IPv6 page with the DHCP and autoconfig flags, manually set addresses, the gateway
    * and override flag, and every host vnic's addresses.
    */
   public static EditIpv6PageModel createIpv6PageModel(EditHostVnicQueryBinding editHostVnicQueryBinding,
         VirtualNic virtualNic) {
      Validate.notNull(editHostVnicQueryBinding, EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL);
      Validate.notNull(virtualNic, VIRTUAL_NIC_IS_NULL);
      Validate.notNull(virtualNic.spec, VIRTUAL_NIC_SPEC_IS_NULL);

      EditIpv6PageModel ipv6PageModel = new EditIpv6PageModel();

      // Without an IPv6 config, the DHCP and autoconfig flags keep their defaults and
      // staticIpv6Addresses stays unset.
      if (virtualNic.spec.ip != null && virtualNic.spec.ip.ipV6Config != null) {

         IpConfig.IpV6AddressConfiguration ipv6Config = virtualNic.spec.ip.ipV6Config;

         ipv6PageModel.dhcpEnabled = ipv6Config.dhcpV6Enabled;
         ipv6PageModel.autoConfigEnabled = ipv6Config.autoConfigurationEnabled;

         IpConfig.IpV6Address[] ipV6Address = ipv6Config.ipV6Address;
         List<Ipv6ListItem> ipV6AddressList = new ArrayList<>();

         if (!ArrayUtil.isNullOrEmpty(ipV6Address)) {
            for (int i = 0; i < ipV6Address.length; i++) {
               // Only addresses whose origin equals the name of the manual config type are listed;
               // a prefix length of 64 is stored as the string "64".
               if (IpConfig.IpV6AddressConfigType.manual.name().equals(ipV6Address[i].origin)) {
                  Ipv6ListItem ipv6ListItem = new Ipv6ListItem();
                  ipv6ListItem.address = ipV6Address[i].ipAddress;
                  ipv6ListItem.prefixLength = String.valueOf(ipV6Address[i].prefixLength);
                  ipV6AddressList.add(ipv6ListItem);
               }
            }
         }
         // May be an empty array when the config has no manual addresses.
         ipv6PageModel.staticIpv6Addresses = ipV6AddressList.toArray(new Ipv6ListItem[ipV6AddressList.size()]);
      }

      if (virtualNic.spec.ipRouteSpec != null
            && virtualNic.spec.ipRouteSpec.ipRouteConfig != null
            && virtualNic.spec.ipRouteSpec.ipRouteConfig.ipV6DefaultGateway != null) {
         ipv6PageModel.isGatewayOverridden = true;
      }

      // The static option is on only when at least one manual address was listed.
      ipv6PageModel.staticIpEnabled = !ArrayUtil.isNullOrEmpty(ipv6PageModel.staticIpv6Addresses);

      // Same resolution order as the IPv4 gateway, but reading the IPv6 default gateway field.
      ipv6PageModel.defaultGateway = getIpv6Gateway(editHostVnicQueryBinding, virtualNic.spec.netStackInstanceKey,
            virtualNic.spec.ipRouteSpec);
      // Covers every vnic on the host, grouped by device, not just the one being edited.
      ipv6PageModel.hostIpAddresses = VnicUtils.getHostIpAddresses(editHostVnicQueryBinding.virtualNics);
      return ipv6PageModel;
   }

   /**
    * Throws IllegalArgumentException with "Vnic is not found" when no vnic has the given device
    * name, including when the binding has no vnics.
    */
   public static VirtualNic findVirtualNicOrThrow(EditHostVnicQueryBinding editHostVnicQueryBinding, String vnicDevice) {
      VirtualNic virtualNic = VnicUtils.getVnicByDevice(editHostVnicQueryBinding.virtualNics, vnicDevice);
      Validate.notNull(virtualNic, VNIC_IS_NOT_FOUND);
      return virtualNic;
   }

   /**
    * A null spec yields a model with both the opaque network and the pinned pnic left null.
    */
   public static EditBindToPnicPageModel createBindToPnicPageModel(VirtualNic virtualNic) {

      VirtualNic.Specification virtualNicSpec = virtualNic.getSpec();

      EditBindToPnicPageModel bindToPnicPageModel = new EditBindToPnicPageModel();

      if (virtualNicSpec == null) {
         return bindToPnicPageModel;
      }

      bindToPnicPageModel.opaqueNetworkSpec = virtualNicSpec.getOpaqueNetwork();
      bindToPnicPageModel.pinnedPnic = virtualNicSpec.getPinnedPnic();

      return bindToPnicPageModel;
   }

   private static IpSettingsOption toIpSettingsOption(IpConfig ipConfig) {
      if (ipConfig == null) {
         return IpSettingsOption.unset;
      }

      if (ipConfig.dhcp) {
         return IpSettingsOption.dhcp;
      }

      if (StringUtil.isNullOrEmpty(ipConfig.ipAddress)) {
         return IpSettingsOption.unset;
      }

      return IpSettingsOption.staticIp;
   }

   private static int getMtu(Integer mtuInBytes) {
      return mtuInBytes == null || mtuInBytes == 0 ? DEFAULT_MTU : mtuInBytes;
   }

   /**
    * Example: with stack support, a vnic on a non-default stack gives false. A vnic on the default
    * stack gives true only when the named system stack has no entry or no vmknic keys in the
    * runtime infos.
    */
   private static boolean isTrafficConfigurableOnNetStack(boolean isTcpIpStackSupported, String vnicNetStackInstanceKey,
         RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfos, String systemNetStackInstanceKey) {
      boolean isDefaultStack = !isTcpIpStackSupported || VnicUtils.isDefaultNetStackInstance(vnicNetStackInstanceKey);
      return isDefaultStack
            && !VnicUtils.isNetStackInUse(systemNetStackInstanceKey, netStackInstanceRuntimeInfos);
   }

   /**
    * With stack support, the vnic's route override is used if it holds an IPv4 gateway, else the
    * route config of its net stack instance; without support, the host-wide route config is used.
    * Returns null when no config is found.
    */
   private static String getIpv4Gateway(EditHostVnicQueryBinding queryBinding, String vnicNetStackInstanceKey,
         VirtualNic.IpRouteSpec ipRouteSpec) {
      IpRouteConfig ipConfig = null;
      if (queryBinding.isTcpIpStackSupported) {
         // An override lacking an IPv4 gateway is ignored, so the stack instance's gateway applies
         // instead.
         if (ipRouteSpec != null && ipRouteSpec.ipRouteConfig != null
               && ipRouteSpec.ipRouteConfig.defaultGateway != null) {
            ipConfig = ipRouteSpec.ipRouteConfig;
         } else if (queryBinding.netStackInstance != null) {
            NetStackInstance netStackInstance = NetStackUtil.getNetStackInstanceByKey(vnicNetStackInstanceKey,
                  queryBinding.netStackInstance);
            if (netStackInstance != null) {
               ipConfig = netStackInstance.ipRouteConfig;
            }
         }
      } else {
         // Host-wide route config, used when the host has no TCP/IP stack support.
         ipConfig = queryBinding.ipRouteConfig;
      }

      return ipConfig != null ? ipConfig.defaultGateway : null;
   }

   /**
    * Mirrors getIpv4Gateway, but the override counts only when it holds an IPv6 gateway, and the
    * IPv6 gateway field is returned.
    */
   private static String getIpv6Gateway(EditHostVnicQueryBinding queryBinding, String vnicNetStackInstanceKey,
         VirtualNic.IpRouteSpec ipRouteSpec) {
      IpRouteConfig ipConfig = null;
      if (queryBinding.isTcpIpStackSupported) {
         if (ipRouteSpec != null && ipRouteSpec.ipRouteConfig != null
               && ipRouteSpec.ipRouteConfig.ipV6DefaultGateway != null) {
            ipConfig = ipRouteSpec.ipRouteConfig;
         } else if (queryBinding.netStackInstance != null) {
            NetStackInstance netStackInstance = NetStackUtil.getNetStackInstanceByKey(vnicNetStackInstanceKey,
                  queryBinding.netStackInstance);
            if (netStackInstance != null) {
               ipConfig = netStackInstance.ipRouteConfig;
            }
         }
      } else {
         ipConfig = queryBinding.ipRouteConfig;
      }

      return ipConfig != null ? ipConfig.ipV6DefaultGateway : null;
   }

   /**
    * Returns null for a non-default stack; otherwise returns the IPv4 DNS servers from the stack
    * instance, or from the host DNS config without stack support.
    */
   private static String[] getDnsServers(EditHostVnicQueryBinding queryBinding, String vnicNetStackInstanceKey) {
      if (!NetStackUtil.isDefaultNetStackInstance(vnicNetStackInstanceKey)) {
         return null;
      }
      DnsConfig dnsConfig = null;
      // With stack support, DNS is read only from the vnic's stack instance, since the vnic spec
      // has no DNS override.
      if (queryBinding.isTcpIpStackSupported) {
         if (queryBinding.netStackInstance != null) {
            NetStackInstance netStackInstance = NetStackUtil.getNetStackInstanceByKey(vnicNetStackInstanceKey,
                  queryBinding.netStackInstance);
            if (netStackInstance != null) {
               dnsConfig = netStackInstance.dnsConfig;
            }
         }
      } else {
         dnsConfig = queryBinding.dnsConfig;
      }

      List<String> ipv4Servers = new ArrayList<>();

      // Keeps only addresses that IpUtil.isIpv4Valid accepts, in their original order.
      if (dnsConfig != null && !ArrayUtil.isNullOrEmpty(dnsConfig.address)) {
         for (String address : dnsConfig.address) {
            if (IpUtil.isIpv4Valid(address)) {
               ipv4Servers.add(address);
            }
         }
      }

      // An empty array when there is no DNS config or no address passes the check.
      return ipv4Servers.toArray(new String[ipv4Servers.size()]);
   }
}
