package com.tj.oblivion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A game library whose pad bridge is too old to load. */
@Implements(className = "com.tj.oblivion.Pad", isInAndroidSdk = false)
public class BrokenPad extends ShadowPad {
    @Implementation
    protected static int nVersion() {
        return 0;
    }
}
