/*
 * Runtime-kept type marker; APIProxy's classpath scan instantiates the class carrying it as the
 * API bus.
 */
package v3.api.venus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface _APIBus {

}
