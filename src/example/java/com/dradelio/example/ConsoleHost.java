/*
 * Runs a command-line host for the control-device module. main first makes HostLookup the default
 * Lookup, then register fills HostLookup.SERVICES with console versions of the host services.
 * connect lists the control devices and connects the one named, and send issues one scene, level
 * or plain command. After a successful connection, each line read from standard input goes through
 * ConsoleIO.typed to the callback of a window that the module opened with runOutputWindow. All
 * windows share standard output and are told apart by the prefix that Prefixed prints at the start
 * of each line.
 */
package com.dradelio.example;

import com.dradelio.raapi.ApplicationVersion;
import com.dradelio.raapi.ControlDevice;
import com.dradelio.raapi.DBAccess;
import com.dradelio.raapi.Device;
import com.dradelio.raapi.House;
import com.dradelio.raapi.RAIOProvider;
import com.dradelio.raapi.RProgressHandle;
import com.dradelio.raapi.RaInputOutput;
import com.dradelio.raapi.RaOutWindowCallback;
import com.dradelio.raapi.Room;
import com.dradelio.raapi.UserLevel;
import com.dradelio.raapi.UserPreferences;
import com.dradelio.racom.RacomHelper;
import com.dradelio.racom.RacomImpl;
import com.dradelio.rasoft.CommsHelper;
import com.dradelio.rasoft.HubRasoftDevice;
import com.dradelio.rasoft.RacomDeviceChange;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.Lookup;

/**
 * An example host: registers console versions of the host's services, finds control devices,
 * connects one and sends one command; then typed lines go to the device's console windows
 * ("WINDOW: text", or plain text to the last window opened).
 *
 * Arguments: [--bridge IP] [DEVICE [command|scene|level ROOM CHANNEL VALUE [RATE]]]
 * Discovery runs only in the project's "pc" network namespace (RACOM_NETNS=pc, stubs/netns.sh).
 */
public class ConsoleHost {

    public static void main(String[] args) throws Exception {
        // This is set before anything asks for the default Lookup, because the property is read
        // when that Lookup is first created, so the services added by register are the ones the
        // module finds.
        System.setProperty("org.openide.util.Lookup", HostLookup.class.getName());
        ConsoleIO io = register();
        RacomImpl racom = (RacomImpl) RacomHelper.get();
        // A mutable copy lets the --bridge pair be cut off; e.g. "--bridge IP Hall scene 3 1 2"
        // leaves [Hall, scene, 3, 1, 2].
        List<String> rest = new ArrayList<>(List.of(args));
        // Both the flag and its value are needed; a lone "--bridge" stays in place and is taken as
        // the device name.
        if (rest.size() > 1 && rest.get(0).equals("--bridge")) {
            racom.addCustomBridge((Inet4Address) Inet4Address.getByName(rest.get(1)));
            rest = rest.subList(2, rest.size());
        }
        ControlDevice device = connect(racom, rest.isEmpty() ? null : rest.get(0));
        // More than four items means the name plus command word, room, channel and value; in the
        // example above, send gets [scene, 3, 1, 2].
        if (device != null && rest.size() > 4) {
            System.out.println("Sent: " + send(racom, rest.subList(1, rest.size())));
        }
        // Without a connected device there is nothing to type to, so the program goes straight to
        // exit.
        if (device != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until the end of standard input.
            for (String line; (line = in.readLine()) != null; ) {
                io.typed(line);
            }
        }
        // System.exit ends the process even if the module still has threads running.
        System.exit(0);
    }

    /** Registers the host's services in the default Lookup. */
    public static ConsoleIO register() {
        // The returned ConsoleIO is the same instance the module receives from the Lookup, so main
        // can feed it typed lines.
        ConsoleIO io = new ConsoleIO();
        HostLookup.SERVICES.add(io);
        HostLookup.SERVICES.add(new ConsolePreferences());
        HostLookup.SERVICES.add(new ConsoleDb());
        HostLookup.SERVICES.add(new FirstDeviceCommsHelper());
        HostLookup.SERVICES.add(new PrintingDeviceChange());
        // Reports version 1.0.0 whatever code name is asked for.
        HostLookup.SERVICES.add((ApplicationVersion) codeName -> new byte[]{1, 0, 0});
        return io;
    }

