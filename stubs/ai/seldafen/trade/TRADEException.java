// Stand-in for TRADE's TRADEException: no service met the constraints, or a call failed.
package ai.seldafen.trade;

public class TRADEException extends Exception {
  public TRADEException(String message, Throwable cause) {
    super(message, cause);
  }
}
