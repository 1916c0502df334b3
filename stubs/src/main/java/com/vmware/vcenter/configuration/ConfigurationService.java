// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.configuration;

/** The settings of the vCenter services, by key. */
public interface ConfigurationService {
   String getString(String key);
}
