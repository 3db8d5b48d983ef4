/*
 * Checked exception that Hello.half throws when its argument is odd.
 */
package example;

public class OddNumberException extends Exception {
  public OddNumberException(String message) {
    super(message);
  }
}
