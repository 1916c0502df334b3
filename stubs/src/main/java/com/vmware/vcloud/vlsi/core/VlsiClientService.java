// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

public class VlsiClientService {
}
