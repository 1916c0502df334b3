package com.vmware.vsphere.client.task;

/**
 * Specifies the condition(s) on how the tasks should be iterated,
 * e.g. time range (from and to) and the iteration direction.
 */
public class TaskIteratorSpec {
   public enum Direction {
      ASCENDING,
      DESCENDING;
   }

   private final Long _maxAge;
   private final Long _minAge;
   private final Direction _direction;

   /**
    * Usage: new TaskIteratorSpec(milliseconds1970, milliseconds1970, Direction)
    */
   public TaskIteratorSpec(final Long maxAge, final Long minAge, final Direction direction) {
      // Both bounds are epoch milliseconds, and maxAge is the earlier bound, so it may not be
      // after minAge. Either may be null to leave that side open. For example, maxAge=1000 with
      // minAge=2000 is accepted, and the reverse throws.
      if (maxAge != null && minAge != null && maxAge > minAge) {
         throw new IllegalArgumentException("Max age time is after min age time");
      }
      _maxAge = maxAge;
      _minAge = minAge;
      _direction = direction;
   }

   /**
    * {@link TaskRegistry} should iterate over the values
    * that correspond to the times {@code >= maxAge} 
    */
   public Long getMaxAge() {
      return _maxAge;
   }

   /**
    * {@link TaskRegistry} should iterate over the values
    * that correspond to the times {@code <= minAge}
    */
   public Long getMinAge() {
      return _minAge;
   }

   /**
    * The ordering for the client tasks from the specific {@link TaskRegistry}.
    */
   public Direction getDirection() {
      return _direction;
   }
}
