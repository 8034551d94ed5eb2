/*
 * Hosts the help tutorial as a swipeable pager of fourteen image pages, with a progress bar and a
 * finish button. onCreateView builds the pager from TutorialPagerAdapter, marks the help as shown
 * in the app preferences and updates the progress bar as pages scroll. onResume tells the main
 * activity which destination and title to show.
 */
package com.taltaro.cityss.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.actividades.main.ActivityMain;
import com.taltaro.cityss.prefs.AppPreferences;
import com.taltaro.globalsu.globalapp.R;

public class TutorialFragment extends Fragment {

    /**
     * Shows how far the user has advanced through the tutorial pages.
     */
    private ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_tutorial_screenslide, container, false);

        ViewPager pager = rootView.findViewById(R.id.pager);
        progressBar = rootView.findViewById(R.id.stepProgress);

        // Finishing goes through the main activity's back handling instead of closing this
        // fragment directly.
        rootView.findViewById(R.id.terminar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.getInstance().handleBackPress();
            }
        });

        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        pager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));

        AppPreferences sp = MyApplication.state.appPreferences;

        // Remember that the help has been shown
        if (!sp.getHelpShown()) {
            // Saved only when the flag changes, so later visits do not write the preferences
            // again.
            sp.setHelpShown(true);
            sp.save();
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs repeatedly during a swipe, and position is zero-based. The last page sets
                // 100 and every other page sets its page number times 7: position 0 gives 7,
                // position 12 gives 91 and position 13 gives 100.
                int page = position + 1;
                if (page == TutorialPagerAdapter.NUM_SCREENS){
                    progressBar.setProgress(100);
                }else {
                    progressBar.setProgress((page) * 7);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return rootView;
    }


    /**
     * A pager adapter that supplies the tutorial pages in sequence.
     */
    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * TutorialPageFragment has an image for each position from 0 to 13 that this count
         * produces.
         */
        static final int NUM_SCREENS = 14;
        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each page receives its zero-based position as "num" and the page count as "total".
            TutorialPageFragment frag = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt("num", position);
            args.putInt("total", NUM_SCREENS);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public int getCount() {
            return NUM_SCREENS;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.getInstance().navigateWithTitle(ActivityMain.Destination.ayuda, getString(R.string.miLinea_menu_Ayuda));
    }


}
