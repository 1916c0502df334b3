/*
 * User request adding person details, a password, a UserState and an editOwnDetails flag to the
 * inherited principal id.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.sso.admin.PersonDetails;
import com.vmware.vise.core.model.data;

@data
public class UserSpec extends PrincipalSpec {

   private static final long serialVersionUID = 1L;

   public PersonDetails personDetails;

   public String password;

   public UserState state;

   public boolean editOwnDetails;
}
