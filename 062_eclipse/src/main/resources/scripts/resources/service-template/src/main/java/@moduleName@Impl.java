@packageLine@

/**
 * Answers with the message it is given.
 */
public class @moduleName@Impl implements @moduleName@ {

   @Override
   public String echo(String message) {
      return message;
   }
}
