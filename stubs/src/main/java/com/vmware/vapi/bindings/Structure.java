// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.bindings;

import com.vmware.vapi.data.StructValue;

/** A vAPI data structure; its data value is made from its fields. */
public interface Structure {

   /** This structure as a data value: one field per instance field of its class. */
   default StructValue _getDataValue() {
      return StructureSupport.toStructValue(this);
   }

   /** A structure of another binding class with the fields of this one that it has. */
   default <T extends Structure> T _convertTo(Class<T> type) {
      return StructureSupport.convert(this, type);
   }
}
