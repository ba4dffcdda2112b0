/*
 * Screen that picks the agreement or disclaimer text once in onCreate from the "agree" extra, and
 * offers a back control that logs the click to the local stat database and to analytics before
 * closing.
 */
package com.lorsalix.mamamia.act.authority;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

/**
 * Shows the service agreement when "agree" is "service_agreement", otherwise the disclaimer
 * (callers pass "-1").
 */
public class ServiceAgrAct extends BaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because every findViewById call below relies on it being
        // inflated.
        setContentView(R.layout.act_service_agr);

        // Calling equals on the literal means a missing extra (null) gives false, so the
        // disclaimer shows instead of throwing.
        boolean agreement = "service_agreement".equals(getIntent().getStringExtra("agree"));

        ((ImageView) findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ServiceAgrAct.Back");
                Analytics.onEvent(ServiceAgrAct.this, "ServiceAgrAct_Back");
                // Both events are recorded before the activity closes.
                finish();
            }
        });
        // INVISIBLE rather than GONE keeps the icon's space, so the header layout does not shift.
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.captionTitle)).setText(agreement ? R.string.service_agreement_myBaby : R.string.service_disclaimer);
        ((TextView) findViewById(R.id.content)).setText(agreement ? R.string.service_agreement_text : R.string.service_disclaimer_text);
    }
}
