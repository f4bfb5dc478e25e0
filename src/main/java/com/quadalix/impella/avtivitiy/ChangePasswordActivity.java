/*
 * Changes the user's password on the server, or asks the server for reset instructions. The done
 * button validates the three fields and shows an error under each failing one. Only when all pass
 * and the device is online does it start ChangePassword, which POSTs the form with the stored auth
 * token and parses the JSON reply on the UI thread. The reset dialog reads the stored user name
 * and starts ForgotPassword, a GET through ServiceHandler. Both tasks share pDialog and report the
 * server's message in a toast.
 */
package com.quadalix.impella.avtivitiy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quadalix.impella.R;
import com.quadalix.impella.utility.ServiceHandler;
import com.quadalix.impella.utility.TinyDB;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {

    TextView doneTextView, cancelTextView, errorOldTextView, errorNewTextView, errorRetypeTextView;
    EditText oldEditText, newEditText, retypeEditText;
    /**
     * Shared by both tasks: each onPreExecute puts a new dialog here and the matching
     * onPostExecute dismisses it.
     */
    private ProgressDialog pDialog;
    Button btnForgotPassword;
    /**
     * Starts each tap as true and any failed check clears it. After a failed tap the done handler
     * sets it back to true, so the next attempt is judged afresh.
     */
    boolean isFieldsFilled = true;
    /**
     * Set from storage in the reset dialog just before ForgotPassword starts, and read by that
     * task in doInBackground.
     */
    String userForgotemail;
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        oldEditText = (EditText) findViewById(R.id.ch_pw_old_editText);
        newEditText = (EditText) findViewById(R.id.ch_pw_new_editText);
        retypeEditText = (EditText) findViewById(R.id.ch_pw_retype_editText);

        errorOldTextView = (TextView) findViewById(R.id.ch_pw_old_error_textView);
        errorOldTextView.setVisibility(View.INVISIBLE);

        errorNewTextView = (TextView) findViewById(R.id.ch_pw_new_error_textView);
        errorNewTextView.setVisibility(View.INVISIBLE);

        errorRetypeTextView = (TextView) findViewById(R.id.ch_pw_retype_error_textView);
        errorRetypeTextView.setVisibility(View.INVISIBLE);

        doneTextView = (TextView) findViewById(R.id.ch_pw_done_textView);
        doneTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hides the previous tap's errors first, so only the failures of this tap stay
                // visible.
                errorOldTextView.setVisibility(View.INVISIBLE);
                errorNewTextView.setVisibility(View.INVISIBLE);
                errorRetypeTextView.setVisibility(View.INVISIBLE);

                // Checks run one after another without stopping, so several fields can show errors
                // at once. The old password has only the empty check, with no length rule.
                if (oldEditText.getText().toString().equals("")) {
                    errorOldTextView.setVisibility(View.VISIBLE);
                    errorOldTextView.setText("Please fill the fields.");
                    isFieldsFilled = false;
                }

                if (newEditText.getText().toString().equals("")) {
                    errorNewTextView.setVisibility(View.VISIBLE);
                    errorNewTextView.setText("Please fill the fields.");
                    isFieldsFilled = false;
                }else if(newEditText.getText().toString().length() < 5) {
                    errorNewTextView.setVisibility(View.VISIBLE);
                    errorNewTextView.setText("Length must not be less than 5 characters.");
                    isFieldsFilled = false;
                }

                if (retypeEditText.getText().toString().equals("")) {
                    errorRetypeTextView.setVisibility(View.VISIBLE);
                    errorRetypeTextView.setText("Please fill the fields.");
                    isFieldsFilled = false;
                }else if(retypeEditText.getText().toString().length() < 5) {
                    errorRetypeTextView.setVisibility(View.VISIBLE);
                    errorRetypeTextView.setText("Length must not be less than 5 characters..");
                    isFieldsFilled = false;
                }

                // Compares only when both fields are non-empty, and overwrites any length error
                // already on the retype label; for example abcde and abcdf show the mismatch text.
                if (!newEditText.getText().toString().equals("") && !retypeEditText.getText().toString().equals("") && !newEditText.getText().toString().equals(retypeEditText.getText().toString())) {
                    errorRetypeTextView.setVisibility(View.VISIBLE);
                    errorRetypeTextView.setText("Password & Re-type Password are not the same.");
                    isFieldsFilled = false;
                }

                // Sends only when no check cleared the flag and a connection is available;
                // otherwise the flag is restored for the next tap.
                if (isFieldsFilled) {
                    if (Util.isOnline(ChangePasswordActivity.this)) {
                        new ChangePassword().execute();
                    } else {
                        Util.showConnectionError(ChangePasswordActivity.this);
                    }
                } else {
                    isFieldsFilled = true;
                }

            }

        });

        cancelTextView = (TextView) findViewById(R.id.ch_pw_cancel_textView);
        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the screen without sending anything.
                ChangePasswordActivity.this.finish();
            }

        });

        btnForgotPassword = (Button) findViewById(R.id.btn_forgot_password);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog dialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                dialog = builder.create();
                dialog.setTitle("Reset Password");
                dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                dialog.setButton(Dialog.BUTTON_POSITIVE, "Send Instructions to Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        TinyDB tinyDB = new TinyDB(ChangePasswordActivity.this);
                        // The reset request uses the stored user name, not anything typed on this
                        // screen.
                        userForgotemail = tinyDB.getString(Impella.User_Name);
                        if (Util.isOnline(ChangePasswordActivity.this)) {
                            new ForgotPassword().execute();
                        } else {
                            Util.showConnectionError(ChangePasswordActivity.this);
                        }

                    }
                });

                dialog.show();

                // getButton returns the buttons only once the dialog is shown, so the caps change
                // must follow show.
                dialog.getButton(Dialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });


    }


    /**
     * Async task class to get json by making HTTP call
     */
    private class ForgotPassword extends AsyncTask<Void, Void, Void> {
        /**
         * Raw server reply. A null value means the call returned nothing, which onPostExecute
         * reports with a could-not-get-data toast.
         */
        String jsonStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(ChangePasswordActivity.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the screen is blocked until onPostExecute dismisses the dialog.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();


            Map<String, String> params = new HashMap<String, String>();
            params.put("username", userForgotemail);


            // Runs on the background thread; the reply is left in jsonStr for onPostExecute, which
            // runs on the UI thread.
            jsonStr = sh.makeServiceCall(Impella.ForgotPasswordUrl, ServiceHandler.GET, params, null);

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
                    // A reply that is not JSON, or that lacks Status or message, throws
                    // JSONException. The exception is only printed, so the user sees no toast.
                    JSONObject jsonObj = new JSONObject(jsonStr);


                    // Both branches log and toast the server's message in the same way, so Status
                    // makes no difference to what the user sees here.
                    if (jsonObj.getString("Status").equals("Success")) {
                        Log.e("ServiceHandler", jsonObj.getString("message"));
                        Toast.makeText(ChangePasswordActivity.this, jsonObj.getString("message"), Toast.LENGTH_LONG).show();

                    } else {
                        Log.e("ServiceHandler", jsonObj.getString("message"));
                        Toast.makeText(ChangePasswordActivity.this, jsonObj.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                Toast.makeText(ChangePasswordActivity.this, "Couldn't get any data from the url", Toast.LENGTH_LONG).show();
            }

        }

    }


    /**
     * Async task class to get json by making HTTP call
     */
    private class ChangePassword extends AsyncTask<Void, Void, Void> {
        /**
         * Holds each line while reading, then the whole body; it stays null if the request fails
         * before the first read.
         */
        String jsonStr = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(ChangePasswordActivity.this);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }


        @Override
        protected Void doInBackground(Void... arg0) {

            URL url;
            String charset = "UTF-8";
            HttpURLConnection connection;
            BufferedWriter bufferedWriter;
            BufferedReader bufferedReader = null;

            // Supplies the stored auth token that is sent in the Token header.
            TinyDB tinyDB = new TinyDB((ChangePasswordActivity.this));
            try {
                url = new URL(Impella.ChangePasswordUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Reads wait at most 10 s and connecting at most 15 s; a timeout raises an
                // IOException that is caught below.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Token", tinyDB.getString(Impella.AUTH_TOKEN));
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Uri.Builder only percent-encodes the three fields into a form body such as
                // oldpassword=a%26b&newpassword=...&renewpassword=..., where a typed a&b became
                // a%26b.
                Uri.Builder uriBuilder = new Uri.Builder()
                        .appendQueryParameter("oldpassword", oldEditText.getText().toString())
                        .appendQueryParameter("newpassword", newEditText.getText().toString())
                        .appendQueryParameter("renewpassword", retypeEditText.getText().toString());
                String query = uriBuilder.build().getEncodedQuery();
                OutputStream outputStream = connection.getOutputStream();
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
                // The body is written as UTF-8, and the streams are closed before the response is
                // requested.
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                connection.connect();
                // The status code is only logged and the body is read next. For an error status,
                // getInputStream throws, so jsonStr stays null.
                int response = connection.getResponseCode();
                Log.d("HttpResponse", "The response is: " + response);


                StringBuilder sb = new StringBuilder();
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Lines are rejoined with a newline, so the body ends with one, which JSONObject
                // parsing tolerates.
                while ((jsonStr = bufferedReader.readLine()) != null) {
                    sb.append(jsonStr + "\n");
                }

                jsonStr = sb.toString();
                Log.i("custom_check", "The values received in the store part are as follows:");
                Log.i("custom_check", jsonStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the reader whether or not reading succeeded; an error while closing is
                // only printed.
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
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

            // A null reply gets the same could-not-get-data toast as ForgotPassword.
            if (jsonStr != null) {
                try {
                    // Unparsable replies or missing keys throw JSONException, which is only
                    // printed, so neither a toast nor a field change happens.
                    JSONObject jsonObj = new JSONObject(jsonStr);


                    // On Success the message is toasted and the screen closes. Otherwise all three
                    // fields are cleared and the message shows in a toast and under the retype
                    // field.
                    if (jsonObj.getString("Status").equals("Success")) {

                        Toast.makeText(ChangePasswordActivity.this, jsonObj.getString("message"), Toast.LENGTH_LONG).show();
                        ChangePasswordActivity.this.finish();


                    } else {
                        Log.e("ServiceHandler", jsonObj.getString("message"));
                        Toast.makeText(ChangePasswordActivity.this, jsonObj.getString("message"), Toast.LENGTH_LONG).show();
                        oldEditText.setText("");
                        newEditText.setText("");
                        retypeEditText.setText("");
                        // The old and new labels are hidden, and the retype label is reused for
                        // the server's message whatever field it concerns.
                        errorOldTextView.setVisibility(View.INVISIBLE);

                        errorNewTextView.setVisibility(View.INVISIBLE);

                        errorRetypeTextView.setVisibility(View.VISIBLE);
                        errorRetypeTextView.setText(jsonObj.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                Toast.makeText(ChangePasswordActivity.this, "Couldn't get any data from the url", Toast.LENGTH_LONG).show();
            }

        }

    }
}
