// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

/**
 * How the predicates of a filter are combined.
 */
public enum LogicalOperator {
   AND,
   OR
}
