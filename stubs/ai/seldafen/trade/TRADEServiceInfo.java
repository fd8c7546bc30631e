// Stand-in for TRADE's TRADEServiceInfo: one offered method, its provider and its groups.
package ai.seldafen.trade;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TRADEServiceInfo {
  protected final Object provider;
  protected final Method method;
  protected final List<String> groups;

  protected TRADEServiceInfo(Object provider, Method method, Collection<String> groups) {
    this.provider = provider;
    this.method = method;
    this.groups = new ArrayList<>(groups);
  }

  @SuppressWarnings("unchecked")
  public <T> T call(Class<T> returnType, Object... args) throws TRADEException {
    try {
      return (T) method.invoke(provider, args);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new TRADEException("cannot call " + method.getName(), e);
    } catch (InvocationTargetException e) {
      throw new TRADEException(method.getName() + " failed", e.getCause());
    }
  }

  public List<String> getGroups() {
    return groups;
  }
}
