// Stands in for the maker's library: only what this project calls.
// A plain stand-in of its SOAP server side: no SOAP is read or written.
package com.vmware.vim.vmomi.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The managed objects this process serves to the manager. */
public class AdapterServer {

   private final List<Object> managedObjects = new CopyOnWriteArrayList<>();

   public void registerManagedObject(Object managedObject) {
      managedObjects.add(managedObject);
   }
}
