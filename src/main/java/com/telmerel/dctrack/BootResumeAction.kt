/*
 * Possible outcomes of the boot-resume decision that BootReceiver acts on.
 */
package com.telmerel.dctrack

enum class BootResumeAction {
    NONE,
    START,
    ASK,
}
