/*
 * Starts a Python stub as a child process. The constructor blocks until the stub's first output
 * line arrives, and after that a background thread collects every later line. send writes a line
 * to the stub's standard input. stop destroys the process, and a shutdown hook also destroys it if
 * a test never calls stop.
 */
package com.ks.serial;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A stand-in of stubs/ run for a test: its first line of output, the lines after it, its input. */
class StandIn {
    final Process process;
    final String first;
    final List<String> lines = new CopyOnWriteArrayList<>();

    StandIn(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = "python3";
        System.arraycopy(args, 0, command, 1, args.length);
        // Standard error is merged into standard output, so a script error can become first or
        // appear in lines.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        first = out.readLine();
        new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        }).start();
    }

    void send(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    void stop() {
        process.destroy();
    }
}
