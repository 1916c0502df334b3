/*
 * Reads a cluster's SPBM-enabled flag. VmSpbmEnabledData nests this binding to reach the flag from
 * a VM.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("ClusterComputeResource")
public class ComputeResourceSpbmData extends IdentifiableQueryBinding {

   /**
    * This is a primitive boolean, so it reads false when no value is bound.
    */
   @Property("ClusterComputeResource/configurationEx/spbmEnabled")
   public boolean spbmEnabled;
}
