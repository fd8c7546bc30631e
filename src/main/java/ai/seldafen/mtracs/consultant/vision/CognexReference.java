/*
 * Adds to a Consultant reference the job that finds the object and the latest reading bound to it.
 * Both fields are public and null until set, and setResult overwrites any earlier reading.
 */
package ai.seldafen.mtracs.consultant.vision;

import ai.seldafen.mtracs.util.CognexJob;
import ai.seldafen.mtracs.util.CognexResult;

import edu.tufts.hrilab.consultant.Reference;
import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Variable;

/**
 * A reference to an object that a Cognex job finds, with the reading it is bound to.
 **/
public class CognexReference extends Reference {
  public CognexJob cognexJob;
  public CognexResult result;

  public CognexReference(Symbol refId, Variable variable) {
    super(refId, variable);
  }

  public void setResult(CognexResult result) {
    this.result = result;
  }
}
