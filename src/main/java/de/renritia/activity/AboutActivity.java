/*
 * Shows the about and imprint screen. The activity hosts a single AboutFragment in R.id.container,
 * and that fragment writes all the text through bindViewContent. Binding runs once when the
 * fragment's view is created and again whenever the activity's onContentRefresh finds the fragment
 * and calls refreshViews. Fixed texts come from format resources indexed by the R.integer.sport
 * value. Imprint fields come from AppConfig, are written only once that config is loaded, and
 * their optional rows are hidden when empty. The fragment's menu shares an app link or shows
 * device info that can be sent onward.
 */
package de.renritia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calendar.MatchUtils;

import de.hcsteinheim.app.R;

import fragment.SquadFragment;

import data.AppConfig;
import data.DeviceId;

import java.util.Locale;

public class AboutActivity extends BaseActivity
{

    @Override
    protected int getNavigationItemId()
    {
        return R.id.action_about;
    }

    @Override
    protected void onContentRefresh()
    {
        super.onContentRefresh();
        // Only an AboutFragment in the container is refreshed; any other result, including null,
        // fails the instanceof check and is skipped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof AboutFragment)
        {
            ((AboutFragment) fragment).refreshViews();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start and not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, AboutFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the toolbar home item is handled here, and it acts like the back button; every
        // other item goes to the base class.
        if (item.getItemId() != android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    public static class AboutFragment extends SquadFragment
    {

        public static AboutFragment newInstance()
        {
            // Bundles the layout and the menu resource that SquadFragment.create uses to build the
            // fragment.
            return SquadFragment.create(AboutFragment.class, R.layout.fragment_about,
                    R.menu.about);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The base class inflates the view first, so bindViewContent always receives the
            // inflated hierarchy.
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // call the method which binds the content
            bindViewContent(view);

            return view;
        }

        private void refreshViews()
        {
            final View view = getView();
            // getView is null before the view exists or after it is destroyed, and in that case a
            // refresh does nothing.
            if (view == null)
            {
                return;
            }

            bindViewContent(view);
        }

        private void bindViewContent(final View view)
        {
            // R.integer.sport is used as an index into both global_sports and
            // global_sports_websites. The arrays must therefore list sports in the same order and
            // have an entry at that index, or the lookup throws ArrayIndexOutOfBoundsException.
            // For example, sport 1 picks the second entry of each array.
            String sV2_headLine = String.format(Locale.getDefault(), getString(R.string.about_headLine2),
                    getResources().getStringArray(R.array.global_sports)[getResources().getInteger(R.integer.sport)]);
            String sV_version = String.format(Locale.getDefault(), getString(R.string.about_version), MatchUtils.getVersionName());
            String sV_website = String.format(Locale.getDefault(), getString(R.string.about_website_text),
                    getResources().getStringArray(R.array.global_sports_websites)[getResources().getInteger(R.integer.sport)]);
            String sV_copyright = String.format(Locale.getDefault(), getString(R.string.about_copyright), MatchUtils.getCurrentYear());

            ((TextView) (view.findViewById(R.id.about_headLine2))).setText(sV2_headLine);
            ((TextView) (view.findViewById(R.id.about_website))).setText(sV_website);
            ((TextView) (view.findViewById(R.id.about_copyright))).setText(sV_copyright);
            ((TextView) (view.findViewById(R.id.about_version))).setText(sV_version);

            // The tech email text is formatted from the website array entry, not from a separate
            // email array.
            String sV_imprint_tech = String.format(Locale.getDefault(), getString(R.string.about_imprint_tech_email),
                    getResources().getStringArray(R.array.global_sports_websites)[getResources().getInteger(R.integer.sport)]);
            ((TextView) (view.findViewById(R.id.about_imprint_tech_email))).setText(sV_imprint_tech);

            // When AppConfig is not loaded, every imprint view below keeps whatever text and
            // visibility it already had, either from the layout or from an earlier bind.
            if (AppConfig.isLoaded())
            {
                ((TextView) (view.findViewById(R.id.about_headLine1))).setText(AppConfig.getInstance().app_name);
                ((TextView) (view.findViewById(R.id.about_imprint_company))).setText(AppConfig.getInstance().imprint_company);
                ((TextView) (view.findViewById(R.id.about_imprint_address))).setText(AppConfig.getInstance().imprint_address);

                String sV_represented = AppConfig.getInstance().imprint_represented;
                String sV_disclaimer = AppConfig.getInstance().imprint_disclaimer;
                String sV_disclaimerLinks = AppConfig.getInstance().imprint_disclaimer_links;

                // TextUtils.isEmpty is true for both null and "", so a missing or blank config
                // value falls back to the resource text.
                if (TextUtils.isEmpty(sV_represented))
                {
                    sV_represented = getString(R.string.about_imprint_represented_default);
                }
                ((TextView) (view.findViewById(R.id.about_imprint_represented))).setText(sV_represented);

                if (TextUtils.isEmpty(sV_disclaimer))
                {
                    sV_disclaimer = getString(R.string.about_disclaimer_text);
                }
                if (TextUtils.isEmpty(sV_disclaimerLinks))
                {
                    sV_disclaimerLinks = getString(R.string.about_disclaimer_links_text);
                }
                ((TextView) (view.findViewById(R.id.about_disclaimer))).setText(sV_disclaimer);
                ((TextView) (view.findViewById(R.id.about_disclaimer_links))).setText(sV_disclaimerLinks);

                String sV_phone = AppConfig.getInstance().imprint_phone;
                String sV_emailimprint = AppConfig.getInstance().imprint_email;
                String sV_www = AppConfig.getInstance().own_web_site;
                String sV_supervisory = AppConfig.getInstance().imprint_supervisory;
                String sV_register = AppConfig.getInstance().imprint_register;
                String sV_vat = AppConfig.getInstance().imprint_vat;

                // Each optional row sets its visibility in both branches, so a rebind after the
                // config changes can show a row hidden earlier or hide one shown earlier. For
                // example, an empty imprint_phone sets about_imprint_phone_row to GONE, so no
                // label appears without a value.
                if (!TextUtils.isEmpty(sV_phone))
                {
                    ((TextView) (view.findViewById(R.id.about_imprint_phone))).setText(sV_phone);
                    view.findViewById(R.id.about_imprint_phone_row).setVisibility(View.VISIBLE);
                }
                else
                {
                    view.findViewById(R.id.about_imprint_phone_row).setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(sV_emailimprint))
                {
                    ((TextView) (view.findViewById(R.id.about_imprint_email))).setText(sV_emailimprint);
                    view.findViewById(R.id.about_imprint_email_row).setVisibility(View.VISIBLE);
                }
                else
                {
                    view.findViewById(R.id.about_imprint_email_row).setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(sV_www))
                {
                    ((TextView) (view.findViewById(R.id.about_imprint_www))).setText(sV_www);
                    view.findViewById(R.id.about_imprint_www_row).setVisibility(View.VISIBLE);
                }
                else
                {
                    view.findViewById(R.id.about_imprint_www_row).setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(sV_supervisory))
                {
                    ((TextView) (view.findViewById(R.id.about_imprint_supervisory))).setText(sV_supervisory);
                    view.findViewById(R.id.about_imprint_supervisory_row).setVisibility(View.VISIBLE);
                }
                else
                {
                    view.findViewById(R.id.about_imprint_supervisory_row).setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(sV_register))
                {
                    ((TextView) (view.findViewById(R.id.about_imprint_register))).setText(sV_register);
                    view.findViewById(R.id.about_imprint_register_row).setVisibility(View.VISIBLE);
                }
                else
                {
                    view.findViewById(R.id.about_imprint_register_row).setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(sV_vat))
                {
                    ((TextView) (view.findViewById(R.id.about_imprint_vat))).setText(sV_vat);
                    view.findViewById(R.id.about_imprint_vat_row).setVisibility(View.VISIBLE);
                }
                else
                {
                    view.findViewById(R.id.about_imprint_vat_row).setVisibility(View.GONE);
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // get access to the activity
            final Activity activity = getActivity();
            // A fragment detached from its activity cannot start intents or dialogs, so it reports
            // the item as not handled.
            if (activity == null)
            {
                return false;
            }

            // determine which action / menu was selected
            switch (item.getItemId())
            {
                case R.id.action_share_app:
                {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    // The subject is the app name followed by " App".
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, MatchUtils.getAppName() + " App");
                    // The share text fills three placeholders: the app name, the Play Store link
                    // formatted with this package name, and the App Store link formatted with
                    // apple_app_id.
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            String.format(getString(R.string.dialog_share_app_text), MatchUtils.getAppName(), String.format(getString(R.string.weblink_playstore2), activity.getPackageName()), String.format(getString(R.string.weblink_appstore), AppConfig.getInstance().apple_app_id)));
                    // Wrapping the intent in a chooser lets the user pick the target app each
                    // time.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share_app_text)));

                    return true;
                }
                case R.id.action_deviceinfo:
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    // The dialog message and the Send button's shared text each call
                    // buildDeviceInfo, so both show the same three values. The OK button has a
                    // null listener and only dismisses the dialog.
                    dialogBuilder.setMessage(buildDeviceInfo()).setTitle(R.string.dialog_deviceinfo).setCancelable(true).setNeutralButton(getString(R.string.dialog_send), new DialogInterface.OnClickListener()
                    {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id)
                        {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dialog_deviceinfo));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo());
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.dialog_deviceinfo_share_text)));
                        }
                    }).setPositiveButton(getString(R.string.dialog_ok), null);
                    dialogBuilder.create().show();

                    return true;
                }
            }

            // let the system handle all other menu items
            return super.onOptionsItemSelected(item);
        }

        private String buildDeviceInfo()
        {
            // %d requires getVersionCode to return an integer type, or String.format throws
            // IllegalFormatConversionException. The result has three lines: the stored device
            // UUID, the version code and the Android release string.
            return String.format(MatchUtils.getLocale(), "UUID: %s\nApp Version: %d\nAndroid: %s", DeviceId.uuid, MatchUtils.getVersionCode(), Build.VERSION.RELEASE);
        }
    }
}
