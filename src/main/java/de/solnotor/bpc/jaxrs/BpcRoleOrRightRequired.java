package de.solnotor.bpc.jaxrs;

import javax.ws.rs.NameBinding;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an endpoint that answers only when the session's user has the role or the right; else it
 * answers 403 with the message.
 */
@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface BpcRoleOrRightRequired {

    String role() default "";

    String right() default "";

    String message() default "";
}
