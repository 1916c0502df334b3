// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

public class SloRequestSettings {
}
