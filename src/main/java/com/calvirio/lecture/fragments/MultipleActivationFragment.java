/*
 * Shows a sign-in form with an ID, a password and a sign-in method picked from a spinner, and
 * passes valid input to a MultipleAccountListener. On a fresh start the spinner options come from
 * RetreiveVendorIDTask. It downloads an XML document in the background, collects the method
 * attribute of each signInMethod element, sorts the values case-insensitively and preselects
 * ADOBE_ID. After recreation, the ID, password and method list come back from the saved Bundle
 * instead. setListener must be called before the help link or submit button is clicked, because
 * the click listener calls the listener without a null check.
 */
package com.calvirio.lecture.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.calvirio.lecture.MainTabActivity;
import com.calvirio.lecture.R;
import com.calvirio.lecture.listeners.MultipleAccountListener;
import com.calvirio.lecture.managers.PopupManager;
import com.calvirio.lecture.utils.CommonFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultipleActivationFragment extends Fragment {

    /**
     * Taken from getActivity() in initContent, so it is null until onActivityCreated has run.
     */
    private Context ctx;
    /**
     * ID, PASSWORD and VENDORS_ID are Bundle keys. TAG_NAME and ATTRIBUTE choose the XML element
     * and attribute read in onPostExecute. ADOBE_ID is both the value submitted when nothing is
     * selected and the entry preselected after a download.
     */
    private final String ID = "ID";
    private final String PASSWORD = "PASSWORD";
    private final String TAG_NAME = "signInMethod";
    private final String ATTRIBUTE = "method";
    private final String ADOBE_ID = "AdobeID";
    private final String VENDORS_ID = "VENDORS_ID";
    /**
     * Stays null until it is downloaded or restored, and onActivityCreated uses that null to
     * decide whether to start a download. After a restore it is a fixed-size list backed by the
     * saved array.
     */
    private List<String> vendorIDs;
    private MultipleAccountListener listener;
    private TextView error;
    private EditText id, password;
    private Button submitButton;
    private TextView help, forgotPassword, forgotAdobeId;
    private Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.multiple_activation_activity, container, false);
    }

    public void setListener(MultipleAccountListener listener) {
        this.listener = listener;
    }

    /**
     * Every lookup goes through getView(), so this can only run after onCreateView has returned
     * the layout, which is why onActivityCreated calls it.
     */
    private void initContent() {
        ctx = getActivity();
        error = (TextView) getView().findViewById(R.id.txt_error);
        id = (EditText) getView().findViewById(R.id.multiple_activation_id);
        password = (EditText) getView().findViewById(R.id.multiple_activation_password);
        TextView text = (TextView) getView().findViewById(R.id.txtHeader);
        text.setText(R.string.MULTIPLE_ACTIVATION_TITLE);
        text.setVisibility(View.VISIBLE);
        help = (TextView) getView().findViewById(R.id.adobe_help);
        help.setOnClickListener(clickListener);
        forgotAdobeId = (TextView) getView().findViewById(R.id.txt_forgot_adobe_id);
        forgotAdobeId.setOnClickListener(clickListener);
        forgotPassword = (TextView) getView().findViewById(R.id.txt_forgot_password);
        forgotPassword.setOnClickListener(clickListener);
        submitButton = (Button) getView().findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(clickListener);
        spinner = (Spinner) getView().findViewById(R.id.multiple_activation_vendor_id);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs before the restore below, so id, password and spinner exist before saved text is
        // put into them.
        initContent();
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            id.setText(savedInstanceState.getString(ID));
            password.setText(savedInstanceState.getString(PASSWORD));
            String[] savedVendorIDs = savedInstanceState.getStringArray(VENDORS_ID);
            if (savedVendorIDs != null) {
                vendorIDs = Arrays.asList(savedVendorIDs);
            }
            // Shows again the popups that onPause dismissed with dismissAll.
            PopupManager.getInstance().showAll(ctx);
        }
        // After a rotation with a saved list, the spinner is filled straight from the Bundle and
        // no network request is made.
        if (vendorIDs != null) {
            spinner.setAdapter(new VenderIdAdapter(ctx, R.layout.view_item_row_font_spinner, vendorIDs));
        } else {
            RetreiveVendorIDTask task = new RetreiveVendorIDTask(ctx);
            task.execute();
        }
    }

    /*
     * Click listener for the help link, the forgotten ID / password links and the submit button
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isIdMissing = false;
            switch (v.getId()) {
                case R.id.adobe_help:
                    listener.adobeHelp();
                    break;
                case R.id.txt_forgot_adobe_id:
                    String urlString = getString(R.string.URL_ADOBE_FORGOT_ID);
                    Uri uriUrl = Uri.parse(urlString);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                    break;
                case R.id.txt_forgot_password:
                    String urlStringPassword = getString(R.string.URL_ADOBE_FORGOT_PASSWORD);
                    Uri uriPassword = Uri.parse(urlStringPassword);
                    Intent launchBrowserPassword = new Intent(Intent.ACTION_VIEW, uriPassword);
                    startActivity(launchBrowserPassword);
                    break;
                case R.id.btn_submit:
                    if (!CommonFunction.IsNetworkAvailable(getActivity())) {
                        // This screen is started on its own, not inside MainTabActivity: the popup shows on it.
                        PopupManager.getInstance().showErrorPopup(getActivity(), getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TITLE), getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_TEXT), getString(R.string.DIALOG_NETWORK_NOT_AVAILABLE_ACTION));
                    } else {
                        boolean isPasswordMissing = false;
                        // Both fields are checked before any message is chosen, so both
                        // backgrounds are updated in one pass. For example, if both are empty,
                        // both turn red and the combined message is shown rather than two separate
                        // ones.
                        if (id.getText().length() == 0) {
                            isIdMissing = true;
                            id.setBackgroundResource(R.drawable.edit_text_multiple_activation_error);
                        } else {
                            id.setBackgroundResource(R.drawable.edit_text_multiple_activation);
                        }
                        if (password.getText().length() == 0) {
                            isPasswordMissing = true;
                            password.setBackgroundResource(R.drawable.edit_text_multiple_activation_error);
                        } else {
                            password.setBackgroundResource(R.drawable.edit_text_multiple_activation);
                        }
                        if (isIdMissing && isPasswordMissing) {
                            error.setVisibility(View.VISIBLE);
                            error.setText(R.string.MULTIPLE_ACTIVATION_MISSING_ID_PASSWORD);
                        } else if (isPasswordMissing) {
                            error.setVisibility(View.VISIBLE);
                            error.setText(R.string.MULTIPLE_ACTIVATION_MISSING_PASSWORD);
                        } else if (isIdMissing) {
                            error.setVisibility(View.VISIBLE);
                            error.setText(R.string.MULTIPLE_ACTIVATION_MISSING_ID);
                        } else {
                            // The loading popup stays up after submit; nothing in this method
                            // dismisses it, though dismissAll in onPause does.
                            PopupManager.getInstance().showLoadingPopup(getActivity());
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getView().findViewById(R.id.btn_submit).getWindowToken(), 0);
                            error.setVisibility(View.GONE);
                            password.setBackgroundResource(R.drawable.edit_text_multiple_activation);
                            Object vendor = spinner.getSelectedItem();
                            // When the spinner has no selection, for instance while the list is
                            // still loading or after a failed download, the ADOBE_ID constant is
                            // sent as the method.
                            listener.submit(id.getText().toString(), password.getText().toString(), vendor != null ? vendor.toString() : ADOBE_ID);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Lets the caller show an outcome message in the same text view used for validation. It needs
     * error, so it can only be called after onActivityCreated.
     */
    public void setError(String errorString) {
        error.setVisibility(View.VISIBLE);
        error.setText(errorString);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putString(ID, id.getText().toString());
        outState.putString(PASSWORD, password.getText().toString());
        if (vendorIDs != null) {
            // The list is stored as a String array, which is the form that onActivityCreated reads
            // back with getStringArray.
            outState.putStringArray(VENDORS_ID, vendorIDs.toArray(new String[vendorIDs.size()]));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The closed spinner shows each method with the platform's simple_spinner_item. Drop-down rows
     * use the app's row layout with a 20 dp left padding. Neither method reuses convertView, so
     * each call inflates a new row.
     */
    private class VenderIdAdapter extends ArrayAdapter<String> {

        private VenderIdAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.view_item_row_font_spinner, parent, false);
            row.setBackgroundResource(R.drawable.selector_font_spinner_background);
            RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.bookmark_background);
            layout.setPadding((int) CommonFunction.dpToPixel(20f), 0, 0, 0);
            TextView label = (TextView) row.findViewById(R.id.font_spinner_name);
            label.setText(getItem(position));

            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) View.inflate(getActivity(), android.R.layout.simple_spinner_item, null);
            textView.setText(getItem(position));
            return textView;
        }
    }

    /**
     * Built and executed on the UI thread. The constructor disables the spinner, and onPostExecute
     * enables it again whether or not the download succeeded.
     */
    private class RetreiveVendorIDTask extends AsyncTask<String, Void, Document> {

        private final Context ctx;

        private RetreiveVendorIDTask(Context ctx) {
            this.ctx = ctx;
            spinner.setEnabled(false);
            Thread.currentThread().setName("Bob");
        }

        @Override
        protected Document doInBackground(String... urls) {
            Document doc = null;
            HttpClient client = new DefaultHttpClient();
            try {
                HttpGet uri = new HttpGet("http://adeactivate.adobe.com/adept/AuthenticationServiceInfo");
                HttpResponse resp = client.execute(uri);
                StatusLine status = resp.getStatusLine();
                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    Log.d("DEBUG", "HTTP error, invalid server status code: " + status);
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are left as reference nodes in the tree instead of being
                // replaced by their content.
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(resp.getEntity().getContent());
            } catch (Exception e) {
                BugSenseHandler.sendException(e);
            } finally {
                // The connection manager is shut down on both success and failure, so each task's
                // client is used for one request only.
                client.getConnectionManager().shutdown();
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            spinner.setEnabled(true);
            if (doc != null) {
                // A new list replaces any earlier one. If parsing throws partway, the values
                // gathered so far are still sorted and shown.
                vendorIDs = new ArrayList<String>();
                try {
                    doc.getDocumentElement().normalize();
                    NodeList nList = doc.getElementsByTagName(TAG_NAME);
                    for (int temp = 0; temp < nList.getLength(); temp++) {

                        Node nNode = nList.item(temp);

                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            vendorIDs.add(eElement.getAttribute(ATTRIBUTE));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BugSenseHandler.sendException(e);
                }
                Collections.sort(vendorIDs,
                        new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                // Both values are compared upper-cased in the default locale. For
                                // example, [Zeta, alpha, AdobeID] becomes ADOBEID, ALPHA, ZETA and
                                // sorts to [AdobeID, alpha, Zeta].
                                return o1.toUpperCase(Locale.getDefault()).compareTo(o2.toUpperCase(Locale.getDefault()));
                            }
                        }
                );
            }
            // If the download failed, vendorIDs is still null, so the spinner gets no adapter and
            // submit falls back to ADOBE_ID.
            if (spinner != null && vendorIDs != null) {
                spinner.setAdapter(new VenderIdAdapter(ctx, R.layout.view_item_row_font_spinner, vendorIDs));
                for (int i = 0; i < vendorIDs.size(); i++) {
                    // The match is exact and case-sensitive. If no entry matches, the spinner
                    // keeps its first item selected.
                    if (vendorIDs.get(i).equals(ADOBE_ID)) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        PopupManager.getInstance().dismissAll();
        super.onPause();
    }
}
