/*
 * Base screen with one text view and two buttons, both wired to this fragment as click listener;
 * each subclass supplies onClick and fills in the text and labels. The fragment is retained, while
 * its views are looked up again in every onCreateView, so the fields always point at the current
 * layout.
 */
package com.privino.migrator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public  abstract class DownloadAddReplaceFragment extends Fragment implements OnClickListener {
  TextView textView;
  Button firstButton, secondButton;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
  Bundle savedInstanceState){
      View view = inflater.inflate(
              R.layout.download_add_replace, container, false);
      
      textView = (TextView) view.findViewById(R.id.text);
      
      firstButton = (Button)view.findViewById(R.id.button1);
      secondButton = (Button)view.findViewById(R.id.button2);
      
      firstButton.setOnClickListener(this);
      secondButton.setOnClickListener(this);
      return view;
  }
  

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // retain this fragment
      setRetainInstance(true);                
  }
}
