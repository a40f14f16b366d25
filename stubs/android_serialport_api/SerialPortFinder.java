package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the serial-port library's finder: lists the machine's serial devices from
 * /proc/tty/drivers (serial drivers and pseudo-terminal slaves), as "name (driver)" and as paths,
 * in the same order.
 */
public class SerialPortFinder {

    private List<String[]> findDevices() {
        List<String[]> devices = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] w = line.trim().split(" +");
                // The library's finder keeps only drivers of type "serial". This stub also keeps
                // "pty:slave", so pseudo-terminals are listed as well.
                if (w.length < 5 || !(w[w.length - 1].equals("serial") || w[w.length - 1].equals("pty:slave"))) {
                    continue;
                }
                String root = w[1];
                File dir = new File(root).isDirectory() ? new File(root) : new File(root).getParentFile();
                File[] files = dir == null ? null : dir.listFiles();
                if (files == null) continue;
                for (File f : files) {
                    if (f.getAbsolutePath().startsWith(root) && !f.isDirectory() && !f.getName().equals("ptmx")) {
                        devices.add(new String[]{f.getName() + " (" + w[0] + ")", f.getAbsolutePath()});
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices;
    }

    public String[] getAllDevices() {
        List<String> names = new ArrayList<>();
        for (String[] d : findDevices()) names.add(d[0]);
        return names.toArray(new String[0]);
    }

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        for (String[] d : findDevices()) paths.add(d[1]);
        return paths.toArray(new String[0]);
    }
}
