/*
 * Serializable data holder whose public fields carry port limits and capability flags, grouped
 * under vss and dvs prefixes; it has no behaviour beyond its DataObjectImpl base.
 */
package com.vmware.vsphere.client.capability;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class HostNetworkCapability extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   
   /**
    * Nothing here checks that a min limit stays at or below its max.
    */
   public int vssMinPortLimit;
   
   public int vssMaxPortLimit;
   
   public boolean vssFullRangePortsSupported;
   
   public boolean vssPortChangeRebootRequired;
   
   public int dvsMinPortLimit;  
   
   public int dvsMaxPortLimit;
   
   public boolean dvsFullRangePortsSupported;
   
   public boolean dvsPortChangeRebootRequired;
   
   public boolean proxySwitchAutoScaleSupported;
   
   public boolean vsanSupported;
}
