/*
 * Collects registration details in a form, checks them on the device, and posts them to a sign-up
 * endpoint on a background task. The country comes from a dialog list of locales. The chosen
 * Locale is kept in a field and decides whether tapping the state field opens a US state or
 * Canadian province picker, or whether the field takes typed text. The Done handler hides every
 * error label and runs checkInputFields, which clears isFieldsFilled and shows the label of each
 * failing field. Only after that does it start the SignUp task, and only if the clinical toggle is
 * on and the device is online. The task sends a form-encoded POST, and its result handler parses
 * the JSON reply to either open sign-in with the entered credentials or show the server's first
 * error message.
 */
package com.quadalix.impella.avtivitiy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quadalix.impella.R;
import com.quadalix.impella.adapter.LocaleAdapter;
import com.quadalix.impella.adapter.StateProvinceAdapter;
import com.quadalix.impella.utility.CountryCodes;
import com.quadalix.impella.utility.StateProvince;
import com.quadalix.impella.utility.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity {

    /**
     * Each error label sits beside its matching input; all are hidden at the start of every Done
     * press and shown again by checkInputFields for the fields that fail.
     */
    TextView cancelTextView, errorFirstNameTextView, errorLastNameTextView, errorTitleTextView, errorHospInstTextView,
            errorCountryTextView, errorStateTextView, errorCityTextView, errorEmailTextView, errorPasswordTextView,
            errorReTypePasswordTextView, errorClinicalTextView, doneTextView;
    EditText firstNameEditText, lastNameEditText, titleEditText, hospInstEditText, countryEditText, stateEditText,
            cityEditText, emailEditText, passwordEditText, reTypePasswordEditText;
    ToggleButton clinicalToggleButton, receiveInfoToggleButton;

    /**
     * checkInputFields only ever sets this to false, never true, so the Done handler resets it to
     * true after a failed pass; otherwise one failure would block every later press.
     */
    boolean isFieldsFilled = true;
    /**
     * Set only when a row is picked in the country dialog, so it stays null until then. While it
     * is null, validation always fails on the state field, so the SignUp task, which sends
     * locale.getCountry(), is never started without a country picked.
     */
    Locale locale = null;
    /**
     * Holds the last row picked in the state/province dialog; only its code is logged, and the
     * value actually sent is the text in the state field.
     */
    StateProvince stateProvince;

    /**
     * The state field's own key listener, saved when the field is bound so typing can be removed
     * (null listener) and later restored by the country watcher.
     */
    KeyListener keyListener;
    /**
     * Decides where a confirmed cancel leads: category selection when true, sign-in otherwise.
     */
    boolean isFromMain;

    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Reading only when the extra is present leaves isFromMain false when the launching intent
        // did not set it.
        if(getIntent().hasExtra("isFromMain")){
            isFromMain=getIntent().getExtras().getBoolean("isFromMain");
        }
        initViews();

    }

    private void initViews() {

        firstNameEditText = (EditText) findViewById(R.id.first_name_editText);
        lastNameEditText = (EditText) findViewById(R.id.last_name_editText);
        titleEditText = (EditText) findViewById(R.id.title_editText);
        hospInstEditText = (EditText) findViewById(R.id.hosp_inst_editText);
        countryEditText = (EditText) findViewById(R.id.country_editText);
        countryEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryList();
            }
        });
        // This watcher touches stateEditText, which is bound further down; that is fine because it
        // only runs on later text changes, by which time the field is assigned.
        countryEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.e("TextWatcherTest", "afterTextChanged:\t" + editable.toString());

                // The state field only accepts typing once a country is chosen
                if (editable.toString().matches("")) {
                    stateEditText.setKeyListener(null);
                } else {
                    // Puts back the key listener saved at binding time, so once a country name is
                    // present the state field accepts typing again.
                    stateEditText.setKeyListener(keyListener);
                }

            }
        });

        stateEditText = (EditText) findViewById(R.id.state_editText);
        // The listener must be saved before it is cleared below, or there would be nothing for the
        // country watcher to restore.
        keyListener = stateEditText.getKeyListener();
        stateEditText.setKeyListener(null);
        stateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("onclick", "state");
                // The comparison is against the display name the country picker writes, which
                // Locale.getDisplayCountry renders in the device's default language; for any other
                // country text a tap opens no list.
                if (countryEditText.getText().toString().equals("United States")) {

                    showStateProvinceList("State", StateProvince.US_STATES());
                } else if (countryEditText.getText().toString().equals("Canada")) {
                    showStateProvinceList("Province", StateProvince.CANADA_PROVINCES());
                }
            }
        });
        cityEditText = (EditText) findViewById(R.id.city_editText);
        emailEditText = (EditText) findViewById(R.id.email_editText);
        passwordEditText = (EditText) findViewById(R.id.password_editText);
        reTypePasswordEditText = (EditText) findViewById(R.id.retype_password_editText);

        errorFirstNameTextView = (TextView) findViewById(R.id.first_name_error_textView);
        errorLastNameTextView = (TextView) findViewById(R.id.last_name_error_textView);
        errorTitleTextView = (TextView) findViewById(R.id.title_error_textView);
        errorHospInstTextView = (TextView) findViewById(R.id.hosp_inst_error_textView);
        errorCountryTextView = (TextView) findViewById(R.id.country_error_textView);
        errorStateTextView = (TextView) findViewById(R.id.state_error_textView);
        errorCityTextView = (TextView) findViewById(R.id.city_error_textView);
        errorEmailTextView = (TextView) findViewById(R.id.email_error_textView);
        errorPasswordTextView = (TextView) findViewById(R.id.password_error_textView);
        errorReTypePasswordTextView = (TextView) findViewById(R.id.retype_password_error_textView);
        errorClinicalTextView = (TextView) findViewById(R.id.clinical_error_textView);

        cancelTextView = (TextView) findViewById(R.id.cancel_textView);
        // Cancel goes through the same confirmation dialog as the back key instead of closing
        // directly.
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        doneTextView = (TextView) findViewById(R.id.done_textView);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding every label first means only the errors found in this pass are visible
                // afterwards.
                errorFirstNameTextView.setVisibility(View.INVISIBLE);
                errorLastNameTextView.setVisibility(View.INVISIBLE);
                errorTitleTextView.setVisibility(View.INVISIBLE);
                errorHospInstTextView.setVisibility(View.INVISIBLE);
                errorCountryTextView.setVisibility(View.INVISIBLE);
                errorStateTextView.setVisibility(View.INVISIBLE);
                errorCityTextView.setVisibility(View.INVISIBLE);
                errorEmailTextView.setVisibility(View.INVISIBLE);
                errorPasswordTextView.setVisibility(View.INVISIBLE);
                errorReTypePasswordTextView.setVisibility(View.INVISIBLE);
                errorClinicalTextView.setVisibility(View.INVISIBLE);

                checkInputFields();

                Log.d("is done", "true");

                if (isFieldsFilled) {

                    // All fields passing is not enough: the clinical toggle starts unchecked and
                    // must be turned on, otherwise only its error label appears and nothing is
                    // sent.
                    if (clinicalToggleButton.isChecked()) {
                        Log.d("done", "true");
                        if (Util.isOnline(SignUpActivity.this)) {
                            // An AsyncTask instance runs only once, so each accepted press creates
                            // a new one.
                            new SignUp().execute();
                        } else {
                            Util.showConnectionError(SignUpActivity.this);
                        }

                    } else {
                        errorClinicalTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    isFieldsFilled = true;
                }
            }
        });

        // Referenced by the Done handler above but bound here; the handler only reads it on a
        // later click, after this line has run.
        clinicalToggleButton = (ToggleButton) findViewById(R.id.clinical_toggleButton);

        clinicalToggleButton.setChecked(false);
        // Both toggle listeners do nothing; the toggles' states are read only when the request is
        // built.
        clinicalToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        receiveInfoToggleButton = (ToggleButton) findViewById(R.id.receive_info_toggleButton);
        // Defaults to on, so the form sends rec_information as "1" unless the user switches it
        // off.
        receiveInfoToggleButton.setChecked(true);

        receiveInfoToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

            }
        });

    }

    @Override
    public void onBackPressed() {

        // The back key never finishes the activity directly; it shows this non-cancelable dialog,
        // so the user must answer yes or no.
        final Dialog dialog = new Dialog(SignUpActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_cancel_registration);

        Button yesButton = (Button) dialog.findViewById(R.id.registration_yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Either branch starts the next screen and then finishes this one, so sign-up is
                // removed from the back stack.
                if(isFromMain){
                    Intent passIntent=new Intent(SignUpActivity.this, CategorySelectionActivity.class);
                    startActivity(passIntent);
                    finish();
                }
                else {
                    Intent passIntent=new Intent(SignUpActivity.this, SignInActivity.class);
                    startActivity(passIntent);
                    finish();
                }
            }
        });

        Button noButton = (Button) dialog.findViewById(R.id.registration_no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();


    }


    private void showCountryList() {

        final Dialog dialog = new Dialog(SignUpActivity.this);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setTitle("Select Country");
        dialog.setContentView(R.layout.dialog_list_view);

        ListView listView = (ListView) dialog.findViewById(R.id.listView);

        // The click handler below calls CountryCodes.AllLocales() again and indexes it by
        // position, so both calls must return the same order for a tap to map to the row shown.
        LocaleAdapter localeAdapter = new LocaleAdapter(this, CountryCodes.AllLocales());
        listView.setAdapter(localeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                locale = (Locale) CountryCodes.AllLocales().get(position);
                Log.d("country code", locale.getCountry());
                // Setting this text fires the country watcher, which gives the state field back
                // its key listener.
                countryEditText.setText(locale.getDisplayCountry());
                dialog.dismiss();
                // For US and Canada the state is cleared and made clickable but not focusable, so
                // a tap opens the picker rather than the keyboard; any other country clears it and
                // makes it focusable in touch mode for free typing. Clearing in every branch stops
                // a region from the previous country being kept.
                if (locale.getCountry().equals("US")) {
                    stateEditText.setText("");
                    stateEditText.setClickable(true);
                    stateEditText.setFocusable(false);
                } else if (locale.getCountry().equals("CA")) {
                    stateEditText.setText("");
                    stateEditText.setClickable(true);
                    stateEditText.setFocusable(false);
                } else {
                    stateEditText.setText("");
                    stateEditText.setClickable(false);
                    stateEditText.setFocusableInTouchMode(true);
                    stateEditText.setFocusable(true);
                }
            }
        });

        dialog.show();
    }


    private void showStateProvinceList(String title, final List<StateProvince> stateProvinces) {

        final Dialog dialog = new Dialog(SignUpActivity.this);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dialog.setTitle("Select " + title);
        dialog.setContentView(R.layout.dialog_list_view);

        ListView listView = (ListView) dialog.findViewById(R.id.listView);

        StateProvinceAdapter stateProvinceAdapter = new StateProvinceAdapter(this, stateProvinces);
        listView.setAdapter(stateProvinceAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // stateProvinces is final so this anonymous listener can read the list it was
                // shown with.
                stateProvince = stateProvinces.get(position);
                Log.d("state code", stateProvince.code);
                stateEditText.setText(stateProvince.stPr);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The checks are independent ifs, so every failing field shows its error in a single pass
     * instead of stopping at the first one.
     */
    public void checkInputFields() {

        if (firstNameEditText.getText().toString().equals("")) {
            errorFirstNameTextView.setVisibility(View.VISIBLE);
            isFieldsFilled = false;
        }

        if (lastNameEditText.getText().toString().equals("")) {
            errorLastNameTextView.setVisibility(View.VISIBLE);
            isFieldsFilled = false;
        }
        if (titleEditText.getText().toString().equals("")) {
            errorTitleTextView.setVisibility(View.VISIBLE);
            isFieldsFilled = false;
        }
        if (hospInstEditText.getText().toString().equals("")) {
            errorHospInstTextView.setVisibility(View.VISIBLE);
            isFieldsFilled = false;
        }
        if (countryEditText.getText().toString().equals("")) {
            errorCountryTextView.setVisibility(View.VISIBLE);
            isFieldsFilled = false;
        }
        // The state is required only for US and CA locales. With no locale at all both branches
        // still fail here, so an untouched form shows the country and state errors together.
        if (locale != null) {
            if ((locale.getCountry().equals("US")) || (locale.getCountry().equals("CA"))) {
                if (stateEditText.getText().toString().equals("")) {
                    Log.d("impella", "state null");
                    errorStateTextView.setVisibility(View.VISIBLE);
                    isFieldsFilled = false;
                }
            }
        } else {

            errorStateTextView.setVisibility(View.VISIBLE);
            isFieldsFilled = false;

        }

        if (cityEditText.getText().toString().equals("")) {
            errorCityTextView.setVisibility(View.VISIBLE);
            isFieldsFilled = false;
        }
        // One label serves both email cases, with its text switched: empty input gets the fill
        // message, otherwise the text must match Android's Patterns.EMAIL_ADDRESS.
        if (emailEditText.getText().toString().equals("")) {
            errorEmailTextView.setVisibility(View.VISIBLE);
            errorEmailTextView.setText("Please fill the fields.");
            isFieldsFilled = false;

        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
            errorEmailTextView.setVisibility(View.VISIBLE);
            errorEmailTextView.setText("Invalid email address.");

            isFieldsFilled = false;
        }
        if (passwordEditText.getText().toString().equals("")) {
            errorPasswordTextView.setVisibility(View.VISIBLE);
            errorPasswordTextView.setText("Please fill the fields.");
            isFieldsFilled = false;
        } else if (passwordEditText.getText().toString().length() < 5) {
            errorPasswordTextView.setVisibility(View.VISIBLE);
            errorPasswordTextView.setText("Password cannot be less than 5 characters.");

            isFieldsFilled = false;
        }
        if (reTypePasswordEditText.getText().toString().equals("")) {
            errorReTypePasswordTextView.setVisibility(View.VISIBLE);
            errorReTypePasswordTextView.setText("Please fill the fields.");
            isFieldsFilled = false;
        } else if (!reTypePasswordEditText.getText().toString().equals(passwordEditText.getText().toString())) {
            reTypePasswordEditText.setText("");
            errorReTypePasswordTextView.setVisibility(View.VISIBLE);
            errorReTypePasswordTextView.setText("Password and Re-type Password are not the same.");
            isFieldsFilled = false;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around doInBackground, which does the
     * network call; the progress dialog spans the whole request.
     */
    private class SignUp extends AsyncTask<Void, Void, Void> {

        /**
         * Carries the reply text from the background step to onPostExecute; it stays null when the
         * request fails before any reading starts.
         */
        String jsonStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(SignUpActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            URL url = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                url = new URL(Impella.SignUpUrl);

                urlConnection = (HttpURLConnection) url.openConnection();

                // The read timeout is 10 s and the connect timeout 15 s.
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);

                urlConnection.setDoOutput(true);

                // The country is sent as the locale's two-letter code rather than the displayed
                // name, the toggles as "1" or "0", and the email doubles as the username.
                // getEncodedQuery turns these pairs into a URL-encoded a=b&c=d string used as the
                // POST body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("f_name", firstNameEditText.getText().toString())
                        .appendQueryParameter("l_name", lastNameEditText.getText().toString())
                        .appendQueryParameter("title", titleEditText.getText().toString())
                        .appendQueryParameter("institution_name", hospInstEditText.getText().toString())
                        .appendQueryParameter("city", cityEditText.getText().toString())
                        .appendQueryParameter("state", stateEditText.getText().toString())
                        .appendQueryParameter("country", locale.getCountry())
                        .appendQueryParameter("is_professional", clinicalToggleButton.isChecked() ? "1" : "0")
                        .appendQueryParameter("rec_information", receiveInfoToggleButton.isChecked() ? "1" : "0")
                        .appendQueryParameter("app_id", "1")
                        .appendQueryParameter("username", emailEditText.getText().toString())
                        .appendQueryParameter("password", passwordEditText.getText().toString());
                String query = builder.build().getEncodedQuery();


                // The body is written before the status is requested; getOutputStream opens the
                // connection, so the later connect() call adds nothing.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                // Asking for the response code sends the request and reads the status line.
                Log.d("HttpResponse", "The response is: "
                        + urlConnection.getResponseCode());

                StringBuilder sb = new StringBuilder();

                reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream()));

                // Reading data from the response
                while ((jsonStr = reader.readLine()) != null) {
                    sb.append(jsonStr + "\n");
                }

                jsonStr = sb.toString();

                Log.i("custom_check",
                        "The values received in the store part are as follows:");
                Log.i("custom_check", jsonStr);


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader is closed whether or not reading succeeded; a null reader means the
                // response stream was never opened.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // getString throws JSONException when "Status" is missing, and that exception
                    // is only printed below, leaving the form unchanged with no message shown.
                    if (jsonObject.getString("Status").equals("Success")) {

                        // The entered email and password are handed to the sign-in screen as
                        // extras named userName and password.
                        Intent passIntent = new Intent(SignUpActivity.this, SignInActivity.class);
                        passIntent.putExtra("userName", emailEditText.getText().toString());
                        passIntent.putExtra("password", passwordEditText.getText().toString());
                        startActivity(passIntent);
                        finish();

                    } else {

                        // A non-success reply must carry an "Error" array; only the first entry's
                        // message is logged and shown, then the email and both password fields are
                        // cleared for re-entry.
                        JSONArray jsonArray = jsonObject.getJSONArray("Error");
                        Log.e("ServiceHandler", jsonArray.getJSONObject(0).getString("message"));
                        Toast.makeText(SignUpActivity.this, jsonArray.getJSONObject(0).getString("message"), Toast.LENGTH_LONG).show();
                        emailEditText.setText("");
                        passwordEditText.setText("");
                        reTypePasswordEditText.setText("");


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Reached when no reply text was read at all, for example when the connection or
                // the response stream failed.
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                Toast.makeText(SignUpActivity.this, "Couldn't get any data from the url", Toast.LENGTH_LONG).show();
            }
        }
    }

}
