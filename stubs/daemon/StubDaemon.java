/*
 * STAND-IN, not the app's code: the app's root daemon and the rooted device it runs on can't be
 * had here. This plain server takes the daemon's requests (one JSON object a connection, as
 * com.selvetor.common.net.Daemon sends them) on a free loopback port and answers from a device
 * folder that its caller gives it:
 *   exec-shell  runs the command with `sh -c` (stubs/bin first on PATH, for `pm`; DEVICE set to
 *               the folder) within its timeout and answers with its output;
 *   dumpsys     answers with the folder's file dumpsys/SERVICE, whatever the arguments;
 *   cpu-power   answers with the number in the folder's file cpu_power.
 * It runs as the user that started it, not as root.
 */
package daemon;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public final class StubDaemon implements Runnable {
    private final ServerSocket server;
    private final File device;
    private Thread thread;

    private StubDaemon(File device) throws IOException {
        this.device = device;
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a stand-in daemon for the device folder on a free loopback port. */
    public static StubDaemon start(File device) throws IOException {
        StubDaemon daemon = new StubDaemon(device);
        daemon.thread = new Thread(daemon, "stub-daemon");
        daemon.thread.setDaemon(true);
        daemon.thread.start();
        return daemon;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes the port; the socket is released only once the accepting thread has left. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> answer(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            JSONObject request = new JSONObject(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            String reply;
            switch (request.getString("action")) {
                case "exec-shell":
                    reply = shell(request.getString("command"), request.optLong("timeout", 20000));
                    break;
                case "dumpsys":
                    reply = read(new File(device, "dumpsys/" + request.getString("service")));
                    break;
                case "cpu-power":
                    reply = read(new File(device, "cpu_power"));
                    break;
                default:
                    reply = "unknown action";
            }
            out.write(reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String shell(String command, long timeoutMs) throws IOException, InterruptedException {
        File output = File.createTempFile("stub-daemon", ".out");
        try {
            ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).redirectOutput(output);
            builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
            builder.environment().put("DEVICE", device.getAbsolutePath());
            Process process = builder.start();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) process.destroyForcibly();
            return read(output);
        } finally {
            output.delete();
        }
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
