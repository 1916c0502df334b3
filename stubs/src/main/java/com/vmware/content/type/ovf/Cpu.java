// Stands in for the maker's library: only what this project calls.
package com.vmware.content.type.ovf;

public class Cpu {
}
