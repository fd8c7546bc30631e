// Stand-in for TRADE, DIARC's service registry: services are found and called within one process.
package ai.seldafen.trade;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class TRADE {
  protected static final List<TRADEServiceInfo> services = new CopyOnWriteArrayList<>();

  /**
   * Offer each public @TRADEService method of the object, inherited ones included, under the groups.
   */
  public static void registerAllServices(Object provider, Collection<String> groups) throws TRADEException {
    for (Method m : provider.getClass().getMethods()) {
      if (m.isAnnotationPresent(TRADEService.class)) {
        services.add(new TRADEServiceInfo(provider, m, groups));
      }
    }
  }

  /**
   * Withdraw every service of the object.
   */
  public static void deregister(Object provider) {
    services.removeIf(s -> s.provider == provider);
  }

  public static Collection<TRADEServiceInfo> getAvailableServices(TRADEServiceConstraints constraints) {
    return services.stream().filter(constraints::matches).collect(Collectors.toList());
  }

  public static TRADEServiceInfo getAvailableService(TRADEServiceConstraints constraints) throws TRADEException {
    Collection<TRADEServiceInfo> found = getAvailableServices(constraints);
    if (found.size() != 1) {
      throw new TRADEException(found.size() + " services meet " + constraints, null);
    }
    return found.iterator().next();
  }
}
