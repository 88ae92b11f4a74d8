/*
 * Shows the unit's deposit balance and a list of its deposit transaction records, both fetched
 * from the API through Retrofit. onCreateView inflates the root view and onViewCreated binds the
 * child views from it. Each onResume sets the host's navigation, title and header through
 * FragmentCallback, then starts both requests. loadHistory and loadBalance each open their own
 * ProgressDialog and dismiss it on every outcome, writing results into the bound views or showing
 * errors as a long Toast. Pull to refresh reloads only the transaction list.
 */
package net.torlevia.tcc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.CreditBalance;
import net.torlevia.tcc.model.CreditBalanceInfo;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.CreditBalanceAdapter;
import net.torlevia.tcc.util.SecurePrefs;

import org.json.JSONObject;

public class CreditBalanceFragment2 extends Fragment {

    /**
     * Assigned in bindViews, after onViewCreated has run, so these fields are null until the view
     * exists.
     */
    SwipeRefreshLayout swipeRefresh;

    RecyclerView recyclerView;
    TextView balanceView;

    /**
     * Replaced wholesale by the entity list of each successful history response, and a fresh
     * adapter is built around it.
     */
    private List<CreditBalance> balances;
    private CreditBalanceAdapter adapter;

    /**
     * Host activity, cast in onAttach and used in onResume to set the title, back button, header
     * image and selected navigation item.
     */
    FragmentCallback callback;
    View rootView;

    APIService apiService = ApiClient.create(APIService.class);

    public CreditBalanceFragment2() {

    }

    public static CreditBalanceFragment2 newInstance() {
        CreditBalanceFragment2 fragment = new CreditBalanceFragment2();

        return fragment;
    }

    /**
     * Requests the deposit balance and writes entity.deposit into balanceView with two decimals.
     * For example, a deposit of 1234.5 becomes "1234.50", with the default locale choosing the
     * decimal separator. A non-2xx response is mapped to an ApiError by ErrorMapper. Parse errors
     * and transport failures go through ErrorMapper.fromThrowable instead.
     */
    private void loadBalance() {

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.loading_api));
        progress.show();

        SecurePrefs.getUserProfile(getContext());

        apiService.getDepositBalance().enqueue(new retrofit2.Callback<JsonObject>() {
            @Override

            public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {

                try {


                    new GsonBuilder().create();


                    if (response.isSuccessful()) {

                        JSONObject json = null;
                        // The Gson body is turned back into text and re-parsed with org.json so
                        // that getJSONObject and getDouble can be used. A null body throws here
                        // and ends in the catch.
                        json = new JSONObject(response.body().toString());

                        // org.json throws when "entity" or "deposit" is missing or has the wrong
                        // type. The catch then reports an error.
                        JSONObject entityJSONObject = json.getJSONObject("entity");

                        if ( entityJSONObject != null) {
                            balanceView.setText(String.format("%.2f",entityJSONObject.getDouble("deposit")));
                        } else {
                            balanceView.setText("0");
                        }

                        // The dialog is dismissed on the success path, the error path and in the
                        // catch, so it closes whichever way the response turns out.
                        progress.dismiss();

                    } else {


                        ApiError apiError = ErrorMapper.fromResponse(response);



                        Toast.makeText(getContext(),apiError.getMessage(),Toast.LENGTH_LONG).show();
                        progress.dismiss();
                    }
                }  catch (Exception e) {


                    // Dismissed before the context check so the dialog still closes when the
                    // fragment has been detached and no Toast can be shown.
                    progress.dismiss();
                    // getContext() returns null once the fragment is detached, which can happen
                    // before a slow response arrives.
                    if (getContext() != null) {
                        Toast.makeText(getContext(),ErrorMapper.fromThrowable(e).getMessage(),Toast.LENGTH_LONG).show();
                    }
                }

            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {

                progress.dismiss();
                ApiError apiError  = ErrorMapper.fromThrowable(t);
                if (getContext() != null) {
                    Toast.makeText(getContext(),apiError.getMessage(),Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Fetches deposit transaction records for the condo and unit held in the stored user profile,
     * passing the fixed strings shown as the remaining query arguments. The list is shown in the
     * RecyclerView. Both callbacks end the swipe spinner, so this method also closes a
     * pull-to-refresh.
     */
    private void loadHistory() {

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.loading_api));
        progress.show();

        // Its unit supplies the condo and unit ids, so the stored profile must have a unit before
        // this request can be built.
        UserProfile userProfile = SecurePrefs.getUserProfile(getContext());

        apiService.getDepositTransactionRecords(userProfile.getUnit().getCondoId(),userProfile.getUnit().getId(), "1","100","createdDate", "0").enqueue(new retrofit2.Callback<CreditBalanceInfo>() {
            @Override

            public void onResponse(retrofit2.Call<CreditBalanceInfo> call, retrofit2.Response<CreditBalanceInfo> response) {

                try {


                    new GsonBuilder().create();


                    if (response.isSuccessful()) {

                        CreditBalanceInfo info = response.body();
                        balances = new ArrayList<CreditBalance>();

                        // A null body makes info.getEntities() throw, and the catch then reports
                        // the error through ErrorMapper.
                        balances = info.getEntities();
                        progress.dismiss();

                        // A new adapter is built for each loaded list and set on the RecyclerView,
                        // not updated in place.
                        adapter = new CreditBalanceAdapter(getContext(),balances);

                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    } else {


                        ApiError apiError = ErrorMapper.fromResponse(response);



                        Toast.makeText(getContext(),apiError.getMessage(),Toast.LENGTH_LONG).show();
                        progress.dismiss();
                    }
                }  catch (Exception e) {


                    if (getContext() != null) {
                        Toast.makeText(getContext(),ErrorMapper.fromThrowable(e).getMessage(),Toast.LENGTH_LONG).show();
                    }
                    progress.dismiss();
                }
                // Runs after the try and catch, so the swipe spinner stops on every onResponse
                // path, whether the load came from a pull or from onResume.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(retrofit2.Call<CreditBalanceInfo> call, Throwable t) {

                progress.dismiss();
                ApiError apiError  = ErrorMapper.fromThrowable(t);
                if (getContext() != null) {
                    Toast.makeText(getContext(),apiError.getMessage(),Toast.LENGTH_LONG).show();
                }
                swipeRefresh.setRefreshing(false);
            }
        });
    }


    /**
     * Rethrows a failed cast with a message naming the activity, so a host without
     * FragmentCallback fails here rather than later in onResume.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callback = (FragmentCallback) activity;
        } catch(ClassCastException e) {
            throw  new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_credit_history, container, false);

        return rootView;
    }

    /**
     * Both loads run on every resume, so returning to this screen refetches the balance and the
     * history, each with its own progress dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.depositbalance));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);

        loadHistory();
        loadBalance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        bindViews();
    }

    /**
     * Needs rootView, which onCreateView sets, and onViewCreated calls it. A pull calls
     * loadHistory only, so the balance text stays as it was until the next resume.
     */
    public void bindViews() {

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerviewCreditBalance);
        balanceView = (TextView) rootView.findViewById(R.id.tvCreditBalance);

        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(mLayoutManager);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistory();
            }
        });
    }

}
