// Stand-in for DIARC's logic Predicate: a Term that states a fact or a property.
package edu.tufts.hrilab.fol;

public class Predicate extends Term {
  public Predicate(String name, Symbol... args) {
    super(name, args);
  }
}
