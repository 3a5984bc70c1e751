package com.tt.inovanex.programation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the week's programs as one tab per day, starting on Monday.
 */
public class DaysTabActivity extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the days.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_days_tab);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each day of the week.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Passing true draws the pages in reverse order while the page transformer is applied.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        toolbar.setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_days_tab, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }




    /**
     * A fragment listing the programation of one day.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the day code.
         */
        private static final String ARG_DAY = "day";
        private String TAG = getClass().getSimpleName();

        ListView list;
        String day;


        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given day code.
         */
        public static PlaceholderFragment newInstance(String day) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putString(ARG_DAY, day);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_days_tab, container, false);
            list = rootView.findViewById(R.id.list);
            // The day code doubles as the column name for the query, so it must be one of the
            // day_code entries.
            day = getArguments().getString(ARG_DAY);

            List<Programation> programations = getProgramationOfDay(day);

            if(programations != null) configureList(programations);

            return rootView;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // When a tab becomes visible its list is rebound, so alarm icons changed on another
            // day's tab are refreshed. The list is null until onCreateView has run.
            if (isVisibleToUser) {
                if(list != null){
                    AdapterProgramation adapter = (AdapterProgramation) list.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private List<Programation> getProgramationOfDay(String day){
            // This selects the programs whose flag column for this day is set to "1".
            return Select.from(Programation.class).where(Condition.prop(day).eq("1")).list();
        }

        private void configureList(List<Programation> days) {
            // Create the adapter to convert the array to views
            AdapterProgramation adapter = new AdapterProgramation(getContext(), days);
            // Attach the adapter to a ListView
            list.setAdapter(adapter);
        }

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the days of the week.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * getShortWeekdays returns 8 entries: index 0 is empty, and the days run from Sunday at
         * index 1 to Saturday at index 7.
         */
        List<String> titles = new LinkedList<>(Arrays.asList(new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()));
        /**
         * The order of this list must match the titles after the constructor reorders them, so
         * that each tab position queries the day named on it.
         */
        List<String> day_code = Arrays.asList("lunes", "martes", "miercoles", "jueves", "viernes", "sabado", "domingo");


        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            // Drop the empty first entry and move Sunday to the end so the week starts on Monday
            titles.remove(0);
            // The constructor moves Sunday from the front to the end. For example, [Sun, Mon, …,
            // Sat] becomes [Mon, …, Sat, Sun], which leaves 7 titles.
            titles.add(titles.remove(0));
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created for each position. The day is passed through the arguments
            // so the fragment can rebuild itself after being recreated.
            return PlaceholderFragment.newInstance(day_code.get(position));
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
                // Periods are stripped from the localized abbreviations, so that "lun." is shown
                // as "lun".
                return titles.get(position).replace(".","");
        }
    }
}
