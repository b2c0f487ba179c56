/*
 * Chooses whether opening a group closes its open siblings.
 */
package pl.melraro.multilevellistview;

/**
 * How groups open: SINGLE closes the other groups of the same parent when one opens, MULTIPLE
 * leaves them open.
 */
public enum NestType {
    SINGLE, MULTIPLE
}
