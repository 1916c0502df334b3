// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core.exception;

public class CertificateValidationException extends RuntimeException {
}
