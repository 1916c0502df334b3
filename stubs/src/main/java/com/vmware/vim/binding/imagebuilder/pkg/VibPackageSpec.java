// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder.pkg;

public class VibPackageSpec extends ComponentSpec {
   public String acceptanceLevel;
   public String description;
   public enum AcceptanceLevel {
      certified, accepted, partner, community
   }
}
