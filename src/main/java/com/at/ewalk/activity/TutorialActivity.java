/*
 * Builds and runs a swipeable tutorial. onCreate chooses either a single migration-assistant page
 * or six general pages, and packs each page's title, message and image into a Bundle. It hands
 * that list to a FragmentStatePagerAdapter, which turns each Bundle into a TutorialFragment.
 * Indicator dots and the next, ignore and finish buttons sit around the ViewPager, and
 * onPageSelected keeps the dots and button visibility in step with the current page. Ignoring,
 * finishing, or tapping on the last page all clear the tutorial flag through PreferencesHelper and
 * close the activity.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.at.ewalk.utils.Utils;

import java.util.ArrayList;

/**
 * Registers itself as the pager's page-change listener in onCreate, so onPageSelected drives both
 * the indicator dots and the button swapping.
 */
public class TutorialActivity extends CustomActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Boolean intent extra; when true the tutorial is cut down to the single migration-assistant
     * page, and when absent it defaults to false.
     */
    public static final String EXTRA_MUST_SHOW_MIGRATION_ASSISTANT_TUTORIAL = "EXTRA_MUST_SHOW_MIGRATION_ASSISTANT_TUTORIAL";

    /**
     * The three buttons swap visibility by page: the last page shows only finish, while every
     * other page shows ignore and next.
     */
    private Button                _ignoreButton;
    private ImageButton           _nextImageButton;
    private Button                _finishButton;
    private PagerAdapter          _pagerAdapter;
    private ViewPager             _viewPager;
    /**
     * Looked up and filled only when the adapter has more than one page; onPageSelected checks the
     * same condition before touching it.
     */
    private LinearLayout          _viewpagerIndicatorsContainer;
    /**
     * Both indicator bitmaps are built once in onCreate and reused by every dot; they stay null
     * when there is only one page.
     */
    private Bitmap                _currentPageIndicator;
    private Bitmap                _normalPageIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        boolean showMigrationAssistantTutorial = getIntent().getBooleanExtra(EXTRA_MUST_SHOW_MIGRATION_ASSISTANT_TUTORIAL, false);

        // Each Bundle becomes one pager page, in list order.
        ArrayList<Bundle> elements = new ArrayList();

        if (showMigrationAssistantTutorial)
        {
            Bundle page1 = new Bundle();
            page1.putCharSequence(TutorialFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_migration_assistant_tutorial_title));
            page1.putCharSequence(TutorialFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_migration_assistant_tutorial_message));
            page1.putInt(TutorialFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_migration_assistant);

            elements.add(page1);
        }
        else
        {
            // The page-1 message carries the tokens $1 to $4, which are later replaced either by
            // number icons or by a dash.
            String page1MessageString = getString(R.string.tutorial_activity_page_1_message);

            Drawable number1 = getResources().getDrawable(R.drawable.tutorial_activity_number_1);
            Drawable number2 = getResources().getDrawable(R.drawable.tutorial_activity_number_2);
            Drawable number3 = getResources().getDrawable(R.drawable.tutorial_activity_number_3);
            Drawable number4 = getResources().getDrawable(R.drawable.tutorial_activity_number_4);

            CharSequence page1Message;
            // If any icon fails to load, every token becomes "- " in plain text, so the message
            // reads as a dashed list instead of a numbered one.
            if (number1 == null || number2 == null || number3 == null || number4 == null)
            {
                page1Message = page1MessageString.replace("$1", "- ").replace("$2", "- ").replace("$3", "- ").replace("$4", "- ");
            }
            else
            {
                // Icons get explicit 20dp square bounds, converted with Utils.dpToPx; an ImageSpan
                // draws its drawable within those bounds.
                int size = Utils.dpToPx(this, 20);

                number1.setBounds(0, 0, size, size);
                number2.setBounds(0, 0, size, size);
                number3.setBounds(0, 0, size, size);
                number4.setBounds(0, 0, size, size);

                ImageSpan number1ImageSpan = new ImageSpan(number1);
                ImageSpan number2ImageSpan = new ImageSpan(number2);
                ImageSpan number3ImageSpan = new ImageSpan(number3);
                ImageSpan number4ImageSpan = new ImageSpan(number4);

                SpannableStringBuilder builder = new SpannableStringBuilder(page1MessageString);

                // The spans rely on each token being present in the string. Each span covers the
                // two characters of its token, so the token text stays in the string but the icon
                // is drawn in its place. For example, a token found at index 10 is spanned over 10
                // to 12.
                int number1Index = page1MessageString.indexOf("$1");
                int number2Index = page1MessageString.indexOf("$2");
                int number3Index = page1MessageString.indexOf("$3");
                int number4Index = page1MessageString.indexOf("$4");

                builder.setSpan(number1ImageSpan, number1Index, number1Index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(number2ImageSpan, number2Index, number2Index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(number3ImageSpan, number3Index, number3Index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(number4ImageSpan, number4Index, number4Index + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The builder keeps its spans and is stored as a CharSequence, which the Bundle
                // carries through to the fragment.
                page1Message = builder;
            }

            Bundle page1 = new Bundle();
            Bundle page2 = new Bundle();
            Bundle page3 = new Bundle();
            Bundle page4 = new Bundle();
            Bundle page5 = new Bundle();
            Bundle page6 = new Bundle();

            // Titles and messages go in as resolved text; only the image entry holds a drawable
            // resource id.
            page1.putCharSequence(TutorialFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_1_title));
            page1.putCharSequence(TutorialFragment.MESSAGE_RESOURCE_ID_EXTRA, page1Message);
            page1.putInt(TutorialFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_1);
            page2.putCharSequence(TutorialFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_2_title));
            page2.putCharSequence(TutorialFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_2_message));
            page2.putInt(TutorialFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_2);
            page3.putCharSequence(TutorialFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_3_title));
            page3.putCharSequence(TutorialFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_3_message));
            page3.putInt(TutorialFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_3);
            page4.putCharSequence(TutorialFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_4_title));
            page4.putCharSequence(TutorialFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_4_message));
            page4.putInt(TutorialFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_4);
            page5.putCharSequence(TutorialFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_5_title));
            page5.putCharSequence(TutorialFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_5_message));
            page5.putInt(TutorialFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_5);
            page6.putCharSequence(TutorialFragment.TITLE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_6_title));
            page6.putCharSequence(TutorialFragment.MESSAGE_RESOURCE_ID_EXTRA, getString(R.string.tutorial_activity_page_6_message));
            page6.putInt(TutorialFragment.IMAGE_RESOURCE_ID_EXTRA, R.drawable.tutorial_page_6);

            elements.add(page1);
            elements.add(page2);
            elements.add(page3);
            elements.add(page4);
            elements.add(page5);
            elements.add(page6);
        }

        _ignoreButton = findViewById(R.id.ignore_button);
        _nextImageButton = findViewById(R.id.next_imagebutton);
        _finishButton = findViewById(R.id.finish_button);
        _viewPager = findViewById(R.id.viewpager);

        // Once the tutorial no longer has to be shown, the ignore button gets a different label.
        if (!PreferencesHelper.mustShowTutorial(this))
            _ignoreButton.setText(R.string.tutorial_activity_ignore_button_title_after_first_review);

        _pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), elements);

        _viewPager.setAdapter(_pagerAdapter);
        _viewPager.addOnPageChangeListener(this);

        // Indicator dots and the recolored next icon are built only for multi-page tutorials.
        if (_pagerAdapter.getCount() > 1)
        {
            _viewpagerIndicatorsContainer = findViewById(R.id.viewpager_indicators_container);

            // Two copies of the same indicator image, passed through changeBitmapColor with the
            // accent colour for the current page and light grey for the others.
            _currentPageIndicator = com.at.gmkl.utils.Utils.changeBitmapColor(BitmapFactory.decodeResource(getResources(), R.drawable.ic_indicator_light), getResources().getColor(R.color.accentColor));
            _normalPageIndicator = com.at.gmkl.utils.Utils.changeBitmapColor(BitmapFactory.decodeResource(getResources(), R.drawable.ic_indicator_light), getResources().getColor(R.color.light_grey));

            // A single LayoutParams instance is shared by all dots: 10dp wide, full container
            // height, with a 5dp margin on each side.
            LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(this, 10), ViewGroup.LayoutParams.MATCH_PARENT);

            imageViewLayoutParams.leftMargin = Utils.dpToPx(this, 5);
            imageViewLayoutParams.rightMargin = Utils.dpToPx(this, 5);

            for (int i = 0; i < _pagerAdapter.getCount(); i++)
            {
                ImageView imageView = new ImageView(this);

                imageView.setLayoutParams(imageViewLayoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Page 0 starts highlighted.
                imageView.setImageBitmap(i == 0 ? _currentPageIndicator : _normalPageIndicator);
                // The tag holds the page index that the click listener reads back, so tapping dot
                // i jumps to page i with a smooth scroll.
                imageView.setTag(i);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        _viewPager.setCurrentItem((Integer) view.getTag(), true);
                    }
                });

                _viewpagerIndicatorsContainer.addView(imageView);
            }

            Bitmap nextImageButtonIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_next_light);

            _nextImageButton.setImageBitmap(com.at.gmkl.utils.Utils.changeBitmapColor(nextImageButtonIcon, getResources().getColor(R.color.accentColor)));
        }
        else
        {
            // Mirrors the last-page state set in onPageSelected, since the only page is also the
            // last one.
            _ignoreButton.setVisibility(View.INVISIBLE);
            _finishButton.setVisibility(View.VISIBLE);
            _nextImageButton.setVisibility(View.GONE);
        }

        _nextImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Advances one page; onPageSelected hides this button on the last page.
                _viewPager.setCurrentItem(_viewPager.getCurrentItem() + 1, true);
            }
        });

        _ignoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the must-show flag before closing is shared with the finish button and
                // with a tap on the last page.
                PreferencesHelper.setMustShowTutorial(TutorialActivity.this, false);

                finish();
            }
        });

        _finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PreferencesHelper.setMustShowTutorial(TutorialActivity.this, false);

                finish();
            }
        });

        // A single tap anywhere on the pager acts like next, and on the last page like finish.
        // onSingleTapConfirmed fires only once the tap is known not to be part of a double tap.
        final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // With six pages the last index is 5; a tap there ends the tutorial, while a tap
                // on any earlier page moves to the following one.
                if (_viewPager.getCurrentItem() == _pagerAdapter.getCount() - 1)
                {
                    PreferencesHelper.setMustShowTutorial(TutorialActivity.this, false);

                    finish();
                }
                else
                {
                    _viewPager.setCurrentItem(_viewPager.getCurrentItem() + 1, true);
                }

                return true;
            }
        });

        _viewPager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The detector only observes events; returning false leaves the ViewPager free to
                // handle swipes as usual.
                tapGestureDetector.onTouchEvent(event);

                return false;
            }
        });
    }

    /**
     * Scroll progress and scroll state are not used; only page selection matters.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // The container is populated only when there are several pages, so this guard avoids
        // touching it otherwise.
        if (_pagerAdapter.getCount() > 1)
        {
            // All dots are reset to the normal bitmap, then the dot at position gets the current
            // bitmap, so exactly one dot is highlighted.
            for (int i = 0; i < _viewpagerIndicatorsContainer.getChildCount(); i++)
                ((ImageView) _viewpagerIndicatorsContainer.getChildAt(i)).setImageBitmap(_normalPageIndicator);

            ((ImageView) _viewpagerIndicatorsContainer.getChildAt(position)).setImageBitmap(_currentPageIndicator);
        }

        // The last page swaps ignore and next for finish. Any other page restores ignore and next
        // and hides finish, for example when swiping back from index 5 to 4 of six pages.
        if (position == _pagerAdapter.getCount() - 1)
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

    /**
     * Creates a fresh TutorialFragment for each requested position, with that position's Bundle as
     * its arguments. The state adapter may destroy off-screen fragments and rebuild them later
     * through getItem.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        private ArrayList<Bundle> _elements;

        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<Bundle> elements)
        {
            super(fm);

            // Holds the caller's list directly, and the page count follows its size.
            _elements = elements;
        }

        @Override
        public Fragment getItem(int position)
        {
            TutorialFragment fragment = new TutorialFragment();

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
