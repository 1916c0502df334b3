// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.apigw.api;

public class ApiGatewaySession {
}
