/*
 * Lets the user apply a redemption code by typing a code and an email address into a dialog, then
 * asks a web service whether the code is valid. redemptionCode refuses if the stored subscribe
 * status is already 3600. Otherwise it checks for Internet access, wakes the server and shows the
 * dialog. The OK button passes the trimmed text to runRequest, which builds a GET URL and runs a
 * wsConfirmredeemcode task from a new thread. A SUCCESS reply whose last field decodes to an
 * MM/dd/yyyy date stores status 3600 through cSubscribe. Failures retry the same URL after 250 ms
 * until the shared attempt counter reaches its maximum, and then a message box reports the error.
 */
package com.zenvavan.scantoweb.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvavan.scantoweb.MainActivity;
import com.zenvavan.scantoweb.R;
import com.zenvavan.scantoweb.data.cloud.ProcessCommands;
import com.zenvavan.scantoweb.data.cloud.wakeupServer;
import com.zenvavan.scantoweb.data.secure.cSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Keeps the activity for resources, dialogs and message boxes; the attempt counter belongs to the
 * instance, so every task this object starts adds to the same count.
 */
public class scantowebRedemptionCode {

    final static String logtag = "STW-scantowebRedemptionCode";
    /**
     * Static, so the most recent constructor call sets it; the inner task reads it to decide
     * whether URLs and server replies are logged.
     */
    static boolean bDisplayLog;

    MainActivity mContext;

    public scantowebRedemptionCode(MainActivity context)
    {
        mContext = context;
        bDisplayLog = mContext.getResources().getBoolean(R.bool.displaylog);
    }

