// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core.internal;

/** The connection settings of the service clients. */
public class ConnectionConfiguration {
}
