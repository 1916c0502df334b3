package com.vmware.vise.data.query;

/**
 * How a {@link PropertyConstraint} compares the property with its value.
 */
public enum Comparator {
   EQUALS,
   NOT_EQUALS,
   GREATER,
   GREATER_OR_EQUALS,
   SMALLER,
   SMALLER_OR_EQUALS,
   STARTS_WITH,
   ENDS_WITH,
   CONTAINS,
   CONTAINS_ANY_OF,
   EQUALS_ANY_OF,
   MATCHES,
   TEXTUALLY_MATCHES,
   RANGES_BETWEEN
}
