// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

public class StringExpression extends NegatableExpression {
   public String value;
}
