package com.ixronia.HumoodAlKhudher;

/* The type of a field the screen declares and never uses */
final class PendingOperation {
}
