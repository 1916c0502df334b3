/*
 * Turns a host virtual NIC and the host query data into the page models of the edit-adapter form:
 * port properties, IPv4, IPv6 and physical NIC binding. Each public factory checks its inputs,
 * reads the VirtualNic spec and the EditHostVnicQueryBinding, and fills one model. The factories
 * share no state, so they can be called in any order. The private helpers work out values that
 * depend on the network stack. When TCP/IP stacks are supported, the gateway comes from the NIC's
 * own route override or from the stack instance that matches its key, and DNS comes from that
 * stack instance. Otherwise both come from the host-wide configuration carried in the binding.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.impl;

import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.IpConfig;
import com.vmware.vim.binding.vim.host.IpRouteConfig;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.h5.network.host.netstack.NetStackUtil;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditBindToPnicPageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditIpv4PageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditIpv6PageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.EditPortPropertiesPageModel;
import com.vmware.vsphere.client.h5.network.host.vnic.model.edit.Ipv6ListItem;
import com.vmware.vsphere.client.h5.network.util.IpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A helper class for conversion from query data (VMODL data types) to UI models
 * used in the various Vnic forms. Also used for applying validation and
 * conditional-activation rules on the fetched query data
 */
public class EditHostVnicModelAdapter {

   /**
    * MTU reported when the spec has no MTU value or has zero.
    */
   private static final int DEFAULT_MTU = 1500;

   /**
    * Messages passed to Validate.notNull, which throws IllegalArgumentException with the given
    * text when its argument is null.
    */
   private static final String VIRTUAL_NIC_IS_NULL = "virtualNic is null";
   private static final String VIRTUAL_NIC_SPEC_IS_NULL = "virtualNic specification is null";
   private static final String VNIC_IS_NOT_FOUND = "Vnic is not found";
   private static final String EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL = "editHostVnicQueryBinding is null";


