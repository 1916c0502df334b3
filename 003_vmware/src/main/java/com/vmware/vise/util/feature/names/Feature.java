package com.vmware.vise.util.feature.names;

/**
 * The optional features that can be switched on and off.
 */
public enum Feature {
   h5uiPerspectiveUi,
   h5uiPowerActions,
   iSCSI_NSX,
   UI_Multi_AZ,
   VCSA_WS1_INTEGRATION;

   /**
    * @return the feature's name, as settings and the client spell it
    */
   public String value() {
      return name();
   }
}
