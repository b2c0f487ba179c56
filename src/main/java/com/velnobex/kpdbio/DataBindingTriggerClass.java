/*
 * Declares an empty public class with no members of its own.
 */
package com.velnobex.kpdbio;

public class DataBindingTriggerClass {
}
