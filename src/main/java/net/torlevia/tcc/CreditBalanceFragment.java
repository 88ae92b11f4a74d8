/*
 * Shows the user's deposit balance. onAttach casts the host activity to FragmentCallback, and
 * onCreateView inflates the layout and keeps the balance TextView. onResume sets the header and
 * navigation through that callback, then calls loadDepositBalance. That method shows a progress
 * dialog and queues an asynchronous Retrofit request. Its callback either writes the balance with
 * two decimals or shows the mapped error as a toast. Because loading starts from onResume, the
 * balance is fetched again every time the fragment returns to the foreground.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ApiError;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.model.UserProfile;
import net.torlevia.tcc.util.SecurePrefs;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreditBalanceFragment extends Fragment {

    View rootView;
    TextView balanceText;

    FragmentCallback callback;

    /**
     * A Retrofit service built by ApiClient is held for the life of this fragment instance and
     * reused on every resume.
     */
    APIService api = ApiClient.create(APIService.class);

    private void loadDepositBalance(){

        // The dialog is local and captured by the anonymous callback, so each request dismisses
        // its own dialog in whichever branch finishes it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.loading_api));
        progressDialog.show();

        UserProfile profile = SecurePrefs.getUserProfile(getContext());

        api.getDepositBalance().enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try{

                    Gson gson = new GsonBuilder().create();
                    if (response.isSuccessful()) {
                        // The Gson body is re-parsed as org.json. A missing "entity" or "deposit"
                        // throws and lands in the catch, which reports an error.
                        JSONObject object = new JSONObject(response.body().toString());

                        JSONObject entity = object.getJSONObject("entity");

                        // The value is rounded to two decimals in the default locale: a deposit of
                        // 1234.5 becomes "1234.50", and in a comma-decimal locale it becomes
                        // "1234,50".
                        balanceText.setText(String.format("%.2f", entity.getDouble("deposit")));

                        progressDialog.dismiss();

                    } else {
                        // For non-2xx responses, ErrorMapper turns the response into an ApiError,
                        // and only its message reaches the user as a long toast.
                        ApiError error = ErrorMapper.fromResponse(response);
                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }

                }catch (Exception ex){
                    // Any parse failure is reported as an error rather than a balance.
                    progressDialog.dismiss();
                    if (getContext() != null) {
                        Toast.makeText(getContext(), ErrorMapper.fromThrowable(ex).getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.dismiss();
                ApiError error = ErrorMapper.fromThrowable(t);
                if (getContext() != null) {
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement FragmentCallback, because onResume drives the header and
            // navigation through it.
            callback = (FragmentCallback) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the activity's description, so a host that doesn't
            // implement FragmentCallback fails at attach time rather than later.
            throw new ClassCastException(activity.toString() + " must implement FragmentCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_credit_balance, container, false);
        balanceText = (TextView) rootView.findViewById(R.id.tvCreditBalance);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onAttach has already run, so callback is set here. The calls that follow configure the
        // shared header: title, back button, image and navigation item 2.
        callback.setNavigationVisible(true);
        callback.setTitle(getString(R.string.credit_balance));
        callback.setBackVisible(true);
        callback.setHeaderImage(R.drawable.mycondo_header);
        callback.setNavigationItem(2);

        // onCreateView has run before onResume, so balanceText exists when the asynchronous
        // response arrives.
        loadDepositBalance();
    }
}
