/*
 * Runs the home banner pager. start() stores the page views, interval and dot layout, adds one dot
 * per page, installs a listener that highlights the selected dot, and sets an adapter over the
 * stored view list. It then starts the timer. The timer is the runnable next, which moves to the
 * following page and posts itself again until stopTimer removes it.
 */
package com.torroto.citylife.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torroto.citylife.R;

import java.util.List;

/**
 * The home banner slider: pages of the given views, one dot per page in the dots layout, turned
 * to the next page every interval while the timer runs.
 */
public class HomeImgScroll extends ViewPager {
    private List<View> views;
    private int interval;
    private LinearLayout dots;

    /**
     * Loops by reposting itself on this view after every run, so there is at most one chain when
     * it is only posted through startTimer.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (views != null && views.size() > 1) {
                // Wraps around to the first page: with 3 views, page 2 goes to (2+1) % 3 = 0. With
                // zero or one view it does not change the page but still reposts.
                setCurrentItem((getCurrentItem() + 1) % views.size(), true);
            }
            postDelayed(this, interval);
        }
    };

    public HomeImgScroll(Context context) {
        super(context);
    }

    public HomeImgScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call appends views.size() new dots to the layout, which is not cleared here.
     */
    public void start(Activity activity, List<View> views, int interval, LinearLayout dots) {
        this.views = views;
        this.interval = interval;
        this.dots = dots;
        for (int i = 0; i < views.size(); i++) {
            View dot = new View(activity);
            // The dot is 8dp converted to pixels. At density 2.0 it is 16px, with 8px of margin on
            // each side.
            int size = (int) (8 * activity.getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setBackgroundResource(R.drawable.home_banner_dot);
            dots.addView(dot, params);
        }
        // Clearing the listeners first keeps a repeated start() from stacking dot listeners.
        clearOnPageChangeListeners();
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return HomeImgScroll.this.views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = HomeImgScroll.this.views.get(position);
                // A View can have only one parent, and addView throws IllegalStateException
                // otherwise. The page is detached from any container it is still in.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // onPageSelected is not fired for the initial page, so the first dot is selected here.
        selectDot(0);
        startTimer();
    }

    private void selectDot(int position) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            dots.getChildAt(i).setSelected(i == position);
        }
    }

    public void startTimer() {
        removeCallbacks(next);
        // An interval of zero or less leaves the slider stopped. The removeCallbacks above keeps a
        // restart from running two chains.
        if (interval > 0) {
            postDelayed(next, interval);
        }
    }

    public void stopTimer() {
        removeCallbacks(next);
    }
}
