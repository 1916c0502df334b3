/*
 * Holds two optional mode keys, a general one and a graphics one.
 */
package com.vmware.vsphere.client.cluster;

import com.vmware.vise.core.model.annotation.optional;

public class ClusterEvcSpec {

   @optional
   public String evcModeKey;
   @optional
   public String graphicsEvcModeKey;

}
