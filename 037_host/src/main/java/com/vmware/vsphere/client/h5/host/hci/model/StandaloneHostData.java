/*
 * Query binding on HostSystem that loads a host's name, hardware vendor and model, and product
 * information. Identity comes from the IdentifiableQueryBinding base class.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.AboutInfo;

@QueryBinding("HostSystem")
public class StandaloneHostData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String hostname;

   @Property("HostSystem/hardware/systemInfo/vendor")
   public String hardwareVendor;

   @Property("HostSystem/hardware/systemInfo/model")
   public String hardwareModel;

   /**
    * Product info is read from the summary config path, not from the config/product path used
    * elsewhere.
    */
   @Property("HostSystem/summary/config/product")
   public AboutInfo hostProductInfo;
}
