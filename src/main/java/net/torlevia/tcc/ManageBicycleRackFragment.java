/*
 * Shows the unit's current bicycle rack bookings and a live monthly usage meter, and gates new
 * bookings behind a chain of server checks. On each resume it fetches the bookings into the list
 * and the month's used seconds, and startCountdown then redraws used and remaining time once per
 * second on the shared handler, adding one second per active booking. The new-booking button runs
 * checkDepositBalance, then checkBookingEligibility, then openBookingForm, each starting the next
 * from its response under one shared progress dialog. The bookings list and totalBookingSeconds
 * are shared by the network callbacks and the ticking runnable.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.BicycleRackBooking;
import net.torlevia.tcc.model.BicycleRackMonthlyUsageDto;
import net.torlevia.tcc.model.BicycleRackRequest;
import net.torlevia.tcc.model.SystemConfiguration;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.AppPreferences;
import net.torlevia.tcc.util.BicycleRackBookingAdapter;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;
import net.torlevia.tcc.util.OnItemActionListener;
import net.torlevia.tcc.util.SecurePrefs;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host activity must implement FragmentCallback, which onAttach checks, and is also cast to
 * MainActivity to show alert dialogs. Row actions from the booking adapter arrive through
 * onItemAction.
 */
public class ManageBicycleRackFragment extends Fragment implements OnItemActionListener {

	/**
	 * Set in onAttach; onResume uses it to set the title, header image, back button and navigation
	 * item.
	 */
	private FragmentCallback callback;		
	private SwipeRefreshLayout refreshLayout;	
	View rootView;
	private RecyclerView recyclerView;
	private TextView emptyView;
	private LinearLayout detailInfoLayout;
	private TextView newBookingButton, periodText, usedHoursText, maxHoursText, exceedLimitText, remainingHoursText;
    private APIService apiService = ApiClient.create(APIService.class);
    /**
     * Shared by every request in this fragment and null while none is shown. showProgress creates
     * it lazily and dismissProgress clears it, so the next showProgress builds a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Drives the countdown. startCountdown clears its queue before posting, so repeated usage
     * loads do not stack several ticking runnables.
     */
    private FragmentWeakHandler handler = new FragmentWeakHandler(this);
	/**
	 * Stays null until loadContactNumber finds the management office entry in the system
	 * configuration.
	 */
	private String contactNumber;
	/**
	 * Used both as the list data and as the count of active bookings the countdown multiplies by.
	 * loadBicycleRacks clears and refills this same instance rather than replacing it, so a
	 * running tick sees the new count.
	 */
	List<BicycleRackBooking> bookings;
	BicycleRackBookingAdapter adapter;
	/**
	 * Seconds used this month. The server value is written by loadMonthlyUsage and
	 * checkBookingEligibility, and each countdown tick then advances it locally.
	 */
	long totalBookingSeconds = 0;
	
	/**
	 * Holds the fragment only weakly, and handleMessage returns early once it is gone or detached.
	 * Runnables posted with post or postDelayed are run by the Handler itself and never reach
	 * handleMessage.
	 */
	static class FragmentWeakHandler extends Handler {
        private final WeakReference<ManageBicycleRackFragment> fragmentRef;
        FragmentWeakHandler(ManageBicycleRackFragment f) { fragmentRef = new WeakReference<>(f); }

        @Override
        public void handleMessage(Message msg) {
            ManageBicycleRackFragment f = fragmentRef.get();
            if (f == null || !f.isAdded()) return;
        }
    }
	
