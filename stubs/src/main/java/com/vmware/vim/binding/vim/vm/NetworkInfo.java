// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vmodl.DynamicData;

public class NetworkInfo extends DynamicData {
   public String name;
   public Network.Summary network;
}
