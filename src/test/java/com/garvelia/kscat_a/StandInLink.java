package com.garvelia.kscat_a;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garvelia.standin.DeviceStandIn;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * A pseudo-terminal pair made with socat, the device stand-in on one end; appPath is the other
 * end, for the app.
 */
public class StandInLink implements AutoCloseable {
    public final String appPath;
    public final DeviceStandIn device;
    private final Process socat;

    public StandInLink(String model) throws Exception {
        // nanoTime gives each link its own pair of paths, so consecutive links don't collide.
        String id = Long.toString(System.nanoTime());
        File app = new File("/tmp/kscat-app-" + id), dev = new File("/tmp/kscat-dev-" + id);
        // raw with echo=0 passes bytes through unchanged, with nothing echoed back.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + dev).start();
        // Waits up to 250 × 20 ms = 5 s for socat to create both links; if they are still missing,
        // toRealPath throws below.
        for (int i = 0; i < 250 && !(app.exists() && dev.exists()); i++) Thread.sleep(20);
        // The app gets the resolved terminal path, not the symlink.
        appPath = app.toPath().toRealPath().toString();
        device = new DeviceStandIn(dev.getPath(), "9410123456789012", model, "1234");
        device.start();
    }

    /** Saves the stand-in as the reader (kind 0) or the pad (1), as DeviceActivity does with result 30. */
    public void save(int kind) {
        Intent result = new Intent().putExtra("resultDevice", kind).putExtra("ConnType", "S")
                .putExtra("DevicePath", appPath).putExtra("DeviceName", "stand-in").putExtra("baudRate", 38400);
        Robolectric.buildActivity(DeviceActivity.class).setup().get().setDeviceState(result);
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds × 20 ms is the 10 s limit.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs what the step that made done true posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
