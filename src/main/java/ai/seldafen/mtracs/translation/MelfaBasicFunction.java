/*
 * Kept at runtime and allowed on methods only, so a program generator can read each method's MELFA
 * BASIC lines by reflection.
 */
package ai.seldafen.mtracs.translation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The MELFA BASIC lines that a method stands for in a generated program.
 **/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MelfaBasicFunction {
  String[] function();
}
