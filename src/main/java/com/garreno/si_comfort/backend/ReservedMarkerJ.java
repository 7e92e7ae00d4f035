/*
 * Empty abstract class; it declares no fields or methods at all.
 */
package com.garreno.si_comfort.backend;

public abstract class ReservedMarkerJ {
}
