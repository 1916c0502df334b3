// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.guest;

/**
 * No getters for name or password, unlike the library's class.
 */
public class NamePasswordAuthentication extends GuestAuthentication {
   public String username;
   public String password;

   public NamePasswordAuthentication() {
   }

   public NamePasswordAuthentication(boolean interactiveSession, String username, String password) {
      this.interactiveSession = interactiveSession;
      this.username = username;
      this.password = password;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public void setPassword(String password) {
      this.password = password;
   }
}
