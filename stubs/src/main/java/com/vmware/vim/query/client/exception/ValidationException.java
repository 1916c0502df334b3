// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.query.client.exception;

public class ValidationException extends RuntimeException {
}
