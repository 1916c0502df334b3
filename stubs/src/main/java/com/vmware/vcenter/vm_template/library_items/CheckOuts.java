// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template.library_items;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Checking template virtual machines out of and into a library item. */
public interface CheckOuts extends Service {
   void checkIn(String templateLibraryItem, String vm, CheckOutsTypes.CheckInSpec spec, InvocationConfig invocationConfig);
   void checkOut(String templateLibraryItem, CheckOutsTypes.CheckOutSpec spec, InvocationConfig invocationConfig);
   void delete(String templateLibraryItem, String vm, InvocationConfig invocationConfig);
}
