/*
 * Query binding over VMware distributed switches that fetches, in one query, the config version,
 * name, span support flag, span capability and configured sessions.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsPortMirroringQueryBinding {

   @Property("VmwareDistributedVirtualSwitch/config/configVersion")
   public String configVersion;

   @Property("VmwareDistributedVirtualSwitch/config/name")
   public String dvsName;

   /**
    * Primitive boolean, so it can never hold null, unlike the capability object below.
    */
   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/vspanSupported")
   public boolean vspanSupported;

   @Property("VmwareDistributedVirtualSwitch/capability/featuresSupported/vspanCapability")
   public VmwareDistributedVirtualSwitch.VspanFeatureCapability vspanCapabilities;

   /**
    * Array of raw API session objects, one element per configured session.
    */
   @Property("VmwareDistributedVirtualSwitch/config/vspanSession")
   public VmwareDistributedVirtualSwitch.VspanSession[] vspanSessions;
   
}
