// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl;

/** A byte string. */
public class Binary extends DataObject {

   private static final long serialVersionUID = 1L;

   public byte[] data;

   public Binary() {
   }

   public Binary(byte[] data) {
      this.data = data;
   }

   public byte[] asArray() {
      return data;
   }
}
