/*
 * An IllegalStateException with a fixed message that reports a changed assistance state.
 */
package com.telmerel.dctrack

class AssistanceChangedException : IllegalStateException("Assistance changed")
