// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vmodl.Binary;

public class VirtualTPM extends VirtualDevice {
   public Binary[] endorsementKeyCertificateSigningRequest;
   public Binary[] endorsementKeyCertificate;
}
