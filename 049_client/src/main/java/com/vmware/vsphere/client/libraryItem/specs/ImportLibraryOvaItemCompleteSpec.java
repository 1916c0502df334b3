package com.vmware.vsphere.client.libraryItem.specs;

import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.vise.core.model.annotation.optional;

import java.util.List;

/**
 * isPullSession and isCanceled are boxed Booleans, so either may be null, which is distinct from
 * false.
 */
public class ImportLibraryOvaItemCompleteSpec {
   // Id of the current update session
   public String updateSessionID;

   // The required acknowledgements when uploading content into an existing item
   public List<WarningBehavior> warningBehaviour;

   // Flag { true:pull transfer false:push}
   public Boolean isPullSession;

   @optional
   // Flag reflecting whether the operation has been cancelled
   public Boolean isCanceled;

   @optional
   // Error message if the client fails for any transfer issues
   public String clientErrorMessage;
}
