/*
 * Runs a voice-change pass over a raw PCM file, either playing it or saving it. processAudio reads
 * the source in AudioConfig-sized chunks and, when the effect has parameters,
 * pitch/rate/tempo-shifts each chunk with SoundTouch and mixes in a looping effect background. It
 * then mixes a looping source background if one exists, and either streams the result to an
 * AudioTrack or encodes it into a temp file. That file is MP3 via LameUtil, or WAV with its header
 * patched at the end, and is finally renamed to the output name. One shared ChangeTask carries
 * progress (READY, PROCESSING, then COMPLETE, STOP or ERROR) to the callback. stop() may be called
 * from another thread while processAudio blocks the caller's thread until it finishes.
 */
package com.lordavia.soundchanger.process;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.bbjia.soundtouch.JNISoundTouch;
import com.czt.mp3recorder.util.LameUtil;
import com.lordavia.media.audio.AudioConfig;
import com.lordavia.media.audio.EffectParams;
import com.lordavia.media.audio.PcmUtils;
import com.lordavia.media.audio.codec.decoder.AudioDecoder;
import com.lordavia.media.error.MediaException;
import com.lordavia.soundchanger.effect.ChangeTask;
import com.lordavia.soundchanger.effect.SoundSource;
import com.lordavia.soundchanger.effect.VoiceChanger;
import com.lordavia.soundchanger.exception.SoundChangerException;
import com.lordavia.soundchanger.util.RecorderFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SoundProcessTask2 {

    private static final String TAG = "SoundProcessTask";

    /**
     * An outputType of 1 selects MP3; any other value except -1 produces WAV.
     */
    private static final int OUTPUT_TYPE_MP3 = 1;
    /**
     * Used for the LAME encoder, the WAV header and the AudioTrack alike, so the source PCM is
     * treated as mono 16-bit at this rate.
     */
    private static final int AUDIO_FREQUENCY = 44100;
    /**
     * Only sizes mp3Buffer; the chunks actually read come from AudioConfig.getBufferSize().
     */
    private static final int AUDIO_BUFFSIZE = 512;
    private static final String AUDIO_TEMP_SUFFIX = ".temp";
    private static final String AUDIO_MP3_SUFFIX = ".mp3";
    private static final String AUDIO_WAV_SUFFIX = ".wav";

    // ChangeTask 的进度状态
    private static final int PROGRESS_READY = 1;
    private static final int PROGRESS_PROCESSING = 2;
    private static final int PROGRESS_COMPLETE = 4;
    private static final int PROGRESS_ERROR = 5;
    private static final int PROGRESS_STOP = 6;

    /**
     * Built lazily on the first processed chunk and cleared in processAudio's finally, so each run
     * starts with fresh SoundTouch state.
     */
    private JNISoundTouch soundTouch;

    public interface ProcessCallback{
        public void onStatusChanged(ChangeTask status);
    }

    private ProcessCallback callback;

    private SoundSource source;
    private VoiceChanger effect;

    /**
     * The same ChangeTask instance is mutated and passed to every callback, so listeners always
     * receive one object whose fields change over time.
     */
    private ChangeTask status;

    // 仅播放，不输出文件；通过 ProcessCallback.onStatusChanged(ChangeTask status) 接收执行结果
    public SoundProcessTask2(Context context, String soundfile, SoundSource source, VoiceChanger effect, ProcessCallback callback) {
        // -1 disables file output, so the audio is only played.
        this(context, soundfile, source, effect, callback, -1);
    }

    // outputType 不为 -1 时输出到文件（1 为 MP3，否则为 WAV）；通过 ProcessCallback.onStatusChanged(ChangeTask status) 接收执行结果
    public SoundProcessTask2(Context context, String path, SoundSource source, VoiceChanger effect,
                             ProcessCallback callback, int outputType) {
        // tempFile is only created when output is enabled; finishOutput later renames it to the
        // same base name with a .mp3 or .wav suffix.
        if(outputType != -1) {
            this.outputEnabled = true;
            this.outputType = outputType;
            this.tempFile = new File(RecorderFiles.getAudiosDir(context) + File.separator + RecorderFiles.buildOutputFileName(effect, AUDIO_TEMP_SUFFIX));
        }
        this.context = context;
        this.sourceFile = new File(path);
        this.source = source;
        this.effect = effect;
        this.callback = callback;

        status = new ChangeTask(this);
    }

    private boolean outputEnabled = false;
    private int outputType;

    public boolean isOutputEnabled() {
        return outputEnabled;
    }

    /**
     * Guards creation and release of audioTrack, which happen on the processing thread and on
     * whichever thread calls stop().
     */
    private final Object lock = new Object();
    /**
     * Volatile so a flag set by stop() on another thread is seen by the processing loops without
     * further synchronization.
     */
    private volatile boolean stopRequested = false;
    /**
     * Remains null until processAudio starts.
     */
    private Thread processThread;
    /**
     * Kept as a field so stop() can abort a background decode that is still running.
     */
    private final AudioDecoder decoder = new AudioDecoder();

    /**
     * stopRequested is polled by every loop here, and the decoder is stopped too. Releasing the
     * track under the lock unblocks a pending write, and the interrupt wakes the thread blocked in
     * processAudio; before processAudio has begun there is no thread yet, and it reports STOP.
     */
    public void stop() {
        stopRequested = true;
        decoder.stop();
        releaseAudioTrack();
        if (processThread != null) {
            processThread.interrupt();
        }
    }

    /**
     * Null unless playback is active; created on the first chunk in playback mode.
     */
    private AudioTrack audioTrack;

    public boolean isProcessing() {
        return status.getProgress() == PROGRESS_READY
                || status.getProgress() == PROGRESS_PROCESSING;
    }

    private Context context;

    File sourceFile = null;
    File tempFile = null;

    /**
     * These per-run resources are fields so the finally block in processAudio can close them;
     * writtenBytes only counts PCM bytes in WAV mode.
     */
    RandomAccessFile tempWriter = null;
    int writtenBytes = 0;
    byte[] mp3Buffer = null;

    FileInputStream inputStream = null;
    RandomAccessFile bgFileForSource = null;
    RandomAccessFile bgFileForEffect = null;

    public void processAudio() {
        // Recorded so stop() has a thread to interrupt.
        processThread = Thread.currentThread();
        // A stop that arrives before processing begins produces a single STOP notification and
        // nothing else.
        if (stopRequested) {
            status.setProgress(PROGRESS_STOP);
            notifyCallback();
            return;
        }

        status.setProgress(PROGRESS_READY);
        notifyCallback();

        Log.d(TAG, "audioFile.length():" +  sourceFile.length());

        try {

            if (outputEnabled) {
                tempWriter = new RandomAccessFile(tempFile, "rw");
                if (outputType == OUTPUT_TYPE_MP3) {
                    // Configures the encoder for mono at 44100 Hz in and out, at 128 kbps.
                    LameUtil.init(AUDIO_FREQUENCY, 1, AUDIO_FREQUENCY, 128, 7);
                    // Follows LAME's worst-case sizing of 1.25 × samples + 7200 bytes: 512 × 2 ×
                    // 1.25 + 7200 = 8480 bytes.
                    mp3Buffer = new byte[(int) (7200 + (AUDIO_BUFFSIZE * 2 * 1.25))];
                } else {
                    // The size fields are written as zero here; finishOutput fills them in once
                    // the data length is known.
                    writeWavHeader(tempWriter, (short) 1, AUDIO_FREQUENCY, (short) 16);
                }
            }

            inputStream = new FileInputStream(sourceFile);

            status.setProgress(PROGRESS_PROCESSING);
            notifyCallback();

            int buffSize = AudioConfig.getBufferSize();
            byte[] buffer = new byte[buffSize];
            int size = 0;

            // Loops until read returns -1 at end of file; a final partial chunk is copied into an
            // exactly sized array so every later step sees the true length.
            while ((size = inputStream.read(buffer)) >= 0) {
                if (stopRequested) {
                    break;
                }
                byte[] data = buffer;
                if (size < buffSize) {
                    data = new byte[size];
                    System.arraycopy(buffer, 0, data, 0, size);
                }

                // If buildEffect returns null, neither pitch shifting nor the effect background is
                // applied.
                if (effect != null && effect.buildEffect() != null) {
                    // SoundTouch output can be longer or shorter than its input, so the mixing
                    // below uses the new data.length.
                    data = applySoundTouch(data);

                    // 混合环境音乐
                    if (effect.getSoundRes() != -1) {

                        // A sound resource of -1 means the effect has no background.
                        String bgSound = effect.getSoundPath(context);

                        // Decoding the background can take time, which is why the stop flag is
                        // checked again straight after it.
                        copyEffectResource(bgSound);

                        if (stopRequested) {
                            status.setProgress(PROGRESS_STOP);
                            notifyCallback();
                            return;
                        }

                        // 打开音效文件，创建RandomAccessFile
                        if(bgFileForEffect==null){
                            // Opened once per run and kept, so its read position carries from
                            // chunk to chunk and the background plays continuously across the
                            // whole recording.
                            bgFileForEffect = new RandomAccessFile(new File(bgSound), "r");
                        }

                        data = mixBackground(data, bgFileForEffect, data.length);
                    }
                }

                if (stopRequested) {
                    status.setProgress(PROGRESS_STOP);
                    notifyCallback();
                    return;
                }

                // The source background is mixed after the effect background, so it is layered
                // over audio that has already been mixed.
                if(source != null  && source.getPcmPath(context)!=null) {
                    String bgPCM = source.getPcmPath(context);

                    copySourceResource(bgPCM);

                    if (stopRequested) {
                        status.setProgress(PROGRESS_STOP);
                        notifyCallback();
                        return;
                    }

                    // 打开音效文件，创建RandomAccessFile
                    if(bgFileForSource==null) {
                        bgFileForSource = new RandomAccessFile(new File(bgPCM), "r");
                    }

                    data = mixBackground(data, bgFileForSource, data.length);
                }

                // 播放声音数据
                if (!stopRequested && !outputEnabled) {
                    // Playback only happens when no file is being written, so output mode is
                    // silent.
                    startAudioTrack();
                }

                // Read once: stop() may null the field from another thread.
                AudioTrack track = audioTrack;
                // In output mode the track stays null, so nothing is written to it.
                if (track != null && !stopRequested) {
                    track.write(data, 0, data.length);
                }

                if (outputEnabled && tempWriter != null) {
                    encodeMp3Chunk(data, mp3Buffer, tempWriter);
                }
            }
            if (stopRequested) {
                status.setProgress(PROGRESS_STOP);
                notifyCallback();
                return;
            }

            // Reached only if the loop ended at end of file and no stop was requested.
            if (outputEnabled && tempWriter != null) {
                finishOutput(tempWriter, mp3Buffer, writtenBytes, tempFile);
            }

            Log.d(TAG, "2222 mStatus:" + status.getPath() + "isStop:" + stopRequested + "this:" + this);
            // A stop that lands during finishOutput still reports STOP, and any renamed output
            // file is scheduled for deletion when the JVM exits.
            if (stopRequested) {
                if (status.getPath() != null) {
                    new File(status.getPath()).deleteOnExit();
                }
                // 主动终止
                status.setProgress(PROGRESS_STOP);
                notifyCallback();
            } else {
                // 正常结束
                status.setProgress(PROGRESS_COMPLETE);
                notifyCallback();
            }
        } catch (Exception e) {
            // Any failure, including a failed rename or a decode MediaException, is reported as
            // ERROR with the exception attached to the status.
            Log.w("LordaViaMediaPlayer", "execute finally:", e);

            // 异常中断
            status.setProgress(PROGRESS_ERROR);
            status.setError(e);
            notifyCallback();

        }  finally {
            // Dropping the instance forces the next run to rebuild SoundTouch with the effect's
            // current parameters.
            soundTouch = null;
            releaseAudioTrack();
            try {
                // An IOException from one close skips the closes that follow it.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bgFileForSource != null) {
                    bgFileForSource.close();
                }
                if (bgFileForEffect != null) {
                    bgFileForEffect.close();
                }
                if (tempWriter != null) {
                    tempWriter.close();
                }
            } catch (IOException e) {
                Log.w("LordaViaMediaPlayer", "execute finally:", e);
            }
            Log.d(TAG, "execute end");
        }
    }

    /**
     * The callback runs synchronously on the processing thread.
     */
    private void notifyCallback() {
        if (callback != null) {
            callback.onStatusChanged(status);
        }
    }

    /**
     * For MP3, flushes the frames LAME still holds; for WAV, patches the header sizes. Either way
     * it then renames the temp file and stores the new path in status, throwing if the rename
     * fails.
     */
    private void finishOutput(RandomAccessFile tempWriter, byte[] mp3Buffer,
                              int writtenBytes, File tempFile) throws IOException, SoundChangerException {
        if (outputType == OUTPUT_TYPE_MP3) {
            int flushResult = LameUtil.flush(mp3Buffer);
            if (flushResult > 0) {
                tempWriter.write(mp3Buffer, 0, flushResult);
            }
        } else {
            // 回写
            tempWriter.seek(4); // Write size to RIFF header
            // 36 is the 44-byte header minus the 8 bytes of "RIFF" and the size field itself. For
            // example, 88200 data bytes (one second of mono 16-bit audio) give a value of 88236;
            // reverseBytes turns RandomAccessFile's big-endian write into the little-endian order
            // WAV uses.
            tempWriter.writeInt(Integer.reverseBytes(36 + writtenBytes));

            tempWriter.seek(40); // Write size to Subchunk2Size field
            tempWriter.writeInt(Integer.reverseBytes(writtenBytes));
        }
        tempWriter.close();

        String fileName = outputType == OUTPUT_TYPE_MP3 ?
                RecorderFiles.buildOutputFileName(effect, AUDIO_MP3_SUFFIX) :
                RecorderFiles.buildOutputFileName(effect, AUDIO_WAV_SUFFIX);
        File outputFile = new File(RecorderFiles.getAudiosDir(context) + File.separator + fileName);

        // renameTo reports failure through its return value rather than by throwing.
        boolean success = tempFile.renameTo(outputFile);
        if (success) {
            status.setPath(outputFile.getPath());
            Log.d("LordaViaMediaPlayer", "111 mStatus:" + status.getPath());
        } else {
            throw new SoundChangerException("文件保存失败！");
        }
    }

    /**
     * For MP3, each byte pair becomes one short in AudioConfig.BYTE_ORDER, and the same array is
     * passed as both channel buffers. An odd trailing byte is ignored, and if the loop exits early
     * on stop, the remaining samples stay zero.
     */
    private void encodeMp3Chunk(byte[] data, byte[] mp3Buffer, RandomAccessFile tempWriter) throws IOException {
        if (outputType == OUTPUT_TYPE_MP3) {
            int minSize = data.length / 2;
            short[] audioData = new short[minSize];
            for (int i = 0; i < minSize; i++) {
                if (stopRequested) {
                    break;
                }
                audioData[i] = PcmUtils.bytesToShort(data[i * 2], data[i * 2 + 1], AudioConfig.BYTE_ORDER);
            }

            int encoded = LameUtil.encode(audioData, audioData, audioData.length, mp3Buffer);
            if (encoded > 0) {
                tempWriter.write(mp3Buffer, 0, encoded);
            }
        } else {
            // 写PCM数据
            tempWriter.write(data);
            // This running total is later written into the WAV header by finishOutput.
            writtenBytes += data.length;
        }
    }

    /**
     * Decodes the effect's raw resource into PCM only when the target file is missing, so the
     * decoded file is reused on later runs; an empty path skips the step.
     */
    private void copyEffectResource(String bgSound) throws MediaException, IOException {
        // 背景音 PCM 文件不存在时先解码生成
        if (!TextUtils.isEmpty(bgSound)) {
            File file = new File(bgSound);
            if (!file.exists()) {
                try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(effect.getSoundRes())) {
                    decoder.decode(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), effect.getSoundPath(context));
                }
            }
        }
    }

    /**
     * Same caching rule as copyEffectResource, but the source can also be decoded from a plain
     * file path.
     */
    private void copySourceResource(String bgPCM) throws MediaException, IOException {
        // 背景音 PCM 文件不存在时先解码生成
        if (!TextUtils.isEmpty(bgPCM)) {
            File file = new File(bgPCM);
            if (!file.exists()) {
                // 1 为 raw 资源
                if (source.getType() == 1) {
                    try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(source.getResId())) {
                        decoder.decode(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), source.getPcmPath(context));
                    }
                } else {
                    decoder.decode(source.getPath(), source.getPcmPath(context));
                }
            }
        }
    }

    /**
     * Reads chunkSize bytes of background from the file's current position; on a short read it
     * seeks to the start and fills the rest, so the background loops. Example: a 1000-byte file at
     * position 900 with chunkSize 256 reads 100 bytes, then 156 from the start, leaving the
     * position at 156 for the next chunk.
     */
    private byte[] mixBackground(byte[] data, RandomAccessFile bgFile, int chunkSize) throws IOException {
        byte[] bytes = new byte[chunkSize];
        // read gives -1 when the last chunk ended exactly at the end of the file
        int bgLength = Math.max(0, bgFile.read(bytes));

        // 背景音不足时从头循环读取
        while (bgLength < chunkSize) {
            if (stopRequested) break;
            byte[] bs = new byte[chunkSize - bgLength];
            bgFile.seek(0);

            int i = bgFile.read(bs);
            System.arraycopy(bs, 0, bytes, bgLength, i);
            bgLength += i;
        }

        // Samples are mixed pairwise by PcmUtils.mixSamples with weights 1.6 and 0.4; if the loop
        // stops early, the rest of the output stays zero (silence).
        byte[] destBytes = new byte[chunkSize];
        int size = chunkSize / 2;
        for (int i = 0; i < size; i++) {
            if (stopRequested) {
                break;
            }
            byte[] bs = PcmUtils.shortToBytes(PcmUtils.mixSamples(data[i * 2], data[i * 2 + 1], bytes[i * 2], bytes[i * 2 + 1],
                    1.6F, 0.4F, AudioConfig.BYTE_ORDER), AudioConfig.BYTE_ORDER);
            destBytes[i * 2] = bs[0];
            destBytes[i * 2 + 1] = bs[1];
        }
        return destBytes;
    }

    /**
     * Writes the standard 44-byte PCM WAV header, with multi-byte fields byte-reversed into
     * little-endian order.
     */
    private void writeWavHeader(RandomAccessFile wavFile, short channels, int frequency, short bitsPerSample) throws IOException {
        wavFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
        wavFile.writeBytes("RIFF");
        wavFile.writeInt(0); // Final file size not known yet, write 0
        wavFile.writeBytes("WAVE");
        wavFile.writeBytes("fmt ");
        wavFile.writeInt(Integer.reverseBytes(16)); // Subchunk size, 16 for PCM
        wavFile.writeShort(Short.reverseBytes((short) 1)); // Audio format, 1 for PCM
        wavFile.writeShort(Short.reverseBytes((short) 1)); // Number of channels, 1 for mono
        wavFile.writeInt(Integer.reverseBytes(frequency)); // Sample rate
        wavFile.writeInt(Integer.reverseBytes(frequency * bitsPerSample * channels / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
        wavFile.writeShort(Short.reverseBytes((short)(channels * bitsPerSample / 8))); // Block align, NumberOfChannels*BitsPerSample/8
        wavFile.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
        wavFile.writeBytes("data");
        wavFile.writeInt(0); // Data chunk size not known yet, write 0
    }

    /**
     * Creates and starts the track only if none exists, so it runs once per run; setStereoVolume
     * serves devices below API 21, where setVolume does not exist.
     */
    private void startAudioTrack() {
        synchronized (lock) {
            if (audioTrack == null) {
                Log.d(TAG, "execute audioTrack.play() start");
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_FREQUENCY,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, AudioConfig.getBufferSize(),
                        AudioTrack.MODE_STREAM);

                if (Build.VERSION.SDK_INT >= 21) {
                    audioTrack.setVolume(1.0F);
                } else {
                    audioTrack.setStereoVolume(1.0F, 1.0F);
                }
                audioTrack.play();
                Log.d(TAG, "execute audioTrack.play() end");
            }
        }
    }

    /**
     * Called from both stop() and processAudio's finally; whichever call comes second finds the
     * field null and does nothing.
     */
    private void releaseAudioTrack() {
        synchronized (lock) {
            if (audioTrack != null) {
                Log.d(TAG, "execute audioTrack.release() start");
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                Log.d(TAG, "execute audioTrack.release() end");
            }
        }
    }

    /**
     * Feeds the whole chunk to SoundTouch, then drains receiveSamples and concatenates each batch
     * until an empty batch arrives or a stop is requested, so output can lag behind or run ahead
     * of the input.
     */
    private byte[] applySoundTouch(byte[] rawData) {
        if (soundTouch == null) {
            EffectParams soundEffect = effect.buildEffect();

            soundTouch = new JNISoundTouch();
            soundTouch.setSampleRate(soundEffect.getSampleRate());
            soundTouch.setChannels(soundEffect.getChannels());
            soundTouch.setPitchSemiTones(soundEffect.getPitchSemiTones());
            soundTouch.setRateChange(soundEffect.getRateChange());
            soundTouch.setTempoChange(soundEffect.getTempoChange());
        }

        short[] shortSamples = PcmUtils.bytesToShorts(rawData);
        soundTouch.putSamples(shortSamples, shortSamples.length);

        byte[] data = null;

        while (true) {
            short[] samples = soundTouch.receiveSamples();

            byte[] buffer = PcmUtils.shortsToBytes(samples);

            if (data != null) {
                byte[] buffer1 = data;
                data = new byte[buffer1.length + buffer.length];
                System.arraycopy(buffer1, 0, data, 0, buffer1.length);
                System.arraycopy(buffer, 0, data, buffer1.length, buffer.length);
            } else {
                data = buffer;
            }

            if (samples.length <= 0 || stopRequested) {
                break;
            }
        }

        return data;
    }
}
