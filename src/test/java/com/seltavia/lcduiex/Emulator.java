/*
 * Installs MicroEmulator's default device once per JVM, without a window, so that lcdui Font and
 * Image calls work inside JUnit. Every test calls start() first; later calls return at once
 * because a device is already in place. The context hands MicroEmulator headless display, J2SE
 * input, display and font parts, and resources from the test classpath.
 */
package com.seltavia.lcduiex;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Puts MicroEmulator's default device in place, headless, so that Font and Image work in tests.
 */
final class Emulator {
	static void start() throws Exception {
		// Makes start() safe to call from every test: the device is built only by the first
		// caller.
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		// NoUiDisplayComponent gives no visible window; the J2SE parts do the drawing, font
		// metrics and key input off screen.
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			// J2SEDeviceDisplay takes the context itself, so it is built inside the anonymous
			// class with this.
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// Resources such as "/polish.font" resolve through the test classpath.
			public InputStream getResourceAsStream(String name) {
				return Emulator.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// DEFAULT_LOCATION names MicroEmulator's default device description, loaded through the
		// test class loader.
		DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}
}
