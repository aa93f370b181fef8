/*
 * Resolves a phone number to a contact through the contacts provider and keeps the result: display
 * name, contact id, a label for display and a circle-cropped photo. lookupNumber fills these
 * fields and the getters read them afterwards, so the getters only mean something after a lookup.
 * lookupConversation chooses the number from the conversation's first message.
 */
package com.privino.smsarchive.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

public class ContactLookup {
    String name;
    String label;
    long contactId;
    Bitmap photo;

    /**
     * Draws an opaque circle, then paints the bitmap with SRC_IN so that only pixels inside the
     * circle remain; the output keeps the input size. For a 100x60 bitmap the circle is centred at
     * (50,30) with radius 30, which leaves the corners transparent.
     */
    private Bitmap circleCrop(Bitmap bitmap) {
        int size = bitmap.getWidth();
        int size2 = bitmap.getHeight();
        int size3 = Math.min(size, size2);
        
        Bitmap output = Bitmap.createBitmap(size, size2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
      
        final int color = 0xff424242;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(size / 2, size2 / 2, size3 / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Any exception is caught and reported as false with an empty label and no photo. This covers
     * an empty message list, a missing contact or a contact with no numbers.
     */
    public boolean lookupConversation(ContentResolver resolver, Conversation conversation) {

        try {
            return lookupNumber(
                    resolver,
                    conversation.getMessages().get(0).getContact().getNumbers().get(0));
        } catch (Exception e) {
            this.label = "";
            this.photo = null;
            return false;
        }
    }

    /**
     * The label starts as the raw number, so a miss returns false with the number as the label. A
     * match changes it to the name plus the number, for example "Home (555)". Returns false when
     * the provider gives no cursor, rejects the URI or has no rows.
     */
    public boolean lookupNumber(ContentResolver resolver, String number) {
        this.label = number;
        photo = null;
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor;
        try {
            cursor = resolver.query(lookupUri, new String[] {
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                            ContactsContract.PhoneLookup.PHOTO_URI
            }, "", null, "");
            if (null == cursor) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        } else {
            // The columns follow the projection order: 0 is the id, 1 the display name, 2 the
            // thumbnail URI and 3 the full photo URI.
            this.contactId = cursor.getLong(0);
            this.name = cursor.getString(1);
            this.label = this.name + " (" + number + ")";
            String photo_uri_str = cursor.getString(3);
            if (photo_uri_str != null) {
                // Too short to be a usable photo URI, fall back to the thumbnail
                if (photo_uri_str.length() < 5) {
                    photo_uri_str = cursor.getString(2);
                }
                Uri lookupFullUri = Uri.parse(photo_uri_str);
                if (null != lookupFullUri) {
                    // An IOException while opening or reading the photo leaves photo null but
                    // still counts as a match. decodeStream gives null for data it cannot decode,
                    // and in that case the crop is skipped.
                    try (InputStream in = resolver.openAssetFileDescriptor(
                                        lookupFullUri, "r").createInputStream()) {
                        this.photo = BitmapFactory.decodeStream(in);
                        if(this.photo != null) {
                            this.photo = circleCrop(this.photo);
                        }
                    } catch (IOException e) {
                    }
                }
            }
            cursor.close();
            return true;
        }
    }

    public String getName() {
        return name;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public long getContactId() {
        return contactId;
    }

}
