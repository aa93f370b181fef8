/*
 * Gathers the device's accounts and writes them into SSE response trees, one child per entry.
 * Labels and icons come from the AccountManager authenticator descriptions, with icons as Base64
 * PNG. Upload and visibility flags come from the sync adapter types, and accounts that hold data
 * come from the contacts provider tables. getAccounts reads an optional authority from the input
 * and calls getSystemAccounts, which first reads the contacts settings table and then adds
 * AccountManager accounts not yet present. getUsedContactsAccounts instead derives accounts from
 * non-deleted raw contacts.
 */
package com.privino.connector.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.privino.connector.R;

import java.io.ByteArrayOutputStream;

public class Accounts
{
    /**
     * Raw contacts table read by getUsedContactsAccounts; each row names the account that owns one
     * contact.
     */
    private static final String URI_RAWCONTACTS         = "content://com.android.contacts/raw_contacts";

    private static final String COLUMN_ACCOUNT_NAME     = "account_name";
    private static final String COLUMN_ACCOUNT_TYPE     = "account_type";
    /**
     * getColumnIndex returns -1 when a column is absent. The dataset is then taken as "", which
     * also permits uploading.
     */
    private static final String COLUMN_ACCOUNT_DATA_SET = "data_set";

    /**
     * Writes one child per authenticator with three strings: type, label and Base64 PNG icon,
     * using "" when there is no label or icon. When input has a second element, only that account
     * type is written, and an unknown type yields no children.
     */
    static void getAuthenticatorTypes( SSE input, SSE response, Context context )
    {
        AccountManager am = AccountManager.get( context );

        AuthenticatorDescription[] accountTypes = am.getAuthenticatorTypes();

        PackageManager m = context.getPackageManager();

        int argCount = input.size();
        String reqAccountType = null;
        // Only element 1 of input is read. With a size of 1 or less, every authenticator type is
        // listed.
        if( argCount > 1 )
            reqAccountType = input.get( 1 ).value;

        for( AuthenticatorDescription accountType : accountTypes )
        {
            if( reqAccountType != null && !reqAccountType.equals( accountType.type ) )
                continue;

            SSE accountTypeSSE = response.newChild();

            accountTypeSSE.addString( accountType.type );

            CharSequence label = null;
            // A labelId of 0 means there is no resource. getText can still return null, for
            // example if the package's resources cannot be loaded, so label falls back to "".
            if( 0 != accountType.labelId )
                label = m.getText( accountType.packageName, accountType.labelId, null );
            if( null == label )
                label = "";
            accountTypeSSE.addString( label.toString() );

            String iconStr = "";
            Drawable drawable = null;
            if( 0 != accountType.iconId )
                drawable = m.getDrawable( accountType.packageName, accountType.iconId, null );
            if( null != drawable )
            {
                Bitmap icon = AndroidCompat.toBitmap( drawable );

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect.
                icon.compress( Bitmap.CompressFormat.PNG, 0/*ignored*/, stream );
                iconStr = Base64Codec.encode( stream.toByteArray() );
            }
            accountTypeSSE.addString( iconStr );
        }
    }

    /**
     * Writes one child per sync adapter: account type, authority, then 1 or 0 for user-visible and
     * for supports-uploading.
     */
    static void getSyncAdapterTypes( SSE response,Context context )
    {
        SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();

        for( SyncAdapterType sync : syncs )
        {
            SSE syncSSE = response.newChild();

            syncSSE.addString( sync.accountType );
            syncSSE.addString( sync.authority );
            syncSSE.addInt( sync.isUserVisible() ? 1 : 0 );
            syncSSE.addInt( sync.supportsUploading() ? 1 : 0 );
        }
    }

    /**
     * Writes name and type for each account in the order AccountManager returns them.
     */
    static void getRawAccounts( SSE response, Context context )
    {
        AccountManager am = AccountManager.get( context );

        Account[] accounts = am.getAccounts();

        for( Account acc : accounts )
        {
            SSE accSSE = response.newChild();

            accSSE.addString( acc.name );
            accSSE.addString( acc.type );
        }
    }

