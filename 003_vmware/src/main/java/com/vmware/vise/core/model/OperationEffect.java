package com.vmware.vise.core.model;

/**
 * Describes the effect of a mutation beyond its own entity: whether its changes
 * become visible later and which other entities it touches.
 */
public class OperationEffect {
   /** True when the changes become visible only some time after the operation. */
   public boolean isDelayed;

   /** The entities the operation also changes. */
   public Object[] affectedEntites;

   /**
    * @return a new effect marked as delayed
    */
   public static OperationEffect newDelayedEffect() {
      OperationEffect effect = new OperationEffect();
      effect.isDelayed = true;
      return effect;
   }
}
