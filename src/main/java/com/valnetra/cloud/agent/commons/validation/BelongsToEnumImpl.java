/*
 * Checks that a string is the exact name of a constant in at least one enum class named on a
 * BelongsToEnum annotation; initialize gathers those classes once, and isValid then tests each
 * value against them.
 */
package com.valnetra.cloud.agent.commons.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;

/**
 * Validator for {@link BelongsToEnum}.
 *
 */
public class BelongsToEnumImpl implements ConstraintValidator<BelongsToEnum, String> {

    protected List<Class<?>> enumClasses = new ArrayList<>();

    @Override
    public void initialize(BelongsToEnum inputEnumClass) {
        if (!ArrayUtils.isEmpty(inputEnumClass.enumClasses())) {
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
            // the add below would then throw UnsupportedOperationException.
            enumClasses = new ArrayList<>(Arrays.asList(inputEnumClass.enumClasses()));
        }
        // The single enumClass is always appended, so the list ends up holding every entry of
        // enumClasses plus enumClass.
        enumClasses.add(inputEnumClass.enumClass());
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        // EnumUtils.isValidEnum returns false for a null value and matches names case-sensitively;
        // for example, with an enum holding RED, "RED" passes and "red" fails.
        return enumClasses
                .stream()
                .anyMatch(enumClass -> EnumUtils.isValidEnum((Class) enumClass, value));
    }
}
