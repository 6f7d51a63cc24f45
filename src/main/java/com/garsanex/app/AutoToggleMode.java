/*
 * Three-valued setting: forced on, forced off, or decided automatically.
 */
package com.garsanex.app;

public enum AutoToggleMode {
    ON,
    OFF,
    AUTO
}
