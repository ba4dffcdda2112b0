/*
 * Shows and edits the current account's profile (nickname, birthday, gender and avatar), then
 * submits changes to the server. onCreate loads the locally saved profile, fills the views from
 * it, then starts a background request whose reply overwrites the nickname, birthday and gender,
 * saves them and refreshes the views. The shared accountInfo object is the single working copy:
 * the picker and listeners change it in place, and the apply button copies the nickname and gender
 * into it before submitAccountInfo serialises and posts it. The local profile is saved again only
 * when the server reply contains "success".
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.BitmapCache;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.io.InputStream;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

//提交到服务器
public class AccountInfoAct extends ImageChooserAct {

    /**
     * Key of the signed-in account, read from preferences in onCreate; stays "-1" when no account
     * is stored, and is also used to look up the auth token.
     */
    private String   accountId = "-1";
    /**
     * Working copy of the profile; every view and callback reads and writes this one instance, so
     * edits made before submitting live only here until saved.
     */
    private CommonUtils.Person accountInfo;
    private EditText nickNameEdit;
    private TextView bornText;
    private UIRadioGroup genderGroup;

    /**
     * Upper bound on the nickname's weighted length, where characters matched by the watcher's
     * pattern weigh half and all others weigh one.
     */
    private final int maxNameLength = 15;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_account_info );

        PreferenceStore store = PreferenceStore.getInstance();
        // Both the stored preference and the fallback use "-1", so a missing account still flows
        // through loadAccountInfo with that id.
        accountId = store.getString( "SETTING_KEY_CUR_ACCOUNT", "-1" );
        accountInfo = AccountMngAct.loadAccountInfo( accountId );

        // With no stored name, the account id doubles as name and nickname so the edit box is
        // never shown empty on first open.
        if( TextUtils.isEmpty( accountInfo.name ) ) {
            accountInfo.name = accountId;
            accountInfo.nickname = accountId;
        }

        // The views must exist before loadUserDetail starts, because its reply refreshes
        // nickNameEdit, bornText and genderGroup.
        initTitleBar();
        initViews();
        loadUserDetail( accountId, accountInfo.localId );
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK, whether reached by the back key, the back button or a
        // successful submit, so the caller cannot tell a save from a cancel by the result code.
        this.setResult( Activity.RESULT_OK );
        this.finish();
    }

    private void initTitleBar() {
        ImageView rightIcon = (ImageView) findViewById( R.id.rightIcon );
        rightIcon.setBackgroundDrawable( new ColorDrawable() );
        rightIcon.setImageDrawable( ThemeDrawables.createTintedResourceStateDrawable( this, R.drawable.ic_apply ) );
        ImageView leftIcon = (ImageView)findViewById( R.id.leftIcon );
        leftIcon.setImageDrawable( ThemeDrawables.createTintedResourceStateDrawable( this, R.drawable.ic_back ) );

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick( View view ) {
                switch( view.getId() ) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.AccountInfoAct.Back" );
                        Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Back" );
                        onBackPressed();
                        break;
                    case R.id.rightLayout:
                        // Only the nickname and gender are copied from the views here; birthday
                        // and avatar were already written into accountInfo when picked.
                        accountInfo.nickname = nickNameEdit.getText().toString();
                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.AccountInfoAct.Yes" );
                        Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Yes" );
                        UIRadioGroup radioGroup = (UIRadioGroup) findViewById( R.id.radioGroup );
                        // If neither radio button is checked, gender keeps its previous value
                        // instead of being cleared.
                        if( radioGroup.getCheckedRadioButtonId() == R.id.radioI ) {
                            accountInfo.gender = CommonUtils.Gender.MALE;
                        } else if( radioGroup.getCheckedRadioButtonId() == R.id.radioII ) {
                            accountInfo.gender = CommonUtils.Gender.FEMALE;
                        }

                        submitAccountInfo();
                        break;
                }
            }
        };

        findViewById( R.id.leftLayout ).setOnClickListener( listener );
        findViewById( R.id.rightLayout ).setOnClickListener( listener );

        TextView         caption = (TextView)findViewById( R.id.captionTitle );
        caption.setText( getResources().getString( R.string.account_info ) );
    }

    private void initViews() {
        TextView accountStr = (TextView)findViewById( R.id.accountStr );
        accountStr.setText( accountId );
        nickNameEdit = (EditText)findViewById(R.id.nickNameEdit);
        bornText = (TextView)findViewById( R.id.bornDesc );

        nickNameEdit.setText( accountInfo.nickname );
        // createdAt is the value shown and edited as the birthday on this screen.
        bornText.setText( CommonUtils.formatDateTime( this, accountInfo.createdAt ) );

        View bornLayout = findViewById( R.id.bornLayout );
        bornLayout.setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT ) );
        View changeLayout = findViewById( R.id.changeLayout );
        changeLayout.setBackgroundDrawable( ThemeDrawables.buildStateDrawable( ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT ) );

        genderGroup = (UIRadioGroup) findViewById( R.id.radioGroup );
        // Any gender other than MALE or FEMALE leaves both radio buttons unchecked.
        if( accountInfo.gender == CommonUtils.Gender.MALE ) {
            genderGroup.check( R.id.radioI );
        } else if( accountInfo.gender == CommonUtils.Gender.FEMALE ) {
            genderGroup.check( R.id.radioII );
        }

        // Only logs analytics; the chosen gender is read from the group when the apply button is
        // pressed, not stored here.
        genderGroup.setOnSelectionListener( new UIRadioGroup.OnSelectionListener() {
            @Override
            public void onSelected( int checkedId ) {
                if( checkedId == R.id.radioI ) {
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Male" );
                    Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Male" );

                } else {
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Female" );
                    Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Female" );

                }
            }
        } );

        nickNameEdit.addTextChangedListener( new TextWatcher() {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // The limit check works as ceil(matched/2 + 15 - length), i.e. 15 minus the
                // weighted length. For 10 unmatched plus 12 matched characters the weight is 10 +
                // 6 = 16, giving ceil(-1) = -1, which is rejected. For 15 unmatched plus 1 matched
                // the weight is 15.5, giving ceil(-0.5) = 0, which is still accepted.
                String tmp = nickNameEdit.getText().toString();
                // matched characters count as half a character towards the limit
                int result = (int) Math.ceil( ( tmp.length() - tmp.replaceAll( "[0-9a-zA-Z,.!-_]", "" ).length() ) / 2.0F + (float) maxNameLength - tmp.length() );

                // Setting the trimmed text fires this watcher again, so characters keep being cut
                // one per pass, and a toast is shown each time, until the weighted length fits.
                if( result < 0 ) {
                    // Always the last character is removed, not the one just typed, so pasting
                    // into the middle of the text trims its end.
                    tmp = tmp.substring( 0, tmp.length() - 1 );
                    nickNameEdit.setText( tmp );
                    Editable etext = nickNameEdit.getText();
                    // setText resets the cursor, so it is moved back to the end of the trimmed
                    // text.
                    Selection.setSelection( etext, etext.length() );

                    Toast.makeText( AccountInfoAct.this, getString( R.string.base_info_name_alter ), Toast.LENGTH_SHORT ).show();
                }

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void afterTextChanged( Editable s ) {

            }
        } );

        nickNameEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                if( hasFocus )
                {
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.AccountInfoAct.NicknameInput" );
                    Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_NicknameInput" );

                }


            }
        } );

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                switch( v.getId() ) {
                    case R.id.press_bg:
                        showIconPicker();
                        break;
                    case R.id.bornLayout:
                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.AccountInfoAct.Birthday.Pop" );
                        Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Birthday_Pop" );

                        // The picker starts at the current birthday; the string argument looks
                        // like the prefix for the picker's own statistics events.
                        AppDialogs.showDateTimePicker( AccountInfoAct.this, accountInfo.createdAt, "UI.Click.Select.AccountInfoAct.Birthday.Pop.", false, new UIPickerView.OnTimePickedListener() {

                            @Override
                            public void onTimePicked( long pickedTime ) {
                                bornText.setText( CommonUtils.formatDateTime( AccountInfoAct.this, pickedTime ) );
                                // The birthday only changes in memory here; it reaches the server
                                // and local store only through the apply button.
                                accountInfo.createdAt = pickedTime;
                            }
                        } );
                        break;
                    case R.id.changeLayout:
                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.AccountInfoAct.ChangePwd" );
                        Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_ChangePwd" );

                        Intent intent = new Intent( AccountInfoAct.this, ChangePwdAct.class );
                        startActivity( intent );
                        break;
                }
            }
        };

        findViewById( R.id.press_bg ).setOnClickListener( listener );
        bornLayout.setOnClickListener( listener );
        changeLayout.setOnClickListener( listener );

        // The avatar is taken from the cache when possible. On a miss or a recycled bitmap, it is
        // reloaded from file scaled with 100, cut to a bordered circle and cached under its path.
        // The early return skips the empty-avatar fallback below.
        if( accountInfo.avatarPath != null && !TextUtils.isEmpty( accountInfo.avatarPath ) ) {
            File f = new File( accountInfo.avatarPath );
            if( f.exists() ) {
                BitmapCache cache = AppMain.getInstance().getMemoryCache();
                Bitmap bitmap = cache.get( accountInfo.avatarPath );
                if( bitmap == null || bitmap.isRecycled() ) {
                    bitmap = ImageUtils.toCircleWithBorder( ImageUtils.loadScaledBitmap( accountInfo.avatarPath, 100, 1 ), true, 1, 50 );
                    cache.put( accountInfo.avatarPath, bitmap );
                }

                showIcon( bitmap );
                return;
            }
        }

        // Reached when there is no avatar path or the file is gone, which shows the placeholder
        // layout.
        showIcon( (Bitmap)null );
    }

    public void showIcon( Bitmap img ) {
        ImageView icon = (ImageView) findViewById( R.id.icon );
        View bindLayout = findViewById( R.id.bindLayout );

        // A null image shows the bind prompt and clears the icon; any real bitmap hides the
        // prompt.
        if( img != null ) {
            bindLayout.setVisibility( View.GONE );
        } else {
            bindLayout.setVisibility( View.VISIBLE );
            icon.setImageBitmap( null );
        }

        // The circular background is drawn from img in both cases, including null.
        AppDialogs.setCircleBackground( icon, img, 92 );
    }

    private void showIconPicker() {
        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.AccountInfoAct.Icon.Pop" );
        Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Icon_Pop" );

        boolean bHaveIcon = false;
        // The preview and delete options are offered only when the avatar file exists and decodes
        // to a bitmap with non-zero width and height.
        if( !TextUtils.isEmpty( accountInfo.avatarPath ) && ( new File( accountInfo.avatarPath ) ).exists() ) {
            Bitmap bmp = BitmapFactory.decodeFile( accountInfo.avatarPath );
            if( bmp != null && bmp.getWidth() != 0 && bmp.getHeight() != 0 )
                bHaveIcon = true;
        }

        // Holds the main and delete dialogs so the inner listeners, which are created before the
        // dialogs exist, can cancel them once shown.
        final Dialog[] dialogs = new Dialog[2];
        // The first group is the action list, which is longer when an icon exists; the second
        // group holds only cancel.
        int[][] items = new int[][] {
                bHaveIcon ?
                        new int[] { R.string.photo_preview, R.string.photo_take, R.string.photo_choose, R.string.photo_delete } :
                        new int[] { R.string.photo_take, R.string.photo_choose }, new int[] { R.string.cancel } };
        AdapterView.OnItemClickListener listener[] = new AdapterView.OnItemClickListener[] {
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                        TextView      text = (TextView) view;
                        // Choices are matched by their displayed text rather than position,
                        // because positions shift between the two- and four-item lists.
                        if( text.getText().toString().compareTo( getResources().getString( R.string.photo_take ) ) == 0 ) {
                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Icon.Pop.Take" );
                            Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Icon_Pop_Take" );

                            captureImageToCrop( new ImageChooserAct.ImageResultListener() {
                                @Override
                                public void onImageResult( Bitmap bitmap, String filename ) {
                                    showIcon( ImageUtils.loadScaledBitmap( filename, 200, 1 ) );
                                    // Taking or choosing a new photo sets the new path in memory
                                    // only; the old cached circle stays under the old key.
                                    accountInfo.avatarPath = filename;
                                }
                            } );
                        } else if( text.getText().toString().compareTo( getResources().getString( R.string.photo_choose ) ) == 0 ) {
                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Icon.Pop.Choose" );
                            Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Icon_Pop_Choose" );


                            pickImageToCrop( new ImageChooserAct.ImageResultListener() {
                                @Override
                                public void onImageResult( Bitmap bitmap, String filename ) {
                                    showIcon( ImageUtils.loadScaledBitmap( filename, 200, 1 ) );
                                    accountInfo.avatarPath = filename;
                                }
                            }, true );
                        } else if( text.getText().toString().compareTo( getResources().getString( R.string.photo_preview ) ) == 0 ) {
                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Icon.Pop.Preview" );
                            Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Icon_Pop_Preview" );


                            Intent intent = new Intent( AccountInfoAct.this, PhotoPreViewAct.class );
                            intent.putExtra( "imagePath", accountInfo.avatarPath );
                            startActivity( intent );
                            overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                        } else if( text.getText().toString().compareTo( getResources().getString( R.string.photo_delete ) ) == 0 ) {
                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Icon.Pop.Delete" );
                            Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Icon_Pop_Delete" );


                            int[][] delItems = new int[][] { { R.string.photo_delete }, { R.string.cancel } };
                            AdapterView.OnItemClickListener delListener[] = new AdapterView.OnItemClickListener[] {
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Icon.Pop.Del.Pop.Del" );
                                            try{
                                                // The path is cleared before cancelling the dialog.
                                                // Any exception from reloading with a null path is
                                                // swallowed, so the dialog still closes and the path
                                                // stays cleared.
                                                accountInfo.avatarPath = null;
                                                dialogs[1].cancel();

                                                showIcon( ImageUtils.loadScaledBitmap( accountInfo.avatarPath, 200, 1 ) );


                                            }catch (Exception e){

                                            }

                                        }
                                    },
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                                            AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Icon.Pop.Del.Pop.Cancel" );
                                            dialogs[1].cancel();
                                        }
                                    } };
                            // Opens a second confirm dialog; its first entry clears the avatar and
                            // the second only closes.
                            dialogs[1] = AppDialogs.showIosListDialog( AccountInfoAct.this, delItems, delListener );
                        }

                        // Runs for every choice, including delete, so the action list closes while
                        // the confirm dialog stays open.
                        dialogs[0].cancel();
                    }
                },

                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.Select.AccountInfoAct.Icon.Pop.Cancel" );
                        Analytics.onEvent( AccountInfoAct.this, "AccountInfoAct_Icon_Pop_Cancel" );

                        dialogs[0].cancel();
                    }
                } };

        // The listener array follows the item groups: the first listener handles the action list
        // and the second handles cancel.
        dialogs[0] = AppDialogs.showIosListDialog( this, items, listener );
    }

    private void loadUserDetail( String account, int userId ) {

        PreferenceStore store = PreferenceStore.getInstance();
        String key = store.getTokenKey( account );
        // Sent as "-1" when no token is stored for this account.
        String token = store.getString( key, "-1" );

        TreeMap<String, String> headers = new TreeMap<String, String>();
        headers.put( "ExtC_token", token );
        // The server is queried by localId, while the token is looked up by account id.
        String uri = "getuserdetailinfobyid?userid=" + userId;
        RequestThread task = new RequestThread( uri, null, headers,  new RequestThread.ResponseListener() {

            @Override
            public boolean onResponse( String reply ) {

                try {
                    JSONObject reply_obj = new JSONObject( reply );
                    int code = reply_obj.getInt( "code" );
                    // Only reply code 1000 updates the profile; other codes leave it unchanged
                    // without telling the user.
                    if( code == 1000 ) {
                        JSONObject accountinfo = reply_obj.getJSONObject("iconinfo");
                        String thum = accountinfo.getString("thum");
                        String hd = accountinfo.getString("hd");

                        JSONArray specialkey = reply_obj.getJSONArray("specialkey");
                        // Entries with keys other than birthday and gender are ignored. A missing
                        // field makes getLong or getInt throw, ending the whole update before
                        // anything is saved.
                        for (int index = 0; index < specialkey.length(); ++index) {
                            JSONObject opTeam = specialkey.getJSONObject(index);
                            String key = opTeam.getString("key");

                            if (key.equals("birthday")) {
                                accountInfo.createdAt = opTeam.getLong("value");
                            }
                            else if (key.equals("gender")) {

                                int gender = opTeam.getInt("value");
                                // Server value 0 maps to MALE and every other value to FEMALE.
                                accountInfo.gender = (gender == 0) ? CommonUtils.Gender.MALE : CommonUtils.Gender.FEMALE;
                            }
                        }

                        // This server name replaces the nickname even if the user has already
                        // started editing it.
                        accountInfo.nickname = reply_obj.getString("name");

                        // The server values are saved before the views refresh, so the stored
                        // profile matches the server even if the screen is closed.
                        AccountMngAct.saveAccountInfo( accountInfo );
                        // View changes are deferred through postTask instead of being made inside
                        // the response callback.
                        postTask( new CommonUtils.Callback() {

                            @Override
                            public void onResult() {
                                nickNameEdit.setText( accountInfo.nickname );
                                bornText.setText( CommonUtils.formatDateTime( AccountInfoAct.this, accountInfo.createdAt ) );
                                if( accountInfo.gender == CommonUtils.Gender.MALE ) {
                                    genderGroup.check( R.id.radioI );
                                } else if( accountInfo.gender == CommonUtils.Gender.FEMALE ) {
                                    genderGroup.check( R.id.radioII );
                                }
                            }
                        } );
                    }
                } catch( JSONException ex ) {
                    ex.printStackTrace();
                }
                // Returns false on every path, including parse failure.
                return false;

            }

            @Override
            public boolean onError( String msg ) {
                return false;
            }

            @Override
            public boolean onStreamReceived( InputStream fin, int contentLength ) {
                return false;
            }
        } );

        task.start();
    }

    private void submitAccountInfo() {

        final LoadingDialog dialog = new LoadingDialog( this );
        dialog.show();
        dialog.setMessage( "" );
        dialog.setContentBackgroundColor( Color.TRANSPARENT );

        // If building the JSON throws, the request is still sent with this empty body.
        String data = "";
        JSONStringer stringer = new JSONStringer();
        try {
            // Gender goes out under the key "sex" as "male" or "female", with anything not MALE
            // sent as female. The birthday is sent as the raw createdAt number.
            data = stringer.object()
                    .key("userid").value(accountInfo.localId)
                    .key("name").value(accountInfo.nickname)
                    .key("specialkeys").array()
                    .object().key("key").value("sex").key("value").value((accountInfo.gender == CommonUtils.Gender.MALE) ? "male" : "female").endObject()
                    .object().key("key").value( "birthday" ).key( "value" ).value( accountInfo.createdAt ).endObject()
                    .endArray()
                    .endObject().toString();
        } catch( JSONException e ) {
            e.printStackTrace();
        }

        PreferenceStore store = PreferenceStore.getInstance();
        String key = store.getTokenKey( accountId );
        // Same token lookup as loadUserDetail, defaulting to "-1".
        String token = store.getString( key , "-1");

        TreeMap<String, String> headers = new TreeMap<String, String>();
        headers.put("ExtC_token",token);
        RequestThread task = new RequestThread( "modifyuserinfo", data, headers, new RequestThread.ResponseListener() {

            @Override
            public boolean onResponse( final String reply ) {

                postTask( new CommonUtils.Callback() {

                    @Override
                    public void onResult() {

                        // Success is judged by the reply merely containing "success" anywhere, not
                        // by a parsed status field.
                        if( reply.contains( "success" ) ) {
                            Toast.makeText( AccountInfoAct.this, getString( R.string.account_info_update_successful ), Toast.LENGTH_SHORT ).show();
                            // The local profile is saved only after the server accepts the change,
                            // then the screen closes with RESULT_OK.
                            AccountMngAct.saveAccountInfo( accountInfo );
                            onBackPressed();
                        } else {
                            Toast.makeText( AccountInfoAct.this, getString( R.string.account_info_update_failed ), Toast.LENGTH_SHORT ).show();
                        }
                        // Dismissed after both branches, so the loading dialog never stays open
                        // after a reply.
                        dialog.dismiss();
                    }
                } );
                return false;
            }

            @Override
            public boolean onError( String msg ) {

                // Network errors close the loading dialog and keep the screen open with unsaved
                // edits, so the user can retry.
                postTask( new CommonUtils.Callback() {

                    @Override
                    public void onResult() {
                        dialog.dismiss();
                        Toast.makeText( AccountInfoAct.this, getString( R.string.account_info_update_failed ), Toast.LENGTH_SHORT ).show();
                    }
                } );

                return false;
            }

            @Override
            public boolean onStreamReceived( InputStream fin, int contentLength ) {

                return false;
            }
        } );

        task.start();
    }
}
