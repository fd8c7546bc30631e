// Stand-in for DIARC's Consultant: a knowledge base of references of one kind, named by its KB name.
package edu.tufts.hrilab.consultant;

import ai.seldafen.trade.TRADEService;

import edu.tufts.hrilab.fol.Predicate;
import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;
import edu.tufts.hrilab.fol.Variable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Consultant<T extends Reference> {
  // refIds are unique within the process
  protected static final AtomicInteger nextId = new AtomicInteger();

  protected final Class<T> refClass;
  protected final String kbName;
  protected final Map<Symbol, T> references = new LinkedHashMap<>();
  protected final Set<String> propertiesHandled = new HashSet<>();

  public Consultant(Class<T> refClass, String kbName) {
    this.refClass = refClass;
    this.kbName = kbName;
  }

  @TRADEService
  public String getKBName() {
    return kbName;
  }

  /**
   * A new reference for each variable, with a refId named kbName_N and typed with the KB name.
   */
  public Map<Variable, Symbol> createReferences(List<Variable> vars) {
    Map<Variable, Symbol> refIds = new HashMap<>();
    for (Variable var : vars) {
      Symbol refId = new Symbol(kbName + "_" + nextId.getAndIncrement(), kbName);
      try {
        references.put(refId, refClass.getConstructor(Symbol.class, Variable.class).newInstance(refId, var));
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create " + refClass, e);
      }
      refIds.put(var, refId);
    }
    return refIds;
  }

  /**
   * Store the properties on the reference, with their variables bound to its refId.
   */
  public void assertProperties(Symbol refId, List<? extends Term> properties) {
    T ref = references.get(refId);
    for (Term p : properties) {
      ref.properties.add(new Predicate(p.getName(), p.getArgs().stream()
          .map(a -> a instanceof Variable ? refId : a).toArray(Symbol[]::new)));
      propertiesHandled.add(p.getName());
    }
  }

  public T getReference(Symbol refId) {
    return references.get(refId);
  }

  @TRADEService
  public T removeReference(Symbol refId) {
    return references.remove(refId);
  }

  public boolean insertReference(Symbol refId, T ref) {
    return references.putIfAbsent(refId, ref) == null;
  }

  /**
   * True when the name of any of the properties was new to this consultant.
   */
  public boolean addPropertiesHandled(List<? extends Term> properties) {
    boolean novel = false;
    for (Term p : properties) {
      novel |= propertiesHandled.add(p.getName());
    }
    return novel;
  }
}
