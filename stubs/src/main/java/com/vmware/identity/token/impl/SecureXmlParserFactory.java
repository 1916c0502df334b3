// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.token.impl;

public class SecureXmlParserFactory {
}
