// Stand-in for TRADE's TRADEServiceConstraints: what a wanted service's name, argument types and groups must be.
package ai.seldafen.trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TRADEServiceConstraints {
  protected String name;
  protected Class<?>[] argTypes;
  protected List<String> inGroups = new ArrayList<>();
  protected List<String> notInGroups = new ArrayList<>();

  public TRADEServiceConstraints name(String name) {
    this.name = name;
    return this;
  }

  public TRADEServiceConstraints argTypes(Class<?>... argTypes) {
    this.argTypes = argTypes;
    return this;
  }

  public TRADEServiceConstraints inGroups(String... groups) {
    inGroups.addAll(Arrays.asList(groups));
    return this;
  }

  public TRADEServiceConstraints notInGroups(String... groups) {
    notInGroups.addAll(Arrays.asList(groups));
    return this;
  }

  protected boolean matches(TRADEServiceInfo s) {
    return (name == null || name.equals(s.method.getName()))
        && (argTypes == null || Arrays.equals(argTypes, s.method.getParameterTypes()))
        && s.groups.containsAll(inGroups)
        && Collections.disjoint(s.groups, notInGroups);
  }

  @Override
  public String toString() {
    return name + Arrays.toString(argTypes) + " in " + inGroups + " not in " + notInGroups;
  }
}
