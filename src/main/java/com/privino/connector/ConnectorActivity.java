/*
 * Hosts one connection screen whose transport is chosen from the launching intent's
 * CONNECTION_TYPE extra, and hands layout and lifecycle work to a ConnectorPage. onCreate picks
 * the page, lets it show its layout, initializes the base controls, posts a zero work status and
 * binds the service. onBound then restarts the connection and sends the type to the service. Every
 * status update reaches the page and the progress bar before the base class, and
 * onAuthorizationResult passes the user's accept or decline decision to setAuthorized.
 */
package com.privino.connector;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class ConnectorActivity extends MainActivityBase implements AuthorizationListener
{
    ConnectorPage conHelper;
    int mType;
    TextView hintView;
    TextView hintLinkView;
    TextView userMessageView;
    MeProgress progressView;

    void initControls()
    {
        initBaseControls();
    }

    /** Looks up the views of the page's layout; the page calls it right after setContentView. */
    void bindViews()
    {
        hintView = (TextView) findViewById(R.id.hintText);
        hintLinkView = (TextView) findViewById(R.id.hintLink);
        hintLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        userMessageView = (TextView) findViewById(R.id.MainTextViewStatus);
        progressView = (MeProgress) findViewById(R.id.meProgress);
    }

    void requestStart()
    {
        startBluetooth();
    }

    void requestStop()
    {
        stopConnection();
    }

    public static final String CONNECTION_TYPE="connection_type";
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // A missing extra yields 1, which matches neither case below and so selects the ADB page.
        mType=intent.getIntExtra(CONNECTION_TYPE, 1);
        // connection type: 2 = wifi, 4 = bluetooth, otherwise adb
        switch(mType){
        case 2:
            conHelper=new WifiPage();
            break;
        case 4:
            conHelper=new BluetoothPage();
            break;
        default:
            conHelper=new AdbPage(AdbSettings.create());
            break;
        }
        // showLayout runs before the first setWorkStatus so the page's views, and progressView
        // through bindViews, can exist when a status is first drawn.
        conHelper.showLayout(this);
        initControls();
        setWorkStatus(0, 0,0,mType,"", "", "");
        doBindService();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pausing stops the page and sends code 5 with value 1 to the service; onBound later sends
        // the same code with mType.
        conHelper.onStop(this);
        sendMessageToService(5, 1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        conHelper.onStart(this);
    }

    @Override
    protected void onBound(){
        restartConnection();
        sendMessageToService(5, mType);
    }
    
    @Override
    protected void setWorkStatus(int status, int cur, int max, int allowedConnection, String authorizedName,String userMessage, String userName){
        // The page sees each status before the base class handles it.
        conHelper.updateState(this, status);
        // The percentage is computed in long so that cur*100 cannot overflow int: cur=3 and max=4
        // give 75, and a max of 0 or less shows 0. progressView stays null until bindViews runs.
        if(progressView!=null)
            progressView.setPercent(max>0 ? (int)(cur*100L/max) : 0);
        super.setWorkStatus(status, cur, max,allowedConnection, authorizedName,userMessage, userName);
    }

    /** A PC's PIN request is answered through PinDialog, the rest as the base class does. */
    @Override
    void processMessage(ConnectorMessage cm)
    {
        if(cm.mCode==3)
            runOnUiThread(new PinDialog(this, this, cm.mUserMessage, cm.mAuthorizedName));
        else
            super.processMessage(cm);
    }

    @Override
    public void onAuthorizationResult(boolean accepted)
    {
        setAuthorized(accepted);
    }
}
