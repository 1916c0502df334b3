/*
 * Data object carrying only the principal id inherited from PrincipalSpec.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public class AppUserSpec extends PrincipalSpec {

   private static final long serialVersionUID = 1L;

}
