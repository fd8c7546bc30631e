/*
 * Keeps the given MPose itself rather than a copy, so later changes to it show in the next string.
 * Angles are converted to degrees on each call, so a = pi prints as 180.0.
 */
package ai.seldafen.mtracs.util;

/**
 * A pose written as MELFA BASIC writes position constants: millimetres and degrees.
 **/
public class MProgramPose {
  protected final MPose pose;

  public MProgramPose(MPose pose) {
    this.pose = pose;
  }

  // (X,Y,Z,A,B,C)(FL1,FL2)
  public String getMELFABASICForm() {
    return getShortMELFABASICForm() + "(" + pose.fl1 + "," + pose.fl2 + ")";
  }

  // (X,Y,Z,A,B,C)
  public String getShortMELFABASICForm() {
    return "(" + pose.x + "," + pose.y + "," + pose.z + "," + Math.toDegrees(pose.a) + ","
        + Math.toDegrees(pose.b) + "," + Math.toDegrees(pose.c) + ")";
  }
}
