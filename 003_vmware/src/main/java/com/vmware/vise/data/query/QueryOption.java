package com.vmware.vise.data.query;

/**
 * Names of the options a {@link QuerySpec} may carry.
 */
public enum QueryOption {
   /** Boolean option set on queries translated from the query service. */
   VISE_TO_RISE_TRANSLATOR_STRICT_MODE
}
