package @packageName@.services;

/**
 * Answers with the message it is given.
 */
public class EchoServiceImpl implements EchoService {

   @Override
   public String echo(String message) {
      return message;
   }
}
