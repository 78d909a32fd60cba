/*
 * Reuses the pickup screen from PickupActivity but replaces its button bar with an estimate
 * button. onCreate hides lyBtn, inflates btn_estimate into lyRoot and sends taps to
 * goToConfirmation. openDetailScreen is overridden so the detail step opens EstimateTripActivity
 * instead.
 */
package lct.belrara.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import lct.belrara.app.R;
import lct.belrara.models.Trip;

public class EstimatePickupActivity extends PickupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.lyBtn).setVisibility(View.INVISIBLE);

        RelativeLayout root = (RelativeLayout) findViewById(R.id.lyRoot);

        RelativeLayout.LayoutParams rLParams = new RelativeLayout.LayoutParams(
                                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        rLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        LayoutInflater vi = LayoutInflater.from(this);

        // Passing root with attachToRoot false lets the inflater build RelativeLayout params from
        // the XML without attaching the view; addView below attaches it.
        View v = vi.inflate(R.layout.btn_estimate, root, false);

        root.addView(v);

        View btnEstimate = v.findViewById(R.id.btnEstimate);
        btnEstimate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToConfirmation();
            }
        });

    }

    @Override
    protected void openDetailScreen(Trip trip)
    {
        try {

            Intent i = new Intent(this, EstimateTripActivity.class);
            i.putExtra("mTrip", mTrip);
            i.putExtra("bookForLater", false);
            // closeApp is cleared before startActivity. Any failure while building or starting the
            // intent is caught and printed, which leaves this screen open.
            closeApp = false;
            startActivity(i);

        }
        catch (Throwable ex){

            ex.printStackTrace();
        }
    }
}
