// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListValue implements DataValue, Iterable<DataValue> {
   private final List<DataValue> list = new ArrayList<>();

   public void add(DataValue value) {
      list.add(value);
   }

   public List<DataValue> getList() {
      return list;
   }

   @Override
   public Iterator<DataValue> iterator() {
      return list.iterator();
   }

   @Override
   public String toString() {
      return list.toString();
   }
}
