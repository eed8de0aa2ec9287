/*
 * Stand-in for the serial-port library android_serialport_api.SerialPort, whose native part cannot
 * load on a JVM. It opens the device file (a real tty, or the pty of stubs/card_reader.py) for reading
 * and writing; the line settings are the device's own.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SerialPort {

    private final RandomAccessFile file;
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags, int dataBits, int stopBits) throws IOException {
        file = new RandomAccessFile(device, "rw");
        FileDescriptor fd = file.getFD();
        inputStream = new FileInputStream(fd);
        outputStream = new FileOutputStream(fd);
    }

    public FileInputStream getInputStream() {
        return inputStream;
    }

    public FileOutputStream getOutputStream() {
        return outputStream;
    }

    /** Drops the input that waits to be read. */
    public void tcflush() throws IOException {
        byte[] buffer = new byte[256];
        int waiting;
        while ((waiting = inputStream.available()) > 0) {
            inputStream.read(buffer, 0, Math.min(waiting, buffer.length));
        }
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
