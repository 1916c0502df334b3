/*
 * Holds the vmkernel view state for one portgroup: MTU choice and limits, IP settings type, chosen
 * netstack with per-netstack gateways, and offered services, plus lists of hosts lacking a
 * feature.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackItem;

import java.util.ArrayList;

/**
 * The DataObject models the vmkernel settings
 * that are bound directly to the view for the associated
 * dvportgroup
 *
 */
@Dto
public class DvpgHostVnicsSettingsModel {

   /**
    * Instance fields, not static, so every copy of the DTO carries these constant values.
    */
   public final String IPV4 = "ipv4";
   public final String IPV6 = "ipv6";
   public final String MIXED = "mixed";

   // Default supported MTU range.
   public final int DEFAULT_MIN_MTU = 1280;
   /**
    * minMtuSupported and maxMtuSupported start from these, giving a range of 1280 to 9000 until
    * narrowed.
    */
   public final int DEFAULT_MAX_MTU = 9000;

   /**
    * Values meant for mtuSelectedType.
    */
   public final String SWITCH_MTU = "switchMtu";
   public final String CUSTOM_MTU = "customMtu";

   public String dvpgKey;
   public String networkLabel;
   public String dvsUuid;
   public boolean isDvsMtuAvailable;

   public int mtu;
   public int minMtuSupported = DEFAULT_MIN_MTU;
   public int maxMtuSupported = DEFAULT_MAX_MTU;
   public String mtuSelectedType;

   /**
    * Each support flag starts true and its incompatible-host list starts empty.
    */
   public boolean isIpv6Enabled = true;
   public String ipSettingsType;

   public boolean isVmotionVnicAvailOnDefaultStack = true;
   public boolean isProvVnicAvailOnDefaultStack = true;

   public boolean gatewayOnNicSupported = true;
   public ArrayList<DvpgHostInfoModel> ipv6IncompatibleHosts = new ArrayList<DvpgHostInfoModel>();

   /**
    * netStackItems, gatewayModels and supportedServices have no initializer, so they start null.
    */
   public ArrayList<NetStackItem> netStackItems;
   public boolean multipleNetStackSupported = true;
   public ArrayList<DvpgHostInfoModel> multipleNetStackIncompatibleHosts = new ArrayList<DvpgHostInfoModel>();
   public String selectedNetStackKey;
   public ArrayList<DvpgAddVnicsGatewayModel> gatewayModels;

   public ArrayList<DvpgHostVnicServiceModel> supportedServices;

   public DvpgHostVnicsSettingsModel() {
      // IPV4 is already set here, since field initializers run before the constructor body.
      ipSettingsType = IPV4;
   }
}
