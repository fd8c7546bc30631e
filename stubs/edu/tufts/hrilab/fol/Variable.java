// Stand-in for DIARC's logic Variable: a Symbol that a query or a property binds.
package edu.tufts.hrilab.fol;

public class Variable extends Symbol {
  public Variable(String name) {
    super(name);
  }

  public Variable(String name, String type) {
    super(name, type);
  }
}
