// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.api;

public class QueryService {
}
