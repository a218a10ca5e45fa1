/*
 * Drives RecordActivity under Robolectric with a scripted microphone and checks the record,
 * cancel, permission, exit-sheet and audio-list flows, plus the states AudioRecorder reports.
 * setUp installs a ShadowAudioRecord source that fills each read with micSample(0), micSample(1),
 * … and counts the samples in served, so later checks can predict the saved PCM byte by byte. The
 * recorder runs on its own thread while assertions run on the test thread. Tests therefore poll
 * with waitFor and waitUntilWritten and pump the paused main looper through idle() between polls.
 * tearDown destroys the activity, then waits for served to stop growing before it clears the
 * source, so a late read cannot leak into the next test.
 */
package com.lordavia.soundchanger.activityes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lordavia.media.audio.recorder.impl.AudioRecorder;
import com.lordavia.media.audio.recorder.state.RecordState;
import com.lordavia.soundchanger.Broadcasts;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.util.RecorderFiles;
import com.lordavia.soundchanger.widget.DefaultDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Total samples handed out across all reads. It is both the index of the next micSample value
     * and, times two, the expected PCM length in bytes. It is atomic because the recording thread
     * updates it while the test thread reads it.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * A test sets this before recording starts to make every read throw. It is volatile because
     * the recording thread reads it.
     */
    private volatile boolean micFails;
    /**
     * True while a read is sleeping or filling its buffer, so waitUntilWritten does not treat the
     * file as complete in the middle of a read.
     */
    private volatile boolean reading;
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;

    /**
     * Gives a fixed sample for index i, with the int result wrapping into a short. For example, i
     * = 1 gives 7932, while i = 5 gives 39608, which becomes -25928 as a short.
     */
    private static short micSample(int i) {
        return (short) (i * 7919 + 13);
    }

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int len, boolean blocking) {
                // Throwing before anything is counted keeps served at zero for the failure test.
                if (micFails) throw new IllegalStateException("microphone broken");
                reading = true;
                try {
                    Thread.sleep(len / 44); // a blocking read waits until the buffer is full
                } catch (InterruptedException ignored) {
                }
                // Samples are taken from served in order, so the n-th sample served across all
                // reads is micSample(n).
                for (int i = 0; i < len; i++) a[off + i] = micSample(served.getAndIncrement());
                reading = false;
                // Always reports the full length, so the recorder never sees a short read.
                return len;
            }
        });
        controller = Robolectric.buildActivity(RecordActivity.class).setup();
        activity = controller.get();
        idle(); // first frame, which is slow, before any recording
    }

    @After
    public void tearDown() throws Exception {
        // Runs the activity lifecycle to its end before waiting on the microphone below.
        controller.pause().stop().destroy();
        // let the recording thread leave the microphone before the next test
        for (int i = 0, before = -1; i < 30 && served.get() != before; i++) {
            // before starts at -1, so the first round always sleeps. The loop ends once served did
            // not change over one 300 ms sleep, or after 30 rounds (about 9 s).
            before = served.get();
            Thread.sleep(300);
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordShowsTimeAndStopSavesQuarterAmplitudePcmThenOpensMain() throws Exception {
        // Granting the permission first lets the tap start recording without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.recordIv);
        assertRecordingScreen(true);
        TextView time = (TextView) activity.findViewById(R.id.recordTime);
        // the recorder measures System.currentTimeMillis, which follows the looper clock idle() advances
        waitFor(() -> "00:01".equals(time.getText().toString()));
        assertEquals("00:01", time.getText().toString());

        // Tapping the recording indicator stops the recording.
        tap(R.id.recordingIv);
        assertRecordingScreen(false);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The writer may still be flushing after the screen switches, so the file is read only
        // once its length has settled at two bytes per served sample.
        File pcm = new File(RecorderFiles.getOriginalPcmPath(activity));
        waitUntilWritten(pcm);
        byte[] bytes = Files.readAllBytes(pcm.toPath());
        assertTrue(bytes.length > 0);
        // Every served sample must reach the file as exactly two bytes, with none dropped or
        // added.
        assertEquals(2 * served.get(), bytes.length);
        for (int i = 0; i < bytes.length / 2; i++) {
            // Shifting right by two is an arithmetic shift that quarters the value and rounds
            // toward negative infinity. For example, micSample(1) = 7932 becomes 1983, and
            // micSample(5) = -25928 becomes -6482.
            short expected = (short) (micSample(i) >> 2);
            // Little-endian: the low byte is masked to 0..255, while the high byte keeps its sign
            // through the shift.
            assertEquals("sample " + i, expected, (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8)));
        }
    }

    // A stop through stop() ends the recording as finished, reported last.
    @Test
    public void recorderReportsAStoppedRecordingAsFinished() {
        List<Integer> states = new ArrayList<>();
        AudioRecorder recorder = new AudioRecorder();
        // The listener records each reported status in order.
        recorder.start(new File(app.getCacheDir(), "stopped.pcm").getPath(), state -> states.add(state.getStatus()));
        // Stopping only after the recorder reports recording and has read at least once makes
        // stop() act on a live recording.
        waitFor(() -> states.contains(RecordState.RECORD_RECORDING) && served.get() > 0);
        recorder.stop();
        waitFor(() -> states.contains(RecordState.RECORD_FINISHED));
        // FINISHED must be the last status reported, not merely present.
        assertEquals(RecordState.RECORD_FINISHED, (int) states.get(states.size() - 1));
        assertFalse(states.contains(RecordState.RECORD_INTERRUPTED));
    }

    @Test
    public void recordWithoutPermissionAsksAndRefusalShowsTip() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.recordIv);
        // Tapping without the permission must raise a request whose first entry is RECORD_AUDIO.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The sleep and idle give any recording thread time to read. served staying zero and no
        // PCM file existing show that none started.
        Thread.sleep(200);
        idle();
        assertRecordingScreen(false);
        assertEquals(0, served.get());
        assertFalse(new File(RecorderFiles.getOriginalPcmPath(activity)).exists());

        // The denial is delivered straight to the activity's callback, using the captured request
        // code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTip(R.string.record_permission_tip);
    }

    @Test
    public void onlyARefusedRecordRequestShowsTheTip() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.recordIv);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // None of these three results may show the tip: a grant, an empty result array for the
        // same request, and a denial for request code 20 that names storage instead of recording.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        activity.onRequestPermissionsResult(20, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recorderFailureResetsScreenAndShowsTip() {
        // Every microphone read throws, so the recorder fails before any sample is counted.
        micFails = true;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.recordIv);
        // The failure surfaces asynchronously, so the test polls until a dialog exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertRecordingScreen(false);
        // A recorder failure shows the same tip text as a refused permission.
        assertTip(R.string.record_permission_tip);
        assertEquals(0, served.get());
    }

    @Test
    public void cancelConfirmedStopsRecorderAndDeletesTempDir() throws Exception {
        File tempDir = startRecordingAndWaitForSound();
        tap(R.id.recordCancel);
        Dialog dialog = assertTip(R.string.cancel_record_tip);
        // Confirming with butOK must close the dialog, reset the screen and remove the whole temp
        // directory.
        dialog.findViewById(R.id.butOK).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertRecordingScreen(false);
        assertFalse(tempDir.exists());
        // After cancelling, reads must stop: at most 8820 more samples may be served over the next
        // 300 ms, and no late write may recreate the temp dir.
        int afterCancel = served.get();
        Thread.sleep(300);
        idle();
        assertTrue(served.get() - afterCancel <= 8820);
        assertFalse(tempDir.exists());
        // Cancelling must not move on to MainActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelDialogDismissedKeepsRecording() {
        File tempDir = startRecordingAndWaitForSound();
        tap(R.id.recordCancel);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // butCancel only closes the dialog, so recording continues.
        dialog.findViewById(R.id.butCancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertRecordingScreen(true);
        int before = served.get();
        // served still growing shows the microphone is still being read after the dialog closed.
        waitFor(() -> served.get() > before);
        assertTrue(served.get() > before);
        assertTrue(new File(tempDir, "original.pcm").exists());
    }

    @Test
    public void backOpensExitSheetWhoseRateButtonRatesAndLaterExitButtonFinishes() {
        // The rating preference starts out false, so the first back press offers the rate button.
        assertFalse(app.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE)
                .getBoolean("KEY_IS_COMMENTED", false));
        final int[] commented = {0};
        // Counts commentedAction broadcasts to check that the rate button sends exactly one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commented[0]++;
            }
        }, new IntentFilter(Broadcasts.commentedAction));

        View sheet = pressBack();
        // btn_sure opens a VIEW intent naming this package, stores KEY_IS_COMMENTED as true and
        // sends the broadcast.
        sheet.findViewById(R.id.btn_sure).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains(app.getPackageName()));
        assertTrue(app.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE)
                .getBoolean("KEY_IS_COMMENTED", false));
        assertEquals(1, commented[0]);
        // Rating closes the sheet but leaves the activity running.
        assertNull(sheetFragment());
        assertFalse(activity.isFinishing());

        sheet = pressBack();
        // Once rated, the next sheet hides the rate button and btn_cancel carries the exit label.
        assertEquals(View.GONE, sheet.findViewById(R.id.btn_sure).getVisibility());
        TextView exit = sheet.findViewById(R.id.btn_cancel);
        assertEquals(activity.getString(R.string.sure_exit_app), exit.getText().toString());
        exit.performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitButtonOfUnratedSheetFinishesAndHeldBackKeyOpensNothing() {
        // A back event with repeat count 1, as from a held key, must not open the sheet.
        KeyEvent repeat = KeyEvent.changeTimeRepeat(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, repeat);
        activity.getFragmentManager().executePendingTransactions();
        assertNull(sheetFragment());

        View sheet = pressBack();
        // When unrated the rate button is visible, and btn_cancel exits without starting any
        // activity.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btn_sure).getVisibility());
        sheet.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void audioListOpensWithStoragePermissionElseAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without storage permission the tap must not open AudioListActivity. It may start nothing
        // or some other intent, and nothing further may be queued.
        tap(R.id.audio_list);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertTrue(asked == null || asked.getComponent() == null
                || !asked.getComponent().getClassName().equals(AudioListActivity.class.getName()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Instead, the last permission request asks for READ_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(R.id.audio_list);
        assertEquals(AudioListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private File startRecordingAndWaitForSound() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.recordIv);
        // Waits until the recorder has read samples and the PCM file already holds data, so later
        // checks act on a live recording with a file on disk.
        waitFor(() -> served.get() > 0 && new File(RecorderFiles.getOriginalPcmPath(activity)).length() > 0);
        assertRecordingScreen(true);
        // The temp dir holds the PCM file; cancelDialogDismissedKeepsRecording checks for
        // original.pcm inside it.
        return new File(RecorderFiles.getTempDir(activity));
    }

    /**
     * recordIv is GONE while recording and VISIBLE otherwise. The three recording views follow the
     * opposite rule.
     */
    private void assertRecordingScreen(boolean recording) {
        int on = recording ? View.VISIBLE : View.GONE;
        assertEquals(recording ? View.GONE : View.VISIBLE, visibility(R.id.recordIv));
        assertEquals(on, visibility(R.id.recordingRl));
        assertEquals(on, visibility(R.id.recordTime));
        assertEquals(on, visibility(R.id.recordCancel));
    }

    /**
     * Checks that the latest dialog is a showing DefaultDialog whose tvTitle holds the given
     * string, and returns it so callers can press its buttons.
     */
    private Dialog assertTip(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DefaultDialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(text), ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        return dialog;
    }

    private View pressBack() {
        // onKeyDown must consume the back press.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        DialogFragment sheet = sheetFragment();
        assertNotNull(sheet);
        assertTrue(sheet.getDialog().isShowing());
        return sheet.getView();
    }

    private DialogFragment sheetFragment() {
        // Pending transactions are run first because a commit is not applied until then. The
        // method returns null when no sheet is attached.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("BottomExitDialogFragment");
    }

    private void waitUntilWritten(File file) throws InterruptedException {
        long last = -1;
        // Polls every 20 ms for at most 500 rounds (about 10 s). It returns after five polls in a
        // row where no read is in progress, the length is unchanged, and the length equals two
        // bytes per served sample. On timeout it returns silently and leaves the byte checks to
        // fail.
        for (int i = 0, stable = 0; i < 500 && stable < 5; i++) {
            Thread.sleep(20);
            idle();
            long len = file.length();
            // Any poll that fails a condition resets the streak to zero.
            stable = !reading && len == last && len == 2L * served.get() ? stable + 1 : 0;
            last = len;
        }
    }

    /**
     * Each tap is followed by idle(), so clicks that post work to the main looper take effect
     * before assertions run.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Tries up to 1000 rounds of a 10 ms sleep plus one idle(): about 10 s of wall time and 20 s
     * of looper time. It does not fail on timeout, so callers assert afterwards. An interrupt
     * becomes an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Advances the clock past a frame: the paused Choreographer's traversal barrier holds back posts till then. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
