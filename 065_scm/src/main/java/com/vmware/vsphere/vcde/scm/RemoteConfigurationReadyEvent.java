package com.vmware.vsphere.vcde.scm;

import org.springframework.context.ApplicationEvent;

/**
 * This event is fired by client modules of SCM when the underlying configuration is available for
 * read.
 * 
 * For instance, in {@link ScmCacheManagerImpl} remote configuration values are pulled using a
 * cron like process. Once remote configuration values have been pulled, this event is fired.
 */
public class RemoteConfigurationReadyEvent extends ApplicationEvent {

   /**
    * @see java.io.Serializable
    */
   private static final long serialVersionUID = 1L;

   /**
    * Ctor
    * 
    * @param source Source of the event
    */
   public RemoteConfigurationReadyEvent(Object source) {
      // ScmCacheManagerImpl passes itself as the source, so a listener can tell which cache
      // manager has finished its first successful sync.
      super(source);
   }
}
