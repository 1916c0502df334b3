// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

/** A token provider whose tokens are replaced when they are renewed. */
public interface MutableTokenProvider extends TokenProvider {
}
