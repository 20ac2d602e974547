/*
 * Checks the engine's rules through NativeCalls. The first test covers status codes around a
 * refused and an accepted connection. The second reads the ingest's FLV recording back tag by tag
 * to check that a frame before SPS/PPS is dropped and that the parameter sets go only into the
 * sequence header. It also checks that timestamps count from the first sent frame and that fps
 * counts the frames of the last second. The third feeds Mp4FileRecorder key frames across a stop
 * and compares the record file with one frame.
 */
package com.soltania.avlib;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.soltania.avlib.core.Mp4FileRecorder;
import com.soltania.avlib.core.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine stand-in's rules, through NativeCalls and the ingest's FLV recording; the record file's. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda}, PPS = {0x68, (byte) 0xce, 0x3c},
            IDR = {0x65, (byte) 0x88, 1, 2}, P = {0x41, (byte) 0x9a, 3};
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Prefixes each NAL with the four-byte start code 00 00 00 01, so annexB(SPS, PPS) is 4+5+4+3
     * = 16 bytes.
     */
    static byte[] annexB(byte[]... nals) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            b.writeBytes(new byte[]{0, 0, 0, 1});
            b.writeBytes(nal);
        }
        return b.toByteArray();
    }

    static void awaitNextSecond() throws InterruptedException { // the engine's clock is CLOCK_MONOTONIC, as nanoTime
        // Sleeps to 50 ms past the next whole second of nanoTime: at 1.230 s it sleeps 1050 - 230
        // = 820 ms and wakes at 2.050 s.
        Thread.sleep(1050 - System.nanoTime() / 1000000 % 1000);
    }

    /** The recording's tags as "type@ms hex-body". */
    static List<String> tags(File flv) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(flv.toPath()));
        List<String> tags = new ArrayList<>();
        // Position 13 skips the 9-byte FLV header and the first previous-tag-size. Each pass reads
        // an 11-byte tag header and its body, then the loop step skips the 4-byte size that
        // follows.
        for (b.position(13); b.remaining() > 11; b.position(b.position() + 4)) {
            // The 24-bit big-endian size is built from a short shifted left by 8 plus one byte;
            // bytes 00 01 02 give 256 | 2 = 258.
            int type = b.get(), size = b.getShort() << 8 & 0xffff00 | b.get() & 0xff, ts = b.getInt();
            b.position(b.position() + 3);
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < size; i++) {
                body.append(String.format("%02x", b.get()));
            }
            // The four bytes hold the 24-bit timestamp followed by its extended high byte, so
            // rotating restores the value: 00 00 21 00 reads as 0x2100 and becomes 33.
            tags.add(type + "@" + ((ts >>> 8) | ((ts & 0xff) << 24)) + " " + body);
        }
        return tags;
    }

    @Test
    public void statusCodesAndConnectFailure() {
        NativeCalls.init(false);
        assertEquals(0, NativeCalls.getStreamerStatus());
        // A refused connect returns a negative value and leaves status 0; a successful one returns
        // 0 and reports status 3 until stopStream.
        assertTrue(NativeCalls.startCameraStream("rtmp://127.0.0.1:19399/live2/refused", 0, context, 0) < 0);
        assertEquals(0, NativeCalls.getStreamerStatus());
        assertEquals(0, NativeCalls.startCameraStream(CameraStreamingTest.INGEST + "status" + System.nanoTime(), 0, context, 0));
        assertEquals(3, NativeCalls.getStreamerStatus());
        NativeCalls.stopStream();
        assertEquals(0, NativeCalls.getStreamerStatus());
    }

    @Test
    public void sendsSequenceHeaderKeyFlagsAndCountsFps() throws Exception {
        String name = "rules" + System.nanoTime();
        NativeCalls.init(false);
        NativeCalls.enableAudio(1);
        assertEquals(0, NativeCalls.startCameraStream(CameraStreamingTest.INGEST + name, 0, context, 0));
        awaitNextSecond();
        NativeCalls.postVideoEncodedFrame(annexB(P), 900); // no SPS/PPS yet: dropped
        NativeCalls.postVideoEncodedFrame(annexB(SPS, PPS, IDR), 1000);
        NativeCalls.postAudioFrame(new byte[]{1, 2, 3, 4});
        NativeCalls.postVideoEncodedFrame(annexB(P), 1033);
        NativeCalls.postVideoEncodedFrame(annexB(P), 1066);
        awaitNextSecond();
        assertEquals(3, NativeCalls.getCurrentVideoFps()); // the frames sent in the last second
        NativeCalls.stopStream();
        assertEquals(0, NativeCalls.getCurrentVideoFps()); // none once stopped

        List<String> tags = tags(CameraStreamingTest.recording(name));
        // Type 9 tags are video and type 8 audio in FLV. The first sent frame (time 1000) becomes
        // 0, so 1033 and 1066 become 33 and 66, and the audio tag sent in between also carries 0.
        assertEquals(List.of("9@0 1700000000" + "0142c01effe1" + "0005" + "6742c01eda" + "01" + "0003" + "68ce3c",
                "9@0 1701000000" + "00000004" + "65880102", // SPS/PPS go in the sequence header only
                "8@0 3e01020304",
                "9@33 2701000000" + "00000003" + "419a03",
                "9@66 2701000000" + "00000003" + "419a03"), tags);
    }

    @Test
    public void framesAfterAStopLeaveTheRecordFileAsItWas() throws Exception {
        File file = File.createTempFile("record", ".mp4");
        Mp4FileRecorder recorder = new Mp4FileRecorder();
        recorder.setMediaInfo(MediaFormat.createVideoFormat("video/avc", 320, 240), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), file.getPath());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] key = annexB(SPS, PPS, IDR);
        for (int i = 0; i < 3; i++) { // the first starts the file, the second is recorded
            info.set(0, key.length, i * 33000L, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            recorder.add264Frame(ByteBuffer.wrap(key), info);
            // The main looper is idled after each add, so anything the recorder queued there runs
            // before the next step.
            ShadowLooper.idleMainLooper();
            if (i == 1) {
                // Stopping after the second frame means the third add must leave the file as it
                // is, holding exactly one copy of the key frame.
                recorder.stopRecording();
                ShadowLooper.idleMainLooper();
            }
        }
        byte[] recorded = Files.readAllBytes(file.toPath());
        assertEquals(Arrays.toString(key), Arrays.toString(recorded));
    }
}
