/*
 * Application entry class; its behaviour is entirely inherited from MMFRuntime.
 */
package com.valretro.emfx2025;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime {
}