    /**
     * Builds the account list in two passes. The first pass reads contacts settings rows and runs
     * only for the contacts authority. The second adds AccountManager accounts that are syncable
     * for the authority and not already present. Because settings entries are added first, the
     * duplicate check in the second pass keeps them, along with their dataset and phone or SIM
     * labels.
     */
    public static MigAccounts getSystemAccounts( Context context, String reqAuthority )
    {
        AccountManager am = AccountManager.get( context );

        AuthenticatorDescription[] accountTypes = am.getAuthenticatorTypes();

        PackageManager m = context.getPackageManager();

        SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();

        MigAccounts accounts = new MigAccounts();

        {
            //look in content://com.android.contacts/settings

            ContentResolver cr = context.getContentResolver();

            // For any other authority, including "", the settings table is skipped and only the
            // AccountManager pass runs.
            if( "com.android.contacts".equals( reqAuthority ) )
            {
                Cursor cur = cr.query( ContactsContract.Settings.CONTENT_URI, new String[]
                            {
                            }, "",null,"" );

                int accnamecol = cur.getColumnIndex( ContactsContract.Settings.ACCOUNT_NAME );
                int acctypecol = cur.getColumnIndex( ContactsContract.Settings.ACCOUNT_TYPE );
                int accdscol = cur.getColumnIndex( ContactsContract.Settings.DATA_SET );

                if( cur.moveToFirst() )
                {
                    do
                    {
                        String accname = cur.getString( accnamecol );
                        String acctype = cur.getString( acctypecol );
                        if( acctype == null )
                            acctype = "";

                        // Inside do-while, continue jumps to the moveToNext() condition, so
                        // skipped rows still advance the cursor.
                        if( acctype.endsWith( ".my_profile" ) )
                            continue; //this is device profile, we have no sync accounts

                        String accds = accdscol == -1 ? "" : cur.getString( accdscol );
                        String accname_ui;
                        // Local phone and SIM stores get localized labels instead of their stored
                        // name. A type ending ".sim2" does not end with ".sim", so it reaches the
                        // SIM2 branch, not the SIM one.
                        if( acctype.endsWith( ".phone" ) || acctype.equals( "com.htc.android.pcsc" ) )
                            accname_ui = context.getString( R.string.con_account_PhoneMemory ); //why .phone\com.android.contact account has null name?
                        else if( acctype.endsWith( ".sim" ) )
                            accname_ui = context.getString( R.string.con_account_SIM );
                        else if( acctype.endsWith( ".sim2" ) )
                            accname_ui = context.getString( R.string.con_account_SIM2 );
                        else
                            accname_ui = accname;


                        boolean supportsUploading = false;
                        boolean userVisible = true; //HTC accounts are invisible in getSyncAdapterTypes. But we can sync them as they are in settings.

                        String accicon = ""; //empty icon - resource detection fault

                        // Starting rule: a row can be uploaded to when it has no data set. The
                        // adapter lookup below may change this.
                        if( ( accds == null || accds.length() == 0 ) && !acctype.endsWith( ".my_profile" ) )
                            supportsUploading = true;
                        // For SIM stores, a SIM that is not READY switches off uploading. Any
                        // exception from the telephony query drops the row entirely.
                        if( acctype.endsWith( ".sim" ) || acctype.endsWith( ".simcard" ) )
                        {
                            try
                            {
                                TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                                if( tMgr.getSimState()!=TelephonyManager.SIM_STATE_READY )
                                    supportsUploading = false;//if SIM not present - it does not supports uploading
                            }
                            catch( Exception e )
                            {
                                continue; //SIM not operational - do not show it
                            }
                        }

                        // A matching authenticator replaces the label and supplies the icon. The
                        // loop does not break, so if several descriptions match, the last one
                        // wins.
                        for( AuthenticatorDescription accountType : accountTypes )
                        {
                            if( accountType.labelId != 0 && accountType.type.equals( acctype ) )
                            {
                                CharSequence text = m.getText( accountType.packageName, accountType.labelId, null );
                                if( text != null )
                                    accname_ui = text.toString(); //do such accounts support uploading? If it shown in other apps, possibly yes

                                Drawable drawable = null;
                                if( 0 != accountType.iconId )
                                    drawable = m.getDrawable( accountType.packageName, accountType.iconId, null );
                                if( null != drawable )
                                {
                                    Bitmap icon = AndroidCompat.toBitmap( drawable );

                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    icon.compress( Bitmap.CompressFormat.PNG, 0/*ignored*/, stream );
                                    accicon = Base64Codec.encode( stream.toByteArray() );
                                }
                            }
                        }

                        boolean hasSyncAdapter = false;
                        String authority = reqAuthority;

                        // The first adapter with this account type and the requested authority
                        // overrides the defaults. Uploading then needs adapter support and an
                        // empty dataset.
                        for( SyncAdapterType sync : syncs )
                        {
                            if( !sync.accountType.equals( acctype ) )
                                continue;
                            if( !sync.authority.equals( reqAuthority ) )
                                continue;

                            supportsUploading = sync.supportsUploading() && ( accds == null || accds.length() == 0 );
                            // The ternary binds looser than ||, so this is simply isUserVisible()
                            // || type ends with ".localcontacts". That forces local contact stores
                            // to be visible even when their adapter is hidden.
                            userVisible = sync.isUserVisible()|| acctype.endsWith( ".localcontacts" ) ? true : false;
                            authority = sync.authority;

                            // Local contact stores are reported as having no sync adapter even
                            // when one matched.
                            hasSyncAdapter = !acctype.endsWith( ".localcontacts" );

                            break;
                        }

                        MigAccount accinfo = new MigAccount();

                        accinfo.name = accname;
                        accinfo.type = acctype;
                        accinfo.label = accname_ui;
                        accinfo.authority = authority;
                        accinfo.dataset = accds == null ? "" : accds;
                        accinfo.supportsUploading = supportsUploading ? 1 : 0;
                        accinfo.userVisible = userVisible ? 1 : 0;
                        accinfo.icon = accicon;
                        accinfo.hasSyncAdapter = hasSyncAdapter ? 1 : 0;

                        // Settings rows are added here without a duplicate check.
                        accounts.addAccount( accinfo );

                    } while( cur.moveToNext() );
                }
                // The cursor is closed only after a normal pass; an exception in the loop skips
                // this.
                cur.close();
            }
        }

        // Synchronous method
        Account[] m_accounts = am.getAccounts();

        // Second pass. reqAuthority must be non-null, and getAccounts passes "" when none is
        // requested. With an authority longer than one character, accounts whose getIsSyncable is
        // 0 (not syncable) or negative (unknown) are skipped.
        for( Account account : m_accounts )
        {
            //for get only real accounts we expected
            if( reqAuthority.length() > 1 && ContentResolver.getIsSyncable( account, reqAuthority ) < 1 )
                continue;

            String label = "";
            String iconStr = "";

            // Same label and icon lookup as the first pass, with the last match winning. Both stay
            // "" when no authenticator matches.
            for( AuthenticatorDescription accountType : accountTypes )
            {
                if( accountType.labelId != 0 && accountType.type.equals( account.type ) )
                {
                    CharSequence text = m.getText( accountType.packageName, accountType.labelId, null );
                    if( text != null )
                        label = text.toString();

                    Drawable drawable = null;
                    if( 0 != accountType.iconId )
                        drawable = m.getDrawable( accountType.packageName, accountType.iconId, null );
                    if( null != drawable )
                    {
                        Bitmap icon = AndroidCompat.toBitmap( drawable );

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        icon.compress( Bitmap.CompressFormat.PNG, 0/*ignored*/, stream );
                        iconStr = Base64Codec.encode( stream.toByteArray() );
                    }
                }
            }

            // Unlike the settings pass, an account without a matching adapter is reported as
            // neither visible nor uploadable.
            boolean supportsUploading = false;
            boolean userVisible = false;
            boolean hasSyncAdapter = false;
            String authority = reqAuthority;

            for( SyncAdapterType sync : syncs )
            {
                if( !sync.accountType.equals( account.type ) )
                        continue;
                // With an empty reqAuthority, the first adapter of this account type for any
                // authority is taken, and its authority is reported.
                if( reqAuthority.length() != 0 && !sync.authority.equals( reqAuthority ) )
                        continue;

                // Non-short-circuit & on booleans: uploading counts only for adapters that are
                // also user-visible.
                supportsUploading = sync.supportsUploading() & sync.isUserVisible();
                userVisible = sync.isUserVisible();

                authority = sync.authority;

                hasSyncAdapter = !account.type.endsWith( ".localcontacts" );

                break;
            }

            // Entries are keyed by name and type joined with ":". An account already added by the
            // settings pass is skipped, and the label and icon computed above are discarded.
            if( accounts.findAccount( account.name + ":" + account.type ) != null )
                continue; //this account already added

            MigAccount acc = new MigAccount();

            acc.name = account.name;
            acc.type = account.type;
            acc.dataset = "";
            acc.authority = authority;
            acc.label = label;
            acc.supportsUploading = supportsUploading ? 1 : 0;
            acc.userVisible = userVisible ? 1 : 0;
            acc.icon = iconStr;
            acc.hasSyncAdapter = hasSyncAdapter ? 1 : 0;

            accounts.addAccount( acc );
        }

        return accounts;
    }

