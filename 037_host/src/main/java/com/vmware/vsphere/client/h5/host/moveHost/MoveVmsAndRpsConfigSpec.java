/*
 * Flags selecting the DRS cluster move mode, plus a new pool name.
 */
package com.vmware.vsphere.client.h5.host.moveHost;

public class MoveVmsAndRpsConfigSpec {
   public boolean moveEnabled;
   public boolean moveToRoot;
   public boolean moveToCustomRp;
   public String newRpName;
}
