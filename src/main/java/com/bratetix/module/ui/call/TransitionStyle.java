/*
 * Lists three transition choices: a default, entering from the right and entering from the left.
 */
package com.bratetix.module.ui.call;

public enum TransitionStyle {
    DEFAULT,
    ENTER_RIGHT,
    ENTER_LEFT
}