    /**
     * Lists each distinct account that owns at least one non-deleted raw contact. Per row it
     * applies the same labelling, SIM and authenticator rules as the settings pass in
     * getSystemAccounts, but the authority is always the contacts provider. A missing or empty
     * cursor gives an empty list.
     */
    public static MigAccounts getUsedContactsAccounts( Context context )
    {
        MigAccounts accounts = new MigAccounts();

        AccountManager am = AccountManager.get( context );

        AuthenticatorDescription[] accountTypes = am.getAuthenticatorTypes();

        PackageManager m = context.getPackageManager();

        SyncAdapterType[] syncs = ContentResolver.getSyncAdapterTypes();
            {

            ContentResolver cr = context.getContentResolver();

            final String URI_ACCOUNTS = URI_RAWCONTACTS;

            // The selection keeps only rows whose deleted column is 0, so contacts marked for
            // deletion do not count toward an account.
            Cursor cur = cr.query( Uri.parse( URI_ACCOUNTS ),new String[]
                            {
                            },
                            "deleted=?", new String[]
                            {
                                "0"
                            }, "" );

            // A null or empty cursor yields an empty list.
            if( cur != null && cur.moveToFirst() )
            {
                int accnamecol = cur.getColumnIndex( COLUMN_ACCOUNT_NAME );
                int acctypecol = cur.getColumnIndex( COLUMN_ACCOUNT_TYPE );
                int accdscol = cur.getColumnIndex( COLUMN_ACCOUNT_DATA_SET );

                try
                {
                    do
                    {
                        String accname = cur.getString( accnamecol );
                        String acctype = cur.getString( acctypecol );
                        if( acctype == null )
                            acctype = "";

                        // continue inside the do-while still runs moveToNext(), so skipped rows
                        // advance the cursor.
                        if( acctype.endsWith( ".my_profile" ) )
                                continue; //this is device profile, we have no sync accounts

                        String accds = accdscol == -1 ? "" : cur.getString( accdscol );
                        String accname_ui;
                        if( acctype.endsWith( ".phone" ) || acctype.equals( "com.htc.android.pcsc" ) )
                                accname_ui = context.getString( R.string.con_account_PhoneMemory ); //why .phone\com.android.contact account has null name?
                        else if( acctype.endsWith( ".sim" ) )
                                accname_ui = context.getString( R.string.con_account_SIM );
                        else if( acctype.endsWith( ".sim2" ) )
                                accname_ui = context.getString( R.string.con_account_SIM2 );
                        else
                                accname_ui = accname;


                        boolean supportsUploading = false;
                        boolean userVisible = true; //HTC accounts are invisible in getSyncAdapterTypes. But we can sync them as they are in settings.

                        String accicon = ""; //empty icon - resource detection fault

                        if( ( accds == null || accds.length() == 0 ) && !acctype.endsWith( ".my_profile" ) )
                               supportsUploading = true;
                        if( acctype.endsWith( ".sim" ) || acctype.endsWith( ".simcard" ) )
                        {
                            try
                            {
                                TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

                                if( tMgr.getSimState()!=TelephonyManager.SIM_STATE_READY )
                                        supportsUploading = false;//if SIM not present - it does not supports uploading
                            }
                            catch( Exception e )
                            {
                                // A SIM whose telephony query throws is left out of the list.
                                continue; //SIM not operational - do not show it
                            }
                        }

                        for( AuthenticatorDescription accountType : accountTypes )
                        {
                            if( accountType.labelId != 0 && accountType.type.equals( acctype ) )
                            {
                                CharSequence text = m.getText( accountType.packageName, accountType.labelId, null );
                                if( text != null )
                                    accname_ui = text.toString(); //do such accounts support uploading? If it shown in other apps, possibly yes

                                Drawable drawable = null;
                                if( 0 != accountType.iconId )
                                        drawable = m.getDrawable( accountType.packageName, accountType.iconId, null );
                                if( null != drawable )
                                {
                                    Bitmap icon = AndroidCompat.toBitmap( drawable );

                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    icon.compress( Bitmap.CompressFormat.PNG, 0/*ignored*/, stream );
                                    accicon = Base64Codec.encode( stream.toByteArray() );
                                }
                            }
                        }

                        boolean hasSyncAdapter = false;
                        String authority = "com.android.contacts";

                        for( SyncAdapterType sync : syncs )
                        {
                            if( !sync.accountType.equals( acctype ) )
                                        continue;
                            if( !sync.authority.equals( authority ) )
                                        continue;
                            // Any matching adapter sets hasSyncAdapter here, including for
                            // ".localcontacts" types, which getSystemAccounts treats differently.
                            // Uploading also requires the adapter to be user-visible.
                            hasSyncAdapter = true;

                            supportsUploading = sync.supportsUploading() && sync.isUserVisible() && ( accds == null || accds.length() == 0 );
                            userVisible = sync.isUserVisible();

                            break;
                        }

                        MigAccount accinfo = new MigAccount();

                        accinfo.name = accname;
                        accinfo.type = acctype;
                        accinfo.label = accname_ui;
                        accinfo.authority = authority;
                        accinfo.dataset = accds == null ? "" : accds;
                        accinfo.supportsUploading = supportsUploading ? 1 : 0;
                        accinfo.userVisible = userVisible ? 1 : 0;
                        accinfo.icon = accicon;
                        accinfo.hasSyncAdapter = hasSyncAdapter ? 1 : 0;

                        // Raw contacts repeat their account once per contact, so 300 contacts in
                        // one account give a single entry. Later rows for that account still do
                        // the label and icon work before being dropped.
                        if( accounts.findAccount( accinfo.getId() ) == null )
                        {
                            accounts.addAccount( accinfo );
                        }
                    } while( cur.moveToNext() );

                    // If any row throws, the catch closes the cursor and the accounts collected so
                    // far are returned; the exception is not passed on.
                    cur.close();
                }
                catch( Exception e )
                {
                    if( cur != null )
					{
                        cur.close();
                    }
                }
            }
            else if( cur != null )
                cur.close();
            }

        return accounts;
    }

