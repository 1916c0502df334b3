// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.vmomi.core;

/**
 * The result of an asynchronous call: the caller passes it as the last argument, the client completes it
 * with the call's result or fault.
 */
public interface Future<T> extends java.util.concurrent.Future<T> {

   void set(T result);

   void setException(Exception fault);
}
