/*
 * Shows an about screen with a navigation drawer, a license page loaded from an asset into a
 * WebView, and a version line with the build date. Two tabs are kept in step with a paged
 * FlingViewGroup. Each tab has empty content, so the visible pages belong to the group. Picking a
 * tab scrolls the group to that page, and swiping a page selects the matching tab. The logo spins
 * once when tapped, and again 700 ms after each resume.
 */
package com.velviro.csvfilereader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboutActivity extends BaseActivity {
    private Toolbar toolbar;
    /**
     * Index of the selected tab and page: 0 is the about tab, 1 is the libraries tab. It starts at
     * 0, and the tab listener keeps it up to date.
     */
    private int currentTab = 0;
    private TabHost tabHost;

    FlingViewGroup flingViewGroup;

    /**
     * Inflates about_tab_layout with no parent, then puts the label into its textView. The result
     * is used as a tab header.
     */
    private static View createTabIndicator(Context context, String label) {
        final View tabIndicator = LayoutInflater.from(context).inflate(R.layout.about_tab_layout, null);
        ((TextView) tabIndicator.findViewById(R.id.textView)).setText(label);
        return tabIndicator;
    }

    /**
     * TabHost needs a content view for each tab, so this supplies a blank View; the real pages sit
     * in flingViewGroup.
     */
    static final class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(context);
        }
    }

    /**
     * Adds one tab with a custom header and blank content. onCreate passes the same string as both
     * tag and label.
     */
    private static void addTab(TabHost tabHost, String tag, String label) {
        final EmptyTabContentFactory tabContentFactory = new EmptyTabContentFactory(tabHost.getContext());
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(createTabIndicator(tabHost.getContext(), label));
        tabSpec.setContent(tabContentFactory);
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // context is inherited rather than declared here. It has to be set before the license load
        // below calls context.getString.
        context = AboutActivity.this;

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        setContentView(R.layout.layout_aboutactivity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        tabHost = findViewById(android.R.id.tabhost);
        flingViewGroup = findViewById(R.id.fling_view_group);

        WebView webView = findViewById(R.id.webview);
        String html = FileUtils.readAsset("license.htm", "", this);
        // The asset's !COMMITID! placeholder is replaced with the same version text that the
        // revision line shows.
        html = html.replace("!COMMITID!", "2.9");
        webView.loadData(html, "text/html", context.getString(R.string.utf_8));

        // Locale.US keeps English month names whatever language the device uses.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
        String buildDate = sdf.format(BuildDate.date);

        ((TextView) findViewById(R.id.main_revision)).setText(getString(R.string.version) + " 2.9 (" + buildDate + ")");

        final ImageView logo = findViewById(R.id.logo);

        // A tap spins the logo one full turn about its own center over 800 ms, slowing down toward
        // the end.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AnimationSet animationSet = new AnimationSet(true);

                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(800);
                rotateAnimation.setInterpolator(new DecelerateInterpolator());

                animationSet.addAnimation(rotateAnimation);

                logo.startAnimation(animationSet);
            }
        });

        // setup() must run before addTab, because this TabHost is found by id and not provided by
        // a TabActivity.
        tabHost.setup();

        String about = getResources().getString(R.string.about);
        String libraries = getResources().getString(R.string.libraries);
        addTab(tabHost, about, about);
        addTab(tabHost, libraries, libraries);
        tabHost.setCurrentTab(currentTab);

        flingViewGroup.showPage(currentTab);

        // The scroll distance is the target page's left edge minus the current offset. For
        // example, with a width of 1080, scrollX at 0 and tab 1 chosen, dx is 1080 and the group
        // glides there in 200 ms. The assignment inside the expression also records the new page
        // in group.currentPage. invalidate() schedules a redraw so the scroll can move forward.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public final void onTabChanged(String tabId) {
                currentTab = tabHost.getCurrentTab();
                FlingViewGroup group = flingViewGroup;
                // smoothly scroll the pager to the selected tab
                int dx = (group.currentPage = currentTab) * group.getWidth() - group.getScrollX();
                group.scroller.startScroll(group.getScrollX(), 0, dx, 0, 200);
                group.invalidate();
            }
        });

        // A swipe in the group selects the matching tab. That in turn runs the tab listener above,
        // which keeps currentTab and the scroll position in step.
        flingViewGroup.setOnViewSwitchedListener(new FlingViewGroup.OnViewSwitchedListener() {
            @Override
            public final void onBackRequested() {
                onBackPressed();
            }

            @Override
            public final void onPageSelected(int page) {
                tabHost.setCurrentTab(page);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Handler handler = new Handler();
        // The spin runs 700 ms after every resume, including the first one after onCreate, and
        // matches the tap animation.
        handler.postDelayed(new Runnable() {
            @Override public void run() {

                ImageView logo = findViewById(R.id.logo);
                AnimationSet animationSet = new AnimationSet(true);

                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(800);
                rotateAnimation.setInterpolator(new DecelerateInterpolator());

                animationSet.addAnimation(rotateAnimation);

                logo.startAnimation(animationSet);
            }
        }, 700);
    }
}
