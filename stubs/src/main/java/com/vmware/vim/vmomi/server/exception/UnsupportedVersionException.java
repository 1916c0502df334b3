// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.server.exception;

public class UnsupportedVersionException extends RuntimeException {
}
