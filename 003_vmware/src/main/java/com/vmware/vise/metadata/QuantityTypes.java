package com.vmware.vise.metadata;

/**
 * The kinds of quantity a {@link Units unit} measures.
 */
public enum QuantityTypes {
   ANY,
   DATE,
   TIME_SPAN,
   DATA_SIZE,
   FREQUENCY,
   BIT_RATE
}
