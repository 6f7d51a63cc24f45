/*
 * Empty abstract class: no members, and it cannot be instantiated directly.
 */
package com.garsanex.app;

public abstract class EmptyMarkerThree
{
}
