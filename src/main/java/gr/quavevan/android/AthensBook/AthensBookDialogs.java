/*
 * Builds and shows the app's dialogs: plain and yes/no prompts, call and problem-report
 * confirmations, the treats email sign-up, and the dialogs that create, rename, share and manage
 * user lists and their bookmarks. Each public static method configures a dialog from the given
 * Context, wires its button or list-item listeners and shows it. Those listeners hand the work to
 * NetworkManager, ListsDatabase, ListSync, AnalyticsManager or the list adapters. Several methods
 * chain into one another, so an options dialog can close itself and open the rename,
 * delete-confirmation, call or add-to-list dialog. The option menus are built by removing entries
 * from a string-array resource and then dispatching on the clicked text, so the order of those
 * arrays matters.
 */
package gr.quavevan.android.AthensBook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import gr.quavevan.android.AthensBook.lists.AddToListAdapter;
import gr.quavevan.android.AthensBook.lists.ListController;
import gr.quavevan.android.AthensBook.lists.ListSync;
import gr.quavevan.android.AthensBook.lists.ListsDatabase;
import gr.quavevan.android.AthensBook.lists.OptionsItemAdapter;
import gr.quavevan.android.AthensBook.lists.PoiRecord;
import gr.quavevan.android.AthensBook.lists.UserListsPage;
import gr.quavevan.android.AthensBook.network.AnalyticsManager;
import gr.quavevan.android.AthensBook.network.NetworkManager;
import gr.quavevan.android.AthensBook.poi.ListPOIActivity;
import gr.quavevan.android.AthensBook.poi.PoiSorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds no state of its own; the methods that build dialogs create and touch views, so they are
 * called on the UI thread.
 */
public class AthensBookDialogs {

    //***************************
    // Show Generic Dialogs
    //***************************

    public static void showYesNoDialog(Context context, String txt, MaterialDialog.ButtonCallback result)
    {
        // autoDismiss(false) keeps the dialog open after a button press, so the caller's callback
        // must dismiss it itself, as every caller in this class does in both onPositive and
        // onNegative.
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .content(txt)
                .contentGravity(GravityEnum.START)
                .positiveText(R.string.dialog_Yes)
                .negativeText(R.string.dialog_Cancel)
                .btnSelector(R.drawable.md_btn_selector, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_btn_selector, DialogAction.POSITIVE)
                .negativeColorAttr(android.R.attr.textColorSecondary)
                .callback(result)
                .autoDismiss(false)
                .show();
    }

    /**
     * Single-button form: the null posText makes showTwoButtonDialog hide the positive button and
     * its divider, and the one button only closes the dialog.
     */
    public static void showMessageDialog(Context context, String text, String buttonText)
    {
        showTwoButtonDialog(context, text, buttonText, null, null, null);
    }

    /**
     * Like showMessageDialog, but the single button runs listener first and then closes the
     * dialog.
     */
    public static void showMessageDialogWithAction(Context context, String text, String buttonText, final View.OnClickListener listener)
    {
        showTwoButtonDialog(context, text, buttonText, listener, null, null);
    }

    /**
     * Inflates dialog_normal with a message and up to two flat buttons. Each button runs its
     * listener, when one is given, and then dismisses the dialog. A null posText hides the
     * positive button and its divider. A null listener only closes the dialog.
     */
    public static void showTwoButtonDialog(Context context, String text,
                                      String negText, final View.OnClickListener negListener,
                                      String posText, final View.OnClickListener posListener)
    {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_normal, null);
        builder1.setView(layout);
        final AlertDialog dialog = builder1.create();
        // The text and buttons are set after show(); they belong to the same inflated layout the
        // dialog displays, so the changes still appear.
        dialog.show();

        TextView textView = (TextView)layout.findViewById(R.id.dialogAlertTextView);
        textView.setText(text);

        TextView posButton = (TextView)layout.findViewById(R.id.positiveButton);
        TextView negButton = (TextView)layout.findViewById(R.id.negativeButton);

