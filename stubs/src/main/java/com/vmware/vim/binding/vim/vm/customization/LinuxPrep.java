// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

public class LinuxPrep extends IdentitySettings {
   public NameGenerator hostName;
   public String domain;
   public String timeZone;
   public Boolean hwClockUTC;
}
