// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.namespace_management;

public class Clusters {
}
