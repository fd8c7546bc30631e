// Stand-in for DIARC's logic Factory: builds Symbols, Variables and Predicates from "name" or "name:type".
package edu.tufts.hrilab.fol;

import java.util.Arrays;

public class Factory {
  public static Symbol createSymbol(String name) {
    String[] parts = name.split(":", 2);
    return new Symbol(parts[0], parts.length > 1 ? parts[1] : null);
  }

  public static Symbol createSymbol(String name, String type) {
    return new Symbol(name, type);
  }

  public static Variable createVariable(String name) {
    Symbol s = createSymbol(name);
    return new Variable(s.name, s.type);
  }

  /**
   * An argument that starts with a capital letter is a Variable, any other a Symbol.
   */
  public static Predicate createPredicate(String name, String... args) {
    return new Predicate(name, Arrays.stream(args)
        .map(a -> Character.isUpperCase(a.charAt(0)) ? createVariable(a) : createSymbol(a))
        .toArray(Symbol[]::new));
  }
}
