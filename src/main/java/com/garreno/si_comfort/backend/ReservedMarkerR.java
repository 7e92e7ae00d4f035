/*
 * Empty abstract class with no members, state or behavior.
 */
package com.garreno.si_comfort.backend;

public abstract class ReservedMarkerR {
}
