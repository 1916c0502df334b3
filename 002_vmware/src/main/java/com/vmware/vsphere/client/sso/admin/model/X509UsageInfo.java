/*
 * Adds an optional domain name to the thumbprint inherited from X509UsageSpec.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class X509UsageInfo extends X509UsageSpec {

   private static final long serialVersionUID = 1L;

   @optional
   public String usedByDomain;

}
