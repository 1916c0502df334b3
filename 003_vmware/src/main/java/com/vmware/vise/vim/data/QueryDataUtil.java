package com.vmware.vise.vim.data;

/**
 * The {@link com.vmware.vise.vim.data.util.QueryDataUtil} under the name of the
 * older providers.
 */
public class QueryDataUtil extends com.vmware.vise.vim.data.util.QueryDataUtil {
   private QueryDataUtil() {
   }
}