    /**
     * Element 1 of input, if present, is the authority. Otherwise "" is used, which skips the
     * settings pass and disables the syncable filter in getSystemAccounts.
     */
    static void getAccounts( SSE input, SSE response, Context context )
    {
        int argCount = input.size();
        String reqAuthority = "";
        if( argCount > 1 )
            reqAuthority = input.get( 1 ).value;

        MigAccounts accounts = getSystemAccounts( context, reqAuthority );

        // When nothing is found, one phone-memory entry with empty name, type and authority is
        // returned so the caller always gets at least one target. Its dataset and icon are not set
        // here.
        if( accounts.isEmpty() )
        {
            MigAccount acc = new MigAccount();

            acc.authority = "";//This data is only for CONTACTS
            acc.name = "";
            acc.type = "";
            acc.label = context.getString(R.string.con_account_PhoneMemory);
            acc.userVisible = 1;
            acc.supportsUploading = 1;
            acc.hasSyncAdapter = 0;

            accounts.addAccount( acc );
        }

        // Each child holds nine fields in this fixed order; reordering them changes what the
        // receiver reads at each position.
        for( MigAccount acc : accounts )
        {
            SSE accSSE = response.newChild();

            accSSE.addString( acc.name );
            accSSE.addString( acc.label );
            accSSE.addString( acc.type );
            accSSE.addString( acc.authority );
            accSSE.addInt( acc.supportsUploading );
            accSSE.addInt( acc.userVisible );
            accSSE.addString( acc.dataset );
            accSSE.addString( acc.icon );
            accSSE.addInt( acc.hasSyncAdapter );
        }
    }
}
