package com.vmware.vsphere.client.h5.network.host.iscsi.model;

import com.vmware.vim.binding.vim.host.IscsiManager;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vsphere.client.h5.network.host.iscsi.HostIscsiPortBindingUtil;

/**
 * Data model containing information about an iSCSI port.
 */
public class IscsiPortInfoItem {

   /**
    * The backing type of the corresponding VMKernel adapter (vNIC).
    */
   public enum VNICBackingType {
      standard,
      distributed,
      opaque,
      unknown
   }

   /**
    * The name of what binds to the corresponding VMKernel adapter (vNIC):
    * the port group or opaque network name, with the switch name when known.
    */
   public String portGroupName;

   /**
    * The backing type of the corresponding VMKernel adapter (vNIC).
    */
   public VNICBackingType vnicBackingType;

   /**
    * The vNIC name.
    */
   public String vmKernelAdapter;

   /**
    * The name of the virtual switch.
    */
   public String switchName;

   /**
    * The uuid of the distributed virtual switch, if applicable.
    */
   public String dvSwitchUuid;

   /**
    * Whether or not the corresponding vnic's port group is compliant
    * for port binding.
    */
   public boolean isCompliant;

   /**
    * The errors for why this port group is not compliant for port binding. Only
    * present if isCompliant is set to false.
    */
   public Exception[] complianceErrors;

   /**
    * The path status of this vnic and pnic combo.
    */
   public String pathStatus;

   /**
    * The spec of the corresponding vnic.
    */
   public VirtualNic.Specification vnicSpec;

   /**
    * Descriptive text for the physical network adapter, in the format
    * vmnic(speed, full or half).
    */
   public String physicalNetworkAdapterInfo;

   /**
    * The physical network adapter device. Meant to be used as a unique
    * identifier for this particular pnic-vnic combo.
    */
   public String pnicDevice;

   /**
    * Creates an ISCSI port info item. Will include the path status as well.
    *
    * @param portInfo
    *           The gathered in data about this port info.
    */
   public static IscsiPortInfoItem newInstance(IscsiManager.IscsiPortInfo portInfo) {
      // A null portInfo gives an item with all defaults: isCompliant false, no errors, no path
      // status.
      IscsiPortInfoItem item = newBaseInstance(portInfo);
      if (portInfo == null) {
         return item;
      }
      // A null complianceStatus means compliant. Any status object means not compliant, with its
      // reasons, which may themselves be null.
      if (portInfo.complianceStatus == null) {
         item.isCompliant = true;
      } else {
         item.isCompliant = false;
         item.complianceErrors = portInfo.complianceStatus.reason;
      }
      item.pathStatus = portInfo.pathStatus;
      return item;
   }

   /**
    * Creates an ISCSI port info item. Does NOT include the path status value.
    * This is meant to be a candidate for port binding.
    *
    * @param portInfo
    *           The gathered in data about this port info.
    */
   public static IscsiPortInfoItem newInstanceForCandidateIsciItem(IscsiManager.IscsiPortInfo portInfo) {
      IscsiPortInfoItem item = newBaseInstance(portInfo);
      if (portInfo == null) {
         return item;
      }

      // both the vnic and pnic are needed to be bindable
      if (portInfo.vnic != null && portInfo.pnic != null) {
         if (portInfo.complianceStatus == null) {
            item.isCompliant = true;
         } else {
            item.isCompliant = false;
            item.complianceErrors = portInfo.complianceStatus.reason;
         }
      } else {
         item.isCompliant = false;
      }
      return item;
   }

   /**
    * Fills the fields shared by bound and candidate items. A null portInfo gives an empty item.
    */
   private static IscsiPortInfoItem newBaseInstance(IscsiManager.IscsiPortInfo portInfo) {
      IscsiPortInfoItem item = new IscsiPortInfoItem();
      if(portInfo == null) {
         return item;
      }
      item.portGroupName = HostIscsiPortBindingUtil
            .getPortGroupName(portInfo);
      item.vnicBackingType = HostIscsiPortBindingUtil.getVNICBackingType(portInfo.vnic);
      // vnicSpec stays null without a vnic. In that case the backing type above is unknown.
      if (portInfo.vnic != null) {
         item.vnicSpec = portInfo.vnic.spec;
      }
      item.vmKernelAdapter = portInfo.vnicDevice;
      item.physicalNetworkAdapterInfo = HostIscsiPortBindingUtil
            .getPhysicalNetworkAdapterInfo(portInfo);
      item.pnicDevice = portInfo.pnicDevice;
      item.switchName = portInfo.switchName;
      item.dvSwitchUuid = portInfo.switchUuid;
      return item;
   }
}
