package com.vmware.vsphere.client.libraryItem.specs;

import com.vmware.vise.core.model.annotation.optional;

/**
 * Spec used in the transfer progress linking schema, this spec is delivered to
 * the server after the transfer is complete.
 */
public class ExportLibraryItemCompleteSpec {
   // Id of the current export session
   public String sessionID;
   /**
    * A boxed Boolean stays null when omitted, and unboxing it directly throws
    * NullPointerException.
    */
   @optional
   // Flag reflecting whether the operation has been cancelled
   public Boolean isCanceled;
   @optional
   // Error message if the client fails for any transfer issues
   public String clientErrorMessage;
}
