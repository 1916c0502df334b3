// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/** A message given by its key and arguments, with its text in the server's locale. */
public class LocalizableMessage extends DynamicData {

   private static final long serialVersionUID = 1L;

   public String key;
   public KeyAnyValue[] arg;
   public String message;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public KeyAnyValue[] getArg() {
      return arg;
   }

   public void setArg(KeyAnyValue[] arg) {
      this.arg = arg;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