    /** Prints the events the module publishes, finds the devices and connects the one named. */
    public static ControlDevice connect(RacomImpl racom, String name) {
        Lookup.Result<Object> events = ((Lookup) racom.getLookupAsObject()).lookupResult(Object.class);
        // Each time the result changes, the listener prints every instance in the module's Lookup,
        // not only the new ones.
        events.addLookupListener(ev -> events.allInstances().forEach(e -> System.out.println("Event: " + e)));
        racom.setProgressMonitor(new ConsoleProgress());
        // A discovery runs only in the pc namespace; elsewhere this lists the devices the module
        // already knows.
        List<ControlDevice> found = "pc".equals(System.getenv("RACOM_NETNS"))
                ? racom.findControlDevices() : racom.getControlDevices();
        ControlDevice chosen = null;
        for (ControlDevice d : found) {
            System.out.println("Found: " + d.getDeviceName() + (d.isAvailable() ? "" : " (not available)"));
            // A null name matches nothing, so the devices are only listed; if two devices share a
            // name, the last one wins.
            if (d.getDeviceName().equals(name)) {
                chosen = d;
            }
        }
        if (found.isEmpty()) {
            System.out.println("Found no control device.");
        }
        // This is also the case when nothing was found or no name was given.
        if (chosen == null) {
            return null;
        }
        boolean connected = racom.connect(chosen);
        System.out.println("Connected to " + name + ": " + connected);
        // A failed connect gives null, so main skips both the command and the input loop.
        return connected ? chosen : null;
    }

    /** command|scene|level ROOM CHANNEL VALUE [RATE] */
    public static boolean send(RacomImpl racom, List<String> command) {
        // Integer.parseInt throws NumberFormatException for a non-numeric room, channel or value;
        // the list needs at least four items.
        int room = Integer.parseInt(command.get(1));
        int channel = Integer.parseInt(command.get(2));
        int value = Integer.parseInt(command.get(3));
        switch (command.get(0)) {
            case "scene":
                return racom.sendScene(room, channel, value);
            case "level":
                // RATE is optional: without a fifth item, null is passed.
                return racom.sendLevel(room, channel, value, command.size() > 4 ? Integer.valueOf(command.get(4)) : null);
            // Any word other than scene or level, "command" included, sends a plain command.
            default:
                return racom.sendCommand(room, channel, value);
        }
    }

    /** Output windows on the console; each line shows its window's name. */
    public static class ConsoleIO implements RAIOProvider {
        /**
         * Windows by name in creation order; asking again for a name returns the same window.
         */
        private final Map<String, RaInputOutput> windows = new LinkedHashMap<>();
        /**
         * One callback per window; typed finds the window by name here and then its callback.
         */
        private final Map<RaInputOutput, RaOutWindowCallback> callbacks = new LinkedHashMap<>();
        /**
         * The most recent callback, which gets lines that name no window.
         */
        private RaOutWindowCallback last;

        @Override
        public RaInputOutput getIO(String name, boolean newIO) {
            // newIO is not consulted: an existing name always gives back its window.
            return windows.computeIfAbsent(name, n -> new RaInputOutput() {
                // Autoflush pushes each println through Prefixed at once; getOut and getErr return
                // this same writer, so error text carries the same prefix.
                final PrintWriter out = new PrintWriter(new Prefixed("[" + n + "] "), true);

                public PrintWriter getOut() {
                    return out;
                }

                public PrintWriter getErr() {
                    return out;
                }
            });
        }

        @Override
        public void runOutputWindow(RaInputOutput io, RaOutWindowCallback callback) {
            // A second call for the same window replaces its callback.
            callbacks.put(io, callback);
            last = callback;
        }

        @Override
        public void openIfClosed(String name, RaInputOutput io) {
        }

