package com.ixronia.HumoodAlKhudher;

// Mixed case on purpose: broadcasts carry name() and receivers call valueOf.
public enum PlayerState { Preparing, Playing, Paused, Stopped }
