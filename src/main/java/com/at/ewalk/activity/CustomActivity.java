package com.at.ewalk.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's activities.
 */
public class CustomActivity extends AppCompatActivity
{
}
