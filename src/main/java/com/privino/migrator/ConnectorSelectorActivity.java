package com.privino.migrator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privino.connector.ConnectorActivity;

public class ConnectorSelectorActivity extends Activity implements View.OnClickListener {

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
    if (!ProUpgradeManager.getInstance().handleActivityResult(this,
                                     requestCode, resultCode, dataIntent)) {
      super.onActivityResult(requestCode, resultCode, dataIntent);
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.tlBuyPro) {
      ProUpgradeManager.getInstance().openPro(this, ConnectorSelectorActivity.class);
      finish();
    } else {
      Intent intent = new Intent(this, ConnectorActivity.class);
      // connection types: 4 Bluetooth, 2 Wi-Fi, 1 USB
      int connectionType;
      if (view.getId() == R.id.connectorBt) {
        connectionType = 4;
      } else if (view.getId() == R.id.connectorWifi) {
        connectionType = 2;
      } else {
        connectionType = 1;
      }
      intent.putExtra("connection_type", connectionType);
      startActivity(intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.con_main2);
    findViewById(R.id.connectorBt).setOnClickListener(this);
    findViewById(R.id.connectorWifi).setOnClickListener(this);
    findViewById(R.id.connectorUsb).setOnClickListener(this);
    findViewById(R.id.connectorTethering).setVisibility(View.GONE);
    View buyPro = findViewById(R.id.tlBuyPro);
    ProUpgradeManager.getInstance().setUpBilling(this);
    if (ProUpgradeManager.getInstance().isPro()) {
      buyPro.setVisibility(View.GONE);
    } else {
      buyPro.setOnClickListener(this);
    }
  }

}
