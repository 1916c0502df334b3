/*
 * Request carrying an array of domain names plus the inherited principal id.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public class DefaultDomainsSpec extends PrincipalSpec {

   private static final long serialVersionUID = 1L;

   public String[] domainNames;

}
