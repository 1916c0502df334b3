/*
 * Settings DTO that bundles several groups of values. These are the IP mode, the MTU choice, the
 * network stack selection, the supported services and the gateway models. It also holds the port
 * group and switch identifiers and two lists of hosts that block IPv6 or multiple network stacks.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackItem;

import java.util.ArrayList;

@Dto
public class DvpgHostVnicsSettingsModel {
   /**
    * These are instance fields, not static constants. The constructor sets ipSettingsType to IPV4,
    * and the two MTU strings name the possible values of mtuSelectedType.
    */
   public final String IPV4 = "ipv4";
   public final String IPV6 = "ipv6";
   public final String MIXED = "mixed";
   public final String SWITCH_MTU = "switchMtu";
   public final String CUSTOM_MTU = "customMtu";

   public boolean isIpv6Enabled;
   public boolean isDvsMtuAvailable;
   public int mtu;
   public String ipSettingsType;
   public String mtuSelectedType;
   public boolean isVmotionVnicAvailOnDefaultStack;
   public boolean isProvVnicAvailOnDefaultStack;
   public ArrayList<DvpgHostInfoModel> ipv6IncompatibleHosts;
   public String networkLabel;
   public String dvpgKey;
   public String dvsUuid;
   public boolean gatewayOnNicSupported;
   public boolean multipleNetStackSupported;
   public ArrayList<DvpgHostInfoModel> multipleNetStackIncompatibleHosts;
   public String selectedNetStackKey;
   public ArrayList<NetStackItem> netStackItems;
   public ArrayList<DvpgHostVnicServiceModel> supportedServices;
   public ArrayList<DvpgAddVnicsGatewayModel> gatewayModels;

   /**
    * The defaults assume IPv4 with IPv6 enabled, every stack and gateway feature supported, and
    * both incompatible-host lists empty. The mtu field stays 0, and mtuSelectedType and the
    * remaining lists stay null until they are set.
    */
   public DvpgHostVnicsSettingsModel() {
      isIpv6Enabled = true;
      ipSettingsType = IPV4;
      isVmotionVnicAvailOnDefaultStack = true;
      isProvVnicAvailOnDefaultStack = true;
      gatewayOnNicSupported = true;
      ipv6IncompatibleHosts = new ArrayList<>();
      multipleNetStackSupported = true;
      multipleNetStackIncompatibleHosts = new ArrayList<>();
   }
}
