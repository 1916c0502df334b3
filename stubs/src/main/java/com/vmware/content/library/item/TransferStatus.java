// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.ApiEnumeration;

/** The state of a file transfer. */
public final class TransferStatus extends ApiEnumeration<TransferStatus> {
   private static final long serialVersionUID = 1L;

   public static final TransferStatus READY = new TransferStatus("READY");
   public static final TransferStatus ERROR = new TransferStatus("ERROR");

   private static final TransferStatus[] VALUES = { READY, ERROR };

   private TransferStatus(String name) {
      super(name);
   }

   /** The constant of that name, or a value of that name that this binding does not know. */
   public static TransferStatus valueOf(String name) {
      for (TransferStatus v : VALUES) {
         if (v.name().equals(name)) {
            return v;
         }
      }
      return new TransferStatus(name);
   }
}
