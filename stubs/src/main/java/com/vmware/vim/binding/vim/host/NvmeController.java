// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NvmeController extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public int controllerNumber;
   public String subnqn;
   public String name;
   public String associatedAdapter;
   public String transportType;
   public Boolean fusedOperationSupported;
   public String serialNumber;
   public String model;
   public String firmwareVersion;
   public NvmeNamespace[] attachedNamespace;

   /**
    * This stub gives key and associatedAdapter no getters and gives no field a setter, unlike the
    * library class, which has both for every property.
    */
   public int getControllerNumber() {
      return controllerNumber;
   }

   public String getSubnqn() {
      return subnqn;
   }

   public String getName() {
      return name;
   }

   public String getTransportType() {
      return transportType;
   }

   public Boolean getFusedOperationSupported() {
      return fusedOperationSupported;
   }

   public Boolean isFusedOperationSupported() {
      return fusedOperationSupported;
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public String getModel() {
      return model;
   }

   public String getFirmwareVersion() {
      return firmwareVersion;
   }

   public NvmeNamespace[] getAttachedNamespace() {
      return attachedNamespace;
   }
}
