/*
 * Stand-in for SDL's SDLControllerManager (SDL is served by no registry): only the member that the
 * launcher uses.
 */
package org.libsdl.app;

import android.view.InputDevice;

public class SDLControllerManager {
    /** True for a joystick that the system knows, which SDL then reads itself. */
    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        return device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;
    }
}
