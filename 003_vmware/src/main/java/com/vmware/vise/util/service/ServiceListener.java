package com.vmware.vise.util.service;

/**
 * Told when a service of the class it listens for is registered or unregistered.
 */
public interface ServiceListener {
   void serviceAdded(Object service);

   void serviceRemoved(Object service);
}
