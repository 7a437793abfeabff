/* Stand-in for SDL3's native library: empty, so that System.loadLibrary("SDL3") succeeds. */
