package com.vmware.vise.data.query;

/**
 * Direction of an ordering.
 */
public enum SortType {
   ASCENDING,
   DESCENDING
}
