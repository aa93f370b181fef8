package com.privino.migrator;

import android.content.Intent;
import android.os.Bundle;

import com.privino.connector.MainActivityBase;

public class ConnectorActivity extends MainActivityBase
{
    IConHelper conHelper;
    int mType;

    void initControls()
    {
        initBaseControls();
    }

    public static final String CONNECTION_TYPE="connection_type";
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        mType=intent.getIntExtra(CONNECTION_TYPE, 1);
        // connection type: 2 = wifi, 4 = bluetooth, otherwise adb
        switch(mType){
        case 2:
            conHelper=new WifiHelper();
            break;
        case 4:
            conHelper=new BtHelper();
            break;
        default:
            conHelper=new AdbHelper();
            break;
        }
        conHelper.onCreate(this);
        initControls();
        setWorkStatus(0, 0,0,mType,"", "", "");
        doBindService();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        conHelper.onPause(this);
        sendMessageToService(5, 1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onBound(){
        restartConnection();
        sendMessageToService(5, mType);
    }
    
    @Override
    protected void setWorkStatus(int status, int cur, int max, int allowedConnection, String authorizedName,String userMessage, String userName){
        conHelper.onSetWorkStatus(this, status);
        super.setWorkStatus(status, cur, max,allowedConnection, authorizedName,userMessage, userName);
    }
}
