/*
 * Possible outcomes of validating a rate: valid, invalid or untradable.
 */
package cn.mitavo.jhf.gws.rateanalysis.validator;

public enum ValidationResult {
    valid,
    invalid,
    untradable;
}
