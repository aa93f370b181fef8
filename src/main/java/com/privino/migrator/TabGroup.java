/*
 * Makes a set of TabItems act like radio buttons. A click marks the clicked item active and the
 * rest inactive, shows its label in the master label in place of the master image, and then
 * forwards the click to an optional listener. reset hides the label and clears every item.
 */
package com.privino.migrator;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.util.Vector;

class TabGroup implements View.OnClickListener{
    Vector<TabItem> mButtons=new Vector<TabItem>();
    TextView mMasterLabel;
    View mMasterLabelImage;
    View.OnClickListener mListener=null;
    TabGroup(TextView masterLabel,View masterLabelImage){
        mMasterLabel=masterLabel;
        mMasterLabelImage=masterLabelImage;
    }
    void addItem(TabItem db){
        mButtons.add(db);
        db.setOnClickListener(this);
    }
    @Override
    public void onClick(View v){
        mMasterLabel.setVisibility(View.VISIBLE);
        mMasterLabelImage.setVisibility(View.INVISIBLE);
        for(int i=0;i<mButtons.size();i++){
            TabItem db=mButtons.elementAt(i);
            boolean isClicked=db.getButton()==v;
            if(isClicked){
                // The rectangle is in the button's own coordinates, so this asks its parents to
                // scroll the whole button into view.
                Rect rc=new Rect(0,0,db.mButton.getWidth(),db.mButton.getHeight());
                db.mButton.requestRectangleOnScreen(rc,false);
                mMasterLabel.setText(db.mLabel);
                mMasterLabel.setBackgroundResource(R.color.meMedGray);
            }
            db.setClicked(isClicked);
        }
        // The listener runs after the states change, so it sees the new selection.
        if(mListener!=null){
            mListener.onClick(v);
        }
    }
    void reset(){
        mMasterLabel.setVisibility(View.INVISIBLE);
        mMasterLabelImage.setVisibility(View.VISIBLE);
        for(TabItem b:mButtons)
            b.setClicked(false);
    }
    void setClickListener(View.OnClickListener l){
        mListener=l;
    }
}