	private void startCountdown() {
		
		// Converts the hour limit to seconds; with the default of 250 hours this is 250 * 3600 =
		// 900000.
		final long maxSeconds = getMaxBookingHours() * 60 * 60;
		
		// If the month's usage already reaches the limit no runnable is posted, so the meter stays
		// at zero remaining with the exceed label shown.
		if(totalBookingSeconds < maxSeconds) {
			
			// Drops any tick still pending from an earlier call before a fresh chain starts.
			handler.removeCallbacksAndMessages(null);			
			exceedLimitText.setVisibility(View.GONE);
			// Draws the remaining time at once, before the first tick runs.
			remainingHoursText.setText(DateUtils.formatDuration(maxSeconds - totalBookingSeconds));
			
		    Runnable runnable = new Runnable() {		
				@Override
				public void run() {					
					// Ticking stops while the fragment is not resumed, because the runnable does
					// not reschedule itself then. The next usage load restarts it. With no
					// bookings it keeps polling without counting.
					if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {						
						if(bookings != null && bookings.size() > 0) {
							// every active booking consumes one second per tick
							totalBookingSeconds += (long) bookings.size();							
							if(totalBookingSeconds < maxSeconds) {								
								exceedLimitText.setVisibility(View.GONE);
								remainingHoursText.setText(DateUtils.formatDuration(maxSeconds - totalBookingSeconds));
								usedHoursText.setText(DateUtils.formatDuration(totalBookingSeconds));
								
								// Reschedule the next redraw
								handler.postDelayed(this, 1000); 
							}else {
								// This branch posts no further tick, so counting stays stopped
								// until the next startCountdown call.
								remainingHoursText.setText("00:00:00");
								exceedLimitText.setVisibility(View.VISIBLE);
							}			
						}else {
							// With no bookings the total is left unchanged and the runnable only
							// reschedules itself.
							handler.postDelayed(this, 1000);
						}
					}
					
				}
			};
			
			// post runs the first tick as soon as possible, so the first increment happens right
			// away instead of after one second.
			handler.post(runnable);
		}else {
			remainingHoursText.setText("00:00:00");
			exceedLimitText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads the BICYCLE_MAX_BOOKING_HR preference and falls back to 250 hours when reading or
	 * parsing it throws. The exception is logged and not rethrown.
	 */
	private int getMaxBookingHours() {		
		int maxHours = 250;	
		try {
			String pref = AppPreferences.getPref(TccApplication.getAppContext(), "BICYCLE_MAX_BOOKING_HR");
			maxHours = Integer.parseInt(pref);
		}catch (Exception e) {
			DebugLog.logErrorException(
					"ManageBicycleRackFragment", "Failed to get max booking hour", e);
		}		
		return maxHours;
	}
	
	/**
	 * Can be called any number of times; after the first call the field is null and later calls do
	 * nothing.
	 */
	private void dismissProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	public static ManageBicycleRackFragment newInstance() {
		ManageBicycleRackFragment fragment = new ManageBicycleRackFragment();		
		return fragment;
	}
	
	/**
	 * When the number is unknown it calls loadContactNumber, which calls back here once a number
	 * is found. One tap can therefore both fetch and dial, and if no number is found the next tap
	 * fetches again.
	 */
	private void dialContactNumber() {
		if (contactNumber != null) {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:"+contactNumber));
			startActivity(callIntent);
		} else {
			loadContactNumber();
		}
	}
	
	/**
	 * Loads this month's used seconds, fills the period and usage labels, and restarts the
	 * countdown from the server value.
	 */
	private void loadMonthlyUsage() {
		showProgress(getString(R.string.loading_api));
		
		UserProfile profile = SecurePrefs.getUserProfile(getContext());
		apiService.getBicycleMonthlyUsage(profile.getUnit().getCondoId()).enqueue(new Callback<BicycleRackMonthlyUsageDto>() {
			@Override
			public void onResponse(Call<BicycleRackMonthlyUsageDto> bicycleRack, Response<BicycleRackMonthlyUsageDto> result) {
				dismissProgress();
				try {
					if(result.isSuccessful()) {
						if(result.body() != null && result.body().getEntity() != null) {
							totalBookingSeconds = result.body().getEntity().getTotalBookingSecond();
							
							Calendar calendar = Calendar.getInstance();
							// Formats only the "/MM/yyyy" suffix of the current date, so the day
							// numbers can be prefixed in the next line.
							String periodStart = DateUtils.formatDate(calendar.getTimeInMillis(), "/MM/yyyy");							
							// The period runs from the month's first day to its last, for example
							// "1" and "30" each joined to the same "/MM/yyyy" suffix in a 30-day
							// month.
							periodText.setText(String.format(getString(R.string.period), calendar.getActualMinimum(Calendar.DATE) + periodStart, calendar.getActualMaximum(Calendar.DATE) + periodStart));
							usedHoursText.setText(DateUtils.formatDuration(totalBookingSeconds));							
							maxHoursText.setText(getMaxBookingHours() + " hrs");
							
							// Runs after totalBookingSeconds has been set, so the countdown starts
							// from the value just received.
							startCountdown();
						}									
					}else {
						ApiError apiError = ErrorMapper.fromResponse(result);
	        			Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
					}			
				}catch (Exception e) {
					DebugLog.logErrorException("ManageBicycleRackFragment", "Failed to parse", e);
				}
			}
			
			@Override
			public void onFailure(Call<BicycleRackMonthlyUsageDto> bicycleRack, Throwable t) {
				dismissProgress();
				// The dialog is always dismissed, but the toast and refresh spinner are touched
				// only while the fragment is resumed.
				if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					ApiError apiError = ErrorMapper.fromThrowable(t);
					Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
					refreshLayout.setRefreshing(false);
				}
								
			}
		});
	}
	
	/**
	 * Second step of the new-booking chain. It shows no dialog of its own and, when the check
	 * passes, leaves the one from checkDepositBalance open for openBookingForm to dismiss. Usage
	 * must be strictly below the limit, so reaching it exactly shows the limit alert.
	 */
	private void checkBookingEligibility() {
		UserProfile profile = SecurePrefs.getUserProfile(getContext());
		apiService.getBicycleMonthlyUsage(profile.getUnit().getCondoId()).enqueue(new Callback<BicycleRackMonthlyUsageDto>() {
			@Override
			public void onResponse(Call<BicycleRackMonthlyUsageDto> bicycleRack, Response<BicycleRackMonthlyUsageDto> result) {
				
				try {
					if(result.isSuccessful()) {
						if(result.body() != null && result.body().getEntity() != null) {
							// Also refreshes the running total, so the countdown continues from
							// this newer server value.
							totalBookingSeconds = result.body().getEntity().getTotalBookingSecond();
							if(totalBookingSeconds < getMaxBookingHours() * 60 * 60) {								
								openBookingForm();
							}else {							
								// Every branch that ends the chain here dismisses the dialog
								// itself.
								dismissProgress();
								((MainActivity)getContext()).showAlertDialog(getString(R.string.alert), getString(R.string.alert_max_booking_hour), 
										false, getString(R.string.ok), null, null, null);
							}
						}else {
							dismissProgress();
						}
					}else {
						dismissProgress();
						ApiError apiError = ErrorMapper.fromResponse(result);
	        			Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
					}			
				}catch (Exception e) {
					dismissProgress();
					DebugLog.logErrorException("ManageBicycleRackFragment", "Failed to parse", e);
				}
			}
			
			@Override
			public void onFailure(Call<BicycleRackMonthlyUsageDto> bicycleRack, Throwable t) {
				dismissProgress();
				if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					ApiError apiError = ErrorMapper.fromThrowable(t);
					Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
					refreshLayout.setRefreshing(false);
				}
								
			}
		});
	}
	
