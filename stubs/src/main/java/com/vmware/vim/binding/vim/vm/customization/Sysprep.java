// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

public class Sysprep extends IdentitySettings {
   public GuiUnattended guiUnattended;
   public UserData userData;
   public Identification identification;

   public GuiUnattended getGuiUnattended() {
      return guiUnattended;
   }

   public Identification getIdentification() {
      return identification;
   }
}
