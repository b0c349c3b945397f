/*
 * Routes a PreferenceActivity's lifecycle callbacks, title changes and content layout to an
 * AppCompatDelegate, which then supplies the support action bar. The delegate is created on first
 * use. It must run its create steps before the framework does and its post-create, post-resume,
 * stop and destroy steps after.
 */
package com.at.ewalk.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * PreferenceActivity with an AppCompat action bar, through an AppCompatDelegate that follows the
 * activity's lifecycle and holds its content.
 */
public class AppCompatPreferenceActivity extends PreferenceActivity
{
    private AppCompatDelegate _delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The factory must be installed before the delegate's onCreate and before super.onCreate,
        // so that any inflation goes through AppCompat.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar()
    {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID)
    {
        // The layout goes only to the delegate, which places it under the AppCompat decor that
        // hosts the action bar; super is not called.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate()
    {
        // Made on first call, which is onCreate; the null callback means no AppCompatCallback is
        // given to the delegate.
        if (_delegate == null)
            _delegate = AppCompatDelegate.create(this, null);

        return _delegate;
    }
}
