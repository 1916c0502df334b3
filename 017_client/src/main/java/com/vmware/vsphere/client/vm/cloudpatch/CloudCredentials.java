package com.vmware.vsphere.client.vm.cloudpatch;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Stores the login credentials used to authorize the vCSP plugin on the CloudPatch Agent.
 */
@Dto
public class CloudCredentials {

   public String username;

   public String password;

   /**
    * Leaves both fields null until they are assigned.
    */
   public CloudCredentials() {
   }

   public CloudCredentials(String username, String password) {
      this.username = username;
      this.password = password;
   }

   /**
    * Used to convert CloudCredentials dto object to a ServiceLocator.NamePassword.
    */
   public ServiceLocator.NamePassword toNameAndPassword() {
      // Copies both fields as they are, nulls included. Reassigning fields here later does not
      // reach the returned object.
      ServiceLocator.NamePassword result = new ServiceLocator.NamePassword();
      result.username = this.username;
      result.password = this.password;
      return result;
   }
}
