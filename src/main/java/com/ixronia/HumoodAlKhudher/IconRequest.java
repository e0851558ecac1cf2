/*
 * One pending icon load: the array index to read and the listener to notify.
 */
package com.ixronia.HumoodAlKhudher;

final class IconRequest {
    IconRequest(IconLoader iconLoader) {
        this.owner = iconLoader;
    }

    final IconLoader owner;
    public DrawableListener listener;
    public int index;
}
