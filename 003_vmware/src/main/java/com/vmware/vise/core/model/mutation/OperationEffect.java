package com.vmware.vise.core.model.mutation;

/**
 * The newer name of {@link com.vmware.vise.core.model.OperationEffect}.
 */
public class OperationEffect extends com.vmware.vise.core.model.OperationEffect {
   /**
    * @return a new effect marked as delayed
    */
   public static OperationEffect newDelayedEffect() {
      OperationEffect effect = new OperationEffect();
      effect.isDelayed = true;
      return effect;
   }
}
