// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

public class VirtualE1000 extends VirtualEthernetCard {
}
