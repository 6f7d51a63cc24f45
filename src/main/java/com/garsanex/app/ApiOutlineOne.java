/*
 * Empty abstract class with no fields, methods or declared constructors.
 */
package com.garsanex.app;

abstract public class ApiOutlineOne {
}
