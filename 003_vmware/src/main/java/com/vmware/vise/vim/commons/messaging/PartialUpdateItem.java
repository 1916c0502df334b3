package com.vmware.vise.vim.commons.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of a change: its data, whole or (for a delta) only the properties
 * named in {@link #deltaProperties}, and further facts about the change.
 */
public class PartialUpdateItem<T> {
   public T data;
   /** The reference of the object. */
   public Object reference;
   /** The properties of the data that changed; null when the data is whole. */
   public List<String> deltaProperties;
   private final Map<String, Object> _metadata = new HashMap<String, Object>();

   /**
    * @return the item of the whole data of the object
    */
   public static <T> PartialUpdateItem<T> of(T data, Object reference) {
      PartialUpdateItem<T> item = new PartialUpdateItem<T>();
      item.data = data;
      item.reference = reference;
      return item;
   }

   /**
    * @return the item of changed properties of the object; they are added to
    *       {@link #deltaProperties}
    */
   public static <T> PartialUpdateItem<T> deltaOf(T data, Object reference) {
      PartialUpdateItem<T> item = of(data, reference);
      item.deltaProperties = new ArrayList<String>();
      return item;
   }

   /**
    * @return further facts about the change, by name
    */
   public Map<String, Object> getMetadata() {
      return _metadata;
   }
}
