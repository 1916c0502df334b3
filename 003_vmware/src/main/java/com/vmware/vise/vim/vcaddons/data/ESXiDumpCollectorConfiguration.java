package com.vmware.vise.vim.vcaddons.data;

import com.vmware.vim.binding.vim.KeyValue;

/**
 * The settings of the host dump collector service.
 */
public class ESXiDumpCollectorConfiguration {
   public KeyValue[] settings;
}
