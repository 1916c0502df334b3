// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface LocalAccountManager extends ManagedObject {
   void createUser(LocalAccountManager.AccountSpecification user);
   void updateUser(LocalAccountManager.AccountSpecification user);
   void removeUser(String userName);

   public static class AccountSpecification extends DataObject {
      private static final long serialVersionUID = 1L;

      public String id;
      public String password;
      public String description;

      public AccountSpecification() {
      }

      public AccountSpecification(String id, String password, String description) {
         this.id = id;
         this.password = password;
         this.description = description;
      }
   }
}
