package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

/**
 * Whether a plug-in package is enabled.
 */
public class PluginPackageStateInfo {
   private IdVersionPair _packageRef;
   private boolean _state;

   public IdVersionPair getPackageRef() {
      return _packageRef;
   }

   public void setPackageRef(IdVersionPair packageRef) {
      _packageRef = packageRef;
   }

   /**
    * @return true when the package is enabled
    */
   public boolean getState() {
      return _state;
   }

   public void setState(boolean state) {
      _state = state;
   }
}
