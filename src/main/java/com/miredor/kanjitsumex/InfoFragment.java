/*
 * Shows an info screen with a logo sized for the device, a version label and three buttons that
 * lead out of the app: rating on the Play Store, sending feedback by email, and opening a privacy
 * policy web page. onCreateView inflates the layout, scales the logo by converting a
 * density-dependent dp size to pixels, and wires each button to its handler. After starting its
 * external activity, each handler removes this fragment and pops the back stack, which closes the
 * info screen. On every resume the fragment hides the action bar and status bar.
 */
package com.miredor.kanjitsumex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class InfoFragment extends Fragment {
    private ImageView logoImageView;
    private Button reviewButton;
    private Button feedbackButton;
    private Button privacyButton;

    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        return fragment;
    }

    public InfoFragment() {

    }

    /**
     * Chooses the logo's edge length in dp from the density bucket and, above 320 dpi, from the
     * screen size class. The sizes are 100 for 120 to 240 dpi and 140 for 241 to 320. Above 320
     * the logo is 300 on extra-large screens and 180 otherwise. Anything below 120 dpi falls
     * through to 50. Example: a 400 dpi phone with a normal layout gets 180.
     */
    private float computeLogoSize() {
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // screenLayout packs several fields into one int; masking keeps only the size class so it
        // can be compared with SCREENLAYOUT_SIZE_XLARGE.
        int screenSizeBin = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(densityDpi >= 120 && densityDpi <= 240) {
            return 100.0f;
        } else if(densityDpi > 240 && densityDpi <= 320) {
            return 140.0f;
        } else if(densityDpi > 320 && densityDpi <= 480) {
            if(screenSizeBin == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return 300.0f;
            } else {
                return 180.0f;
            }
        } else if(densityDpi > 480 && densityDpi <= 640) {
            if(screenSizeBin == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return 300.0f;
            } else {
                return 180.0f;
            }
        } else if(densityDpi > 640) {
            if(screenSizeBin == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                return 300.0f;
            } else {
                return 180.0f;
            }
        }

        // below 120 dpi
        return 50.0f;
    }

    /**
     * density is densityDpi divided by 160, so 180 dp on a 400 dpi screen becomes 180 × 2.5 = 450
     * px.
     */
    private float dpToPx(float dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        return px;
    }

    /**
     * Tries the market: scheme first, which only an installed store app handles; if none does,
     * startActivity throws ActivityNotFoundException and the same listing is opened as a web URL
     * instead.
     */
    private void openPlayStore() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent flintent = new Intent("android.intent.action.VIEW", uri);
            startActivity(flintent);
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getActivity().getPackageName())));
        } finally {
            // The finally block closes the info screen whichever intent was launched: the fragment
            // is removed in its own transaction and the top back-stack entry is popped.
            FragmentTransaction supportTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            supportTransaction.remove(this);
            supportTransaction.commit();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Builds a SENDTO intent whose subject is the feedback_subject resource formatted with the
     * same hard-coded version string shown on this screen; FLAG_ACTIVITY_NEW_TASK starts the mail
     * app in its own task.
     */
    private void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"+ "feedback@company.example")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_SUBJECT,
                String.format(getResources().getString(R.string.feedback_subject), "1.158"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // No mail app: the info screen still closes.
        }
        // Closing comes after the try, so the screen is dismissed whether or not an email app was
        // found.
        FragmentTransaction supportTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        supportTransaction.remove(this);
        supportTransaction.commit();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Uses the same two-branch full-screen logic as the help screen: window flags below API 16 and
     * system UI visibility flags from 16 on, each with a listener that reapplies full screen when
     * the fullscreen bit is reported cleared.
     */
    private void hideSystemUi() {
        if (Build.VERSION.SDK_INT < 16) {
            // Hide the title bar
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().hide();
            }
            // Go fullscreen and return to fullscreen whenever the status bar shows up again.
            final View decorView = getActivity().getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Zero means the status bar is visible again, so the fullscreen window
                            // flag is set once more.
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                getActivity().getWindow().setFlags(
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                                );
                            }
                        }
                    });
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        } else {
            // Hide the title bar
            if (getActivity().getActionBar() != null) {
                getActivity().getActionBar().hide();
            }
            // Hide the status bar and lay out the content behind it so that it
            // doesn't resize when the status bar hides and shows; hide it again when it reappears.
            final View decorView = getActivity().getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }
                        }
                    });
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        // The size is computed in dp and then converted to pixels; the int cast truncates, so 140
        // dp at density 1.5 gives exactly 210 px, while any fractional pixel is dropped.
        int logoSize = (int)dpToPx(computeLogoSize());
        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
        // Writing width and height into the inflated view's existing layout params before it is
        // attached means the first layout pass already uses the computed size.
        logoImageView.getLayoutParams().width = logoSize;
        logoImageView.getLayoutParams().height = logoSize;

        reviewButton = (Button) rootView.findViewById(R.id.reviewButton);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
            }

        });

        feedbackButton = (Button) rootView.findViewById(R.id.feedbackButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedbackEmail();
            }
        });

        privacyButton = (Button) rootView.findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyPolicy();
            }
        });

        // Formats the version resource with the hard-coded version string, the same one used in
        // the feedback email subject.
        TextView versionTv = (TextView) rootView.findViewById(R.id.version);
        versionTv.setText(String.format(getString(R.string.version), "1.158"));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume because returning from the store, mail app or browser can
        // restore the bars.
        hideSystemUi();
    }

    /**
     * Opens the policy page with ACTION_VIEW and then closes the info screen the same way as the
     * other two handlers.
     */
    public void openPrivacyPolicy() {
        Uri uri = Uri.parse("http://www.company.example/privacy");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        FragmentTransaction supportTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        supportTransaction.remove(this);
        supportTransaction.commit();
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
