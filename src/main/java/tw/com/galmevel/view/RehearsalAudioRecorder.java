package tw.com.galmevel.view;

import android.media.AudioRecord;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends 8 kHz 16-bit mono PCM to a camera's speaker: from the microphone (push-to-talk, while
 * enabled) or fed clip by clip (feed_audio_data). Each packet is the camera's MAC address, a
 * newline and the PCM bytes, sent by UDP to the camera's relay host, or to its LAN address.
 */
public class RehearsalAudioRecorder {
    public static final int AUDIO_PORT = 8898;
    public enum State { INITIALIZING, READY, RECORDING, STOPPED }

    private final int audioSource, sampleRate, channelConfig, audioFormat;
    private final String host, targetAddress, mac;
    private final boolean fromMicrophone;
    private AudioRecord recorder;
    private DatagramSocket socket;
    private InetAddress destination;
    private Thread thread;
    private volatile boolean enabled;
    private volatile State state = State.INITIALIZING;

    public RehearsalAudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat,
                                  String host, String targetAddress, String mac, boolean uncompressed) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.host = host;
        this.targetAddress = targetAddress;
        this.mac = mac;
        this.fromMicrophone = true;
    }

    public RehearsalAudioRecorder(String host, String targetAddress, String mac) {
        this.audioSource = 0;
        this.sampleRate = 8000;
        this.channelConfig = 0;
        this.audioFormat = 0;
        this.host = host;
        this.targetAddress = targetAddress;
        this.mac = mac;
        this.fromMicrophone = false;
    }

    public void prepare() throws Exception {
        socket = new DatagramSocket();
        if (fromMicrophone) {
            int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), 2560);
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, size);
        }
        state = State.READY;
    }

    public void start() {
        if (state != State.READY) return;
        state = State.RECORDING;
        if (recorder != null) {
            recorder.startRecording();
            thread = new Thread(() -> {
                byte[] buffer = new byte[2560];
                while (state == State.RECORDING) {
                    int n = recorder.read(buffer, 0, buffer.length);
                    if (n > 0 && enabled) send(buffer, n);
                    if (n <= 0) {
                        try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                    }
                }
            });
            thread.start();
        }
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }

    public void feed_audio_data(byte[] data) {
        if (state == State.RECORDING && enabled) send(data, data.length);
    }

    private void send(byte[] data, int length) {
        try {
            if (destination == null) {
                destination = InetAddress.getByName("127.0.0.1".equals(host) ? targetAddress : host);
            }
            byte[] head = (mac + "\n").getBytes();
            byte[] packet = new byte[head.length + length];
            System.arraycopy(head, 0, packet, 0, head.length);
            System.arraycopy(data, 0, packet, head.length, length);
            socket.send(new DatagramPacket(packet, packet.length, destination, AUDIO_PORT));
        } catch (Exception e) {
            // a lost packet is not retried
        }
    }

    public void stop() {
        if (state == State.RECORDING && recorder != null) recorder.stop();
        state = State.STOPPED;
        enabled = false;
    }

    public void release() {
        state = State.STOPPED;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (socket != null) socket.close();
    }
}
