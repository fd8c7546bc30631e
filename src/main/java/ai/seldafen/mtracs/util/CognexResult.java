/*
 * Converts in the constructor and keeps only the results; the z of the taken pose and of the
 * offset are never used.
 */
package ai.seldafen.mtracs.util;

import edu.tufts.hrilab.fol.Predicate;
import edu.tufts.hrilab.fol.Symbol;

import javax.vecmath.Point3d;

/**
 * One Cognex camera reading, converted to robot base coordinates as FNPTRANS in
 * CR800Component.getMHeader converts it.
 **/
public class CognexResult {
  protected final double confidenceScore;
  protected final double xAbs; // metres
  protected final double yAbs; // metres
  protected final double theta; // radians

  /**
   * @param camX     camera X in millimetres
   * @param camY     camera Y in millimetres
   * @param camAngle camera angle in degrees
   * @param taken    the pose the reading was taken from
   * @param offset   the Cognex offset in metres
   */
  public CognexResult(double confidenceScore, double camX, double camY, double camAngle, MPose taken, Point3d offset) {
    this.confidenceScore = confidenceScore;
    // camera Y adds to robot X, and camera X is negated into robot Y
    this.xAbs = (camY + taken.x) / 1000 + offset.x;
    this.yAbs = (-camX + taken.y) / 1000 + offset.y;
    // The sign flips as well: a camera angle of -30 degrees gives theta = pi/6.
    this.theta = Math.toRadians(-camAngle);
  }

  public double getConfidenceScore() {
    return confidenceScore;
  }

  public double getXAbs() {
    return xAbs;
  }

  public double getYAbs() {
    return yAbs;
  }

  public double getTheta() {
    return theta;
  }

  // the target's x and y in metres, the form that moveAbove takes
  public Predicate getCoords() {
    // Coordinates are written with String.valueOf, so 0.46 becomes the symbol "0.46".
    return new Predicate("coords", new Symbol(String.valueOf(xAbs)), new Symbol(String.valueOf(yAbs)));
  }
}
