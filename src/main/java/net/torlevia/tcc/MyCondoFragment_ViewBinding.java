/*
 * Wires a MyCondoFragment to its layout. Each view is looked up under the given root, cast to the
 * type of the matching fragment field and stored there, and some views get a click listener that
 * forwards to a fragment method. The constructor does all the work in one pass, in three groups:
 * views bound both as a field and as a click target, views bound only as fields, and views bound
 * only for clicks. Lookups fail fast, so an id missing from the layout, or one of the wrong widget
 * type, aborts binding during construction.
 */
package net.torlevia.tcc;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * The target's bound fields and handler methods must be at least package-visible, because this
 * class assigns and calls them directly from the same package.
 */
public class MyCondoFragment_ViewBinding implements Unbinder {
  /**
   * Binds the fragment's views and click handlers.
   *
   * @param target Fragment whose fields and methods are bound.
   * @param source Root view containing the bound views.
   */
  public MyCondoFragment_ViewBinding(final MyCondoFragment target, View source) {

    // One local is reused for every lookup; each listener captures target rather than view, so
    // reassigning view does not affect handlers already set.
    View view;
    // findRequiredView throws IllegalStateException when the id is not under source; the quoted
    // description only names the field and method so that the error message points at the binding
    // that failed.
    view = Utils.findRequiredView(source, R.id.tvManageBicycleRack, "field 'tvManageBicycleRack' and method 'processManageBicycleRack'");
    // castView throws if the found view is not a TextView, so the widget type in the layout and
    // the field type must agree.
    target.tvManageBicycleRack = Utils.castView(view, R.id.tvManageBicycleRack, "field 'tvManageBicycleRack'", TextView.class);
    // DebouncingOnClickListener ignores a click until the main thread has run the reset posted by
    // the previously accepted click. That flag is shared by all such listeners, so two rows tapped
    // within the same frame fire only the first handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.processManageBicycleRack();
      }
    });
    // Field and handler names need not match: clicks on tvDepositBalance go to
    // processCheckCreditBalanceHistory.
    view = Utils.findRequiredView(source, R.id.tvDepositBalance, "field 'tvDepositBalance' and method 'processCheckCreditBalanceHistory'");
    target.tvDepositBalance = Utils.castView(view, R.id.tvDepositBalance, "field 'tvDepositBalance'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.processCheckCreditBalanceHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvBookFacilities, "field 'tvBookFacilities' and method 'sentBookingFacilities'");
    target.tvBookFacilities = Utils.castView(view, R.id.tvBookFacilities, "field 'tvBookFacilities'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sentBookingFacilities();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvManageBookings, "field 'tvManageBookings' and method 'sentManageBooking'");
    target.tvManageBookings = Utils.castView(view, R.id.tvManageBookings, "field 'tvManageBookings'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sentManageBooking();
      }
    });
    // The handler here is named like a setter but takes no arguments; it is invoked purely as a
    // click action.
    view = Utils.findRequiredView(source, R.id.tvSendInvites, "field 'tvSendInvites' and method 'setTvSendInvites'");
    target.tvSendInvites = Utils.castView(view, R.id.tvSendInvites, "field 'tvSendInvites'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setTvSendInvites();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvManageInvites, "field 'tvManageInvites' and method 'sentManageInvites'");
    target.tvManageInvites = Utils.castView(view, R.id.tvManageInvites, "field 'tvManageInvites'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sentManageInvites();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvOffice, "field 'tvOffice' and method 'sentManageOffice'");
    target.tvOffice = Utils.castView(view, R.id.tvOffice, "field 'tvOffice'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sentManageOffice();
      }
    });
    // Handler names are called exactly as declared on the fragment, including capitalization, so
    // renaming a method there requires the same change here.
    view = Utils.findRequiredView(source, R.id.tvHotline, "field 'tvHotline' and method 'ManageHotLine'");
    target.tvHotline = Utils.castView(view, R.id.tvHotline, "field 'tvHotline'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.ManageHotLine();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvGuardHouse, "field 'tvGuardHouse' and method 'ManageTVGuardHouse'");
    target.tvGuardHouse = Utils.castView(view, R.id.tvGuardHouse, "field 'tvGuardHouse'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.ManageTVGuardHouse();
      }
    });
    // tv24HrHotline and tvHotline are separate ids with separate handlers, twentyFourHotLine and
    // ManageHotLine.
    view = Utils.findRequiredView(source, R.id.tv24HrHotline, "field 'tv24HrHotline' and method 'twentyFourHotLine'");
    target.tv24HrHotline = Utils.castView(view, R.id.tv24HrHotline, "field 'tv24HrHotline'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.twentyFourHotLine();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvUsefulInfo, "field 'tvUsefulInfo' and method 'manageUserIno'");
    target.tvUsefulInfo = Utils.castView(view, R.id.tvUsefulInfo, "field 'tvUsefulInfo'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.manageUserIno();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvAppManual, "field 'tvAppManual' and method 'setTvAppManual'");
    target.tvAppManual = Utils.castView(view, R.id.tvAppManual, "field 'tvAppManual'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setTvAppManual();
      }
    });
    // From here on, views are stored as fields only, with no listener; findRequiredViewAsType
    // combines the lookup and the cast and fails in the same ways.
    target.myCommonAreaLayout = Utils.findRequiredViewAsType(source, R.id.myCommonAreaLayout, "field 'myCommonAreaLayout'", RelativeLayout.class);
    target.myVisitorsLayout = Utils.findRequiredViewAsType(source, R.id.myVisitorsLayout, "field 'myVisitorsLayout'", RelativeLayout.class);
    target.myFacilitiesLayout = Utils.findRequiredViewAsType(source, R.id.myFacilitiesLayout, "field 'myFacilitiesLayout'", RelativeLayout.class);
    // Unlike its RelativeLayout neighbours, this one is a LinearLayout; the class argument must
    // match the widget in the layout.
    target.devicesInFacilityBookingLayout = Utils.findRequiredViewAsType(source, R.id.devicesInFacilityBookingLayout, "field 'devicesInFacilityBookingLayout'", LinearLayout.class);
    target.commonAccessLayout = Utils.findRequiredViewAsType(source, R.id.commonAccessLayout, "field 'commonAccessLayout'", RelativeLayout.class);
    target.blockLockLayout = Utils.findRequiredViewAsType(source, R.id.blockLockLayout, "field 'blockLockLayout'", RelativeLayout.class);
    // The two spinners are only stored; this binding attaches no selection listener to them.
    target.spCommonAccess = Utils.findRequiredViewAsType(source, R.id.spCommonAccess, "field 'spCommonAccess'", Spinner.class);
    target.spLocksInBlock = Utils.findRequiredViewAsType(source, R.id.spLocksInBlock, "field 'spLocksInBlock'", Spinner.class);
    // The toggle and unlock text views and the lock images are likewise stored without any click
    // listener from this class.
    target.tvToggleCommonAreaSection = Utils.findRequiredViewAsType(source, R.id.tvToggleCommonAreaSection, "field 'tvToggleCommonAreaSection'", TextView.class);
    target.tvToggleLockInBlock = Utils.findRequiredViewAsType(source, R.id.tvToggleLockInBlock, "field 'tvToggleLockInBlock'", TextView.class);
    target.commonAccessContentLayout = Utils.findRequiredViewAsType(source, R.id.commonAccessContentLayout, "field 'commonAccessContentLayout'", LinearLayout.class);
    target.blockLockContentLayout = Utils.findRequiredViewAsType(source, R.id.blockLockContentLayout, "field 'blockLockContentLayout'", LinearLayout.class);
    target.tvUnlockCommonAccessArea = Utils.findRequiredViewAsType(source, R.id.tvUnlockCommonAccessArea, "field 'tvUnlockCommonAccessArea'", TextView.class);
    target.tvUnlockInBlock = Utils.findRequiredViewAsType(source, R.id.tvUnlockInBlock, "field 'tvUnlockInBlock'", TextView.class);
    target.tvTitleBlockLock = Utils.findRequiredViewAsType(source, R.id.tvTitleBlockLock, "field 'tvTitleBlockLock'", TextView.class);
    target.imgLockInBlock = Utils.findRequiredViewAsType(source, R.id.imgLockInBlock, "field 'imgLockInBlock'", ImageView.class);
    target.imgLockCommonArea = Utils.findRequiredViewAsType(source, R.id.imgLockCommonArea, "field 'imgLockCommonArea'", ImageView.class);
    // The remaining views are bound for clicks only. No fragment field holds them, so the
    // description names just the method.
    view = Utils.findRequiredView(source, R.id.tvVisitors, "method 'sentVisistor'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sentVisistor();
      }
    });
    // Because the lookups run top to bottom, a missing tvConcierge throws here and leaves every
    // later view unbound and every later listener unset.
    view = Utils.findRequiredView(source, R.id.tvConcierge, "method 'sentCongerige'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sentCongerige();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSendFeedBack, "method 'sendFeedBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendFeedBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvSeeFeedBack, "method 'seeFeedBackList'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.seeFeedBackList();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvCFU, "method 'manageCustomerFocus'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.manageCustomerFocus();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvBulletin, "method 'manageBulletin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.manageBulletin();
      }
    });
    // This is the last binding, so it succeeds only if every earlier lookup and cast succeeded.
    view = Utils.findRequiredView(source, R.id.tvFaq, "method 'manageFaq'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.manageFaq();
      }
    });
  }

  @Override
  public void unbind() {
    // No reference to the target is kept, so there is nothing to release
  }
}
