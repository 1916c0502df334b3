// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.dataservice.tagging;

public class TagManager {
   public static class AttachTagsResult {
   }
   public static class DetachTagsResult {
   }
}
