// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.internal.metadata.service;

/** Opens the connections of metadata sources that are remote services. */
public class HttpProtocolConnectionProvider {
}
