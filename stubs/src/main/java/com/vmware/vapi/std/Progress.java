// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

/** The progress of an operation: current between min and max. */
public class Progress implements Structure {
   private long min;
   private long max;
   private long current;

   public Progress() {
   }

   public Progress(long min, long max, long current) {
      this.min = min;
      this.max = max;
      this.current = current;
   }

   public long getMin() {
      return min;
   }

   public long getMax() {
      return max;
   }

   public long getCurrent() {
      return current;
   }
}
