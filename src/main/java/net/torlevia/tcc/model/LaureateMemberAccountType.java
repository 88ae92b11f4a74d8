/*
 * Two-value enum listing MAIN before SUB, giving ordinals 0 and 1.
 */
package net.torlevia.tcc.model;

public enum LaureateMemberAccountType {

    MAIN,
    SUB
}
