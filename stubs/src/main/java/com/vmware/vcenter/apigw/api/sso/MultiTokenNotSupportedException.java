// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api.sso;

public class MultiTokenNotSupportedException extends RuntimeException {
}
