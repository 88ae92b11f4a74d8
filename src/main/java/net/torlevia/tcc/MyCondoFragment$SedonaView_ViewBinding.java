/*
 * Copies views from an inflated layout into the fields of a MyCondoFragment.SedonaView holder. The
 * constructor does all the work: each field is looked up by its resource id under source and cast
 * to its widget type, so the holder is ready as soon as construction returns.
 */
package net.torlevia.tcc;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MyCondoFragment$SedonaView_ViewBinding implements Unbinder {
    /**
     * Each lookup fails with an error naming the field if the id is absent or the view has another
     * type. A layout change that drops any of these twelve ids therefore breaks binding at once.
     */
    public MyCondoFragment$SedonaView_ViewBinding(MyCondoFragment.SedonaView target,View source){
        target.sedona_value_service=Utils.findRequiredViewAsType(source,R.id.sedona_value_service,"field 'sedona_value_service'",TextView.class);
        target.signUpLayout=Utils.findRequiredViewAsType(source,R.id.signUpLayout,"field 'signUpLayout'",LinearLayout.class);
        target.mAcceptView=Utils.findRequiredViewAsType(source,R.id.tvAccept,"field 'mAcceptView'",TextView.class);
        target.upperLayout=Utils.findRequiredViewAsType(source,R.id.upperLayout,"field 'upperLayout'",LinearLayout.class);
        target.lowerLayout=Utils.findRequiredViewAsType(source,R.id.lowerLayout,"field 'lowerLayout'",LinearLayout.class);
        target.tvHomeService=Utils.findRequiredViewAsType(source,R.id.tvHomeService,"field 'tvHomeService'",TextView.class);
        target.tvGolfService=Utils.findRequiredViewAsType(source,R.id.tvGolf,"field 'tvGolfService'",TextView.class);
        target.Limousine=Utils.findRequiredViewAsType(source,R.id.Limousine,"field 'Limousine'",TextView.class);
        target.mCheckTerms=Utils.findRequiredViewAsType(source,R.id.cbTerms,"field 'mCheckTerms'",CheckBox.class);
        target.sedona_view=Utils.findRequiredViewAsType(source,R.id.sedona_value,"field 'sedona_view'",TextView.class);
        target.termsAndCondition=Utils.findRequiredViewAsType(source,R.id.termsAndCondition,"field 'termsAndCondition'",TextView.class);
        target.notForPrincipal=Utils.findRequiredViewAsType(source,R.id.notForPrincipal,"field 'notForPrincipal'",LinearLayout.class);
    }

    @Override
    public void unbind() {
        // No reference to the target is kept, so there is nothing to release
    }
}
