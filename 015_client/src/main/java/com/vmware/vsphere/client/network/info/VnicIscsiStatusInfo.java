package com.vmware.vsphere.client.network.info;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Represents the iSCSI port binding status for VNICs
 */
@data
public class VnicIscsiStatusInfo extends DataObjectImpl {
   /**
    * Fixed serialization version. Changing it breaks deserializing instances written with the old
    * value.
    */
   private static final long serialVersionUID = 1L;
   // VNIC device name
   public String vnicDevice;
   // Underlying PNIC device name
   public String pnicDevice;
   // Indicates if the VNIC is already part of iSCSI
   // port binding
   public boolean isIscsiPortBound;
}
