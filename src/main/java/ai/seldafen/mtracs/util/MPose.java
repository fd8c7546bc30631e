/*
 * Stores position in millimetres, but the Meters setters, getTranslation and setTranslation
 * convert at the boundary. Callers therefore work in metres, while MProgramPose prints the stored
 * millimetres. Orientation is in radians throughout. surfaceHeight is set only through
 * setSurfaceHeight or the copy constructor; the other constructors leave it at 0.
 */
package ai.seldafen.mtracs.util;

import ai.seldafen.mtracs.gson.MPoseGson;

import javax.vecmath.Point3d;

/**
 * A pose as the CR800 controller keeps it: position in millimetres, orientation A, B, C in
 * radians, the flags FL1 and FL2, and the surface height (metres) it is recorded against.
 **/
public class MPose {
  protected double x, y, z;
  protected double a, b, c;
  protected int fl1, fl2;
  protected float surfaceHeight;

  public MPose() {
  }

  public MPose(double x, double y, double z, double a, double b, double c, int fl1, int fl2) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.a = a;
    this.b = b;
    this.c = c;
    this.fl1 = fl1;
    this.fl2 = fl2;
  }

  public MPose(MPoseGson g) {
    // Converts config metres to millimetres: x = 0.3 becomes 300.
    this(g.x * 1000, g.y * 1000, g.z * 1000, g.a, g.b, g.c, g.fl1, g.fl2);
  }

  public MPose(MPose p) {
    this(p.x, p.y, p.z, p.a, p.b, p.c, p.fl1, p.fl2);
    // The copy is independent and, unlike the other constructors, it carries the surface height.
    surfaceHeight = p.surfaceHeight;
  }

  public void setXMeters(double x) {
    this.x = x * 1000;
  }

  public void setYMeters(double y) {
    this.y = y * 1000;
  }

  public void setZMeters(double z) {
    this.z = z * 1000;
  }

  public void setA(double a) {
    this.a = a;
  }

  public void setB(double b) {
    this.b = b;
  }

  public void setC(double c) {
    this.c = c;
  }

  public float getSurfaceHeight() {
    return surfaceHeight;
  }

  public void setSurfaceHeight(float surfaceHeight) {
    this.surfaceHeight = surfaceHeight;
  }

  // in metres
  public Point3d getTranslation() {
    return new Point3d(x / 1000, y / 1000, z / 1000);
  }

  // in metres
  public void setTranslation(Point3d t) {
    x = t.x * 1000;
    y = t.y * 1000;
    z = t.z * 1000;
  }

  // A, B, C in radians
  public void setOrientation(Point3d o) {
    a = o.x;
    b = o.y;
    c = o.z;
  }

  // adds position and orientation; the flags stay
  public void add(MPose p) {
    // surfaceHeight is untouched as well; angles are summed without wrapping, so 3 and 4 radians
    // give 7.
    x += p.x;
    y += p.y;
    z += p.z;
    a += p.a;
    b += p.b;
    c += p.c;
  }

  @Override
  public String toString() {
    // Prints millimetres and degrees, then the surface height in metres.
    return new MProgramPose(this).getMELFABASICForm() + " surface " + surfaceHeight;
  }
}
