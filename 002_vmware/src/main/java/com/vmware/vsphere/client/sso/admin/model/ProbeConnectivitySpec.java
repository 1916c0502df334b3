/*
 * Connectivity check request carrying a URL and authentication settings, plus the inherited
 * principal id.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public class ProbeConnectivitySpec extends PrincipalSpec {

   private static final long serialVersionUID = 1L;

   public String url;

   public AuthenticationSpec authenticationSpec;
}
