// Stand-in for DIARC's logic Term: a name with Symbol arguments.
package edu.tufts.hrilab.fol;

import java.util.Arrays;
import java.util.List;

public class Term extends Symbol {
  protected final List<Symbol> args;

  public Term(String name, Symbol... args) {
    super(name);
    this.args = Arrays.asList(args);
  }

  public List<Symbol> getArgs() {
    return args;
  }

  @Override
  public String toString() {
    return name + args.toString().replace('[', '(').replace(']', ')');
  }
}
