/*
 * Shows the game's help screen: when the view is created it fills a WebView with an HTML page
 * built from four string resources (a rule heading and rule text, then a how-to-play heading and
 * instructions) wrapped in a fixed stylesheet. Each time the fragment resumes it hides the action
 * bar and status bar. Content loading depends on the webView field, which onCreateView assigns
 * just before calling loadHelpContent. The full-screen state is reapplied on every resume and by a
 * listener whenever the status bar comes back.
 */
package com.miredor.kanjitsumex;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment {

    /**
     * Assigned in onCreateView from the inflated layout and null before that, so loadHelpContent
     * must not run earlier.
     */
    public WebView webView;

    /**
     * No arguments are set, so nothing needs restoring; the system recreates fragments through the
     * public no-argument constructor below, which is why it stays alongside this factory.
     */
    public static HelpFragment newInstance() {
        HelpFragment fragment = new HelpFragment();
        return fragment;
    }

    public HelpFragment() {

    }

    /**
     * The resource strings are concatenated without escaping, so any markup they contain is
     * rendered as HTML by the WebView rather than shown as text.
     */
    private void loadHelpContent() {
        String content = "<h1>" + getString(R.string.rule) + "</h1>";
        content += getString(R.string.kanjixRule);
        content += "<h1>" + getString(R.string.howToPlay) + "</h1>";
        content += getString(R.string.instruction);
        content = wrapInHtml(content);
        // Loads from a string rather than a URL; the custom-scheme base URL gives the page an
        // origin for resolving any relative links in the resources, and UTF-8 keeps the kanji text
        // intact.
        webView.loadDataWithBaseURL("kanjitsumex-app:", content, "text/html", "UTF-8", null);
    }

    /**
     * Takes one of two paths by API level: below 16 it sets the window's FLAG_FULLSCREEN, and from
     * 16 on it sets the decor view's system UI visibility flags; in both, a listener reapplies
     * full screen whenever the system reports the status bar visible again.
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
                            // A zero result means the fullscreen bit has been cleared, so the
                            // status bar is showing and full screen is set again.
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
                            // Same check as the older branch: a cleared fullscreen bit means the
                            // bar is back, so all three visibility flags are reapplied together.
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

    /**
     * Returns a complete HTML document: a head with an inline stylesheet (body font and top
     * margin, black undecorated links, heading fonts, spacing for span and for divs with ids syn
     * and example) followed by the content inside body.
     */
    private String wrapInHtml(String content) {
        String styledContent = "<style type=\"text/css\"> body{font-family:\"Times New Roman\";" +
                "font-size:15; margin-top:2.5em;" +
                "}a{text-decoration:none;}a:link {color: #000000;}a:visited{color: #000000; text-decoration:none;}" +
                "h1 {font-family:\"helvetica\";font-size:17;font-weight:\"bold\"} h3 {font-size:0.9em; font-weight:normal;}" +
                "span{text-indent:10px;margin-top:0.5em;margin-bottom:0.5em;}" +
                "div#syn {margin-left:1.75em;margin-top:0.1em;margin-bottom:0.1em;margin-right:0.25em;float:clear}" +
                "div#example {margin-left:1.25em;@;margin-right:0.25em;float:clear}</style>";
        styledContent = "<html><head>" + styledContent + "</head><body>";
        styledContent += content + "</br></body></html>";
        return styledContent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        // Sets the charset the WebView assumes for text without a declared encoding, matching the
        // UTF-8 passed to loadDataWithBaseURL.
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // This call must come after webView is assigned above, because loadHelpContent
        // dereferences it.
        loadHelpContent();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once, because coming back from another screen or app
        // can bring the bars back.
        hideSystemUi();
    }
}
