/*
 * Renders one startup page from its arguments: the consent layout when IS_PRIVACY_FRAGMENT is
 * true, otherwise a title, message and image page. Consent inputs are relayed to the hosting
 * activity through PrivacyFragmentListener, but only when the activity implements it. In the free
 * version the ads section is shown with a link that requests consent information and then lists
 * the ad providers or reports the error. In the pro version that section is hidden.
 */
package com.at.ewalk.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.at.ewalk.R;
import com.at.ewalk.ui.AdProvidersDialog;
import com.at.ewalk.ui.CustomClickableSpan;
import com.at.ewalk.utils.Utils;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class StartupFragment extends Fragment
{
	public static final String IS_PRIVACY_FRAGMENT = "IS_PRIVACY_FRAGMENT";
	/**
	 * The title and message keys carry CharSequence text, while only the image key carries a
	 * drawable resource id.
	 */
	public static final String TITLE_RESOURCE_ID_EXTRA = "TITLE_RESOURCE_ID_EXTRA";
	public static final String MESSAGE_RESOURCE_ID_EXTRA = "DESCRIPTION_RESOURCE_ID_EXTRA";
	public static final String IMAGE_RESOURCE_ID_EXTRA = "IMAGE_RESOURCE_ID_EXTRA";

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without arguments, the fragment shows no view at all.
		if (getArguments() == null)
		{
			return null;
		}
		else if (getArguments().getBoolean(IS_PRIVACY_FRAGMENT, false))
		{
			final ViewGroup consentView = (ViewGroup) inflater.inflate(R.layout.activity_startup_fragment_consent, container, false);
			CardView adsConsentContainer = (CardView) consentView.findViewById(R.id.adsConsentContainer);
			final CheckBox privacyPolicyAndEulaCheckBox = (CheckBox) consentView.findViewById(R.id.privacyPolicyAndEulaCheckBox);

			privacyPolicyAndEulaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The activity receives the new checked state on every change. It is ignored
					// if the host does not implement the listener.
					if (getActivity() instanceof PrivacyFragmentListener)
					{
						((PrivacyFragmentListener) getActivity()).onPrivacyPolicyAndEulaCheckBoxCheckedChanged(privacyPolicyAndEulaCheckBox.isChecked());
					}
				}
			});

			if (Utils.isRunningFreeVersion(inflater.getContext()))
			{
				adsConsentContainer.setVisibility(View.VISIBLE);

				RadioButton personalisedAdsRadioButton = (RadioButton) consentView.findViewById(R.id.personalisedAdsRadioButton);
				RadioButton nonPersonalisedAdsRadioButton = (RadioButton) consentView.findViewById(R.id.nonPersonalisedAdsRadioButton);
				TextView adsTextView = (TextView) consentView.findViewById(R.id.adsTextView);
				String link = getString(R.string.startup_activity_user_consent_page_ads_details_textview_link);
				// The "$1" placeholder in the layout's text is replaced by the link text, and
				// clickify then makes that substring tappable.
				String fullMessage = adsTextView.getText().toString().replace("$1", link);

				adsTextView.setText(fullMessage);

				Utils.clickify(adsTextView, link, new CustomClickableSpan.OnClickListener()
				{
					@Override
					public void onClick()
					{
						String publisherId = "pub-0000000000000000";
						ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
						String[] publisherIds = {publisherId};

						// The update is asynchronous, so both callbacks check getActivity, because
						// the fragment may be detached by the time they run.
						consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
						{
							@Override
							public void onConsentInfoUpdated(ConsentStatus consentStatus)
							{
								// User's consent status successfully updated.
								if (getActivity() != null)
								{
									AdProvidersDialog.newInstance(ConsentInformation.getInstance(getActivity()).getAdProviders()).show(getActivity().getFragmentManager(), null);
								}
							}

							@Override
							public void onFailedToUpdateConsentInfo(String errorDescription)
							{
								// User's consent status failed to update.
								if (getActivity() != null)
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

									builder.setTitle(R.string.startup_activity_user_consent_page_ads_unable_to_retrieve_ad_providers_dialog_title);
									// The error description is inserted in place of "$1" in the
									// dialog message.
									builder.setMessage(getString(R.string.startup_activity_user_consent_page_ads_unable_to_retrieve_ad_providers_dialog_message).replace("$1", errorDescription));
									builder.setPositiveButton(R.string.common_ok, null);
									builder.show();
								}
							}
						});
					}
				});

				// Notifies the activity of the user's ads preference
				personalisedAdsRadioButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (getActivity() instanceof PrivacyFragmentListener)
						{
							((PrivacyFragmentListener) getActivity()).onUserPersonalisedAdsPreferenceChanged(true);
						}
					}
				});

				// Notifies the activity of the user's ads preference
				nonPersonalisedAdsRadioButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (getActivity() instanceof PrivacyFragmentListener)
						{
							((PrivacyFragmentListener) getActivity()).onUserPersonalisedAdsPreferenceChanged(false);
						}
					}
				});
			}
			else
			{
				// The pro version hides the ads section, so only the checkbox is reported.
				adsConsentContainer.setVisibility(View.GONE);
			}

			return consentView;
		}
		else
		{
			ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_startup_fragment_tutorial, container, false);

			TextView titleTextView = (TextView) rootView.findViewById(R.id.title_textview);
			TextView descriptionTextView = (TextView) rootView.findViewById(R.id.message_textview);
			ImageView imageImageView = (ImageView) rootView.findViewById(R.id.imageview);

			CharSequence title = getArguments().getCharSequence(TITLE_RESOURCE_ID_EXTRA);
			CharSequence description = getArguments().getCharSequence(MESSAGE_RESOURCE_ID_EXTRA);
			// getInt returns 0 when the image key is missing.
			int imageResourceId = getArguments().getInt(IMAGE_RESOURCE_ID_EXTRA);

			titleTextView.setText(title);
			descriptionTextView.setText(description);
			imageImageView.setImageResource(imageResourceId);

			return rootView;
		}
	}

	/**
	 * StartupActivity implements this to collect the consent page's inputs while the user is still
	 * on it.
	 */
	public interface PrivacyFragmentListener
	{
		void onPrivacyPolicyAndEulaCheckBoxCheckedChanged(boolean checked);

		void onUserPersonalisedAdsPreferenceChanged(boolean personalisedAds);
	}
}
