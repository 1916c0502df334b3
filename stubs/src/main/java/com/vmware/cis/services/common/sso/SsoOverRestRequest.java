// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.services.common.sso;

public class SsoOverRestRequest {
}
