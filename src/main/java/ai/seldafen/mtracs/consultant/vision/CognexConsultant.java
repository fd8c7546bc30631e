/*
 * Keeps the Cognex references in the knowledge base named physobj, plus a cache of one CognexJob
 * per descriptor. createCognexRef makes a reference, ties it to a job and asserts the job name as
 * its first property.
 */
package ai.seldafen.mtracs.consultant.vision;

import ai.seldafen.mtracs.util.CognexJob;

import edu.tufts.hrilab.consultant.Consultant;
import edu.tufts.hrilab.fol.Factory;
import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;
import edu.tufts.hrilab.fol.Variable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Consultant for the physical objects that Cognex jobs find.
 **/
public class CognexConsultant extends Consultant<CognexReference> {
  protected Map<String, CognexJob> jobs = new HashMap<>();

  public CognexConsultant(List<String> groups) {
    super(CognexReference.class, "physobj");
  }

  // A job is named after its descriptor and made on first use.
  public CognexJob getJobForDescriptor(String descriptor) {
    // The same descriptor always returns the same CognexJob instance, and the descriptor string
    // becomes the job name.
    return jobs.computeIfAbsent(descriptor, CognexJob::new);
  }

  /**
   * A new reference for the job, whose first property is the job's descriptor. The additional
   * properties are asserted by the caller.
   */
  public CognexReference createCognexRef(CognexJob job, List<Term> additionalProperties) {
    Variable var = Factory.createVariable("X");
    Symbol refId = createReferences(List.of(var)).get(var);
    CognexReference ref = getReference(refId);
    ref.cognexJob = job;
    // Built on the same variable X as the reference, so the job name becomes this reference's
    // property.
    assertProperties(refId, List.of(Factory.createPredicate(job.getName(), "X")));
    return ref;
  }
}
