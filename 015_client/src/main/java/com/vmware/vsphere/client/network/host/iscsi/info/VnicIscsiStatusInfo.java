/*
 * Holds one virtual NIC's device name, whether it is bound for iSCSI, and the physical NIC device
 * it uses.
 */
package com.vmware.vsphere.client.network.host.iscsi.info;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class VnicIscsiStatusInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String vnicDevice;
   public boolean isIscsiPortBound;
   public String pnicDevice;
}