   /**
    * Builds the port-properties page: which traffic types can be configured, supported or enabled
    * on this NIC, plus its MTU and allowed MTU range. vnicMtuQueryBinding may be null, for example
    * when the NIC has no distributed port group, and then the min/max MTU keep the model defaults.
    * virtualNic.spec is read without a null check, so callers pass NICs that carry a spec.
    */
   public static EditPortPropertiesPageModel createEditPortPropertiesPageModel(
         EditHostVnicQueryBinding editHostVnicQueryBinding,
         VnicMtuQueryBinding vnicMtuQueryBinding,
         VirtualNic virtualNic)
   {
      Validate.notNull(editHostVnicQueryBinding, EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL);
      Validate.notNull(virtualNic, VIRTUAL_NIC_IS_NULL);

      EditPortPropertiesPageModel editPortPropertiesPageModel = new EditPortPropertiesPageModel();

      // vMotion can be set here only when the NIC is on the default stack (or stacks are
      // unsupported) and the dedicated vmotion system stack is not in use. Once that stack is in
      // use, the flag is false for every NIC.
      editPortPropertiesPageModel.isVmotionConfigurable = isTrafficConfigurableOnNetStack(
         editHostVnicQueryBinding.isTcpIpStackSupported, virtualNic.spec.netStackInstanceKey,
         editHostVnicQueryBinding.netStackInstanceRuntimeInfos, NetStackInstance.SystemStackKey.vmotion.name());

      editPortPropertiesPageModel.isProvisioningConfigurable = isTrafficConfigurableOnNetStack(
         editHostVnicQueryBinding.isTcpIpStackSupported, virtualNic.spec.netStackInstanceKey,
         editHostVnicQueryBinding.netStackInstanceRuntimeInfos, NetStackInstance.SystemStackKey.vSphereProvisioning.name());

      editPortPropertiesPageModel.isVsanSupported = editHostVnicQueryBinding.hostNetworkCapability.vsanSupported;

      editPortPropertiesPageModel.isProvisioningNfcTrafficSupported =
         editHostVnicQueryBinding.isProvisioningNfcTrafficSupported;
      editPortPropertiesPageModel.isVrTrafficSupported = editHostVnicQueryBinding.isVrTrafficSupported;
      editPortPropertiesPageModel.isVrNfcTrafficSupported = editHostVnicQueryBinding.isVrNfcTrafficSupported;
      editPortPropertiesPageModel.isTcpIpStackSupported = editHostVnicQueryBinding.isTcpIpStackSupported;
      editPortPropertiesPageModel.isVsphereBackupNfcTrafficSupported =
         VnicParser.isVsphereBackupNfcTrafficSupported(editHostVnicQueryBinding.vnicManagerInfo);
      editPortPropertiesPageModel.isNvmeTcpTrafficSupported =
         VnicParser.isNvmeTcpTrafficSupported(editHostVnicQueryBinding.vnicManagerInfo);
      editPortPropertiesPageModel.isNvmeRdmaTrafficSupported =
         VnicParser.isNvmeRdmaTrafficSupported(editHostVnicQueryBinding.vnicManagerInfo);

      // The default-stack flag and the stack name are filled only when stacks are supported;
      // otherwise they keep the model defaults.
      if (editPortPropertiesPageModel.isTcpIpStackSupported) {
         editPortPropertiesPageModel.isTcpIpStackTheDefaultOne =
            VnicUtils.isDefaultNetStackInstance(virtualNic.spec.netStackInstanceKey);

         editPortPropertiesPageModel.tcpIpStackName =
            NetStackUtil
               .getNetStackInstanceName(NetStackUtil.getNetStackInstanceByKey(virtualNic.spec.netStackInstanceKey,
                  editHostVnicQueryBinding.netStackInstance));
      }

      // Enabled flags are set only when vnicManagerInfo is present and otherwise stay at the model
      // defaults. Each flag asks VnicUtils.isTrafficEnabled about this NIC key for one NicType in
      // the net configs.
      if (editHostVnicQueryBinding.vnicManagerInfo != null) {
         String vnicKey = virtualNic.key;
         VirtualNicManager.NetConfig[] netConfigs = editHostVnicQueryBinding.vnicManagerInfo.netConfig;

         editPortPropertiesPageModel.isVmotionEnabled =
            VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vmotion, netConfigs);
         editPortPropertiesPageModel.isProvisioningNfcTrafficEnabled =
            VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vSphereProvisioning, netConfigs);
         editPortPropertiesPageModel.isFtEnabled =
            VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.faultToleranceLogging, netConfigs);
         // The HA checkbox is driven by the management NIC type.
         editPortPropertiesPageModel.isHaEnabled =
            VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.management, netConfigs);
         editPortPropertiesPageModel.isVRTrafficEnabled = VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vSphereReplication, netConfigs);
         editPortPropertiesPageModel.isVrNfcTrafficEnabled = VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vSphereReplicationNFC, netConfigs);
         editPortPropertiesPageModel.isVsanEnabled = VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vsan, netConfigs);
         editPortPropertiesPageModel.isVsphereBackupNfcTrafficEnabled =
            VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.vSphereBackupNFC, netConfigs);
         editPortPropertiesPageModel.isNvmeTcpTrafficEnabled =
            VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.nvmeTcp, netConfigs);
         editPortPropertiesPageModel.isNvmeRdmaTrafficEnabled =
            VnicUtils.isTrafficEnabled(vnicKey, VirtualNicManager.NicType.nvmeRdma, netConfigs);
      }

      // A null or 0 MTU becomes 1500; for example 9000 is kept as is.
      editPortPropertiesPageModel.mtuInBytes = getMtu(virtualNic.spec.mtu);

      // The range is copied only when the MTU capability was fetched.
      if (vnicMtuQueryBinding != null && vnicMtuQueryBinding.mtuCapability != null) {
         editPortPropertiesPageModel.maxMtuSupported = vnicMtuQueryBinding.mtuCapability.maxMtuSupported;
         editPortPropertiesPageModel.minMtuSupported = vnicMtuQueryBinding.mtuCapability.minMtuSupported;
      }

      return editPortPropertiesPageModel;
   }

   /**
    * Builds the IPv4 page: settings mode, address and mask, gateway and DNS servers. Unlike the
    * port page, it also requires a non-null spec.
    */
   public static EditIpv4PageModel createIpv4PageModel(EditHostVnicQueryBinding editHostVnicQueryBinding,
         VirtualNic virtualNic)
   {
      Validate.notNull(editHostVnicQueryBinding, EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL);
      Validate.notNull(virtualNic, VIRTUAL_NIC_IS_NULL);
      Validate.notNull(virtualNic.spec, VIRTUAL_NIC_SPEC_IS_NULL);

      EditIpv4PageModel ipv4page = new EditIpv4PageModel();
      // toIpSettingsOption handles a null IpConfig, so the mode is set before the null guard that
      // follows.
      ipv4page.ipSettingsOption = toIpSettingsOption(virtualNic.spec.ip);

      if (virtualNic.spec.ip != null) {
         ipv4page.ipAddress = virtualNic.spec.ip.ipAddress;
         ipv4page.subnetMask = virtualNic.spec.ip.subnetMask;
      }

      ipv4page.ipv6Enabled = editHostVnicQueryBinding.isIpv6Enabled;

      // A null stack key is treated as the default TCP/IP stack, so the gateway and DNS lookups
      // find the default stack instance. DNS is returned only for the default stack.
      String netStackInstanceKey = virtualNic.spec.netStackInstanceKey != null
         ? virtualNic.spec.netStackInstanceKey : NetStackInstance.SystemStackKey.defaultTcpipStack.toString();

      ipv4page.defaultGateway = getIpv4Gateway(editHostVnicQueryBinding, netStackInstanceKey, virtualNic.spec.ipRouteSpec);

      // The override flag is set only when the NIC's own route config has an IPv4 gateway.
      // Otherwise the gateway shown is inherited from the stack or the host.
      if (virtualNic.spec.ipRouteSpec != null && virtualNic.spec.ipRouteSpec.ipRouteConfig != null &&
         virtualNic.spec.ipRouteSpec.ipRouteConfig.defaultGateway != null) {
         ipv4page.isGatewayOverriden = true;
      }

      ipv4page.dnsServers = getDnsServers(editHostVnicQueryBinding, netStackInstanceKey);

      ipv4page.isGatewayFeatureSupported = editHostVnicQueryBinding.isGatewayFeatureSupported;

      return ipv4page;
   }

   /**
    * Builds the IPv6 page: DHCP and autoconfiguration flags, static addresses, gateway and the
    * host's IP addresses. It requires a non-null spec.
    */
   public static EditIpv6PageModel createIpv6PageModel(EditHostVnicQueryBinding editHostVnicQueryBinding,
         VirtualNic virtualNic)
   {
      Validate.notNull(editHostVnicQueryBinding, EDIT_HOST_VNIC_QUERY_BINDING_IS_NULL);
      Validate.notNull(virtualNic, VIRTUAL_NIC_IS_NULL);
      Validate.notNull(virtualNic.spec, VIRTUAL_NIC_SPEC_IS_NULL);

      EditIpv6PageModel ipv6PageModel = new EditIpv6PageModel();

      // Without an IPv6 config, staticIpv6Addresses stays unset, and the null-safe
      // ArrayUtils.isEmpty check below then makes staticIpEnabled false.
      if (virtualNic.spec.ip != null && virtualNic.spec.ip.ipV6Config != null) {
         IpConfig.IpV6AddressConfiguration ipv6Config = virtualNic.spec.ip.ipV6Config;

         ipv6PageModel.dhcpEnabled = ipv6Config.dhcpV6Enabled;
         ipv6PageModel.autoConfigEnabled = ipv6Config.autoConfigurationEnabled;

         IpConfig.IpV6Address[] ipV6Address = ipv6Config.ipV6Address;
         List<Ipv6ListItem> ipV6AddressList = new ArrayList<>();
         if (!ArrayUtils.isEmpty(ipV6Address)) {
            for (int i = 0; i < ipV6Address.length; i++) {
               // Addresses whose origin is not manual are skipped, so only static entries reach
               // the editable list. The prefix length becomes text, so 64 becomes "64".
               if (IpConfig.IpV6AddressConfigType.manual.name().equals(ipV6Address[i].origin)) {
                  Ipv6ListItem ipv6ListItem = new Ipv6ListItem();
                  ipv6ListItem.address = ipV6Address[i].ipAddress;
                  ipv6ListItem.prefixLength = String.valueOf(ipV6Address[i].prefixLength);
                  ipV6AddressList.add(ipv6ListItem);
               }
            }
         }

         ipv6PageModel.staticIpv6Addresses =
            ipV6AddressList.toArray(new Ipv6ListItem[ipV6AddressList.size()]);

      }

      if (virtualNic.spec.ipRouteSpec != null && virtualNic.spec.ipRouteSpec.ipRouteConfig != null &&
         virtualNic.spec.ipRouteSpec.ipRouteConfig.ipV6DefaultGateway != null) {
         ipv6PageModel.isGatewayOverridden = true;
      }

      // True exactly when at least one manual address was collected.
      ipv6PageModel.staticIpEnabled = !ArrayUtils.isEmpty(ipv6PageModel.staticIpv6Addresses);

      // Unlike the IPv4 page, the raw stack key is passed here and may be null.
      ipv6PageModel.defaultGateway = getIpv6Gateway(editHostVnicQueryBinding, virtualNic.spec.netStackInstanceKey,
         virtualNic.spec.ipRouteSpec);

      // Built through VnicUtils from the binding's full list of virtual NICs, not only this one.
      ipv6PageModel.hostIpAddresses = VnicUtils.getHostIpAddresses(editHostVnicQueryBinding.virtualNics);
      return ipv6PageModel;
   }

   /**
    * Finds the NIC by device name and throws IllegalArgumentException when none matches. The
    * binding itself is not checked for null here.
    */
   public static VirtualNic findVirtualNicOrThrow(EditHostVnicQueryBinding editHostVnicQueryBinding, String vnicDevice)
   {
      VirtualNic virtualNic = VnicUtils.getVnicByDevice(editHostVnicQueryBinding.virtualNics, vnicDevice);
      Validate.notNull(virtualNic, VNIC_IS_NOT_FOUND);
      return virtualNic;
   }

   /**
    * Builds the physical-NIC binding page. When the spec is null it returns an empty model.
    * dvpgRef is stored exactly as the caller passes it.
    */
   public static EditBindToPnicPageModel createBindToPnicPageModel(VirtualNic virtualNic, ManagedObjectReference dvpgRef) {
      VirtualNic.Specification virtualNicSpec = virtualNic.getSpec();

      EditBindToPnicPageModel bindToPnicPageModel = new EditBindToPnicPageModel();
      if (virtualNicSpec == null) {
         return bindToPnicPageModel;
      }

      bindToPnicPageModel.opaqueNetworkSpec = virtualNicSpec.getOpaqueNetwork();
      bindToPnicPageModel.pinnedPnic = virtualNicSpec.getPinnedPnic();
      bindToPnicPageModel.portgroupRef = dvpgRef;

      return bindToPnicPageModel;
   }

   private static String toIpSettingsOption(IpConfig ipConfig) {
      if (ipConfig == null) {
         return IpSettingsOption.unset.name();
      }

      if (ipConfig.dhcp) {
         return IpSettingsOption.dhcp.name();
      }

      if (StringUtils.isEmpty(ipConfig.ipAddress)) {
         return IpSettingsOption.unset.name();
      }

      return IpSettingsOption.staticIp.name();
   }

   /**
    * The null check runs before the Integer is unboxed for the zero comparison.
    */
   private static int getMtu(Integer mtuInBytes) {
      return mtuInBytes != null && mtuInBytes != 0 ? mtuInBytes : DEFAULT_MTU;
   }

   /**
    * Both conditions must hold. For example, with stacks supported and the NIC on a custom stack
    * the result is false whatever the system stack's state. With stacks unsupported, only whether
    * the system stack is in use decides.
    */
   private static boolean isTrafficConfigurableOnNetStack(boolean isTcpIpStackSupported,
         String vnicNetStackInstanceKey, RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfos, String systemNetStackInstanceKey)
   {
      boolean isDefaultStack = !isTcpIpStackSupported || VnicUtils
            .isDefaultNetStackInstance(vnicNetStackInstanceKey);

      return isDefaultStack && !VnicUtils
            .isNetStackInUse(systemNetStackInstanceKey, netStackInstanceRuntimeInfos);
   }

   /**
    * Precedence: the NIC's own route config if it has an IPv4 gateway, then the stack instance
    * matching the key, otherwise null. The host-wide route config is used only when stacks are
    * unsupported. An override that carries only an IPv6 gateway falls through to the stack's
    * gateway.
    */
   private static String getIpv4Gateway(EditHostVnicQueryBinding queryBinding, String vnicNetStackInstanceKey,
         VirtualNic.IpRouteSpec ipRouteSpec)
   {
      IpRouteConfig ipConfig = null;
      if (queryBinding.isTcpIpStackSupported) {
         if (ipRouteSpec != null && ipRouteSpec.ipRouteConfig != null && ipRouteSpec.ipRouteConfig.defaultGateway != null) {
            ipConfig = ipRouteSpec.ipRouteConfig;
         } else if (queryBinding.netStackInstance != null) {
            NetStackInstance netStackInstance =
               NetStackUtil.getNetStackInstanceByKey(vnicNetStackInstanceKey, queryBinding.netStackInstance);
            if (netStackInstance != null) {
               ipConfig = netStackInstance.ipRouteConfig;
            }
         }
      } else {
         ipConfig = queryBinding.ipRouteConfig;
      }

      return ipConfig != null ? ipConfig.defaultGateway : null;
   }

   /**
    * Same precedence as getIpv4Gateway, but keyed on the IPv6 gateway. An override with only an
    * IPv4 gateway falls through to the stack.
    */
   private static String getIpv6Gateway(EditHostVnicQueryBinding queryBinding, String vnicNetStackInstanceKey,
         VirtualNic.IpRouteSpec ipRouteSpec)
   {
      IpRouteConfig ipConfig = null;
      if (queryBinding.isTcpIpStackSupported) {
         if (ipRouteSpec != null && ipRouteSpec.ipRouteConfig != null && ipRouteSpec.ipRouteConfig.ipV6DefaultGateway != null) {
            ipConfig = ipRouteSpec.ipRouteConfig;
         } else if (queryBinding.netStackInstance != null) {
            NetStackInstance netStackInstance =
               NetStackUtil.getNetStackInstanceByKey(vnicNetStackInstanceKey, queryBinding.netStackInstance);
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
    * Non-default stacks give null rather than an array. Otherwise DNS comes from the matching
    * stack instance, or from the host config when stacks are unsupported.
    */
   private static String[] getDnsServers(EditHostVnicQueryBinding queryBinding, String vnicNetStackInstanceKey) {
      if (!NetStackUtil.isDefaultNetStackInstance(vnicNetStackInstanceKey)) {
         return null;
      }

      DnsConfig dnsConfig = null;
      if (queryBinding.isTcpIpStackSupported) {
         if (queryBinding.netStackInstance != null) {
            NetStackInstance netStackInstance =
               NetStackUtil.getNetStackInstanceByKey(vnicNetStackInstanceKey, queryBinding.netStackInstance);
            if (netStackInstance != null) {
               dnsConfig = netStackInstance.dnsConfig;
            }
         }
      } else {
         dnsConfig = queryBinding.dnsConfig;
      }

      List<String> ipv4Servers = new ArrayList<>();
      if (dnsConfig != null && !ArrayUtils.isEmpty(dnsConfig.address)) {
         for (String address : dnsConfig.address) {
            if(IpUtil.isIpv4Valid(address)) {
               ipv4Servers.add(address);
            }
         }
      }

      return ipv4Servers.toArray(new String[ipv4Servers.size()]);
   }
}
