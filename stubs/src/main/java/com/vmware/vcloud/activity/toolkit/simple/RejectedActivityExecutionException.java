// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

/** An activity may not be scheduled. */
public class RejectedActivityExecutionException extends RuntimeException {

   private static final long serialVersionUID = 1L;
}
