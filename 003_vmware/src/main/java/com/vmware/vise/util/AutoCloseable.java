package com.vmware.vise.util;

/**
 * A service that releases its resources when the server stops.
 */
public interface AutoCloseable {
   void close();
}
