/*
 * Declares an empty final class with no members or behaviour.
 */
package hk.edu.garderio.aic.basic.supportClass;

public final class SupportMarker {
}
