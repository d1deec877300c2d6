/*
 * Routes a framework PreferenceActivity's content-view, menu, title and lifecycle calls into one
 * AppCompatDelegate. The delegate is built on first use and reused for the activity's life.
 * Content and menu calls go only to the delegate and skip the framework version. Lifecycle
 * callbacks run the superclass first and then the delegate, except onCreate, which prepares the
 * delegate before the superclass. Subclasses should set content through these overrides so the
 * delegate places it.
 */
package de.ixrizo.software.calendarsearch;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * A {@link android.preference.PreferenceActivity} which manages a single {@link AppCompatDelegate}
 * which provides all AppCompat functionality such as the ActionBar, etc.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{
  private AppCompatDelegate delegate;

  /**
   * Creates the delegate lazily on the first call and returns the same one afterwards; the null
   * second argument means no AppCompatCallback receives its events.
   */
  private AppCompatDelegate getDelegate() {
    if (this.delegate == null)
      this.delegate = AppCompatDelegate.create(this, null);

    return this.delegate;
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    this.getDelegate().addContentView(view, params);
  }

  @Override
  public MenuInflater getMenuInflater() {
    return this.getDelegate().getMenuInflater();
  }

  @Override
  public void invalidateOptionsMenu() {
    this.getDelegate().invalidateOptionsMenu();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    this.getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The view factory must be installed before either onCreate runs, so views inflated from then
    // on go through AppCompat's inflater.
    this.getDelegate().installViewFactory();
    this.getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.getDelegate().onDestroy();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    this.getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    this.getDelegate().onPostResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.getDelegate().onStop();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // Passes the new title to the delegate so its action bar shows it as well.
    this.getDelegate().setTitle(title);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Content goes into the layout the delegate manages rather than the framework window directly.
    this.getDelegate().setContentView(layoutResID);
  }

  @Override
  public void setContentView(View view) {
    this.getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    this.getDelegate().setContentView(view, params);
  }
}
