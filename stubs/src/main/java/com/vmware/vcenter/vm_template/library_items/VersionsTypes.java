// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template.library_items;

public class VersionsTypes {
   public static class RollbackSpec {
   }
}
