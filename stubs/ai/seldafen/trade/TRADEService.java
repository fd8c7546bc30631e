// Stand-in for TRADE's TRADEService annotation: marks a method that TRADE offers to other components.
package ai.seldafen.trade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TRADEService {
}
