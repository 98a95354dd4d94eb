// Replacement for the t2bus annotation (the library is not available): a @Subscribe method marked so
// may be called by several publishing threads at once; other subscriber methods are called one at a
// time.
package nl.javadude.t2bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllowConcurrentEvents {
}
