// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.vecs;

import java.util.Enumeration;
import java.util.Iterator;

/** The entries of a certificate store. */
public class VecsEntryEnumeration implements Enumeration<VecsEntry> {
   private final Iterator<VecsEntry> entries;

   VecsEntryEnumeration(Iterator<VecsEntry> entries) {
      this.entries = entries;
   }

   @Override
   public boolean hasMoreElements() {
      return entries.hasNext();
   }

   @Override
   public VecsEntry nextElement() {
      return entries.next();
   }
}
