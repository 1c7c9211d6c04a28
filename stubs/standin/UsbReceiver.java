package standin;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Stand-in for the RF receiver plugged in over USB (an FTDI USB-serial device, not here): an
 * FT_Device stand-in attached to D2xxManager, inside the app's process, that delivers one
 * sensor's NXT frames (what the app reads from a USB_NATIVE antenna) at the sensor's rate and
 * prints each command that the app writes to it: the 14-byte RF commands, which it hands on to
 * the sensor, and AT commands. Started by the runner's --usb.
 */
public class UsbReceiver {
    private final Sensor sensor;
    private final FT_Device device = new FT_Device();
    private volatile boolean running;

    public UsbReceiver(Args a) {
        sensor = new Sensor(a);
    }

    public UsbReceiver start() {
        D2xxManager.attach(device);
        running = true;
        System.out.println("[USB receiver] attached, " + sensor);
        thread("usb-send", () -> {
            long next = System.currentTimeMillis();
            while (running) {
                device.receive(sensor.nxt());
                next += Sensor.FRAME_MS;
                pause(next - System.currentTimeMillis());
            }
        });
        thread("usb-read", () -> {
            RfReceiver.Commands cmd = new RfReceiver.Commands(sensor, "USB receiver");
            while (running) {
                for (byte b : device.takeWritten()) cmd.add(b & 0xFF);
                pause(20);
            }
        });
        return this;
    }

    public void stop() {
        running = false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(Math.max(0, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
