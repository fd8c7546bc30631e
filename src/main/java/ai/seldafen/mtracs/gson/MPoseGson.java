/*
 * MPose(MPoseGson) scales x, y and z by 1000 into millimetres and copies the angles and flags
 * unchanged.
 */
package ai.seldafen.mtracs.gson;

/**
 * A pose as the config holds it: x, y, z in metres, a, b, c in radians, and the flags.
 **/
public class MPoseGson {
  public double x;
  public double y;
  public double z;
  public double a;
  public double b;
  public double c;
  public int fl1;
  public int fl2;
}
