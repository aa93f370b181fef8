/*
 * Pairs a view with its label and active flag for TabGroup. The background swaps between the
 * active and inactive circle drawables as the flag changes.
 */
package com.privino.migrator;

import android.view.View;

class TabItem
{
    View mButton;
    boolean mIsClicked;
    String mLabel;
    public TabItem(View v,String label){
        mButton=v;
        mIsClicked=false;
        mLabel=label;
    }
    void setOnClickListener(View.OnClickListener l){
         mButton.setOnClickListener(l);
    }
    /**
     * @return the mButton
     */
    View getButton(){
        return mButton;
    }
    /**
     * @param isClicked the mIsClicked to set
     */
    void setClicked(boolean isClicked) {
        // The drawable is reloaded only on a real change, so repeated calls with the same state do
        // nothing.
        if(mIsClicked!=isClicked){
            mIsClicked=isClicked;
            mButton.setBackgroundDrawable(mButton.getResources().getDrawable(mIsClicked?R.drawable.mecircle_active:R.drawable.mecircle_inactive));
        }
    }
}
