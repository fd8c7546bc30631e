/*
 * An immutable name holder whose identity matters, since CognexConsultant hands out one instance
 * per descriptor.
 */
package ai.seldafen.mtracs.util;

/**
 * A Cognex camera job, known by its name.
 **/
public class CognexJob {
  protected final String name;

  public CognexJob(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