        negButton.setBackgroundResource(R.color.lightGray);
        negButton.setTextColor(context.getResources().getColor(R.color.veryDarkText));
        negButton.setText(negText);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so it is called while the dialog is still on
                // screen.
                if (negListener != null)
                    negListener.onClick(view);
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        if (posText != null)
        {
            posButton.setBackgroundResource(R.color.lightGray);
            posButton.setTextColor(context.getResources().getColor(R.color.veryDarkText));
            posButton.setText(posText);
            posButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (posListener != null)
                        posListener.onClick(view);
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
        }
        else
        {
            // Without a second button the divider is hidden as well, so the negative button stands
            // alone.
            View divideButton = layout.findViewById(R.id.divideButton);
            divideButton.setVisibility(View.GONE);
            posButton.setVisibility(View.GONE);
        }
    }

    /**
     * Offers to dial info. subType and position are only passed on to the analytics event. With no
     * usable number the dialog just says so and offers a close button.
     */
    public static void showCallNumberDialog(final Context context, final int subType, final int position, final String info)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

        builder.theme(Theme.DARK)
                .backgroundColorRes(R.color.smoothGreen)
                .btnSelector(R.drawable.md_btn_selector, DialogAction.NEGATIVE);

        // info of null, of "" or of the literal text "null" all count as having no number. For
        // example, "null" takes the close-only branch.
        boolean hasNumbers = (info != null && !info.equals("") && !info.equals("null"));

        if (hasNumbers)
        {
            builder.title(R.string.callNumberPrompt)
                    .titleColorRes(android.R.color.white)
                    .titleGravity(GravityEnum.CENTER)
                    .content(info)
                    .contentGravity(GravityEnum.CENTER)
                    .contentColorRes(android.R.color.white)
                    .positiveText(R.string.call)
                    .negativeText(R.string.dontCall)
                    .btnSelector(R.drawable.md_btn_selector, DialogAction.POSITIVE)
                    .positiveColor(Color.WHITE)
                    .negativeColorAttr(android.R.attr.textColorSecondaryInverse)
                    .callback ( new MaterialDialog.ButtonCallback()
                    {
                        @Override
                        public void onPositive(MaterialDialog dialog)
                        {
                            super.onPositive(dialog);
                            // The call is recorded in AnalyticsManager before dialing, and only
                            // when the user confirms.
                            AnalyticsManager.getInstance().recordEvent(2, null, subType, position);
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // info goes into the tel: URI as it is. ACTION_CALL dials without the
                            // dialer's own confirmation and needs the CALL_PHONE permission,
                            // without which startActivity throws a SecurityException.
                            callIntent.setData(Uri.parse("tel:"+info));
                            context.startActivity(callIntent);
                        }
                    });
        }
        else
        {
            // This branch sets no callback, so its only button just closes the dialog.
            builder.content(R.string.callNoNumberAvailable)
                    .contentGravity(GravityEnum.CENTER)
                    .contentColorRes(android.R.color.white)
                    .negativeText(R.string.dialog_Close)
                    .btnSelector(R.drawable.md_btn_selector, DialogAction.NEGATIVE)
                    .negativeColor(Color.WHITE);
        }

        builder.show();
    }

    /**
     * Confirms a problem report for the poi. Sending reports it through NetworkManager and then
     * shows a toast.
     */
    public static void showReportDialog(final Context context, final int poiType, final int poiId)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

        builder.theme(Theme.DARK)
                .backgroundColorRes(R.color.smoothRed)
                .title(R.string.ReportMenuTitle)
                .titleColorRes(android.R.color.white)
                .titleGravity(GravityEnum.CENTER)
                .content(R.string.ReportMenuOption1)
                .contentGravity(GravityEnum.CENTER)
                .contentColorRes(android.R.color.white)
                .positiveText(R.string.dialog_Send)
                .negativeText(R.string.dialog_Cancel)
                .btnSelector(R.drawable.md_btn_selector, DialogAction.NEGATIVE)
                .btnSelector(R.drawable.md_btn_selector, DialogAction.POSITIVE)
                .positiveColor(Color.WHITE)
                .negativeColorAttr(android.R.attr.textColorSecondaryInverse)
                .callback ( new MaterialDialog.ButtonCallback()
                {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        super.onPositive(dialog);
                        // The toast follows as soon as reportPoiProblem returns; no result from
                        // the report is checked before it is shown.
                        NetworkManager.getInstance(context).reportPoiProblem(poiType, poiId);
                        Toast.makeText(context, context.getString(R.string.ReportMenuToastMsg), Toast.LENGTH_SHORT).show();
                    }
                });

        builder.show();
    }

    /**
     * Treats sign-up prompt with three outcomes written to the "gr.quavevan.android.AthensBook"
     * preferences. "Just no" stores NeverAsk. "Later" and a valid "Yes" both store AskAgain with
     * the counter reset to 0 and the current time. The email field is prefilled when one is given.
     */
    public static void showTreatsPromptDialog(final Activity context, String email)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_treatsprompt, null);

        builder.setView(layout);

        // The three buttons are plain TextViews from the custom layout, with colours set here
        // instead of dialog buttons, so each one dismisses the dialog on its own.
        TextView negButton = (TextView)layout.findViewById(R.id.negativeButton);
        TextView neuButton = (TextView)layout.findViewById(R.id.neutralButton);
        TextView posButton = (TextView)layout.findViewById(R.id.positiveButton);

        negButton.setBackgroundColor(Color.parseColor("#e3e3e3"));
        negButton.setTextColor(Color.parseColor("#666666"));
        negButton.setText(R.string.dialog_JustNo);

        neuButton.setBackgroundColor(Color.parseColor("#e3e3e3"));
        neuButton.setTextColor(Color.parseColor("#666666"));
        neuButton.setText(R.string.dialog_Later);

        posButton.setBackgroundColor(Color.parseColor("#C0D9AF"));
        posButton.setTextColor(Color.parseColor("#333333"));
        posButton.setText(R.string.dialog_YesRemindMe);

        final EditText emailTxt = (EditText)layout.findViewById(R.id.treatsPromptEditText);
        // A supplied email is prefilled with the cursor at its end; null or empty leaves the field
        // blank.
        if (email != null && !email.equals(""))
        {
            emailTxt.setText(email);
            emailTxt.setSelection(email.length());
        }

        // Touching the field clears a previous validation error. Returning false lets the touch
        // still reach the EditText for focus and cursor placement.
        emailTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                emailTxt.setError(null);
                return false;
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.show();

        negButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Context appContext = context;

                SharedPreferences preferences = appContext.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // NeverAsk also deletes the counter and timestamp keys, so no reminder state is
                // left behind. commit() writes synchronously before the dialog closes.
                editor.putString("treatsPopupStatus", "NeverAsk");
                editor.remove("treatsUseCountAfterLaterPressed");
                editor.remove("treatsDateOnLaterPressed");
                editor.commit();

                if (dialog != null)
                    dialog.dismiss();
            }
        });

        neuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Context appContext = context;

                SharedPreferences preferences = appContext.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // "Later" restarts the reminder period: the counter goes back to 0 and the
                // timestamp becomes now.
                editor.putString("treatsPopupStatus", "AskAgain");
                editor.putInt("treatsUseCountAfterLaterPressed", 0);
                editor.putLong("treatsDateOnLaterPressed", new Date().getTime());
                editor.commit();

                if (dialog != null)
                    dialog.dismiss();
            }
        });

        posButton.setOnClickListener(new View.OnClickListener() {

            String EMAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";

            @Override
            public void onClick(View view) {

                String email = emailTxt.getText().toString();
                // Valid means non-empty and matching the pattern after uppercasing; anything else
                // takes the error branch and leaves the dialog open.
                boolean emailValid = !(email == null || email.equals("") || !email.toUpperCase().matches(EMAIL_PATTERN));

                if (emailValid)
                {
                    Context appContext = context;

                    SharedPreferences preferences = appContext.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();

                    // A valid "Yes" writes the same AskAgain state as "Later", then passes the
                    // email to NetworkManager.subscribeToTreats.
                    editor.putString("treatsPopupStatus", "AskAgain");
                    editor.putInt("treatsUseCountAfterLaterPressed", 0);
                    editor.putLong("treatsDateOnLaterPressed", new Date().getTime());
                    editor.commit();

                    // The email is sent with its original casing; only the copy used for matching
                    // was uppercased.
                    NetworkManager.getInstance(context).subscribeToTreats(email);
                    if (dialog != null)
                        dialog.dismiss();
                }
                else
                {
                    // On invalid input nothing is stored and the dialog stays open, showing the
                    // error text and an error background on the field.
                    String s = context.getResources().getString(R.string.emailForTreatsNotValid);
                    emailTxt.setError(s);

                    UiUtils.setErrorBackground(emailTxt);
                }
            }
        });
    }

    /**
     * Lists every user list with a "create new" row on top, and returns without showing anything
     * for a null poi. The lists load on a background AsyncTask while the switcher shows child 0,
     * and child 1 is shown afterwards. statusFlag and the dialog are handed to AddToListAdapter,
     * which handles the rows.
     */
    public static void showAddToListDialog(final Activity context, final int statusFlag, final PoiRecord poi)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (poi == null)
            return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_addtolist, null);

        Typeface boldFont;
        // The bold font is loaded from assets on every call and applied to the label of the
        // create-new row.
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        //Set Font
        TextView nameTxt = (TextView)layout.findViewById(R.id.NewListLbl).findViewById(R.id.NameLbl);
        nameTxt.setTypeface(boldFont);

        builder.setView(layout);

        final TextView name = (TextView)layout.findViewById(R.id.NameLbl);
        final TextView contents = (TextView)layout.findViewById(R.id.ContentsLbl);
        final ImageView icon = (ImageView)layout.findViewById(R.id.IconLbl);
        final ListView listsList = (ListView)layout.findViewById(R.id.ListsToAddLbl);

        // The create-new row reuses the list-row layout: fixed text, no contents line and an add
        // icon.
        name.setText(context.getString(R.string.addtolist_createnew));
        contents.setVisibility(View.GONE);
        icon.setImageResource(R.drawable.ic_playlist_add_grey600_24dp);

        final Dialog dialog = builder.create();
        dialog.show();

        // Choosing "create new" closes this dialog and opens the create dialog with poi, so the
        // new list is created with poi already bookmarked in it.
        layout.findViewById(R.id.NewListLbl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null)
                    dialog.dismiss();
                showCreateOrRenameUserListDialog(context, null, poi, null, 0);
            }
        });

        // The switcher is looked up through the dialog after show(), once the dialog holds the
        // inflated layout.
        final ViewSwitcher switcher = (ViewSwitcher) dialog.findViewById(R.id.ListsToAddSwitcher);

        new AsyncTask<Void, Void, Boolean>() {

            // These fields are filled in doInBackground and read in onPostExecute on the UI
            // thread; AsyncTask makes the background writes visible there.
            List<gr.quavevan.android.AthensBook.lists.List> lists;
            List<String> selectedListIds;

            @Override
            protected Boolean doInBackground(Void... voids) {

                ListsDatabase db = ListsDatabase.getInstance(context);

                // Any exception while reading makes the task return false. The adapter is then
                // never set, but the switcher still moves to child 1.
                try {
                    db.open();
                    lists = db.getAllLists();
                    selectedListIds = db.getListUUIdsForPoi(poi.getType(), poi.getPoiId());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before the background work, so child 0 is
                // showing while the lists load.
                switcher.setDisplayedChild(0);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                showResult(aBoolean);
            }

            protected void showResult(Boolean result)
            {
                super.onPostExecute(result);
                // Only a true result installs the adapter, with the loaded lists and the ids of
                // the lists that already hold this poi.
                if (result != null && result.equals(true))
                {
                    listsList.setAdapter(new AddToListAdapter(context, lists, selectedListIds, statusFlag, poi, dialog));
                }

                switcher.setDisplayedChild(1);
            }

        }.execute();
    }

    /**
     * Opens the create mode of showCreateOrRenameUserListDialog with no poi and no list, so the
     * new list goes through userListsAdapter.
     */
    public static void showUserListDialog(Activity context, UserListsPage.UserListsAdapter userListsAdapter)
    {
        AthensBookDialogs.showCreateOrRenameUserListDialog(context, userListsAdapter, null, null, 0);
    }

    /**
     * Opens the rename mode for list; position is passed through so the adapter can update that
     * row.
     */
    public static void showUserListDialogForList(Activity context, UserListsPage.UserListsAdapter userListsAdapter, gr.quavevan.android.AthensBook.lists.List list, int position)
    {
        AthensBookDialogs.showCreateOrRenameUserListDialog(context, userListsAdapter, null, list, position);
    }

    /**
     * One dialog with three modes chosen from the arguments. A non-null poi creates a list in
     * ListsDatabase and bookmarks poi in it. Otherwise a list with a name is renamed through
     * userListsAdapter. Otherwise a new list is added through userListsAdapter. The name is
     * validated before any of these, and the dialog stays open until it passes.
     */
    public static void showCreateOrRenameUserListDialog(final Activity context, final UserListsPage.UserListsAdapter userListsAdapter, final PoiRecord poi, final gr.quavevan.android.AthensBook.lists.List list, final int position)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_createuserlist, null);

        final EditText nameTxt = (EditText)layout.findViewById(R.id.userListCreateNameEditText);

        // Touching the field clears the error; returning false keeps normal touch handling.
        nameTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameTxt.setError(null);
                return false;
            }
        });

        nameTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The error clears only when exactly one character is inserted, as in normal
                // typing. Pasting several characters or deleting leaves it shown.
                if (before == 0 && count == 1)
                    nameTxt.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);
        // autoDismiss(false) keeps the dialog open on a rejected name, so both callbacks dismiss
        // it themselves.
        dialogBuilder.theme(Theme.DARK)
                .backgroundColorRes(R.color.listsMagenta1)
                .negativeText(R.string.dialog_Cancel)
                .btnSelector(R.drawable.md_btn_selector, DialogAction.NEGATIVE)
                .negativeColorAttr(android.R.attr.textColorSecondaryInverse)
                .autoDismiss(false);


        if (poi != null) // Creating new list with bookmark
        {
            dialogBuilder.positiveText(R.string.dialog_CreateAndAdd)
                    .positiveColor(Color.WHITE)
                    .btnSelector(R.drawable.md_btn_selector, DialogAction.POSITIVE)
                    .title(R.string.userlistscreatelist)
                    .titleColorRes(android.R.color.white)
                    .titleGravity(GravityEnum.CENTER);
        }
        else if (list != null && list.getName() != null) // Renaming list
        {
            dialogBuilder.positiveText(R.string.dialog_Rename)
                    .positiveColor(Color.WHITE)
                    .btnSelector(R.drawable.md_btn_selector, DialogAction.POSITIVE)
                    .title(R.string.userlistsrenamelist)
                    .titleColorRes(android.R.color.white)
                    .titleGravity(GravityEnum.CENTER);

            // In rename mode the current name is prefilled with the cursor at its end.
            nameTxt.setText(list.getName());
            nameTxt.setSelection(nameTxt.getText().length());
        }
        else //Creating new list
        {
            dialogBuilder.positiveText(R.string.dialog_Create)
                    .positiveColor(Color.WHITE)
                    .btnSelector(R.drawable.md_btn_selector, DialogAction.POSITIVE)
                    .title(R.string.userlistscreatelist)
                    .titleColorRes(android.R.color.white)
                    .titleGravity(GravityEnum.CENTER);
        }


        dialogBuilder
                .customView(layout, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        UiUtils.hideKeyboard(nameTxt, context);
                        dialog.dismiss();
                    }

                    // Allowed characters are the escaped letter ranges, ASCII letters, digits,
                    // space and . / ! , _ -, with at least one character required.
                    private final String pattern = "^[\u03b1-\u03c9\u0391-\u03a9\u03af\u03ca\u0390\u03cc\u03ac\u03ad\u03cd\u03cb\u03b0\u03ae\u03cea-zA-Z0-9 ./!,_-]+$";

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        String s = nameTxt.getText().toString();

                        // A name made only of spaces counts as empty. For example, "   " becomes
                        // "" after replaceAll and is rejected.
                        boolean nameCannotBeEmpty = (s == null || s.equals("") || s.replaceAll(" ", "").equals(""));
                        // Two fixed names are reserved. The match is exact and case-sensitive, so
                        // "my favourites" passes this check.
                        boolean nameCannotBeUsed = (s.equals("My Favourites") || s.equals("\u03a4\u03b1 \u0391\u03b3\u03b1\u03c0\u03b7\u03bc\u03ad\u03bd\u03b1 \u039c\u03bf\u03c5"));
                        boolean nameMatchesPattern = s.matches(pattern);

                        boolean hasError = (nameCannotBeEmpty || nameCannotBeUsed || !nameMatchesPattern);
                        String error = null;

                        // Only the first failing check is reported, in the order empty, reserved,
                        // pattern. For example, "a#b" is neither empty nor reserved and gets the
                        // pattern message.
                        if (nameCannotBeEmpty)
                            error = context.getResources().getString(R.string.addUserList_NameCannotBeEmpty);
                        else if (nameCannotBeUsed)
                            error = context.getResources().getString(R.string.addUserList_NameCannotBeUsed);
                        else if (!nameMatchesPattern)
                            error = context.getResources().getString(R.string.addUserList_NameNotMatchesPattern);

                        if (hasError)
                        {
                            nameTxt.setError(error);
                        }
                        else
                        {
                            if (poi != null)
                            {
                                // The new list gets a fresh random UUID as its id and the current
                                // time.
                                String listId = UUID.randomUUID().toString();
                                gr.quavevan.android.AthensBook.lists.List list = new gr.quavevan.android.AthensBook.lists.List(listId, s, 1, 0, null, System.currentTimeMillis());

                                ListsDatabase db = ListsDatabase.getInstance(context);

                                long result = db.insertList(list);
                                // A non-negative insert result is treated as success; only then is
                                // poi bound to the new list id and bookmarked. The ListPOIActivity
                                // screen is refreshed only if that insert also succeeds.
                                if (result >= 0)
                                {
                                    poi.setListId(listId);
                                    result = db.insertBookmark(poi);
                                    if (result >= 0 && context instanceof ListPOIActivity)
                                        ((ListPOIActivity)context).getPoiHandler().refresh();

                                }
                            }

                            else if (userListsAdapter != null)
                            {
                                if (list != null)
                                {
                                    // Renaming to the same name changes nothing; the dialog just
                                    // closes.
                                    if (!s.equals(list.getName()))
                                        userListsAdapter.renameList(list.getListId(), s, position);
                                }
                                else
                                {
                                    // The adapter's addList receives the name and a newly
                                    // generated UUID id.
                                    String listId = UUID.randomUUID().toString();
                                    userListsAdapter.addList(s, listId);
                                }
                            }

                            // On every accepted name the keyboard is hidden and the dialog closes.
                            // When poi and userListsAdapter are both null, nothing is stored.
                            UiUtils.hideKeyboard(nameTxt, context);

                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Options for a user list, built from the userListOptions array in its order: share, option 1,
     * rename, delete. Options that do not apply are removed by text. itemCount is the number of
     * items in the list, and nothing is shown for a null list.
     */
    public static void showUserListOptionsDialog(final Activity context, final UserListsPage.UserListsAdapter userListsAdapter, final int position, final gr.quavevan.android.AthensBook.lists.List list, final int itemCount)
    {
        if (list == null)
            return;

        final String[] options = context.getResources().getStringArray(R.array.userListOptions);
        final ArrayList<String> optionsArr = new ArrayList<String>(Arrays.asList(options));

        // Entries are removed by text. For example, an empty, private, editable list drops share
        // and make-private and keeps only rename and delete.
        if (itemCount == 0) //Check if list is empty
            optionsArr.remove(options[0]);
        if (list.getPublicFlag() == 0) //Check if list is public
            optionsArr.remove(options[1]);
        if (list.getEditableFlag() == 0)
        {
            optionsArr.remove(options[2]); //Rename
            optionsArr.remove(options[3]); //Delete
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.dialog_listbookmarkoptions_title, null);

        final ProgressBar progressBar = (ProgressBar)titleView.findViewById(R.id.lbOptionsTitleProgressBar);

        TextView title = (TextView)titleView.findViewById(R.id.lbOptionsTitleName);
        title.setText(list.getName());

        String detailsTxt;

        if (list.getPublicFlag() == 0)
            detailsTxt = context.getString(R.string.userlists_listoptions_privatelist);
        else
            detailsTxt = context.getString(R.string.userlists_listoptions_publiclist);

        // The header detail line joins visibility and item count with a bullet separator.
        detailsTxt += "  \u2022  ";

        if (itemCount == 0)
            detailsTxt += context.getString(R.string.userlists_listoptions_contents_empty);
        else if (itemCount == 1)
            detailsTxt += context.getString(R.string.userlists_listoptions_contents_one);
        else
            detailsTxt += String.format(Locale.US, context.getString(R.string.userlists_listoptions_contents), itemCount);

        TextView details = (TextView)titleView.findViewById(R.id.lbOptionsTitleDetails);
        details.setText(detailsTxt);

        OptionsItemAdapter adapter = new OptionsItemAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, optionsArr.toArray(new String[optionsArr.size()]));
        // The menu body is a ListView built in code and set as the dialog's view; the header with
        // its progress bar is the custom title.
        final ListView optionsList = new ListView(context);

        builder.setCustomTitle(titleView)
                .setView(optionsList);
        final Dialog dialog = builder.create();
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                String s = optionsArr.get(which);

                if (s.equals(options[0]))
                {
                    // A private list, or a public one with no published URL, first asks for
                    // confirmation to make it public. Only a public list with a URL is shared at
                    // once, with its name and URL.
                    if (list.getPublicFlag() == 0 || list.getPublishedUrl() == null)
                    {
                        AthensBookDialogs.showYesNoDialog(context, context.getString(R.string.userlists_makepublic_share_confirmation), new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNegative(MaterialDialog dialog1) {
                                dialog1.dismiss();
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog1) {

                                dialog1.dismiss();
                                // The options dialog stays open with its progress bar visible and
                                // is handed to ListSync.makeListPublic along with the adapter
                                // position.
                                progressBar.setVisibility(View.VISIBLE);

                                ListSync.makeListPublic(context, NetworkManager.getInstance(context), list.getListId(), userListsAdapter, position, 1, dialog);
                            }
                        });
                    }
                    else
                    {
                        // Sharing closes the options dialog first and sends nothing when the list
                        // has no name.
                        if (dialog != null)
                            dialog.dismiss();

                        String text = list.getName();
                        if (text != null)
                            AthensBookDialogs.shareText(context, context.getString(R.string.sharecontent_choosertitle_list),
                                    String.format(context.getString(R.string.sharecontent_sharedlisttext), list.getName(), list.getPublishedUrl()));
                    }
                }
                else if (s.equals(options[1]))
                {
                    // Making the list private leaves this dialog open with its progress bar
                    // showing; ListSync receives the dialog along with the list id and adapter
                    // position.
                    progressBar.setVisibility(View.VISIBLE);
                    ListSync.makeListPrivate(context, NetworkManager.getInstance(context), list.getListId(), userListsAdapter, position, dialog);
                }
                else if (s.equals(options[2]))
                {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Rename closes this menu and reopens the create/rename dialog in rename mode
                    // for the same list and position.
                    showUserListDialogForList(context, userListsAdapter, list, position);
                }
                else if (s.equals(options[3]))
                {
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    showYesNoDialog(context, context.getString(R.string.userlists_delete_confirmation), new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            // Deletion happens only after the confirmation, through the adapter,
                            // with the list id and row position.
                            userListsAdapter.removeList(list.getListId(), position);
                        }
                    });
                }
            }
        }
        );

        // Tints the platform title divider once the dialog is shown, looking it up by the
        // android:id/titleDivider resource name. Any exception, such as no view being found, is
        // swallowed, so the dialog still shows untinted.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                try
                {
                    AlertDialog alert = (AlertDialog) d;
                    int dividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alert.findViewById(dividerId);
                    divider.setBackgroundColor(context.getResources().getColor(R.color.listsMagenta1));
                }
                catch (Exception e) {
                    //Do nothing
                }
            }
        });

        dialog.show();
    }

    /**
     * Menu of actions for one bookmark, with nothing shown for a null poi. statusFlag trims the
     * userBookmarkOptions array: 0 drops Remove, and also Add To List unless the poi's type is an
     * extended category; 1 drops Add To List; 2 drops Call and Remove. Any other value keeps all
     * four.
     */
    public static void showBookmarkOptionsDialog(int statusFlag, final Activity context, final ListController.ListRecyclerAdapter listAdapter, final int position, final PoiRecord poi)
    {
        if (poi == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.dialog_listbookmarkoptions_title, null);

        ProgressBar progressBar = (ProgressBar)titleView.findViewById(R.id.lbOptionsTitleProgressBar);
        // The progress bar in the shared title layout is hidden because this menu does no
        // background work.
        progressBar.setVisibility(View.GONE);

        TextView title = (TextView)titleView.findViewById(R.id.lbOptionsTitleName);
        title.setText(poi.getName());

        // The detail line is the title of the poi's type, followed by its category when the
        // category is neither null nor empty.
        String detailsTxt = context.getString(PoiSorter.getTitleResource(poi.getType()));

        String category = poi.getCategory();
        if (category != null && !category.equals(""))
            detailsTxt += "  \u2022  " + category;

        TextView details = (TextView)titleView.findViewById(R.id.lbOptionsTitleDetails);
        details.setText(detailsTxt);

        final String[] options = context.getResources().getStringArray(R.array.userBookmarkOptions);
        final ArrayList<String> optionsArr = new ArrayList<String>(Arrays.asList(options));

        if (statusFlag == 0)
        {
            optionsArr.remove(options[2]);

            if (!UiUtils.isExtendedCategory(poi.getType()))
                optionsArr.remove(options[3]);
        }
        else if (statusFlag == 1)
        {
            optionsArr.remove(options[3]);
        }
        else if (statusFlag == 2)
        {
            optionsArr.remove(options[1]);
            optionsArr.remove(options[2]);
        }

        OptionsItemAdapter adapter = new OptionsItemAdapter(context, android.R.layout.simple_list_item_1, android.R.id.text1, optionsArr.toArray(new String[optionsArr.size()]));
        final ListView optionsList = new ListView(context);

        builder.setCustomTitle(titleView)
                .setView(optionsList);
        final Dialog dialog = builder.create();
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                String s = optionsArr.get(which);

                // The menu closes before any action runs, so each follow-up dialog or share
                // chooser appears on its own.
                if (dialog != null)
                    dialog.dismiss();

                if (s.equals(options[0])) //Share
                {
                    shareBookmark(context, poi);
                }
                else if (s.equals(options[1])) //Call
                {
                    // The call dialog receives the poi's type and id as analytics data and its
                    // telephone text as the number, which may be empty.
                    showCallNumberDialog(context, poi.getType(), poi.getPoiId(), poi.getTelephone());
                }
                else if (s.equals(options[2])) //Remove
                {
                    // Removal goes through the list adapter with the row position this menu was
                    // opened for.
                    listAdapter.removeItem(poi, position);
                }
                else if (s.equals(options[3])) //Add To List
                {
                    // Opens the add-to-list dialog with status 0 for the same poi.
                    showAddToListDialog(context, 0, poi);
                }
            }
        }
        );

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                try
                {
                    AlertDialog alert = (AlertDialog) d;
                    int dividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alert.findViewById(dividerId);
                    divider.setBackgroundColor(context.getResources().getColor(R.color.listsMagenta1));
                }
                catch (Exception e) {
                    //Do nothing
                }
            }
        });

        dialog.show();
    }

    /**
     * Sends text through the system share chooser under the given title; null or empty text shows
     * nothing.
     */
    public static void shareText(Activity context, String title, String text)
    {
        if (text != null && !text.equals(""))
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, title));
        }
    }

    private static void shareBookmark(Activity context, PoiRecord poi)
    {
        if (poi == null)
            return;

        // A web link is used only when the poi has a non-empty slug and a type of 14 or 17; every
        // other poi shares its name with latitude and longitude instead.
        boolean linkValid = ((poi.getSlug() != null && !poi.getSlug().equals("")) && (poi.getType() == 14 || poi.getType() == 17));

        if (!linkValid)
            shareText(context, context.getString(R.string.sharecontent_choosertitle_bookmarklocation),
                    String.format(Locale.US, context.getString(R.string.sharecontent_sharedbookmarklocationtext), poi.getName(), poi.getLatitude(), poi.getLongitude()));
        else
        {
            String link = "restaurants/";

            // The path segment is chosen per type: "restaurants/" for 14 and "bars/" for 17.
            if (poi.getType() == 14)
                link = "restaurants/";
            else if (poi.getType() == 17)
                link = "bars/";
            else
                return;

            // The link is a fixed base address, then the type's path segment, then the slug,
            // inserted into the bookmark share text after the poi's name.
            String text = String.format(Locale.US, context.getString(R.string.sharecontent_sharedbookmarktext), poi.getName(), "http://www.cityguide.example/" + link + poi.getSlug());
            shareText(context, context.getString(R.string.sharecontent_choosertitle_bookmark), text);
        }
    }
}
