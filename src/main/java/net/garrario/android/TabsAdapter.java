package net.garrario.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The ViewPager's adapter for a TabHost: each tab's fragment is one page, added under its tab
 * spec's tag so that findFragmentByTag finds it. A swipe of the pager selects the tab; the tab
 * host's change listener moves the pager.
 */
public class TabsAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
  /**
   * The pager fills pages by position and a tab is selected by index, so both lists must keep the
   * same order.
   */
  private final FragmentActivity activity;
  private final TabHost tabHost;
  private final List<TabInfo> tabs = new ArrayList<TabInfo>();
  /**
   * This holds the adds made during one pager update. It stays null when no fragment had to be
   * made, and finishUpdate commits it and sets it back to null.
   */
  private FragmentTransaction transaction = null;

  private static final class TabInfo {
    private final String tag;
    private final Class<?> clss;
    private final Bundle args;

    private TabInfo(String tag, Class<?> clss, Bundle args) {
      this.tag = tag;
      this.clss = clss;
      this.args = args;
    }
  }

  public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager viewPager) {
    this.activity = activity;
    this.tabHost = tabHost;
    viewPager.setAdapter(this);
    // This replaces any page change listener set on this pager earlier; a swipe then reaches
    // onPageSelected here.
    viewPager.setOnPageChangeListener(this);
  }

  /**
   * Adds a tab whose page is a new fragment of the given class.
   */
  public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
    // The pager shows the page, so the tab's own content is an empty view.
    tabSpec.setContent(new TabHost.TabContentFactory() {
      public View createTabContent(String tag) {
        return new View(activity);
      }
    });
    // This entry is added at the same index the tab host gives the new tab, since onPageSelected
    // uses the page position as the tab index.
    tabs.add(new TabInfo(tabSpec.getTag(), clss, args));
    tabHost.addTab(tabSpec);
    // The pager asks getCount again only after this call.
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return tabs.size();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    FragmentManager manager = activity.getSupportFragmentManager();
    TabInfo info = tabs.get(position);
    // A fragment kept by the manager, as after a restart, is used again.
    Fragment fragment = manager.findFragmentByTag(info.tag);
    if (fragment == null) {
      if (transaction == null) {
        transaction = manager.beginTransaction();
      }
      fragment = Fragment.instantiate(activity, info.clss.getName(), info.args);
      // The fragment's view goes into the container by its id, so the pager must have an id.
      transaction.add(container.getId(), fragment, info.tag);
    }
    return fragment;
  }

  @Override
  public void finishUpdate(ViewGroup container) {
    if (transaction != null) {
      // A plain commit would throw once the activity has saved its state. Here the add is kept
      // instead, even though it could be lost on a restore.
      transaction.commitAllowingStateLoss();
      transaction = null;
      // The fragments' views must exist before the pager calls isViewFromObject, since getView is
      // null until the add has run.
      activity.getSupportFragmentManager().executePendingTransactions();
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }

  public void onPageSelected(int position) {
    tabHost.setCurrentTab(position);
  }

  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  public void onPageScrollStateChanged(int state) {
  }
}
