package com.vmware.vise.util.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * Waits that an interrupt does not cut short with an exception; the thread's
 * interrupt flag is kept for its caller.
 */
public final class BlockingUtil {
   private BlockingUtil() {
   }

   /**
    * Sleeps the given milliseconds; an interrupt ends the sleep early.
    */
   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Waits until the latch opens, whatever interrupts come meanwhile.
    */
   public static void awaitUninterruptibly(CountDownLatch latch) {
      boolean interrupted = false;
      while (true) {
         try {
            latch.await();
            break;
         } catch (InterruptedException e) {
            interrupted = true;
         }
      }
      if (interrupted) {
         Thread.currentThread().interrupt();
      }
   }
}
