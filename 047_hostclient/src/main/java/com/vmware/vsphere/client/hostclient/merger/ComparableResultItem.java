package com.vmware.vsphere.client.hostclient.merger;

import com.vmware.vise.data.query.ResultItem;

/**
 * Auxilary wrapper class for {@link ResultItem}. Equals and hash code are based
 * on the resource object of the wrapped {@link ResultItem}.
 *
 */
public class ComparableResultItem {
   private final ResultItem resultItem;

   /**
    * Equality and hash code use only the wrapped item's resource object, so the wrapped item must
    * not be null when hashed.
    */
   public ComparableResultItem(ResultItem resultItem) {
      this.resultItem = resultItem;
   }

   public ResultItem getResultItem() {
      return resultItem;
   }

   @Override
   public boolean equals(Object otherItem) {
      if (resultItem == null) {
         if (otherItem == null) {
            return true;
         } else {
            return false;
         }
      }

      if (otherItem != null && otherItem instanceof ComparableResultItem) {
         ResultItem otherResultItem = ((ComparableResultItem) otherItem).resultItem;
         // Items with the same resource object count as equal even if their other data differ.
         return resultItem.resourceObject.equals(otherResultItem.resourceObject);
      }

      return false;
   }

   @Override
   public int hashCode() {
      return resultItem.resourceObject.hashCode();
   }
}
