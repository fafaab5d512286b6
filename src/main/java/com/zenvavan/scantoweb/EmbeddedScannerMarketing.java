/*
 * Full-screen dialog that shows an HTML message with scan, subscribe and email buttons, each of
 * which hands control back to the owning MainActivity. The caller sets sMessage and bHideScan
 * after construction and before show(), because onCreate reads both when the dialog is first
 * created.
 */
package com.zenvavan.scantoweb;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class EmbeddedScannerMarketing extends Dialog implements android.view.View.OnClickListener {
    public MainActivity activity;
    public Dialog dialog;
    public Button btnScan,btnEmail,btnSubscribe;
    public String sMessage;
    /**
     * When true, onCreate hides the scan button; scanCheck sets it once the scan limit has been
     * reached.
     */
    public boolean bHideScan;

    public EmbeddedScannerMarketing(MainActivity mainActivity) {
        super(mainActivity,R.style.full_screen_dialog);
        this.activity = mainActivity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.embedded_scanner_marketing);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        btnScan = findViewById(R.id.btn_scan);
        btnSubscribe = findViewById(R.id.btn_subscribe);
        btnEmail = findViewById(R.id.btnEmbeddedEmail);

        btnScan.setOnClickListener(this);
        btnSubscribe.setOnClickListener(this);
        btnEmail.setOnClickListener(this);

        // A null message becomes empty text, so Html.fromHtml always gets a string.
        if (TextUtils.isEmpty(sMessage)) {
            sMessage = "";
        }
        if (bHideScan) {
            btnScan.setVisibility(Button.GONE);
        }

        TextView txtInfo = findViewById(R.id.txtEmbeddedMessage);
        txtInfo.setText(Html.fromHtml(sMessage));

    }

    @Override
    public void onClick(View v) {
        // Scan dismisses before starting the scanner, while subscribe and email call MainActivity
        // first; any click, matched or not, ends with dismiss().
        switch (v.getId()) {
            case R.id.btn_scan:{
                dismiss();
                activity.dialogStartScanner();
                break;
            }
            case R.id.btn_subscribe: {
                activity.dialogSubscribe();
                dismiss();
                break;
            }
            case R.id.btnEmbeddedEmail:{
                activity.dialogEmailSales();
                dismiss();
                break;
            }
        }
        dismiss();
    }
}
