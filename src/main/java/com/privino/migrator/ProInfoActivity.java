package com.privino.migrator;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class ProInfoActivity extends AboutActivity {

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
    if (!ProUpgradeManager.getInstance().handleActivityResult(this,
                                     requestCode, resultCode, dataIntent)) {
      super.onActivityResult(requestCode, resultCode, dataIntent);
    } else {
      finish();
    }
  }

  @Override
  public void onClick(View v) {
    Log.d("PA", "continue purchase");
    if (ProUpgradeManager.getInstance().purchase(this)) {
      v.setVisibility(View.INVISIBLE);
    } else {
      if (!ProUpgradeManager.getInstance().isPro()) {
        Toast.makeText(this, "Unable to buy pro version.", Toast.LENGTH_LONG).show();
      }
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    View next = findViewById(R.id.tlNext);
    if (next != null) {
      next.setVisibility(View.VISIBLE);
    }
  }

}
