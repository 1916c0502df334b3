/*
 * Lists the three possible actions: NONE, ENABLE and DISABLE.
 */
package com.vmware.vsphere.client.spbm.data;

public enum SpbmEnableAction {
   NONE,
   ENABLE,
   DISABLE
}
