/*
 * ViewPager adapter that builds every page view up front in the constructor and keeps them in a
 * list that parallels the items. An item that carries a VoiceChanger gets a character figure with
 * a play button wired to the shared listener; an item without one gets its preset view wrapped in
 * an ad container layout. instantiateItem and destroyItem only add and remove these cached views,
 * and setPlaying changes the play icon on a page found by position.
 */
package com.lordavia.soundchanger.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordavia.soundchanger.R;
import com.lordavia.soundchanger.effect.VoiceChanger;

import java.util.ArrayList;
import java.util.List;

public class SoundIconPagerAdapter extends PagerAdapter {
    /**
     * Index i holds the page built for items.get(i); getCount reads this list.
     */
    List<View> views = new ArrayList<>();
    private List<PageItem> items = new ArrayList<>();
    private Context context;
    private final OnPlayClickListener listener;

    public static class PageItem {
        private View view;

        public View getView() {
            return view;
        }

        public void setSound(VoiceChanger sound) {
            this.sound = sound;
        }

        public VoiceChanger getSound() {
            return sound;
        }

        private VoiceChanger sound;
    }

    public SoundIconPagerAdapter(List<PageItem> items, Context context, OnPlayClickListener listener) {
        this.listener = listener;
        // The item references are copied, so later changes to the caller's list add no pages.
        this.items.addAll(items);
        this.context = context;
        populateViews();
    }

    private void populateViews() {

        for (PageItem item : items) {
            views.add(createPageView(item));
        }

    }

    /**
     * Whether the item has a sound decides between the figure layout and the ad wrapper.
     */
    private View createPageView(PageItem item) {
        View result = null;
        if (item.getSound() != null) {
            final VoiceChanger changer = item.getSound();
            View convertView = LayoutInflater.from(context).inflate(R.layout.viewpager_sound_icon, null);
            ImageView body = (ImageView) convertView.findViewById(R.id.figure_body);
            ImageView head = (ImageView) convertView.findViewById(R.id.figure_head);
            ImageView figure = (ImageView) convertView.findViewById(R.id.figure);
            int headIconId;
            Log.d("SoundIconViewPageAda", "getSoundView");
            headIconId = changer.getHeadIcon();
            // A head icon of -1 selects the single-image layout drawn from getBodyIcon; any other
            // value shows body and head separately and starts a rocking animation on the head.
            if (headIconId != -1) {
                body.setImageResource(changer.getBodyIcon());
                head.setImageResource(headIconId);
                head.setVisibility(View.VISIBLE);
                body.setVisibility(View.VISIBLE);
                figure.setVisibility(View.GONE);
                Animation rockAnimation = AnimationUtils.loadAnimation(context, R.anim.head_rock);
                head.startAnimation(rockAnimation);
            } else {
                head.setVisibility(View.GONE);
                body.setVisibility(View.GONE);
                figure.setVisibility(View.VISIBLE);
                figure.setImageResource(changer.getBodyIcon());
            }
            convertView.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the tapped view, cast to ImageView, to the listener.
                    listener.onPlayClick((ImageView) v);
                }
            });
            result = convertView;

        } else {
            View view = item.getView();
            LinearLayout convertView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.viewpager_sound_icon_ad, null);
            // The inflated children are cleared so the container holds only the item's view; that
            // view must not already have a parent, or addView throws IllegalStateException.
            convertView.removeAllViews();
            convertView.addView(view);
            result = convertView;
        }
        return result;
    }

    /**
     * position must be a page whose view contains R.id.play, as the figure pages built above do;
     * otherwise playImg is null.
     */
    public void setPlaying(int position, boolean isPlaying) {
        View v = views.get(position);
        ImageView playImg = (ImageView) v.findViewById(R.id.play);

        if (isPlaying) {
            playImg.setImageResource(R.mipmap.pause);
        } else {
            playImg.setImageResource(R.mipmap.play);
        }

    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the view itself, which matches what instantiateItem returns.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cached view is reused rather than inflated again, so a state such as the play icon
        // set by setPlaying survives scrolling away and back.
        container.addView(views.get(position), 0);
        return views.get(position);
    }

    public interface OnPlayClickListener {
        void onPlayClick(ImageView playImg);
    }
}
