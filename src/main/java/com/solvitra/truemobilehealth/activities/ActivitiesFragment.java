package com.solvitra.truemobilehealth.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvitra.truemobilehealth.AppHelper;
import com.solvitra.truemobilehealth.R;

import java.util.Arrays;
import java.util.List;

/**
 * The first tab: the five mood emojis. Their clicks reach MainActivity.onEmojiClicked through the
 * layout's onClick; each carries its mood type and classification as tags.
 */
public class ActivitiesFragment extends Fragment {

    public static ActivitiesFragment newInstance() {
        return new ActivitiesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activities, container, false);

        // From great to awful: mood types 5..1, classifications 2..-2.
        List<View> emojis = Arrays.<View>asList(view.findViewById(R.id.mood_great), view.findViewById(R.id.mood_good),
                view.findViewById(R.id.mood_okay), view.findViewById(R.id.mood_bad), view.findViewById(R.id.mood_awful));
        for (int i = 0; i < emojis.size(); i++) {
            emojis.get(i).setTag(R.id.moodId, Integer.valueOf(5 - i));
            emojis.get(i).setTag(R.id.moodClassification, Integer.valueOf(2 - i));
        }
        AppHelper.setEmojis(emojis);

        // A selection made before the screen was rebuilt (its mood is still pending) is marked again.
        View selected = AppHelper.getSelectedEmoji();
        for (View emoji : emojis) {
            if (selected != null && emoji.getId() == selected.getId()) {
                emoji.setBackgroundResource(R.drawable.mood_selected);
            }
        }
        return view;
    }
}
