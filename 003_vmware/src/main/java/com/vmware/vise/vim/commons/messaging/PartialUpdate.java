package com.vmware.vise.vim.commons.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A change pushed to the browsers of a topic: the items that are new or
 * changed and the objects that were deleted.
 */
public class PartialUpdate<T> {
   /** The id of the change. */
   public String changeId;
   public List<PartialUpdateItem<T>> updates = new ArrayList<PartialUpdateItem<T>>();
   /** The references of the deleted objects. */
   public List<Object> deleted = new ArrayList<Object>();
   /** When the change arrived (milliseconds since the epoch). */
   public long timeWhenChangeIsReceived;
   /** When the update was pushed to the browsers (milliseconds since the epoch). */
   public long timeWhenUpdateIsPushedToTheStream;
   private String _destination;

   /**
    * @return an update without items
    */
   public static <T> PartialUpdate<T> empty() {
      return new PartialUpdate<T>();
   }

   /**
    * @return the topic the update goes to
    */
   public String getDestination() {
      return _destination;
   }

   public void setDestination(String destination) {
      _destination = destination;
   }
}
