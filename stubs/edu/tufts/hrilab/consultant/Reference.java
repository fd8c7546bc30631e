// Stand-in for DIARC's consultant Reference: an entity that a consultant knows by refId, with its properties.
package edu.tufts.hrilab.consultant;

import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;
import edu.tufts.hrilab.fol.Variable;

import java.util.ArrayList;
import java.util.List;

public class Reference {
  public Symbol refId;
  public Variable variable;
  public List<Term> properties = new ArrayList<>();

  public Reference(Symbol refId, Variable variable) {
    this.refId = refId;
    this.variable = variable;
  }
}
