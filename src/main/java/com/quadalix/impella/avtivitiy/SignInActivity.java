/*
 * Checks the form on the main thread, then runs the request in an AsyncTask whose reply is parsed
 * back on the main thread. The task captures the field texts when it is created, shows a progress
 * dialog that cannot be cancelled while the request runs, and dismisses it before reading the
 * reply. A null reply means the request failed and only raises a toast. A status other than
 * "Success" shows the server's message and clears the password. Sign-up and skip both finish this
 * screen instead of stacking on top of it.
 */
package com.quadalix.impella.avtivitiy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalix.impella.R;
import com.quadalix.impella.utility.TinyDB;
import com.quadalix.impella.utility.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in form, prefilled from the "userName" and "password" extras that a sign-up sends. The
 * fields are checked locally, then posted to Impella.SignInUrl. On a "Success" status the token,
 * the user name and the authorized flag are stored and category selection opens.
 */
public class SignInActivity extends Activity {

    EditText emailEditText, passwordEditText;
    TextView errorTextView;
    /**
     * A SignIn task creates this in onPreExecute and dismisses it in onPostExecute; it is kept on
     * the activity so both steps can reach it.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        emailEditText = (EditText) findViewById(R.id.sign_in_email_editText);
        passwordEditText = (EditText) findViewById(R.id.sign_in_password_editText);
        errorTextView = (TextView) findViewById(R.id.sign_in_error_textView);
        // Only the userName extra is checked; the password extra is read on the assumption that a
        // sign-up sends both.
        if (getIntent().hasExtra("userName")) {
            emailEditText.setText(getIntent().getStringExtra("userName"));
            passwordEditText.setText(getIntent().getStringExtra("password"));
        }

        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides any earlier error first, so a check that passes leaves no stale message on
                // screen while the request runs.
                errorTextView.setVisibility(View.INVISIBLE);
                // The checks run in order and stop at the first failure: empty fields, then the
                // email pattern, then connectivity. For example, "doctor@example" passes the first
                // check but fails Patterns.EMAIL_ADDRESS, which needs a dot-separated part after
                // the @.
                if (emailEditText.getText().toString().equals("") || passwordEditText.getText().toString().equals("")) {
                    showError("Please fill the fields.");
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
                    showError("Invalid email address.");
                } else if (Util.isOnline(SignInActivity.this)) {
                    // A new task is made on each tap, because an AsyncTask instance can be
                    // executed only once.
                    new SignIn().execute();
                } else {
                    Util.showConnectionError(SignInActivity.this);
                }
            }
        });

        Button signUpButton = (Button) findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignInActivity.this, SignUpActivity.class));
                finish();
            }
        });

        // Every section works signed out, so the user may go on without an account.
        Button skipButton = (Button) findViewById(R.id.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignInActivity.this, CategorySelectionActivity.class));
                finish();
            }
        });
    }

    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the user name and password as a form and keeps the raw reply in jsonStr; a failed
     * request leaves it null.
     */
    private class SignIn extends AsyncTask<Void, Void, Void> {

        String jsonStr = null;
        /**
         * Field initialisers run when the task is constructed on the main thread, so the
         * background step reads these fixed strings, not the live EditTexts.
         */
        String userName = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SignInActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BufferedReader reader = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(Impella.SignInUrl).openConnection();
                // The read timeout is 10 s and the connect timeout 15 s; when either expires, an
                // IOException subclass is thrown and jsonStr stays null.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                String query = new Uri.Builder()
                        .appendQueryParameter("username", userName)
                        .appendQueryParameter("password", password)
                        .build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                // Closing the writer flushes the body; this must happen before getInputStream,
                // which completes the request and waits for the reply.
                writer.close();

                StringBuilder sb = new StringBuilder();
                // getInputStream throws for an HTTP status of 400 or above, so only a non-error
                // reply is ever read into jsonStr.
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so one newline is put back after each line; JSON
                    // parsing ignores it.
                    sb.append(line).append("\n");
                }
                jsonStr = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader stays null when the failure came before the reply was opened, so it
                // is closed only when it exists.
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
            // The dialog is dismissed before any branch below, so it is gone whether the reply is
            // null, a success or a refusal.
            if (pDialog.isShowing())
                pDialog.dismiss();
            // jsonStr is null only when doInBackground caught an IOException.
            if (jsonStr == null) {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                Toast.makeText(SignInActivity.this, "Couldn't get any data from the url", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // getString throws JSONException when "Status" is absent; that case goes to the
                // catch below.
                if (jsonObject.getString("Status").equals("Success")) {
                    TinyDB tinyDB = new TinyDB(SignInActivity.this);
                    tinyDB.putString(Impella.AUTH_TOKEN, jsonObject.getString("Token"));
                    // The name stored is the one the user typed, not a value taken from the reply.
                    tinyDB.putString(Impella.User_Name, userName);
                    tinyDB.putBoolean(Impella.AUTHORIZED, jsonObject.getBoolean("authorized"));
                    startActivity(new Intent(SignInActivity.this, CategorySelectionActivity.class));
                    finish();
                } else {
                    Toast.makeText(SignInActivity.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    showError(jsonObject.getString("message"));
                    // Only the password is cleared, so the user can retry with the same address.
                    passwordEditText.setText("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
