// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider.vcenter;

import com.vmware.cis.data.provider.DataProvider;

/**
 * Creates the data provider serving one vCenter, given its guid.
 */
public interface VcenterDataProviderFactory {
   DataProvider getDataProviderForVcenter(String vcGuid);
}
