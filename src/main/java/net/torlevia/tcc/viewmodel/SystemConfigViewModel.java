/*
 * Sends the lookup through Retrofit's enqueue and returns at once a LiveData made for this call
 * alone, so separate calls never share a stream. The callback fills it with postValue, which works
 * from any thread. A successful HTTP status gives SUCCESS even when the body or its "entity" is
 * absent, and the data is then null. Error statuses and transport failures both become ERROR
 * through ErrorMapper, with null data.
 */
package net.torlevia.tcc.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.api.ErrorMapper;
import net.torlevia.tcc.api.Resource;
import net.torlevia.tcc.model.SystemConfiguration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches one system configuration of a condo by name. Each call returns a new LiveData that
 * receives one Resource when the request completes: SUCCESS with the configuration (null when
 * the server has none), or ERROR.
 */
public class SystemConfigViewModel extends ViewModel {

    public LiveData<Resource<SystemConfiguration>> getSystemConfiguration(Long condoId, String name) {
        final MutableLiveData<Resource<SystemConfiguration>> liveData = new MutableLiveData<>();

        ApiClient.create(APIService.class).getSystemConfigViaKeyName(condoId, name)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            // The configuration comes back under "entity".
                            JsonElement entity = response.body() != null ? response.body().get("entity") : null;
                            // A missing key and an explicit JSON null both give a null
                            // configuration, so Gson is only called on an element that is present.
                            SystemConfiguration config = entity == null || entity.isJsonNull()
                                    ? null : new Gson().fromJson(entity, SystemConfiguration.class);
                            liveData.postValue(Resource.success(config));
                        } else {
                            // Statuses outside 200–299 land here, and the mapped error carries no
                            // configuration.
                            liveData.postValue(Resource.<SystemConfiguration>error(ErrorMapper.fromResponse(response), null));
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network errors and failures to convert the body reach onFailure instead
                        // of onResponse, and they get the same error shape as a failed status.
                        liveData.postValue(Resource.<SystemConfiguration>error(ErrorMapper.fromThrowable(t), null));
                    }
                });

        // The LiveData is returned before the request completes, so observers see no value until
        // one of the callbacks posts it.
        return liveData;
    }
}
