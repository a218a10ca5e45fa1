/*
 * Lists the saved recordings from the audio folder, newest first. Tapping an entry opens a detail
 * dialog; its delete callback removes the file and reloads the list through refreshFiles, the only
 * place the adapter's contents are set.
 */
package com.lordavia.soundchanger.activityes;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lordavia.media.audio.FileHelper;
import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.act.BaseActivity;
import com.lordavia.soundchanger.adapter.FileAdapter;
import com.lordavia.soundchanger.util.RecorderFiles;
import com.lordavia.soundchanger.widget.AudioDetailDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 已保存音频列表
 */
public class AudioListActivity extends BaseActivity {

    /**
     * Row positions from the click listener index the list last passed to setFiles, so the adapter
     * maps a tapped row back to its File.
     */
    private FileAdapter fileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);
        ListView listView = (ListView) findViewById(R.id.lvAudio);
        fileAdapter = new FileAdapter(this);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showAudioDetailDialog(fileAdapter.getFile(position).getPath());
            }
        });
        refreshFiles();
    }

    /**
     * Lists the saved MP3 and WAV files, newest first; an unreadable folder gives an empty list.
     */
    private void refreshFiles() {
        // The suffix test is case-sensitive, so a name ending in .MP3 or .Wav is left out.
        File[] files = new File(RecorderFiles.getAudiosDir(this)).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp3") || name.endsWith(".wav");
            }
        });
        List<File> list = new ArrayList<>();
        if (files != null) {
            list.addAll(Arrays.asList(files));
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped to sort by modification time in descending order.
                // Files with equal times keep their listFiles order because Collections.sort is
                // stable.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        fileAdapter.setFiles(list);
    }

    private void showAudioDetailDialog(String path) {
        AudioDetailDialog dialog = new AudioDetailDialog(this, 2, path, new AudioDetailDialog.DialogCallback() {
            @Override
            public void onDelete(String path) {
                // Deletes the file the dialog reports, then reads the folder again so the list no
                // longer shows it.
                FileHelper.delete(path);
                refreshFiles();
            }

            @Override
            public void onBack() {

            }
        });
        dialog.show();
    }
}
