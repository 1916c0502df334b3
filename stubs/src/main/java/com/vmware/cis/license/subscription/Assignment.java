// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.license.subscription;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;

/**
 * The subscription this vCenter is assigned to. The stand-in answers as a billing service with no
 * subscription: there is never an assignment.
 */
public interface Assignment extends Service {

   /** @throws NotFound always: no subscription is assigned */
   default AssignmentTypes.Info get(InvocationConfig invocationConfig) {
      NotFound notFound = new NotFound();
      notFound.getMessages().add(new LocalizableMessage("com.vmware.cis.license.subscription.assignment.not_found",
            "This vCenter is not assigned to a subscription.", new java.util.ArrayList<>()));
      throw notFound;
   }
}
