/*
 * Holds display data for one VM network adapter, identified by its device key, with SR-IOV details
 * grouped in the nested SriovInfo.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * VM vnic data
 */
@Dto
public class VmVnicSettingsData {

   public int key;

   public String adapterName;

   public String macAddress;

   public String adapterType;

   public String portgroupName;

   public SriovInfo sriovInfo;

   @Dto
   public static class SriovInfo {

      public String physicalFunctionDeviceId;

      public String physicalFunctionId;

      public String virtualFunctionId;

      /**
       * A boxed Boolean, so it can be null as well as true or false.
       */
      public Boolean allowGuestOsMtuChange;
   }
}