	/**
	 * Last step of the new-booking chain. It compares the number of current bookings with the
	 * BICYCLE_LIMIT_BOOKING preference: with a limit of "2", two current bookings show the alert
	 * and one opens the form. A missing or empty preference applies no limit, and a non-numeric
	 * one throws and is only logged below, so no form opens.
	 */
	private void openBookingForm() {
		UserProfile profile = SecurePrefs.getUserProfile(getContext());
		apiService.getCurrentBicycleRack(profile.getUnit().getCondoId()).enqueue(new Callback<BicycleRackRequest>() {
			@Override
			public void onResponse(Call<BicycleRackRequest> bicycleRack, Response<BicycleRackRequest> result) {
				dismissProgress();
				try {
					if(result.isSuccessful()) {
						if(result.body() != null && result.body().getEntities() != null && result.body().getEntities().size() > 0) {
							String maxBookPref = AppPreferences.getPref(
									TccApplication.getAppContext(), "BICYCLE_LIMIT_BOOKING");
							if(maxBookPref != null && !maxBookPref.isEmpty() && 
									Integer.parseInt(maxBookPref) <= result.body().getEntities().size()) {
								// show alert message that user has reach booking limit
								((MainActivity)getContext()).showAlertDialog(getString(R.string.alert),
										getString(R.string.alert_max_bookinglimit), 
										false, getString(R.string.ok), null, null, null);
							}else {
								// proceed to booking form
								FragmentTransaction ft = getFragmentManager().beginTransaction();
		        				// Replaces this screen with an empty booking form and adds it to
		        				// the back stack. Going back resumes this fragment, which reloads
		        				// both lists.
		        				ft.replace(R.id.container, BicycleRackFragment.newInstance(null), 
		        						BicycleRackFragment.class.getName());
		        				ft.addToBackStack(BicycleRackFragment.class.getName());
		        				ft.commit();
			        				
							}		        		
						}else { // proceed to booking form
		        			// With no current bookings the form opens without reading the limit.
		        			FragmentTransaction ft = getFragmentManager().beginTransaction();
		    				ft.replace(R.id.container, BicycleRackFragment.newInstance(null), 
		    						BicycleRackFragment.class.getName());
		    				ft.addToBackStack(BicycleRackFragment.class.getName());
		    				ft.commit();
		        		}	        		
					}else {
	        			ApiError apiError = ErrorMapper.fromResponse(result);
	        			Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
	        		}						
				}catch (Exception e) {
					DebugLog.logErrorException("ManageBicycleRackFragment", "failed to process", e);
				}
			}
			
			@Override
			public void onFailure(Call<BicycleRackRequest> bicycleRack, Throwable t) {
				dismissProgress();
				if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					ApiError apiError = ErrorMapper.fromThrowable(t);
					Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
				}								
			}
		});
	}
	
	/**
	 * Fetches the system configuration list, picks out the management office contact number, and
	 * dials it when found.
	 */
	private void loadContactNumber() {
		showProgress(getString(R.string.loading_api));

    	UserProfile profile = SecurePrefs.getUserProfile(getContext());
    	Call<JsonObject> call = apiService.getSystemConfigs(profile.getUnit().getCondoId());
    	final Gson gson = new GsonBuilder().create();        
    	call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            	dismissProgress();
                DebugLog.logError("TCC", "result code: " + response.code() + " : " + String.valueOf(response.body()));            	
            	try {
                	if(response.isSuccessful()) {
                		JsonArray array = response.body().getAsJsonArray("entities");

                		List<String> islamicActivities = new ArrayList<>();
            			List<String> logisticActivities = new ArrayList<>();
                		
                		int index = 0;
                		boolean found = false;
                		// Stops at the first entry named APP_CONTACT_MGT_OFFICE, compared without
                		// case. That entry's value is itself a JSON string holding the number
                		// under contactNo.
                		do {
                			SystemConfiguration config = gson.fromJson(array.get(index), SystemConfiguration.class);
	                		config.set_id(config.getId());
	                		if(config.getName().equalsIgnoreCase("APP_CONTACT_MGT_OFFICE")) {	                		
	                			JSONObject json = new JSONObject(config.getValue());
	                			contactNumber = json.getString("contactNo");
	                            found = true;
	                		}
                			index++;
                		}while(index < array.size() && !found);

                        // Dialing happens only when a non-empty number was found, so an absent
                        // entry ends without any message.
                        if(contactNumber != null && !contactNumber.isEmpty()) {
                            dialContactNumber();
                        }	                    	                    				
                	}else {
                		ApiError apiError = ErrorMapper.fromResponse(response);
                        // A 401 is sent as a local broadcast whose action is the string "401".
                        // Other errors are only logged.
                        if (401 == apiError.getCode()) {
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent().setAction(String.valueOf(apiError.getCode())));
                        } else {
                            DebugLog.logDebug("TCC", "error result : " + response.code() + " " + response.errorBody().string());
                        }
                	}
            	}catch (Exception e) {
         		   e.printStackTrace();
        		}				        		            	
            	
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            	dismissProgress();
            	DebugLog.logError("TCC", "onFailure");
            }
        });		
	}
	
	/**
	 * First step of the new-booking chain. It compares the deposit in the response entity with the
	 * BICYCLE_CREDIT_LIMIT preference: a deposit of 50.0 against "30" continues to
	 * checkBookingEligibility, while 20.0 shows the not-enough-credit alert.
	 */
	private void checkDepositBalance() {
		showProgress(getString(R.string.loading_api));			
		
		apiService.getDepositBalance().enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				try {
					if(response.isSuccessful()) {
						
						// Converts the Gson object to org.json through its string form.
						// getJSONObject and getDouble throw when their keys are missing, and the
						// catch below then shows the credit alert.
						JSONObject json = new JSONObject(response.body().toString());
						
						JSONObject entity = json.getJSONObject("entity");
						
						if(entity != null) {							
							double balance = entity.getDouble("deposit");
							String depositRequired = AppPreferences.getPref(
									TccApplication.getAppContext(), "BICYCLE_CREDIT_LIMIT");;
							// When the preference is missing or empty the dialog is dismissed and
							// the chain ends silently.
							if(depositRequired != null && !(depositRequired.isEmpty())) {
								
								if(balance >= Double.parseDouble(depositRequired)) {
									checkBookingEligibility();
								}else {
									dismissProgress();
									((MainActivity)getContext()).showAlertDialog(getString(R.string.alert), getString(R.string.not_enough_credit), false, getString(R.string.ok), null, null, null);
								}
							}else {
								dismissProgress();
							}
						}else {
							dismissProgress();
							((MainActivity)getContext()).showAlertDialog(getString(R.string.alert), getString(R.string.not_enough_credit), false, getString(R.string.ok), null, null, null);
						}
					}else {
						dismissProgress();
						ApiError apiError = ErrorMapper.fromResponse(response);
						Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();															
					}					
				}catch(Exception e) {
					dismissProgress();
					((MainActivity)getContext()).showAlertDialog(getString(R.string.alert), getString(R.string.not_enough_credit), false, getString(R.string.ok), null, null, null);
				}
			}
			
			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				dismissProgress();
				if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					ApiError apiError = ErrorMapper.fromThrowable(t);
					Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * Loads the unit's current bookings into the list; pull-to-refresh and onResume call it.
	 */
	private void loadBicycleRacks() {
		showProgress(getString(R.string.loading_api));
				
		UserProfile profile = SecurePrefs.getUserProfile(getContext());
		apiService.getCurrentBicycleRack(profile.getUnit().getCondoId()).enqueue(new Callback<BicycleRackRequest>() {
			@Override
			public void onResponse(Call<BicycleRackRequest> bicycleRack, Response<BicycleRackRequest> result) {
				dismissProgress();
				try {
					// Shown as soon as any response arrives, whether it succeeded or not.
					detailInfoLayout.setVisibility(View.VISIBLE);
					if(result.isSuccessful()) {
						if(result.body() != null && result.body().getEntities() != null && result.body().getEntities().size() > 0) {
							// Reuses the existing list instance, which the countdown also reads,
							// and gives it a new adapter each time.
							if(bookings == null) bookings = new ArrayList<>();
	        				bookings.clear();
	        				bookings.addAll(result.body().getEntities());
	        				adapter = new BicycleRackBookingAdapter(bookings, ManageBicycleRackFragment.this);
	        				recyclerView.setAdapter(adapter);
	        				adapter.notifyDataSetChanged();
	        				emptyView.setVisibility(View.GONE);	        				
						}else {
							// An empty list also pauses counting from its next tick.
							if(bookings != null) bookings.clear();
							if(adapter != null) adapter.notifyDataSetChanged();
							emptyView.setVisibility(View.VISIBLE);
						}							
					}else {
	        			ApiError apiError = ErrorMapper.fromResponse(result);
	        			Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
	        		}
					// Stops the pull-to-refresh spinner on both success and error responses.
					refreshLayout.setRefreshing(false);
				}catch (Exception e) {
					refreshLayout.setRefreshing(false);
				}
			}
			
			@Override
			public void onFailure(Call<BicycleRackRequest> bicycleRack, Throwable t) {
				dismissProgress();
				if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
					ApiError apiError = ErrorMapper.fromThrowable(t);
					Toast.makeText(getContext(), apiError.getMessage(), Toast.LENGTH_LONG).show();
					refreshLayout.setRefreshing(false);
				}								
			}
		});
	}
	
	/**
	 * The message is set only when the dialog is first created; while one exists it is reused with
	 * its earlier text.
	 */
	private void showProgress(String message) {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage(message);
		}
		
		progressDialog.show();
	}
	
	private void showDetailFragment(Fragment fragment, String tag) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
    	ft.replace(R.id.container, fragment, tag);
    	ft.addToBackStack(NotificationDetailFragment.class.getName());
    	ft.commit();    	
	}
	    	
    /**
     * Runs from onViewCreated, before onResume starts any request, so every view field is set
     * before a callback uses it.
     */
    public void bindViews() {
    	refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);    	
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
		emptyView = (TextView) rootView.findViewById(R.id.tvNoRecords);
		detailInfoLayout = (LinearLayout) rootView.findViewById(R.id.bicycleRackDetailInfoLayout);
		newBookingButton = (TextView) rootView.findViewById(R.id.txtNewBicycleRack);
		
		periodText = (TextView) rootView.findViewById(R.id.tvPeriods);
		usedHoursText = (TextView) rootView.findViewById(R.id.tvTotalUsedHr);
		maxHoursText = (TextView) rootView.findViewById(R.id.tvMaxHours);
		exceedLimitText = (TextView) rootView.findViewById(R.id.tvExceedTimeLimit);
		remainingHoursText = (TextView) rootView.findViewById(R.id.tvRemainingHr);
		
		newBookingButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Starts the deposit, usage and current-bookings checks that end in the booking
				// form or an alert.
				checkDepositBalance();				
			}
		});
		
		recyclerView.setHasFixedSize(true);
    	LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    	recyclerView.setLayoutManager(layoutManager);
    	    		    	
    	refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadBicycleRacks();
			}
		});
    }
	
	@Override
	public void onItemAction(String action, int position, Object object) {
		// The adapter's position argument is used as an action code: 6 opens the booking in the
		// form, 7 dials the office, and any other value does nothing. The action string is not
		// read.
		switch (position) {
    		case 6:
    			BicycleRackBooking preInfo = (BicycleRackBooking) object;
    			showDetailFragment(BicycleRackFragment.newInstance(preInfo), 
    					BicycleRackBooking.class.getName());    			
    			break;
    		case 7:
    			dialContactNumber();
    			break;
    	}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the host activity has implemented the callback
        // interface
        try {
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement our interface
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_manage_bicycle_rack, container, false);
		return rootView;
	}
	
	/**
	 * Closes the shared dialog so it does not outlive the screen. Requests still in flight keep
	 * running, and the countdown stops rescheduling once the fragment is no longer resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		dismissProgress();
	}
	
	/**
	 * Sets the host's header, then reloads both lists on every resume, which includes returning
	 * from the booking form.
	 */
	@Override
    public void onResume() {
    	super.onResume();
    	callback.setNavigationVisible(true);
    	callback.setTitle(getString(R.string.managebicyclerack));
    	callback.setBackVisible(true);
    	callback.setHeaderImage(R.drawable.mycondo_header);	    	
    	callback.setNavigationItem(2); 

		// Both loads call showProgress and share one dialog, which the first response to arrive
		// dismisses.
		loadBicycleRacks();
		    
		loadMonthlyUsage();
		
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);
		bindViews();		    	    	    
	}
}
