// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.customization;

public class SysprepText extends IdentitySettings {
}
