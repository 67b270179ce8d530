/*
 * Stand-in for the Wi-Fi camera device, which can't be had here. A plain-Java program:
 *
 *   java stubs/device/WifiCamera.java A [options] [JPEG files]
 *       kind A: frames over TCP 7070 for the app's player, control on UDP 7099
 *   java stubs/device/WifiCamera.java B [options] [JPEG files]
 *       kind B: frames and status over UDP to the app's StreamClient port
 *
 * Options: --name NAME (24 bytes at most), --host HOST (kind B: the phone, 127.0.0.1),
 * --port PORT (kind B: the app's port, 6800), --fps N (10). Without JPEG files it sends a picture
 * it makes. It reads commands on its standard input: photo, record (press a key), battery N,
 * angle N, rotate on|off, stop (kind A: end the stream), quit. The packets follow
 * "What the code says of the device's bytes": every answer comes from the state below.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class WifiCamera {
    static final int PHOTO_KEY = 77, RECORD_KEY = 88;
    static final int MAX_UDP_JPEG = 65507 - 14;

    final boolean kindA;
    String name = "WIFI-CAM-01";
    String host = "127.0.0.1";
    int port = 6800, fps = 10;
    final List<byte[]> jpegs = new ArrayList<>();
    final List<int[]> sizes = new ArrayList<>();

    int battery = 100, light = 1, angle = 0, keyFlag = 0, photoCount = 0, recordCount = 0;
    boolean rotate;
    long frames;

    DatagramSocket control;
    volatile SocketAddress app;
    volatile Socket stream;

    WifiCamera(boolean kindA) {
        this.kindA = kindA;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length == 0 || !args[0].matches("[AB]")) {
            System.err.println("usage: java stubs/device/WifiCamera.java A|B [--name NAME] [--host HOST] [--port PORT] [--fps N] [JPEG...]");
            System.exit(2);
        }
        WifiCamera camera = new WifiCamera(args[0].equals("A"));
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--name": camera.name = args[++i]; break;
                case "--host": camera.host = args[++i]; break;
                case "--port": camera.port = Integer.parseInt(args[++i]); break;
                case "--fps": camera.fps = Integer.parseInt(args[++i]); break;
                default: camera.addJpeg(args[i]);
            }
        }
        if (camera.name.getBytes(StandardCharsets.US_ASCII).length > 24) throw new IllegalArgumentException("name over 24 bytes");
        camera.start();
        camera.readCommands();
    }

    void addJpeg(String file) throws IOException {
        byte[] jpeg = Files.readAllBytes(Paths.get(file));
        BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
        if (image == null) throw new IllegalArgumentException(file + " is not a picture");
        if (!kindA && jpeg.length > MAX_UDP_JPEG) throw new IllegalArgumentException(file + " is too big for one UDP frame");
        jpegs.add(jpeg);
        sizes.add(new int[]{image.getWidth(), image.getHeight()});
    }

    void start() throws IOException {
        if (kindA) {
            control = new DatagramSocket(7099);
            ServerSocket server = new ServerSocket(7070);
            thread(() -> serveStream(server));
            System.out.println("kind A: stream on TCP 7070, control on UDP 7099; name " + name);
        } else {
            control = new DatagramSocket();
            app = new InetSocketAddress(host, port);
            thread(this::sendUdpFrames);
            thread(this::sendStatusEverySecond);
            System.out.println("kind B: sending to " + host + ":" + port + "; name " + name);
        }
        thread(this::receiveCommands);
    }

    static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** The next frame: a given JPEG in turn, or a made picture. Returns {jpeg}, width, height in sizeOut. */
    synchronized byte[] nextFrame(int[] sizeOut) throws IOException {
        frames++;
        if (!jpegs.isEmpty()) {
            int index = (int) (frames % jpegs.size());
            sizeOut[0] = sizes.get(index)[0];
            sizeOut[1] = sizes.get(index)[1];
            return jpegs.get(index);
        }
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(0xFFB300));
        g.fillOval(170, 90, 300, 300);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        g.drawString(name, 40, 60);
        g.drawString("frame " + frames, 40, 450);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        sizeOut[0] = 640;
        sizeOut[1] = 480;
        return out.toByteArray();
    }

    void serveStream(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                stream = socket;
                System.out.println("player connected from " + socket.getRemoteSocketAddress());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                int[] size = new int[2];
                while (stream == socket) {
                    byte[] jpeg = nextFrame(size);
                    out.writeInt(jpeg.length);
                    out.writeShort(size[0]);
                    out.writeShort(size[1]);
                    out.write(jpeg);
                    out.flush();
                    Thread.sleep(1000 / fps);
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("player gone: " + e.getMessage());
            }
            stream = null;
        }
    }

    void sendUdpFrames() {
        int[] size = new int[2];
        while (true) {
            try {
                byte[] jpeg = nextFrame(size);
                ByteBuffer frame = ByteBuffer.allocate(14 + jpeg.length);
                frame.put("MJPG".getBytes(StandardCharsets.US_ASCII)).putShort((short) size[0]).putShort((short) size[1])
                        .putInt(jpeg.length).put(jpeg);
                synchronized (this) {
                    frame.putShort((short) angle);
                }
                send(frame.array());
                Thread.sleep(1000 / fps);
            } catch (IOException | InterruptedException e) {
                System.out.println("frame not sent: " + e.getMessage());
            }
        }
    }

    void sendStatusEverySecond() {
        while (true) {
            try {
                sendStatus();
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Kind A: 8 bytes from the angle to the rotate flag; kind B: 4 bytes, battery, light, key. */
    synchronized byte[] status() {
        if (kindA) {
            return new byte[]{(byte) (angle >= 256 ? 1 : 0), (byte) angle, (byte) battery, (byte) light,
                    (byte) keyFlag, (byte) photoCount, (byte) recordCount, (byte) (rotate ? 1 : 0)};
        }
        byte[] status = {0, (byte) battery, (byte) light, (byte) keyFlag};
        keyFlag = 0; // kind B reports a key once
        return status;
    }

    void sendStatus() {
        if (app != null) send(status());
    }

    void send(byte[] data) {
        SocketAddress to = app;
        if (to == null) return;
        try {
            control.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            System.out.println("not sent: " + e.getMessage());
        }
    }

    void receiveCommands() {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                control.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (kindA) app = packet.getSocketAddress();
            command(Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    void command(byte[] data) {
        if (data.length == 0) {
            System.out.println("the app asks for the name");
            send(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 24));
            return;
        }
        if (data.length < 2) return;
        synchronized (this) {
            if (data[0] == 1 && data[1] == 1) {
                // heartbeat: answered with the status
            } else if (data[0] == 5) {
                // {5,4} switches on from off, {5,1} to level 3, {5,2} to 4, {5,3} off
                light = data[1] % 4 + 2;
                if (light > 4) light = 1;
                System.out.println("light -> " + light + (light == 1 ? " (off)" : ""));
            } else if (data[0] == 2 && data[1] == 1 && keyFlag == PHOTO_KEY) {
                keyFlag = 0;
                System.out.println("the app took photo " + photoCount);
            } else if (data[0] == 2 && data[1] == 2 && keyFlag == RECORD_KEY) {
                keyFlag = 0;
                System.out.println("the app took record key press " + recordCount);
            } else if (data[0] == 8 && data[1] == 2) {
                System.out.println("the app has the name");
                return;
            } else {
                System.out.println("unknown command " + Arrays.toString(data));
                return;
            }
        }
        sendStatus();
    }

    void readCommands() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            synchronized (this) {
                switch (words[0]) {
                    case "photo": photoCount = (photoCount + 1) & 0xFF; keyFlag = PHOTO_KEY; break;
                    case "record": recordCount = (recordCount + 1) & 0xFF; keyFlag = RECORD_KEY; break;
                    case "battery": battery = Integer.parseInt(words[1]); break;
                    case "angle": angle = Integer.parseInt(words[1]) % 360; break;
                    case "rotate": rotate = words.length > 1 && words[1].equals("on"); break;
                    case "stop":
                        Socket socket = stream;
                        stream = null;
                        if (socket != null) socket.close();
                        continue;
                    case "quit": return;
                    case "": continue;
                    default: System.out.println("commands: photo, record, battery N, angle N, rotate on|off, stop, quit"); continue;
                }
            }
            System.out.println("battery " + battery + ", light " + light + ", angle " + angle + ", key " + keyFlag);
            sendStatus();
        }
    }
}
