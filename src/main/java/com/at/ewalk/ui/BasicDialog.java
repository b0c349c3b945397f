/*
 * Builds reusable AlertDialogs with an optional icon, a title, a message and up to three buttons,
 * all configured through fragment arguments so the setup survives the fragment being recreated.
 * Each newInstance overload resolves any resource ids through a Context and passes on to the
 * seven-parameter String version, which writes every value into the arguments Bundle.
 * onCreateDialog reads the arguments back, adds only the parts whose values are non-null, and
 * keeps the caller's extra Bundle in _data so listeners can read it through getData. A button
 * click goes to the target fragment when that fragment implements BasicDialogListener, otherwise
 * to the hosting activity when it does. The show helpers only supply a fragment manager and an
 * optional tag.
 */
package com.at.ewalk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public class BasicDialog extends DialogFragment
{
  /**
   * Implemented by the target fragment or by the host activity. Each callback receives the dialog
   * itself, so one listener can tell several dialogs apart by their tag or by getData().
   */
  public interface BasicDialogListener
  {
    void onPositiveButtonClick(BasicDialog d);
    void onNegativeButtonClick(BasicDialog d);
    void onNeutralButtonClick (BasicDialog d);
    // item callbacks are declared in the child interfaces: BasicDialogListenerWithMultipleChoicesItems & BasicDialogListenerWithSingleChoiceItems
  }

  // listener for dialogs with a list of checkable items
  public interface BasicDialogListenerWithMultipleChoicesItems extends BasicDialogListener
  {
    /**
     * Implementers of this interface also inherit the three button callbacks of
     * BasicDialogListener and must handle them too.
     */
    void onItemCheckedChange(BasicDialog d, int whichButtonIndex, boolean isChecked);
  }

  // listener for dialogs with a list of single-choice items
  public interface BasicDialogListenerWithSingleChoiceItems extends BasicDialogListener
  {
    void onItemSelected(BasicDialog d, int whichButtonIndex);
  }

  /**
   * Filled from the arguments in onCreateDialog. It is null before the dialog has been created,
   * and also when no data Bundle was passed.
   */
  private Bundle _data;

  /**
   * These are the keys newInstance uses to store each setting in the arguments Bundle and the keys
   * onCreateDialog uses to read it back. Their values must stay distinct, or one setting would
   * overwrite another.
   */
  private static String EXTRA_IMAGE_RESOURCE_ID = "EXTRA_IMAGE_RESOURCE_ID";
  private static String EXTRA_TITLE = "EXTRA_TITLE";
  private static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
  private static String EXTRA_POSITIVE_BUTTON_TITLE = "EXTRA_POSITIVE_BUTTON_TITLE";
  private static String EXTRA_NEGATIVE_BUTTON_TITLE = "NEGATIVE_POSITIVE_BUTTON_RESOURCE_ID";
  private static String EXTRA_NEUTRAL_BUTTON_TITLE = "NEUTRAL_POSITIVE_BUTTON_RESOURCE_ID";
  private static String EXTRA_DATA = "EXTRA_DATA";

  /**
   * Overloads without a data parameter pass null for it. Overloads without button titles pass null
   * for them, and a null title leaves that button off the dialog.
   */
  public static BasicDialog newInstance(@Nullable Integer imageResourceId, @NonNull String title, @NonNull String message, @NonNull Bundle data)
  {
    return newInstance(imageResourceId, title, message, null, null, null, data);
  }

  public static BasicDialog newInstance(Integer imageResourceId, @NonNull String title, @NonNull String message)
  {
    return newInstance(imageResourceId, title, message, null, null, null, null);
  }

  /**
   * The resource-id overloads call context.getString on every id they take. Each such Integer must
   * therefore be non-null, because a null fails when it is unboxed to int.
   */
  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId, Bundle data)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), null, null, null, data);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), null, null, null, null);
  }

  public static BasicDialog newInstance(@Nullable Integer imageResourceId, @NonNull String title, @NonNull String message, String positiveButtonTitle, Bundle data)
  {
    return newInstance(imageResourceId, title, message, positiveButtonTitle, null, null, data);
  }

  public static BasicDialog newInstance(@Nullable Integer imageResourceId, @NonNull String title, @NonNull String message, String positiveButtonTitle)
  {
    return newInstance(imageResourceId, title, message, positiveButtonTitle, null, null, null);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId, Integer positiveButtonTitleResourceId, Bundle data)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), context.getString(positiveButtonTitleResourceId), null, null, data);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId, Integer positiveButtonTitleResourceId)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), context.getString(positiveButtonTitleResourceId), null, null, null);
  }

  public static BasicDialog newInstance(@Nullable Integer imageResourceId, @NonNull String title, @NonNull String message, String positiveButtonTitle, String negativeButtonTitle, Bundle data)
  {
    return newInstance(imageResourceId, title, message, positiveButtonTitle, negativeButtonTitle, null, data);
  }

  public static BasicDialog newInstance(@Nullable Integer imageResourceId, @NonNull String title, @NonNull String message, String positiveButtonTitle, String negativeButtonTitle)
  {
    return newInstance(imageResourceId, title, message, positiveButtonTitle, negativeButtonTitle, null, null);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId, Integer positiveButtonTitleResourceId, Integer negativeButtonTitleResourceId, Bundle data)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), context.getString(positiveButtonTitleResourceId), context.getString(negativeButtonTitleResourceId), null, data);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId, Integer positiveButtonTitleResourceId, Integer negativeButtonTitleResourceId)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), context.getString(positiveButtonTitleResourceId), context.getString(negativeButtonTitleResourceId), null, null);
  }

  /**
   * A mixed form: the title and message are given as strings, while all three button titles come
   * from resource ids.
   */
  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, @NonNull String title, @NonNull String message, Integer positiveButtonTitleResourceId, Integer negativeButtonTitleResourceId, Integer neutralButtonTitleResourceId, Bundle data)
  {
    return newInstance(imageResourceId, title, message, context.getString(positiveButtonTitleResourceId), context.getString(negativeButtonTitleResourceId), context.getString(neutralButtonTitleResourceId), data);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, @NonNull String title, @NonNull String message, Integer positiveButtonTitleResourceId, Integer negativeButtonTitleResourceId, Integer neutralButtonTitleResourceId)
  {
    return newInstance(imageResourceId, title, message, context.getString(positiveButtonTitleResourceId), context.getString(negativeButtonTitleResourceId), context.getString(neutralButtonTitleResourceId), null);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId, Integer positiveButtonTitleResourceId, Integer negativeButtonTitleResourceId, Integer neutralButtonTitleResourceId, Bundle data)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), context.getString(positiveButtonTitleResourceId), context.getString(negativeButtonTitleResourceId), context.getString(neutralButtonTitleResourceId), data);
  }

  public static BasicDialog newInstance(@NonNull Context context, Integer imageResourceId, Integer titleResourceId, Integer messageResourceId, Integer positiveButtonTitleResourceId, Integer negativeButtonTitleResourceId, Integer neutralButtonTitleResourceId)
  {
    return newInstance(imageResourceId, context.getString(titleResourceId), context.getString(messageResourceId), context.getString(positiveButtonTitleResourceId), context.getString(negativeButtonTitleResourceId), context.getString(neutralButtonTitleResourceId), null);
  }

  /**
   * Example: (null, "Title", "Msg", "OK", null, null, null) stores no icon key, stores null for
   * the negative and neutral titles and null data. The resulting dialog has a title, a message and
   * only a positive button, and getData() returns null.
   */
  public static BasicDialog newInstance(@Nullable Integer imageResourceId, @NonNull String title, @NonNull String message, String positiveButtonTitle, String negativeButtonTitle, String neutralButtonTitle, @Nullable Bundle data)
  {
    BasicDialog f = new BasicDialog();
    Bundle args = new Bundle(6);
    // The icon key is stored only when an id is given. Its absence is how
    // getNullableIntFromArguments tells "no icon" apart from an id of 0.
    if (imageResourceId != null) {
      args.putInt(EXTRA_IMAGE_RESOURCE_ID, imageResourceId);
    }
    args.putString(EXTRA_TITLE, title);
    args.putString(EXTRA_MESSAGE, message);
    // A null title is still stored under its key. getString then returns null, and onCreateDialog
    // skips that button.
    args.putString(EXTRA_POSITIVE_BUTTON_TITLE, positiveButtonTitle);
    args.putString(EXTRA_NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
    args.putString(EXTRA_NEUTRAL_BUTTON_TITLE, neutralButtonTitle);
    args.putBundle(EXTRA_DATA, data);
    f.setArguments(args);
    return f;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // initialize dialog builder with parameters
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    // Without arguments, for example when the dialog is made with new BasicDialog() instead of
    // newInstance, the builder produces an empty dialog with no title, message or buttons.
    if (getArguments() != null) {

      Integer iconResourceId = getNullableIntFromArguments(EXTRA_IMAGE_RESOURCE_ID);
      String title = getArguments().getString(EXTRA_TITLE);
      String message = getArguments().getString(EXTRA_MESSAGE);
      String positiveButtonTitle = getArguments().getString(EXTRA_POSITIVE_BUTTON_TITLE);
      String negativeButtonTitle = getArguments().getString(EXTRA_NEGATIVE_BUTTON_TITLE);
      String neutralButtonTitle = getArguments().getString(EXTRA_NEUTRAL_BUTTON_TITLE);
      // Re-read on every creation, because _data is a plain field that is lost when the fragment
      // is recreated, while the arguments are kept.
      _data = getArguments().getBundle(EXTRA_DATA);

      if (iconResourceId != null) {
        builder.setIcon(iconResourceId);
      }
      if (title != null) {
        builder.setTitle(title);
      }
      if (message != null) {
        builder.setMessage(message);
      }
      if (positiveButtonTitle != null) {
        // The target fragment is checked first, so a dialog given a target fragment notifies that
        // fragment even if the activity also implements the listener. If neither implements it,
        // the click only dismisses the dialog.
        builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            // when the dialog is opened from an Activity then getTargetFragment() will return null
            if (getTargetFragment() instanceof BasicDialogListener) {
              ((BasicDialogListener) getTargetFragment()).onPositiveButtonClick(BasicDialog.this);
            } else if (getActivity() instanceof BasicDialogListener) {
              ((BasicDialogListener) getActivity()).onPositiveButtonClick(BasicDialog.this);
            }
          }
        });
      }
      if (negativeButtonTitle != null) {
        // Follows the same dispatch order as the positive button: the target fragment first, then
        // the activity.
        builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            // when the dialog is opened from an Activity then getTargetFragment() will return null
            if (getTargetFragment() instanceof BasicDialogListener)
            {
              ((BasicDialogListener) getTargetFragment()).onNegativeButtonClick(BasicDialog.this);
            } else if (getActivity() instanceof BasicDialogListener)
            {
              ((BasicDialogListener) getActivity()).onNegativeButtonClick(BasicDialog.this);
            }
          }
        });
      }
      if (neutralButtonTitle != null) {
        // Follows the same dispatch order as the other two buttons.
        builder.setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            // when the dialog is opened from an Activity then getTargetFragment() will return null
            if (getTargetFragment() instanceof BasicDialogListener) {
              ((BasicDialogListener) getTargetFragment()).onNeutralButtonClick(BasicDialog.this);
            } else if (getActivity() instanceof BasicDialogListener) {
              ((BasicDialogListener) getActivity()).onNeutralButtonClick(BasicDialog.this);
            }
          }
        });
      }
    }

    return builder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // There is no extra state to save: every setting lives in the arguments, which the fragment
    // framework keeps, and _data is rebuilt from them in onCreateDialog.
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
  }

  /**
   * Returns the Bundle passed to newInstance, so a listener can recover context about the request
   * that opened this dialog.
   */
  public Bundle getData() { return _data; }

  /**
   * With a null tag, the dialog cannot later be looked up through findFragmentByTag.
   */
  public void show(FragmentManager fragmentManager) {
    show(fragmentManager, null);
  }

  public void show(AppCompatActivity activity) {
    show(activity.getSupportFragmentManager(), null);
  }

  public void show(AppCompatActivity activity, String tag) {
    show(activity.getSupportFragmentManager(), tag);
  }

  /**
   * getInt returns 0 for a missing key, so containsKey is checked first. For example, an absent
   * key gives null (no icon), while a stored 5 gives 5.
   */
  @Nullable
  private Integer getNullableIntFromArguments(String key)
  {
    if (getArguments() != null && getArguments().containsKey(key)) {
      return getArguments().getInt(key);
    }

    return null;
  }

}
