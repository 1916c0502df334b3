package com.vmware.vise.metadata;

/**
 * Units of property values, with the quantity they measure and their multiple of the base unit.
 */
public enum Units {
   /** Display form: the unit that suits the value best (no multiple of its own). */
   AUTO(QuantityTypes.ANY, 0),
   /** A point in time shown as a date. */
   DATE(QuantityTypes.DATE, 1),
   /** A point in time shown as a time of day. */
   TIME(QuantityTypes.DATE, 1),
   /** A data size in bytes. */
   BYTE(QuantityTypes.DATA_SIZE, 1);

   private final QuantityTypes _type;
   private final long _baseMultiplier;

   Units(QuantityTypes type, long baseMultiplier) {
      _type = type;
      _baseMultiplier = baseMultiplier;
   }

   public QuantityTypes getType() {
      return _type;
   }

   public long getBaseMultiplier() {
      return _baseMultiplier;
   }
}
