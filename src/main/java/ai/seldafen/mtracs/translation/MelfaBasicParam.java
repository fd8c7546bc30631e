/*
 * Kept at runtime and allowed on parameters only, so reflection can pair each argument with the
 * MELFA BASIC variable given by mapTo.
 */
package ai.seldafen.mtracs.translation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The MELFA BASIC variable that a parameter maps to in a MelfaBasicFunction.
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MelfaBasicParam {
  String mapTo();
}
