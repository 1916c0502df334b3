// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.vmodl.DataObject;

public class VASAProviderUpgradeSpec extends DataObject {
}
