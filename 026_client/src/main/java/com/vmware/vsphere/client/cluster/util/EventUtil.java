/*
 * Works out the category of a manager-server event. An extended event's severity wins when it
 * names a category; otherwise the event's type key is looked up in the server's event
 * descriptions, and info is returned when nothing matches or the lookup fails.
 */
package com.vmware.vsphere.client.cluster.util;

import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vim.binding.vim.event.EventEx;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for the manager server's events.
 */
public class EventUtil {
   private static final Log _logger = LogFactory.getLog(EventUtil.class);

   /**
    * The category of an event: an extended event's own severity, else the category the server's
    * event manager describes for the event's type; info when neither is known.
    */
   public static EventDescription.EventCategory getEventCategory(Event event, VcService service) {
      // Default lookup key is the class's simple name; an extended event's type id replaces it
      // below.
      String eventType = event.getClass().getSimpleName();
      if (event instanceof EventEx) {
         EventEx eventEx = (EventEx) event;
         // A null severity, or one naming no category, falls through to the lookup instead of
         // failing.
         EventDescription.EventCategory severity = toCategory(eventEx.severity);
         if (severity != null) {
            return severity;
         }
         if (eventEx.eventTypeId != null) {
            eventType = eventEx.eventTypeId;
         }
      }

      EventDescription.EventCategory category = null;
      // With no service the lookup is skipped and the result is info.
      if (service != null) {
         try {
            ManagedObjectReference eventManagerRef =
                  service.getServiceInstanceContent().getEventManager();
            EventManager eventManager = service.getManagedObject(eventManagerRef);
            EventDescription description = eventManager.getDescription();
            if (description != null && description.getEventInfo() != null) {
               for (EventDescription.EventDetail detail : description.getEventInfo()) {
                  // The first description whose key equals the type wins, its category mapped like
                  // the severity.
                  if (eventType.equals(detail.getKey())) {
                     category = toCategory(detail.getCategory());
                     break;
                  }
               }
            }
         } catch (Exception e) {
            // Any failure reading the descriptions is logged and leaves category null, so the
            // caller still gets info.
            _logger.warn("Cannot read the event descriptions of the server.", e);
         }
      }
      return (category != null) ? category : EventDescription.EventCategory.info;
   }

   /**
    * Case-sensitive match against the constant names; unlike Enum.valueOf, an unknown name gives
    * null rather than an exception.
    */
   private static EventDescription.EventCategory toCategory(String name) {
      if (name == null) {
         return null;
      }
      for (EventDescription.EventCategory category : EventDescription.EventCategory.values()) {
         if (category.name().equals(name)) {
            return category;
         }
      }
      return null;
   }
}
