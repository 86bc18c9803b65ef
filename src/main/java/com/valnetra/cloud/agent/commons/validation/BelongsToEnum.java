package com.valnetra.cloud.agent.commons.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string must be the name of a constant of enumClass or of one of enumClasses.
 */
@Documented
@Constraint(validatedBy = BelongsToEnumImpl.class)
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface BelongsToEnum {

    /**
     * Has no constants, so it adds no allowed value when only enumClasses is given.
     */
    enum None {
    }

    Class<? extends Enum<?>> enumClass() default None.class;

    Class<? extends Enum<?>>[] enumClasses() default {};

    String message() default "Must be a member of the enum";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