    public void redemptionCode()
    {
        // 3600 is the value this class stores after a successful redemption, so seeing it means a
        // code was already applied; the stored status is cast to int before the comparison.
        if((int)cSubscribe.subscribeStatus(mContext) == 3600) {
            mContext.mainmessageBox(5, "This device already has a valid redemption code applied.");
            return;
        }

        // Check for Internet connection, then wake up the server
        if (!(new ProcessCommands(mContext)).checkInternet()
        )
        {
            String s  = "<big><b>No Internet connection</b></big><br />Please confirm this device can access <a href='https://appmaker.example'>https://appmaker.example</a>";
            mContext.mainmessageBox(6,s);

            return;
        }
        else
        {
            try {
                // An interruption while the server is woken is rethrown unchecked, so the dialog
                // is never shown in that case.
                new wakeupServer(mContext, 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        AlertDialog.Builder alert=new AlertDialog.Builder(mContext);
        alert.setTitle("Scan to Web");
        alert.setMessage("Please enter a valid redemption code.");
        final EditText codeInput=new EditText(mContext);
        codeInput.setHint("Redemption code");

        final EditText emailInput=new EditText(mContext);
        emailInput.setHint("Email address");
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);


        // A vertical LinearLayout is needed because the dialog takes a single custom view and both
        // inputs must appear under the message.
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(codeInput);
        layout.addView(emailInput);
        alert.setView(layout);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable YouEditTextValue = codeInput.getText();
                Editable youEditEmailTextValue = emailInput.getText();
                // An empty code closes the dialog with no request; an empty email is still sent,
                // as an empty e parameter.
                if(YouEditTextValue.length() == 0){
                    return;}
                // The trim happens after the length check, so a code of only spaces passes the
                // check and is sent as an empty v parameter.
                String s = YouEditTextValue.toString().trim();
                String e = youEditEmailTextValue.toString().trim();


                runRequest(s,e);
                return;
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

            }
        });
        alert.show();
    }

    /**
     * Code and email are URL-encoded as UTF-8 so characters such as spaces or & cannot break the
     * query; the base URL comes from the webserver resource and is joined by plain concatenation,
     * so it has to end with a slash.
     */
    private void runRequest(String value, String evalue) {
        Thread t = new Thread() {

            public void run() {
                try {
                    //sending url via get instead of post
                    String url = mContext.getResources().getString(R.string.webserver) + "scantoweb/v5/validateredemptioncode.ashx?v=" + URLEncoder.encode(value, "UTF-8") + "&e=" + URLEncoder.encode(evalue, "UTF-8");



                    new wsConfirmredeemcode(url,mContext).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Retry overload: reruns a fresh task with the URL already built, so the code and email are
     * not encoded a second time.
     */
    private void runRequest(String url) {
        Thread t = new Thread() {

            public void run() {
                try {


                    new wsConfirmredeemcode(url,mContext).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Lives on the outer class, so it counts failed results across every task this instance
     * starts. Nothing in this class resets it, so after ten failures a later failed request shows
     * the error message without retrying.
     */
    int STATUS_ATTEMPTS=0;
    /**
     * Does the network call in doInBackground and reports through VALID_STATUS and ERR_MESSAGE,
     * which onPostExecute reads. If the reply has no lines, VALID_STATUS stays 0, neither switch
     * case matches, and the user sees nothing.
     */
    private class wsConfirmredeemcode extends AsyncTask<Void, Void, Void> {
        String ERR_MESSAGE;

        int STATUS_ATTEMPTS_MAX = 10;
        String sURL;


        public static final int STATUS_INVALID = -1;
        public static final int STATUS_VALID = 1;
        int VALID_STATUS = 0;

        Context context;

        private wsConfirmredeemcode(String fullWebURL, Context appcontext) {
            this.sURL = fullWebURL;

            if(bDisplayLog) {
                Log.i(logtag, fullWebURL);
            }

            this.VALID_STATUS=0;
            this.context=appcontext;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("Starting download");
        }

        @Override
        protected Void doInBackground(Void... params) {


            try {
                if(bDisplayLog) {
                    Log.i(logtag, "====================== wsConfirmredeemcode.doInBackground: " + sURL);
                }

                URL url = new URL(sURL);
                URLConnection conn = url.openConnection();
                // Only the connect timeout is set, at 15 seconds; when it expires, the
                // SocketTimeoutException handler below runs.
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                conn.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String line;
                // Reading stops at the first line starting with SUCCESS:. Every earlier line marks
                // the result invalid, but a later SUCCESS line can still change that.
                while ((line = in.readLine()) != null) {

                    if (bDisplayLog) {
                        Log.i(logtag, "====================== wsConfirmredeemcode.doInBackground: RETURNED VALUE " + line);
                    }

                    String sresp;
                    if(line.startsWith("SUCCESS:"))
                    {

                        if(bDisplayLog) {Log.e("JSON", line);}

                        sresp = line.replace("SUCCESS:", "");
                        // The encoded date is whatever follows the last '|' of the whole line. If
                        // the line has no '|', lastIndexOf returns -1 and the entire line, prefix
                        // included, is decoded.
                        sresp = line.substring(line.lastIndexOf("|")+1);

                        // Decode the date: shift each char down by 1, every second char by 2
                        StringBuilder sb = new StringBuilder();
                        int rpos=0;
                        for(int i=0; i<sresp.length(); i++)
                        {
                            // Worked example: input characters '1' then '3' become '0' ('1' minus
                            // 1) then '1' ('3' minus 2).
                            sb.append(Character.toString((char) (sresp.charAt(i) - 1 - rpos)));
                            rpos++;
                            if(rpos==2)rpos=0;
                        }
                        if(bDisplayLog) {Log.e("JSON", sb.toString());}

                        // Validate the decoded date format
                        try {
                            // Only whether parsing succeeds matters; the Date is discarded.
                            // SimpleDateFormat.parse reads from the start of the text, so a string
                            // that merely begins with a valid date also counts.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                            dateFormat.parse(sb.toString());
                            if(bDisplayLog) {Log.e("JSON", "IS A DATE!");}

                            // Written to application-wide storage, so the activity's next status
                            // check and the subscribe screen both see 3600.
                            cSubscribe.setSubscribeStatus(3600.0,mContext.getApplicationContext());
                            VALID_STATUS=STATUS_VALID;

                        } catch (ParseException e) {


                            if(bDisplayLog) {Log.e("JSON", "NOT A VALID DATE... DO NOT PROVIDE A REDEMPTION AND WARN THE USER");}
                            VALID_STATUS = STATUS_INVALID;
                            e.printStackTrace();
                        }


                        break;
                    }
                    else
                    {

                        if(bDisplayLog) {Log.e("JSON", line);}
                        VALID_STATUS=STATUS_INVALID;


                    }
                }

                // Reached only when no exception was thrown, so after a clean read the final error
                // box carries no connection text.
                ERR_MESSAGE="";

            } catch (SocketTimeoutException e) {
                if(bDisplayLog) {Log.e(logtag, "ERR TO: " + e.toString());}
                ERR_MESSAGE = "Cannot connect to redemption server. Please try our website to ensure this device can reach it. <a href='https://appmaker.example'>appmaker.example</a>";
                VALID_STATUS = STATUS_INVALID;
            } catch (IOException e) {
                if(bDisplayLog) {Log.e(logtag, "ERR IO: " + e.toString());}
                ERR_MESSAGE = "Cannot connect to redemption server. Please try our website to ensure this device can reach it. <a href='https://appmaker.example'>appmaker.example</a>";
                VALID_STATUS = STATUS_INVALID;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            switch(VALID_STATUS)
            {

                case STATUS_VALID:
                {

                    mContext.mainmessageBox(4, "Your valid redemption code was applied.<br /><i><u>Please note, it is no longer available.</i></u>");

                }
                break;

                case STATUS_INVALID:
                {

                    // With a maximum of 10, failures one to nine schedule a retry and the tenth
                    // shows the error box.
                    STATUS_ATTEMPTS++;
                    if(STATUS_ATTEMPTS< STATUS_ATTEMPTS_MAX )
                    {
                        // new Handler() binds to the looper of the thread running onPostExecute.
                        // After 250 ms the retry goes through runRequest(String), on a new thread
                        // and a new task.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                runRequest(sURL);
                            }
                        }, 250);

                    }
                    else
                    {

                        // Shows the attempt count. ERR_MESSAGE is empty when the server answered
                        // but rejected the code, and holds the connection text when the last
                        // attempt could not reach the server.
                        mContext.mainmessageBox(3, "An error occurred or the redemption code is no longer valid.<br /><b>Please note, only one valid code per device is allowed.</b><br /><br />Server request attempts:"+STATUS_ATTEMPTS+ "<br /><br />"+ ERR_MESSAGE);
                    }
                }
                break;
            }



        }
    }


}
