// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

public class Item {
}
