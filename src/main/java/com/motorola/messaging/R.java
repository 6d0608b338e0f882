package com.motorola.messaging;

public final class R {

    public static final class styleable {
        public static final int[] AddressingWidget = {
                0x7f010000
        };

    }
}
