package com.privino.migrator;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import java.util.Vector;

class DButtonsGroup implements View.OnClickListener{
    Vector<DButton> mButtons=new Vector<DButton>();
    TextView mMasterLabel;
    View mMasterLabelImage;
    View.OnClickListener mListener=null;
    DButtonsGroup(TextView masterLabel,View masterLabelImage){
        mMasterLabel=masterLabel;
        mMasterLabelImage=masterLabelImage;
    }
    void add(DButton db){
        mButtons.add(db);
        db.setOnClickListener(this);
    }
    @Override
    public void onClick(View v){
        mMasterLabel.setVisibility(View.VISIBLE);
        mMasterLabelImage.setVisibility(View.INVISIBLE);
        for(int i=0;i<mButtons.size();i++){
            DButton db=mButtons.elementAt(i);
            boolean isClicked=db.getButton()==v;
            if(isClicked){
                Rect rc=new Rect(0,0,db.mButton.getWidth(),db.mButton.getHeight());
                db.mButton.requestRectangleOnScreen(rc,false);
                mMasterLabel.setText(db.mLabel);
                mMasterLabel.setBackgroundResource(R.color.meMedGray);
            }
            db.setClicked(isClicked);
        }
        if(mListener!=null){
            mListener.onClick(v);
        }
    }
    void reset(){
        mMasterLabel.setVisibility(View.INVISIBLE);
        mMasterLabelImage.setVisibility(View.VISIBLE);
        for(DButton b:mButtons)
            b.setClicked(false);
    }
    void setOnClickListener(View.OnClickListener l){
        mListener=l;
    }
}
