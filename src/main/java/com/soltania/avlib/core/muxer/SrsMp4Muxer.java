package com.soltania.avlib.core.muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes H.264 (Annex-B) and AAC samples to an MP4 file through MediaMuxer. Video samples are
 * scanned for SPS/PPS from the first one on; record can start once both were seen, as MediaMuxer
 * needs them for the video track. Each track's timestamps start at zero in the file.
 */
public class SrsMp4Muxer {

    /**
     * A rate's index here is its AAC sampling frequency index; for example, 44100 is index 4.
     */
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private final SrsRecordHandler handler;
    private final List<MediaFormat> formats = new ArrayList<>();
    private int videoTrack = -1;
    private ByteBuffer sps, pps;
    private boolean findKeyframe, needKeyframe, paused;
    private boolean frameKey, framePicture;
    private MediaMuxer muxer;
    private int[] muxerTracks;
    private long[] firstPts;
    private String path;

    public SrsMp4Muxer(SrsRecordHandler handler) {
        this.handler = handler;
    }

    /**
     * Registers a track format; returns the index to pass to writeSampleData.
     */
    public synchronized int addTrack(MediaFormat format) {
        formats.add(format);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            // The last video format added is the one given SPS and PPS in record.
            videoTrack = formats.size() - 1;
        }
        return formats.size() - 1;
    }

    /**
     * When set, the file starts with a video key frame: earlier samples of both tracks are dropped.
     */
    public void setFindKeyframe(boolean findKeyframe) {
        this.findKeyframe = findKeyframe;
    }

    public synchronized boolean isPpsSps() {
        return sps != null && pps != null;
    }

    /**
     * Call after every track is added and isPpsSps is true; the muxer's tracks are fixed here.
     */
    public synchronized void record(File file) {
        try {
            path = file.getPath();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxerTracks = new int[formats.size()];
            for (int i = 0; i < formats.size(); i++) {
                MediaFormat format = formats.get(i);
                if (i == videoTrack) {
                    // The parameter sets keep their 00 00 00 01 start codes, as copyNal stores
                    // them.
                    format.setByteBuffer("csd-0", sps);
                    format.setByteBuffer("csd-1", pps);
                } else if (!format.containsKey("csd-0")) {
                    // Built only for tracks whose format came without codec data.
                    format.setByteBuffer("csd-0", audioSpecificConfig(format));
                }
                muxerTracks[i] = muxer.addTrack(format);
            }
            muxer.start();
            // -1 marks a track whose first written sample is still to come.
            firstPts = new long[formats.size()];
            Arrays.fill(firstPts, -1);
            needKeyframe = findKeyframe;
            handler.notifyRecordStarted(path);
        } catch (IOException e) {
            release();
            handler.notifyRecordIOException(e);
        } catch (IllegalArgumentException | IllegalStateException e) {
            release();
            handler.notifyRecordIllegalArgumentException(new IllegalArgumentException(e.getMessage(), e));
        }
    }

    /**
     * AAC-LC AudioSpecificConfig for the format's sample rate and channels.
     */
    private static ByteBuffer audioSpecificConfig(MediaFormat format) {
        int rateIndex = 0;
        while (AAC_RATES[rateIndex] != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
            rateIndex++;
        }
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Object type 2 (LC) takes 5 bits, the rate index 4 bits and the channels 4 bits. For
        // example, 44100 Hz stereo gives 0x12 0x10.
        return ByteBuffer.wrap(new byte[]{(byte) (MediaCodecInfo.CodecProfileLevel.AACObjectLC << 3 | rateIndex >> 1),
                (byte) ((rateIndex & 1) << 7 | channels << 3)});
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        int end = info.offset + info.size;
        frameKey = false;
        framePicture = track != videoTrack;
        if (track == videoTrack) {
            // Runs before the recording checks, so SPS and PPS are caught even when not recording.
            // It also sets frameKey and framePicture.
            scanNals(data, info.offset, end);
        }
        // Buffers holding only SPS/PPS are not samples.
        if (muxer == null || paused || !framePicture) {
            return;
        }
        // Audio samples are dropped too until the first video key frame.
        if (needKeyframe) {
            if (!frameKey) {
                return;
            }
            needKeyframe = false;
        }
        if (firstPts[track] < 0) {
            firstPts[track] = info.presentationTimeUs;
        }
        MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
        // Shifts each track to start at 0. For example, video pts 5000000 then 5033333 are written
        // as 0 then 33333. Video flags come from the NAL scan.
        out.set(info.offset, info.size, info.presentationTimeUs - firstPts[track],
                track == videoTrack ? (frameKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0) : info.flags);
        // Leaves the caller's buffer with its limit and position set to this sample.
        data.limit(end);
        data.position(info.offset);
        muxer.writeSampleData(muxerTracks[track], data, out);
    }

    private void scanNals(ByteBuffer data, int from, int end) {
        int start = -1;
        int i = from;
        while (i + 2 < end) {
            // Looks for the 00 00 01 start code; a NAL runs from after one start code up to the
            // next.
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1) {
                if (start >= 0) {
                    // A 4-byte start code brings its leading zero.
                    onNal(data, start, i > start && data.get(i - 1) == 0 ? i - 1 : i);
                }
                start = i + 3;
                i += 3;
            } else {
                i++;
            }
        }
        if (start >= 0) {
            // The last NAL runs to the end of the sample.
            onNal(data, start, end);
        }
    }

    private void onNal(ByteBuffer data, int start, int end) {
        // The low 5 bits of the NAL header give the type: 7 is SPS, 8 is PPS, 5 is an IDR slice
        // and 1 is another slice. Other types are ignored.
        switch (data.get(start) & 0x1f) {
            case 7:
                sps = copyNal(data, start, end);
                break;
            case 8:
                pps = copyNal(data, start, end);
                break;
            case 5:
                frameKey = true;
                framePicture = true;
                break;
            case 1:
                framePicture = true;
                break;
        }
    }

    private static ByteBuffer copyNal(ByteBuffer data, int start, int end) {
        // Copied out, so later changes to the sample buffer do not reach it. For example, a 20
        // byte SPS becomes 24 bytes with its start code.
        ByteBuffer nal = ByteBuffer.allocate(4 + end - start);
        nal.put(new byte[]{0, 0, 0, 1});
        for (int i = start; i < end; i++) {
            nal.put(data.get(i));
        }
        nal.flip();
        return nal;
    }

    /**
     * Drops samples until resume; the file then goes on from the next key frame.
     */
    public synchronized void pause() {
        paused = true;
        handler.notifyRecordPause();
    }

    public synchronized void resume() {
        paused = false;
        // Set even when setFindKeyframe is off, so the resumed part starts on a key frame.
        needKeyframe = true;
        handler.notifyRecordResume();
    }

    /**
     * Finishes the file. The parameter sets are forgotten, so a stopped muxer is not started
     * again before a new encoder session sends them.
     */
    public synchronized void stop() {
        if (muxer == null) {
            return;
        }
        try {
            // A failing stop is only logged; the file is still released and reported finished.
            muxer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        release();
        sps = null;
        pps = null;
        handler.notifyRecordFinished(path);
    }

    private void release() {
        if (muxer != null) {
            muxer.release();
            // A null muxer makes writeSampleData drop samples until the next record.
            muxer = null;
        }
    }
}
