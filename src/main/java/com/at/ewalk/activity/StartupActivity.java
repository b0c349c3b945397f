/*
 * Builds and runs a paged startup flow of tutorial pages and a consent page. onCreate assembles
 * one argument bundle per page: when the tutorial is due, either a single migration page (after a
 * free-to-pro upgrade) or five tutorial pages, plus a consent page last when agreement or the ads
 * choice is missing. ScreenSlidePagerAdapter turns each bundle into a StartupFragment. The consent
 * fragment reports its checkbox and ads choices through the PrivacyFragmentListener callbacks into
 * two fields that onSaveInstanceState preserves. Buttons, indicator dots and single taps move
 * between pages, and onFinishButtonClick either shows an incomplete-form dialog or saves the
 * choices and finishes.
 */
package com.at.ewalk.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.at.ewalk.R;
import com.at.ewalk.model.PreferencesHelper;
import com.at.ewalk.ui.BasicDialog;
import com.at.ewalk.ui.NonSwipeableViewPager;
import com.at.ewalk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class StartupActivity extends CustomActivity implements ViewPager.OnPageChangeListener, StartupFragment.PrivacyFragmentListener
{
	/**
	 * Bundle keys for the in-progress consent choices, so they survive activity recreation before
	 * they are written to preferences.
	 */
	private static final String STATE_PRIVACY_POLICY_AND_EULA_CHECKBOX_CHECKED = "STATE_PRIVACY_POLICY_AND_EULA_CHECKBOX_CHECKED";
	private static final String STATE_DOES_USER_WANT_PERSONALISED_ADS = "STATE_DOES_USER_WANT_PERSONALISED_ADS";

	/**
	 * One argument bundle per page, in display order. The adapter keeps this same list, so it must
	 * be complete before the adapter is set, and page indices index straight into it.
	 */
	private ArrayList<Bundle> _elements = new ArrayList<>();
	private Button _ignoreButton;
	private ImageButton _nextImageButton;
	private Button _finishButton;
	private NonSwipeableViewPager _viewPager;
	private ScreenSlidePagerAdapter _pagerAdapter;
	private LinearLayout _viewpagerIndicatorsContainer;
	private Bitmap _currentPageIndicator;
	private Bitmap _normalPageIndicator;
	private boolean _isPrivacyPolicyAndEulaCheckBoxChecked = false;
	/**
	 * A null value means no ads choice has been made yet. It adds the consent page in onCreate and
	 * blocks finishing in the free version.
	 */
	private Boolean _doesUserWantPersonalisedAds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_startup);

		boolean mustShowTutorial = PreferencesHelper.mustShowTutorial(this);
		boolean didJustUpgradeFromFreeToPro = didJustUpgradeFromFreeToPro();
		boolean didUserAgreedToPrivacyPolicyAndEula = PreferencesHelper.didUserAgreedToPrivacyPolicyAndEula(this);
		Boolean personalisedAds = PreferencesHelper.doesUserWantPersonalisedAds(this);

		// On a fresh start the choices come from stored preferences. On recreation the unsaved
		// in-progress values from the last onSaveInstanceState win instead.
		if (savedInstanceState == null)
		{
			_isPrivacyPolicyAndEulaCheckBoxChecked = didUserAgreedToPrivacyPolicyAndEula;
			_doesUserWantPersonalisedAds = personalisedAds;
		}
		else
		{
			_isPrivacyPolicyAndEulaCheckBoxChecked = savedInstanceState.getBoolean(STATE_PRIVACY_POLICY_AND_EULA_CHECKBOX_CHECKED);
			// get is used rather than getBoolean because the value was stored with putSerializable
			// and may be null.
			_doesUserWantPersonalisedAds = (Boolean) savedInstanceState.get(STATE_DOES_USER_WANT_PERSONALISED_ADS);
		}

		if (mustShowTutorial)
		{
			if (didJustUpgradeFromFreeToPro)
			{
				// We replace the tutorial by a migration assistant screen

				Bundle tmpBundle = new Bundle();

				tmpBundle.putCharSequence(StartupFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_migration_assistant_tutorial_title));
				tmpBundle.putCharSequence(StartupFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_migration_assistant_tutorial_message));
				tmpBundle.putInt(StartupFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_migration_assistant);

				_elements.add(tmpBundle);
			}
			else
			{
				String tutorial1Message = getString(R.string.startup_activity_tutorial_page_1_message);
				CharSequence tutorialMessage;

				Drawable d1 = getResources().getDrawable(R.drawable.tutorial_activity_number_1);
				Drawable d2 = getResources().getDrawable(R.drawable.tutorial_activity_number_2);
				Drawable d3 = getResources().getDrawable(R.drawable.tutorial_activity_number_3);
				Drawable d4 = getResources().getDrawable(R.drawable.tutorial_activity_number_4);

				// If any number icon fails to load, the placeholders are replaced by dashes
				// instead of images.
				if ((d1 != null) && (d2 != null) && (d3 != null) && (d4 != null))
				{
					// Each icon is a 20dp square, so it sits inline with the message text.
					int size = Utils.dpToPx(this, 20);

					d1.setBounds(0, 0, size, size);
					d2.setBounds(0, 0, size, size);
					d3.setBounds(0, 0, size, size);
					d4.setBounds(0, 0, size, size);

					ImageSpan span1 = new ImageSpan(d1);
					ImageSpan span2 = new ImageSpan(d2);
					ImageSpan span3 = new ImageSpan(d3);
					ImageSpan span4 = new ImageSpan(d4);

					SpannableStringBuilder ss = new SpannableStringBuilder(tutorial1Message);

					tutorialMessage = ss;

					// Each span covers the two characters of its "$n" placeholder; for example, if
					// "$1" starts at index 0, span1 covers indices 0 to 2 and draws the icon over
					// them. This relies on the message containing each of $1 to $4.
					int start1 = tutorial1Message.indexOf("$1");
					int start2 = tutorial1Message.indexOf("$2");
					int start3 = tutorial1Message.indexOf("$3");
					int start4 = tutorial1Message.indexOf("$4");

					ss.setSpan(span1, start1, start1 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(span2, start2, start2 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(span3, start3, start3 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(span4, start4, start4 + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					tutorial1Message = tutorial1Message.replace("$1", "- ");
					tutorial1Message = tutorial1Message.replace("$2", "- ");
					tutorial1Message = tutorial1Message.replace("$3", "- ");
					tutorial1Message = tutorial1Message.replace("$4", "- ");

					tutorialMessage = tutorial1Message;
				}

				Bundle tmpBundle1 = new Bundle();
				Bundle tmpBundle2 = new Bundle();
				Bundle tmpBundle3 = new Bundle();
				Bundle tmpBundle4 = new Bundle();
				Bundle tmpBundle5 = new Bundle();

				tmpBundle1.putCharSequence(StartupFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_1_title));
				tmpBundle1.putCharSequence(StartupFragment.MESSAGE_RESOURCE_ID_EXTRA, tutorialMessage);
				tmpBundle1.putInt(StartupFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_1);

				tmpBundle2.putCharSequence(StartupFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_2_title));
				tmpBundle2.putCharSequence(StartupFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_2_message));
				tmpBundle2.putInt(StartupFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_2);

				tmpBundle3.putCharSequence(StartupFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_3_title));
				tmpBundle3.putCharSequence(StartupFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_3_message));
				tmpBundle3.putInt(StartupFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_3);

				tmpBundle4.putCharSequence(StartupFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_4_title));
				tmpBundle4.putCharSequence(StartupFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_4_message));
				tmpBundle4.putInt(StartupFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_4);

				tmpBundle5.putCharSequence(StartupFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_5_title));
				tmpBundle5.putCharSequence(StartupFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.startup_activity_tutorial_page_5_message));
				tmpBundle5.putInt(StartupFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_5);

				_elements.add(tmpBundle1);
				_elements.add(tmpBundle2);
				_elements.add(tmpBundle3);
				_elements.add(tmpBundle4);
				_elements.add(tmpBundle5);
			}
		}

		// The consent page is appended last, after any tutorial pages. It appears when agreement
		// is missing or no ads choice is known, so a user who agreed but never picked an ads
		// option still sees it.
		if (!didUserAgreedToPrivacyPolicyAndEula || (_doesUserWantPersonalisedAds == null))
		{
			Bundle tmpBundle = new Bundle();

			tmpBundle.putBoolean(StartupFragment.IS_PRIVACY_FRAGMENT, true);

			_elements.add(tmpBundle);
		}

		_ignoreButton = (Button) findViewById(R.id.ignore_button);
		_nextImageButton = (ImageButton) findViewById(R.id.next_imagebutton);
		_finishButton = (Button) findViewById(R.id.finish_button);
		_viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);

		// ignore button "ignore" means "skip tutorial" in normal case
		if (!PreferencesHelper.mustShowTutorial(this))
		{
			// When the tutorial is not due, the ignore button gets its alternative label.
			_ignoreButton.setText(R.string.startup_activity_ignore_button_title_after_first_review);
		}

		_pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), _elements);
		_viewPager.setAdapter(_pagerAdapter);
		_viewPager.addOnPageChangeListener(this);

		// Indicator dots and the tinted next icon exist only for more than one page. With a single
		// page, only the finish button is shown.
		if (_pagerAdapter.getCount() > 1)
		{
			// This is the page indicator container
			_viewpagerIndicatorsContainer = (LinearLayout) findViewById(R.id.viewpager_indicators_container);

			// the bitmap used in the indicator when the page is currently selected
			_currentPageIndicator = com.at.gmkl.utils.Utils
				.changeBitmapColor(BitmapFactory.decodeResource(getResources(), R.drawable.ic_indicator_light), getResources().getColor(R.color.colorAccent));

			// the bitmap used in the indicator when the page is not currently selected
			_normalPageIndicator = com.at.gmkl.utils.Utils
				.changeBitmapColor(BitmapFactory.decodeResource(getResources(), R.drawable.ic_indicator_light), getResources().getColor(R.color.lightGrey));

			// Each dot is 10dp wide with 5dp margins on both sides, so each page takes 20dp; six
			// pages give a 120dp row.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.dpToPx(this, 10), ViewGroup.LayoutParams.MATCH_PARENT);

			lp.leftMargin = Utils.dpToPx(this, 5);
			lp.rightMargin = Utils.dpToPx(this, 5);

			// We build the pager indicator
			for (int i = 0; i < _pagerAdapter.getCount(); i++)
			{
				ImageView indicatorView = new ImageView(this);

				indicatorView.setLayoutParams(lp);
				indicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				indicatorView.setImageBitmap((i == 0) ? _currentPageIndicator : _normalPageIndicator);
				// The tag holds the page index, which the click listener reads back to select that
				// page.
				indicatorView.setTag(i);
				indicatorView.setClickable(true);

				indicatorView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						StartupActivity.this.onIndicatorClick((int) v.getTag());
					}
				});

				_viewpagerIndicatorsContainer.addView(indicatorView);
			}

			Bitmap nextButtonImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_next_light);

			_nextImageButton.setImageBitmap(com.at.gmkl.utils.Utils.changeBitmapColor(nextButtonImage, getResources().getColor(R.color.colorAccent)));
		}
		else
		{
			_ignoreButton.setVisibility(View.INVISIBLE);
			_finishButton.setVisibility(View.VISIBLE);
			_nextImageButton.setVisibility(View.GONE);
		}

		_nextImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StartupActivity.this.onNextButtonClick();
			}
		});

		_ignoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StartupActivity.this.onIgnoreButtonClick();
			}
		});

		_finishButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StartupActivity.this.onFinishButtonClick();
			}
		});

		// Detects confirmed single taps on the pager, which advance the page or finish on the last
		// one.
		final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				StartupActivity.this.onViewPagerClick();

				return true;
			}
		});

		_viewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				tapGestureDetector.onTouchEvent(event);

				// Returning false leaves the event unconsumed by this listener, so the detector
				// only observes and the view's own touch handling still runs.
				return false;
			}
		});

		// The pager does not report its initial page, so this call sets the first dot and the
		// button visibility for page 0.
		onPageSelected(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(STATE_PRIVACY_POLICY_AND_EULA_CHECKBOX_CHECKED, _isPrivacyPolicyAndEulaCheckBoxChecked);
		// putSerializable keeps a null Boolean distinct from false, which putBoolean could not.
		outState.putSerializable(STATE_DOES_USER_WANT_PERSONALISED_ADS, _doesUserWantPersonalisedAds);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed()
	{
		// Leaving with back reports cancellation to the caller, and nothing is saved.
		setResult(RESULT_CANCELED);

		super.onBackPressed();
	}

	private void onIndicatorClick(int index)
	{
		// Indicator jumps are allowed only once the consent form is complete, whatever page is
		// showing.
		if (canContinueFromPrivacyPage())
		{
			_viewPager.setCurrentItem(index, true);
		}
	}

	private void onNextButtonClick()
	{
		// Moves one page forward, stopping at the last index. Unlike taps and indicator clicks, it
		// is not gated on consent.
		if ((_viewPager.getAdapter() != null) && (_viewPager.getCurrentItem() < _viewPager.getAdapter().getCount() - 1))
		{
			_viewPager.setCurrentItem(_viewPager.getCurrentItem() + 1, true);
		}
	}

	private void onFinishButtonClick()
	{
		// The form is incomplete when the checkbox is unchecked or, in the free version only, when
		// no ads choice was made. The pro version needs just the checkbox, and the dialog message
		// differs to match.
		if (!_isPrivacyPolicyAndEulaCheckBoxChecked || ((_doesUserWantPersonalisedAds == null) && Utils.isRunningFreeVersion(this)))
		{
			BasicDialog dialog;

			dialog = BasicDialog.newInstance(this,
											 null,
											 R.string.startup_activity_user_consent_page_incomplete_form_popup_title,
											 Utils.isRunningProVersion(this) ? R.string.startup_activity_user_consent_page_incomplete_form_popup_message_pro :
											 R.string.startup_activity_user_consent_page_incomplete_form_popup_message);

			dialog.show(getSupportFragmentManager());
		}
		else
		{
			// This branch runs only when the form is complete, so this holds and the result is
			// RESULT_OK.
			if (canContinueFromPrivacyPage())
			{
				this.setResult(RESULT_OK);
			}

			// The choices are persisted and the tutorial flag cleared, so the next launch reads
			// them in onCreate and skips the tutorial.
			PreferencesHelper.setDidUserAgreedToPrivacyPolicyAndEula(this, _isPrivacyPolicyAndEulaCheckBoxChecked);
			PreferencesHelper.setDoesUserWantPersonalisedAds(this, _doesUserWantPersonalisedAds);
			PreferencesHelper.setMustShowTutorial(this, false);

			finish();
		}
	}

	private void onIgnoreButtonClick()
	{
		// Jumps straight to the last page, which is the consent page whenever it was added.
		if ((_viewPager.getAdapter() != null) && (_viewPager.getCurrentItem() < _viewPager.getAdapter().getCount() - 1))
		{
			_viewPager.setCurrentItem(_viewPager.getAdapter().getCount() - 1, true);
		}
	}

	/**
	 * A tap advances one page. On the last page it finishes the same way as the Finish button.
	 */
	private void onViewPagerClick()
	{
		if (canContinueFromPrivacyPage())
		{
			// A tap on the last page runs the same completeness check and save as the finish
			// button.
			if (_viewPager.getCurrentItem() == (_pagerAdapter.getCount() - 1))
			{
				onFinishButtonClick();
			}
			else
			{
				_viewPager.setCurrentItem(_viewPager.getCurrentItem() + 1, true);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// We replace the "active" page indicator
		if (_elements.size() > 1)
		{
			// Dots were created only when there is more than one page, matching the guard in
			// onCreate, so the container exists here.
			for (int i = 0; i < _viewpagerIndicatorsContainer.getChildCount(); i++)
			{
				// We disable them all
				((ImageView) _viewpagerIndicatorsContainer.getChildAt(i)).setImageBitmap(_normalPageIndicator);
			}

			// We enable the page indicator corresponding to the current page
			((ImageView) _viewpagerIndicatorsContainer.getChildAt(position)).setImageBitmap(_currentPageIndicator);
		}

		// The consent page shows only the finish button. Every other page shows ignore and next,
		// and hides finish.
		if (isCurrentPageThePrivacyPage())
		{
			_ignoreButton.setVisibility(View.INVISIBLE);
			_finishButton.setVisibility(View.VISIBLE);
			_nextImageButton.setVisibility(View.GONE);
		}
		else
		{
			_ignoreButton.setVisibility(View.VISIBLE);
			_finishButton.setVisibility(View.GONE);
			_nextImageButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPrivacyPolicyAndEulaCheckBoxCheckedChanged(boolean checked)
	{
		// Called by the consent fragment's checkbox listener; the value stays in memory until
		// finish saves it.
		_isPrivacyPolicyAndEulaCheckBoxChecked = checked;
	}

	@Override
	public void onUserPersonalisedAdsPreferenceChanged(boolean personalisedAds)
	{
		// Called by the consent fragment's radio buttons. Any call makes the field non-null, which
		// satisfies the free-version requirement.
		_doesUserWantPersonalisedAds = personalisedAds;
	}

	/**
	 * Indicates if the user upgraded from the free version to the pro version
	 * @return true if the pro version is running, the free version is installed and the migration is not done yet
	 */
	private boolean didJustUpgradeFromFreeToPro()
	{
		// True only when the running build is not the free one, the package "com.at.ewalk.free" is
		// installed, and migration has not been recorded as done.
		return (!Utils.isRunningFreeVersion(getApplicationContext()) && Utils.isAppInstalled(getApplicationContext(), "com.at.ewalk.free") &&
				!PreferencesHelper.isMigrationDone(getApplicationContext()));
	}

	private boolean canContinueFromPrivacyPage()
	{
		// Requires the checkbox and, in the free version, a non-null ads choice; the pro version
		// needs only the checkbox.
		return (_isPrivacyPolicyAndEulaCheckBoxChecked && ((_doesUserWantPersonalisedAds != null) || !Utils.isRunningFreeVersion(this)));
	}

	private boolean isCurrentPageThePrivacyPage()
	{
		// Tutorial and migration bundles never set the flag, so they read as false through the
		// default.
		return _elements.get(_viewPager.getCurrentItem()).getBoolean(StartupFragment.IS_PRIVACY_FRAGMENT, false);
	}

	/**
	 * Simple pager adapter
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
	{
		private List<Bundle> _elements;

		ScreenSlidePagerAdapter(FragmentManager fm, List<Bundle> elements)
		{
			super(fm);

			_elements = elements;
		}

		@Override
		public Fragment getItem(int position)
		{
			StartupFragment fragment = new StartupFragment();

			fragment.setArguments(_elements.get(position));

			return fragment;
		}

		@Override
		public int getCount()
		{
			return _elements.size();
		}
	}
}
