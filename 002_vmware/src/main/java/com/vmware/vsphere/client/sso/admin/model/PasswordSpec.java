/*
 * Password change request: old and new password for the inherited principal id.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.data;

@data
public class PasswordSpec extends PrincipalSpec {

   private static final long serialVersionUID = 1L;

   public String oldPassword;

   public String newPassword;
}
