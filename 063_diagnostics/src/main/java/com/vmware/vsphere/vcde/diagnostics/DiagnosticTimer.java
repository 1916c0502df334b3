package com.vmware.vsphere.vcde.diagnostics;

/**
 * Measures the time from its creation until it is closed and records it as a rate sample.
 */
public interface DiagnosticTimer extends AutoCloseable {

   /**
    * Stops the timer and records the elapsed time.
    */
   @Override
   void close();
}
