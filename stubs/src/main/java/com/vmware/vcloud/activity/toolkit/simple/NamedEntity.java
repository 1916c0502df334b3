// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

/** Something known by a name, e.g. a future an activity waits for. */
public interface NamedEntity {

   String getName();
}
