/*
 * Declares an empty final class in the gadget package with no fields or methods.
 */
package jp.co.telvezo.smartfield.gadget;

public final class DatabaseAdapter$DatabaseHelper$$ExternalSyntheticBackport0 {
}
