// Replacement for the t2bus subscriber annotation (the library is not available): marks a method of
// a listener, taking one event parameter, that the bus calls for events of that parameter's type.
package nl.javadude.t2bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
