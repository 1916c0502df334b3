package com.vmware.vise.util.service;

import java.util.List;

/**
 * The registry of the platform's services, by the name of the class (usually an
 * interface) they are published under.
 */
public interface ServiceRegistry {
   /**
    * Adds a listener for the services published under the class name. It is
    * told at once of the services already published.
    */
   void registerServiceListener(String className, ServiceListener listener);

   /**
    * @return the services published under the class name, empty when none
    */
   @SuppressWarnings("rawtypes")
   List getServices(String className);
}
