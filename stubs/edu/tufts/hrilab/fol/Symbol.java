// Stand-in for DIARC's logic Symbol: a name and an optional type.
package edu.tufts.hrilab.fol;

import java.util.Objects;

public class Symbol {
  protected final String name;
  protected final String type;

  public Symbol(String name) {
    this(name, null);
  }

  public Symbol(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Symbol && name.equals(((Symbol) o).name) && Objects.equals(type, ((Symbol) o).type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type);
  }

  @Override
  public String toString() {
    return type == null ? name : name + ":" + type;
  }
}
