/** The JDK's TLS serves the local stand-in server in the test JVM; Robolectric's Conscrypt would break it. */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.drabelix.aussiebargain.aussiebargain;

import org.robolectric.annotation.ConscryptMode;
