/*
 * Actions an entity can offer for SPBM; licensing data defaults to NONE.
 */
package com.vmware.vsphere.client.pbm.data;

import com.vmware.vise.core.model.data;

@data
public enum SpbmEnableAction {
   NONE,
   ENABLE,
   DISABLE
}
