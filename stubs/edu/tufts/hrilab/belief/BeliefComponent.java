// Stand-in for DIARC's belief and focus components: holds facts, answers queries on them and keeps the reference in focus.
package edu.tufts.hrilab.belief;

import ai.seldafen.trade.TRADEService;

import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;
import edu.tufts.hrilab.fol.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeliefComponent {
  protected final List<Term> facts = new CopyOnWriteArrayList<>();
  public Symbol inFocus;

  /**
   * For each fact that matches the query, a map from the query's variables to the fact's arguments.
   */
  @TRADEService
  public List<Map<Variable, Symbol>> queryBelief(Term query) {
    List<Map<Variable, Symbol>> answers = new ArrayList<>();
    // Only stored facts with the same name and arity match, argument by argument. This is unlike
    // DIARC's Prolog-based belief component, which can also derive answers through rules.
    for (Term fact : facts) {
      if (!fact.getName().equals(query.getName()) || fact.getArgs().size() != query.getArgs().size()) {
        continue;
      }
      Map<Variable, Symbol> bindings = new HashMap<>();
      boolean match = true;
      for (int i = 0; i < fact.getArgs().size() && match; i++) {
        Symbol q = query.getArgs().get(i);
        Symbol f = fact.getArgs().get(i);
        match = q instanceof Variable ? f.equals(bindings.computeIfAbsent((Variable) q, v -> f)) : q.equals(f);
      }
      if (match) {
        answers.add(bindings);
      }
    }
    return answers;
  }

  @TRADEService
  public void assertBelief(Term fact) {
    facts.add(fact);
  }

  @TRADEService
  public void updateFOC(Symbol refId) {
    inFocus = refId;
  }
}
