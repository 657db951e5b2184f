package com.dradelio.racom;

import org.junit.jupiter.api.Assumptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * The stand-in LAN (com.dradelio.stubs.Lan) started once in the "lan" namespace for the tests
 * that run in "pc"; tests that need it are skipped outside the namespaces.
 */
final class LanStandIns {
    static final String BRIDGE = "169.254.97.2";
    static final String HUB = "169.254.97.3";

    private static PrintWriter control;
    private static BufferedReader answers;

    /** Starts the stand-ins once, or skips the test outside the "pc" namespace. */
    static synchronized void start() throws IOException {
        Assumptions.assumeTrue("pc".equals(System.getenv("RACOM_NETNS")), "needs the stand-in LAN (stubs/netns.sh)");
        if (control != null) {
            return;
        }
        Process lan = new ProcessBuilder("ip", "netns", "exec", "lan", System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.dradelio.stubs.Lan")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(lan::destroy));
        control = new PrintWriter(lan.getOutputStream(), true);
        answers = new BufferedReader(new InputStreamReader(lan.getInputStream()));
        if (!"ready".equals(answers.readLine())) {
            throw new IOException("stand-in LAN did not start");
        }
    }

    /** One control line to a stand-in ("bridge ...", "hub ..."); its answer. */
    static synchronized String control(String line) throws IOException {
        control.println(line);
        return answers.readLine();
    }
}
