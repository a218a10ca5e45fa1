/*
 * Turns the first track of an audio file into a mono 16-bit PCM file. A MediaExtractor reads
 * compressed samples from a path or a file descriptor, and a MediaCodec decoder built from the
 * track's MIME type decodes them. Each output buffer is brought to 16-bit width and mixed down to
 * mono, then written to dstPath plus ".temp". After end of stream the temp file is resampled to
 * 44100 Hz when the reported rate differs, then moved onto dstPath. A volatile stop flag is
 * checked before and during decoding; once it is set, the temp file is not moved.
 */
package com.lordavia.media.audio.codec.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;

import com.lordavia.media.audio.FileHelper;
import com.lordavia.media.audio.PcmConverter;
import com.lordavia.media.error.MediaException;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes any audio file the platform can read to 44100 Hz mono 16-bit PCM.
 */
public class AudioDecoder {

    private static final String TAG = "AudioDecoder";

    /**
     * Written by stop() and read by the decode loop, so it can be set from another thread. It is
     * never reset, so once stop() is called every later decode on this instance returns without
     * writing output.
     */
    private volatile boolean stopRequested = false;

    /**
     * Makes a decode in progress end early; its output is then not moved to the destination.
     */
    public void stop() {
        stopRequested = true;
    }

    /**
     * Decodes the first track with no time bounds. If the source cannot be opened, the extractor
     * is released and a MediaException is thrown.
     */
    public void decode(String srcPath, String dstPath) throws MediaException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(srcPath);
        } catch (IOException e) {
            extractor.release();
            throw new MediaException("无法打开音频文件");
        }

        decodeTrack(extractor, dstPath, 0, -1);
    }

    /**
     * Same flow as the path version, reading length bytes of the descriptor from startOffset.
     */
    public void decode(FileDescriptor fileDescriptor, long startOffset, long length, String dstPath) throws MediaException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fileDescriptor, startOffset, length);
        } catch (IOException e) {
            extractor.release();
            throw new MediaException("无法打开音频文件");
        }

        decodeTrack(extractor, dstPath, 0, -1);
    }

    /**
     * Reads the format of track 0, using 44100 Hz and one channel when those keys are absent, and
     * rejects MIME types that are not audio. startTime and endTime are whole seconds; an endTime
     * of zero or less means to the end.
     */
    private void decodeTrack(MediaExtractor extractor, String destPath, int startTime, int endTime) throws MediaException {
        Log.d(TAG, "文件开始解码");
        if (stopRequested) {
            return;
        }
        // Only track 0 is considered: if the first track is not audio, the file is rejected below
        // rather than searched for another track.
        MediaFormat mediaFormat = extractor.getTrackFormat(0);

        int destSampleRate = 44100;
        if(mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            destSampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        int channelCount = 1;
        if(mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        long duration = 0l;
        if(mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }

        String mime = "";
        if(mediaFormat.containsKey(MediaFormat.KEY_MIME)) {
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        }

        Log.d(TAG, "歌曲信息 Track info: mime:" + mime + " 采样率sampleRate:" + destSampleRate + " channels:" + channelCount + " duration:" + duration);
        // Check if this is supposed to be an audio track
        if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
            Log.w(TAG, "解码文件不是音频文件 mime:" + mime);
            throw new MediaException("解码文件不是音频文件");
        }

        // 将 audio/ffmpeg 按 audio/mpeg 解码
        if(mime.equals("audio/ffmpeg")) {
            mime = MediaFormat.MIMETYPE_AUDIO_MPEG;
            // Also writes the replacement MIME into the format handed to configure, so the format
            // matches the decoder type.
            mediaFormat.setString(MediaFormat.KEY_MIME, mime);
        }

        // Start decoder
        MediaCodec decoder;
        // Both a missing codec for this MIME type and a rejected format end up as a
        // MediaException.
        try {
            decoder = MediaCodec.createDecoderByType(mime);
            decoder.configure(mediaFormat,null, null, 0);
        } catch (Exception e) {
            Log.w(TAG, "解码器configure出错", e);
            throw new MediaException("解码器configure出错");
        }

        // Decode PCM data
        getDecodeData(extractor, decoder, destPath, destSampleRate, channelCount, startTime ,endTime);
    }

    /**
     * Each pass feeds at most one extractor sample and takes at most one output buffer, and each
     * wait is limited to 100 microseconds. The loop ends on an output end-of-stream flag, a stop
     * request or passing endTimeUs. Once decoding starts, the finally block releases the stream,
     * the codec and the extractor.
     */
    private void getDecodeData(MediaExtractor extractor, MediaCodec decoder, String destPath, int destSampleRate, int channelCount, int startTime, int endTime) throws MediaException {
        if (stopRequested) {
            return;
        }
        boolean sawInputEOS = false;
        boolean sawEOS = false;
        int sampleBit = 0;
        long timeoutUs = 100;
        long presentationTimeUs = 0;
        // Converts seconds to microseconds, so 5 s gives 5000000.
        long startTimeUs = startTime * 1000 * 1000;
        long endTimeUs = -1;
        long mTimeoutLast = System.currentTimeMillis();
        // endTimeUs stays -1 unless a positive endTime is given, and -1 turns off the end check in
        // the loop.
        if (endTime > 0) {
            endTimeUs = endTime * 1000 * 1000;
        }

        // Writing to a side file leaves dstPath untouched until the whole decode, resampling
        // included, has succeeded.
        String destPathTemp = destPath + ".temp";

        BufferedOutputStream bufferedOutputStream = FileHelper.openOutputStream(destPathTemp);
        try {
            try {
                // 采样位宽，换算为字节数
                try {
                    // The format read before start may lack bit-width; it is read again on
                    // INFO_OUTPUT_FORMAT_CHANGED. A width of 0 is treated as 16-bit by
                    // convertBitWidth.
                    MediaFormat outputFormat = decoder.getOutputFormat();
                    if (outputFormat.containsKey("bit-width")) {
                        sampleBit = outputFormat.getInteger("bit-width");
                    }
                    if (sampleBit != 0) {
                        sampleBit = sampleBit / 8;
                    }
                } catch (Exception ignored) {
                    // 获取失败时位宽保持为 0
                }

                // The buffer arrays fetched next are indexed by the values that dequeueInputBuffer
                // and dequeueOutputBuffer return.
                decoder.start();

                ByteBuffer[] inputBuffers = decoder.getInputBuffers();

                ByteBuffer[] outputBuffers = decoder.getOutputBuffers();

                // Start extractor to decode PCM
                extractor.selectTrack(0);

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                //　Decode
                while (!sawEOS) {
                    if (stopRequested) {
                        break;
                    }
                    long now = System.currentTimeMillis();
                    if (now - mTimeoutLast > 1000) {
                        mTimeoutLast = now;
                    }

                    // 获取输入数据所在的缓冲区位置 -1:无限等待
                    int inputBufferIndex = decoder.dequeueInputBuffer(timeoutUs);

                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        // Fills the input buffer from offset 0 with the next compressed sample and
                        // returns its size, or a negative value once the track is exhausted.
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        // At end of input an empty buffer flagged END_OF_STREAM is queued so the
                        // decoder drains, and presentationTimeUs keeps the time of the last real
                        // sample.
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        //解码器开始解码工作
                        decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    } else {
                        Log.w(TAG, "inputBufferIndex" + inputBufferIndex);
                    }
                    // Get decoded stream from the decoder output buffer
                    int outputBufferIndex = decoder.dequeueOutputBuffer(info, timeoutUs); // -1:如果尚未有解码的流则等待
                    if (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                        // The info.size bytes are copied out before releaseOutputBuffer, after
                        // which the codec may reuse the buffer.
                        byte[] outData = new byte[info.size];
                        outputBuffer.get(outData);
                        outputBuffer.clear();
                        decoder.releaseOutputBuffer(outputBufferIndex, false);

                        // A buffer flagged end of stream can still carry data, so it is written
                        // below before the loop exits.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawEOS = true;
                        }

                        if (outData.length > 0) {

                            // PCM 输出数据保存到文件
                            if (null != bufferedOutputStream) {

                                // The time compared here belongs to the most recently queued input
                                // sample, not to this output buffer; with a startTime of 0 nothing
                                // is skipped.
                                if (presentationTimeUs < startTimeUs) {
                                    continue;
                                }

                                // Width is converted first because convertChannels reads 16-bit
                                // values. For example, 12 bytes of 24-bit stereo become 8 bytes of
                                // 16-bit stereo, then 4 bytes of mono.
                                bufferedOutputStream.write(PcmConverter.convertChannels(channelCount, 1, 2,
                                        PcmConverter.convertBitWidth(sampleBit, 2, outData)));
                            }
                        }

                        // Leaves the loop once input has passed endTimeUs; the buffers already
                        // written stay in the file.
                        if (endTimeUs > 0 && presentationTimeUs > endTimeUs) {
                            break;
                        }

                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // After this signal the previously fetched array no longer matches the
                        // codec's buffers, so later indices must be looked up in the new array.
                        outputBuffers = decoder.getOutputBuffers();

                        Log.w(TAG, "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED "
                                + "[AudioDecoder]" + "output buffers have changed.");
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Rate, channel count and width are re-read from the actual output format:
                        // the rate decides resampling after the loop, and the other two drive the
                        // per-buffer conversion.
                        MediaFormat outFormat = decoder.getOutputFormat();
                        if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            destSampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                        if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                        // Reset so that a format without bit-width falls back to 16-bit instead of
                        // keeping the old width.
                        sampleBit = 0;
                        if (outFormat.containsKey("bit-width")) {
                            sampleBit = outFormat.getInteger("bit-width");
                        }
                        if (sampleBit != 0) {
                            sampleBit = sampleBit / 8;
                        }

                        Log.w(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED "
                                + "[AudioDecoder]" + "output format has changed to " + decoder.getOutputFormat());
                    } else {
                        Log.w(TAG, "error:" + "[AudioDecoder]" + " dequeueOutputBuffer returned " + outputBufferIndex);
                    }
                }
                Log.d(TAG, "文件解码成功XXX");
                // Flushed before resampling, because resample reads the temp file back from disk
                // by its path.
                bufferedOutputStream.flush();
                // 转换采样率
                if (destSampleRate != 44100 && !stopRequested) {
                    // Rewrites the temp file in place at 44100 Hz. For example, 96000 bytes of
                    // 48000 Hz mono become 88200 bytes.
                    PcmConverter.resample(destSampleRate, destPathTemp);
                }

                if (!stopRequested) {
                    // moveFile deletes any existing dstPath before renaming; a failed rename
                    // throws IOException, which becomes a MediaException below.
                    FileHelper.moveFile(destPathTemp, destPath);
                    Log.d(TAG, "文件解码成功");
                }
            }catch(Exception e) {

                // Any failure in writing, resampling or moving becomes a MediaException, and the
                // finally block still runs.
                Log.w(TAG, "getDecodeData异常", e);
                throw new MediaException("解码出错");
            }
        }  finally {
            Log.d(TAG, "文件解码成功 finally startXXX");
            if (null != bufferedOutputStream) {
                try {
                    // Close errors are only logged, so the codec and extractor are still released
                    // afterwards.
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "关闭bufferedOutputStream异常", e);
                }
            }
            if (null != decoder) {
                decoder.stop();
                decoder.release();
            }
            if (null != extractor) {
                extractor.release();
            }

            Log.d(TAG, "文件解码成功 finally end XXX");

        }
    }
}
