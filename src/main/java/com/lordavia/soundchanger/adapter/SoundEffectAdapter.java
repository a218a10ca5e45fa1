/*
 * RecyclerView adapter over a caller-owned list of sound sources that tracks one selected
 * position, highlights that row, and reports taps and deletions to an optional listener. The list
 * is used directly rather than copied, so inserts and removals here change the caller's list as
 * well. Tapping a row does not move the selection; the listener must call selectItem or
 * setSelectedPosition, each of which triggers a full refresh.
 */
package com.lordavia.soundchanger.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.effect.SoundSource;
import com.lordavia.soundchanger.util.RecorderFiles;

import java.io.File;
import java.util.List;

public class SoundEffectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    public interface OnItemActionListener {
        void onItemSelected(SoundSource soundSource);

        void onItemDeleted(SoundSource soundSource);

        void onSelectedItemRemoved(SoundSource soundSource);
    }

    private List<SoundSource> items;
    private OnItemActionListener listener;
    /**
     * Index into items, starting at 0; removeItem shifts it down so it keeps pointing at the same
     * entry.
     */
    private int selectedPosition = 0;

    public SoundEffectAdapter(Context context, List<SoundSource> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Compares each display name with the last path segment of the argument; "/a/b/rain.wav"
     * matches an item shown as "rain.wav". Returns the first match, or null when none matches.
     */
    public SoundSource findByFileName(String fileName) {
        File file = new File(fileName);
        String fname = file.getName();
        for (SoundSource item : items) {
            if (item.getDisplayName(context).equals(fname)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Keeps the current last entry last by removing it, appending the new source and then
     * re-appending it, so [A, B, Z] becomes [A, B, S, Z]. An empty list throws, because index -1
     * is removed.
     */
    public void insertNearEnd(SoundSource soundSource) {
        SoundSource noEffect = items.remove(items.size() - 1);
        items.add(soundSource);
        items.add(noEffect);
        notifyDataSetChanged();
    }

    /**
     * Deleting the selected row hands item 0 to onSelectedItemRemoved. Deleting a row above the
     * selection moves the index down one so the same item stays selected, but only when a listener
     * is set.
     */
    public void removeItem(SoundSource soundSource) {
        // The index must be read before removal, because it is compared with the selection
        // afterwards.
        int targetIndex = items.indexOf(soundSource);

        if (targetIndex == selectedPosition && listener != null) {
            listener.onSelectedItemRemoved(items.get(0));
        }

        items.remove(soundSource);

        // With the selection at 3, removing index 1 moves it to 2, which is the same item's new
        // index.
        if (targetIndex < selectedPosition && listener != null) {
            setSelectedPosition(selectedPosition - 1);
        }

        notifyDataSetChanged();
    }

    /**
     * No bounds check is made; a value outside the list simply leaves no row highlighted.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Matches by identity (==) rather than equals, and leaves the selection unchanged when the
     * object is not in the list.
     */
    public void selectItem(SoundSource soundSource) {
        for (int i = 0; i < items.size(); i++) {
            if (soundSource == items.get(i)) {
                selectedPosition = i;
                notifyDataSetChanged();
                break;
            }
        }

    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ItemViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bg_audio_item, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (items == null ? 0 : items.size());
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        final ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
        final SoundSource soundSource = items.get(position);

        itemHolder.nameText.setText(soundSource.getDisplayName(context));

        // Each bind sets the selected state explicitly, because a recycled holder still carries
        // the state from its previous row.
        if (position == selectedPosition) {
            itemHolder.nameText.setSelected(true);
            itemHolder.nameText.requestFocus();
        } else {
            itemHolder.nameText.setSelected(false);
        }

        // Handlers are rebuilt on every bind so they capture this row's source rather than the
        // source of the row the holder showed before.
        if (listener != null) {
            itemHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the holder's position at click time, so tapping the
                    // already selected row reports nothing.
                    if (selectedPosition != itemHolder.getAdapterPosition()) {

                        listener.onItemSelected(soundSource);
                    }
                }
            });
            itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemDeleted(soundSource);
                }
            });
        }

        // The lock icon is hidden when the source is unlocked and shown on locked ones.
        if (RecorderFiles.isUnlocked(soundSource)) {
            itemHolder.lockIcon.setVisibility(View.GONE);
        } else {
            itemHolder.lockIcon.setVisibility(View.VISIBLE);
        }

        // Only sources whose getType returns 2 get a visible delete button; the else branch hides
        // it again on recycled rows.
        if (soundSource.getType() == 2) {
            itemHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            itemHolder.deleteButton.setVisibility(View.GONE);
        }

    }

    /**
     * Caches one row's name text, lock icon and delete button so binding avoids repeated lookups.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        View lockIcon;
        View deleteButton;
        View itemView;


        public ItemViewHolder(final View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.sound_effects);
            lockIcon = itemView.findViewById(R.id.btnLock);
            deleteButton = itemView.findViewById(R.id.btnDelete);

        }
    }
}
