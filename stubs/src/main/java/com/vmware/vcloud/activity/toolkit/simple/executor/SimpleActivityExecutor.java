// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple.executor;

public class SimpleActivityExecutor {
}
