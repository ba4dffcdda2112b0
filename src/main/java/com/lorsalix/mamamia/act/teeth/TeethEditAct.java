/*
 * Shows the teeth editing screen and sets up only its title bar, with a back button and a hidden
 * right icon. Leaving through either the back key or the left button returns RESULT_OK with no
 * data.
 */
package com.lorsalix.mamamia.act.teeth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class TeethEditAct extends HandlerAct
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.act_teeth_edit );
        initTitleBar();

    }

    @Override
    public void onBackPressed()
    {
        // Back returns RESULT_OK just as the left button does, so the caller sees the same result
        // however the user leaves.
        setResult( Activity.RESULT_OK, null );
        finish();
    }


    private void initTitleBar()
    {
        ImageView leftIcon = (ImageView) findViewById( R.id.leftIcon );
        leftIcon.setImageDrawable( ThemeDrawables.createTintedResourceStateDrawable( this, R.drawable.ic_back ) );
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                switch( view.getId() )
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent( "UI.Click.TeethEditAct.Back" );
                        Analytics.onEvent(TeethEditAct.this,"TeethEditAct_Back");
                        TeethEditAct.this.setResult( Activity.RESULT_OK, null );
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        findViewById( R.id.leftLayout ).setOnClickListener( onClickListener );
        // INVISIBLE hides the right icon but keeps its space, so the title bar keeps its layout.
        findViewById(R.id.rightIcon).setVisibility( View.INVISIBLE );

        ((TextView) findViewById(R.id.captionTitle)).setText( R.string.act_teeth );
    }

}
