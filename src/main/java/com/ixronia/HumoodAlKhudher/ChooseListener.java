/*
 * A single-method callback interface with no state of its own.
 */
package com.ixronia.HumoodAlKhudher;

/**
 * Told when a share target is chosen; true consumes the choice.
 */
interface ChooseListener {
    boolean onChooseActivity();
}
