package com.vmware.vise.data.common;

/**
 * The kinds of {@link XSFacet}.
 */
public enum XSFacetType {
   ENUMERATION,
   MININCLUSIVE,
   MAXINCLUSIVE
}