        @Override
        public void setStatusLineText(String text) {
            System.out.println("Status: " + text);
        }

        /** "WINDOW: text" goes to that window, other text to the last window opened. */
        public void typed(String line) {
            int colon = line.indexOf(':');
            // A colon at position 0 or none at all, or a name with no window or no callback, gives
            // no target. E.g. "Log: on" sends "on" to Log's callback, while "x:1" with no window x
            // goes unchanged to the last one.
            RaOutWindowCallback target = colon > 0 ? callbacks.get(windows.get(line.substring(0, colon))) : null;
            if (target != null) {
                target.userEnteredText(line.substring(colon + 1).trim());
            } else if (last != null) {
                last.userEnteredText(line);
            }
        }
    }

    /**
     * Writer that puts a prefix before each output line and prints straight to System.out.
     */
    static class Prefixed extends Writer {
        private final String prefix;
        /**
         * This is true at first and again after each newline, so the prefix waits for the next
         * character; "a\nb" prints "[W] a", a newline, then "[W] b", and no prefix is left
         * dangling.
         */
        private boolean lineStart = true;

        Prefixed(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public synchronized void write(char[] buf, int off, int len) {
            for (int i = off; i < off + len; i++) {
                if (lineStart) {
                    System.out.print(prefix);
                }
                System.out.print(buf[i]);
                lineStart = buf[i] == '\n';
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        /**
         * Closing leaves System.out open.
         */
        @Override
        public void close() {
        }
    }

    /**
     * Expert user level, with the hub protocol left enabled.
     */
    static class ConsolePreferences implements UserPreferences {
        public UserLevel getUserLevel() {
            return UserLevel.EXPERT;
        }

        public boolean isDisableHubProtocol() {
            return false;
        }
    }

    /**
     * One house with id 1 and extended id 0 and no rooms, so any room lookup finds none.
     */
    static class ConsoleDb implements DBAccess, House {
        public House getHouse() {
            return this;
        }

        public Integer getHouseId() {
            return 1;
        }

        public Integer getExtendedHouseId() {
            return 0;
        }

        public List<Room> getRoomList() {
            return List.of();
        }

        public List<Room> findRoomsForId(int roomId) {
            return List.of();
        }
    }

    static class FirstDeviceCommsHelper implements CommsHelper {
        public ControlDevice ensureConnected(ControlDevice existing, ControlDevice primary, Device selected) {
            // An existing connection is kept; otherwise the primary device is used.
            return existing != null ? existing : primary;
        }

        public void warnWrongHouse(ControlDevice device) {
            System.out.println("Wrong house: " + device.getDeviceName());
        }

        /**
         * Never asks for a refresh when discovery found nothing.
         */
        public boolean nothingFoundAskRefresh() {
            return false;
        }

        public void warnCommunicationLost() {
            System.out.println("Communication lost");
        }

        public ControlDevice askConnect(List<ControlDevice> devices) {
            // Picks the first offered device, or none when the list is empty.
            return devices.isEmpty() ? null : devices.get(0);
        }
    }

    static class PrintingDeviceChange implements RacomDeviceChange {
        public void clearRasoftHubDevices() {
            System.out.println("Hub devices cleared");
        }

        public void updateRasoftHubDevices(Map<String, String> types, List<HubRasoftDevice> devices) {
            System.out.println("Hub devices: " + devices.size() + " of types " + types);
        }
    }

    /**
     * Progress goes to the console; start and the bare work-unit step print nothing.
     */
    static class ConsoleProgress implements RProgressHandle {
        public void start() {
        }

        public void switchToDeterminate(int workunits) {
            System.out.println("Progress: 0/" + workunits);
        }

        public void progress(String message, int workunit) {
            System.out.println("Progress: " + message + " " + workunit);
        }

        public void progress(String message) {
            System.out.println("Progress: " + message);
        }

        public void progress(int workunit) {
        }

        public void setDisplayName(String name) {
            System.out.println("Progress: " + name);
        }
    }
}
