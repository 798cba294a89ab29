package com.example.cipher_android;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: builds and resumes MainActivity under Robolectric and plays the host's
 * part from the input file named by -Dinput, one line at a time (see README.md), printing what the
 * app does after each line. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric writes a debug line to stderr for every broadcast; the app's doings go to stdout.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Host host = new Host();
        print("start", host);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input", "start.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            try {
                if (line.startsWith("{")) {
                    host.page(line);
                } else if (line.equals("home") || line.equals("lock")) {
                    host.leave(line.equals("lock"));
                } else if (line.startsWith("wait ")) {
                    host.pass(Duration.ofMillis((long) (Double.parseDouble(line.substring(5)) * 1000)));
                } else if (line.startsWith("device ")) {
                    host.device(line.substring(7));
                } else if (line.startsWith("drop ")) {
                    host.drop(line.substring(5));
                } else if (line.equals("earphones")) {
                    host.earphones();
                } else if (line.equals("deny")) {
                    host.deny = true;
                } else if (line.equals("video") || line.equals("video end")) {
                    host.video(line.equals("video"));
                } else {
                    host.out.add("unknown line");
                }
            } catch (Exception e) {
                host.out.add("rejected: " + e);
                host.settle();
            }
            print(line, host);
        }
    }

    private static void print(String line, Host host) {
        System.out.println("> " + line);
        for (String thing : host.out) {
            System.out.println("  " + thing.replace("\n", "\\n"));
        }
        host.out.clear();
    }
}
