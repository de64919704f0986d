/*
 * Wraps the Retrofit NetApi client with an auth check based on the stored token and a
 * callback-style city loader. The constructor takes settings from the app, builds the service on
 * the v2 base path, and loads the error strings and a Gson instance. Callers reach the raw
 * endpoints through getService().
 */
package ru.norrevel.shopper.impl;

import bratelio.mvp.model.City;

import android.app.Activity;

import com.google.gson.Gson;

import instruments.SettingsProvider;

import java.util.ArrayList;
import java.util.List;

import network.ServiceGenerator;
import network.error_handle.ServerErrorResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.interfaces.NetApi;

public class NetApiService {
    private NetApi service;
    private final SettingsProvider settingsProvider;

    public boolean isAuth() {
        // True whenever any token is stored; the token's validity is not checked.
        return getToken()!=null;
    }
    private String getToken() {
        return settingsProvider.getToken();
    }

    private String[] networkErrors;
    public Gson gson;

    NetApiService(App app)  {
        settingsProvider = app.getSettingsProvider();
        this.service = new ServiceGenerator("https://api.service.example/api/v2/")
                .createService(NetApi.class);
        networkErrors = app.getResources().getStringArray(R.array.networkErrors);
        gson = new Gson();
    }

    public interface ServiceCallback<T> {
        void onResult(T result);
        void onError(ServerErrorResponse errorResponse);
    }

    public NetApi getService(){
        return service;
    }

    public void GetCities(Activity activity, NetApiService.ServiceCallback<List<City>> callback) {
        getService().GetCities()
                .enqueue(new Callback<City.ApiList>() {
                    @Override
                    public void onResponse(Call<City.ApiList> call, Response<City.ApiList> response) {
                        // Retrofit gives a null body for non-2xx statuses, so those reach the
                        // caller as an empty list, not through onError.
                        if(response.body()!=null)
                            callback.onResult(response.body().getCities());
                        else callback.onResult(new ArrayList<>());
                    }
                    @Override
                    public void onFailure(Call<City.ApiList> call, Throwable t) {
                        // Network or conversion failure: there is no server error body, so onError
                        // receives null.
                        callback.onError(null);
                    }

                });
    }

    private ServerErrorResponse handleResponseFailure(ResponseBody response) {
        String json = null;
        ServerErrorResponse error = null;
        try {
            json = response.string();
            // Removes newlines and turns each non-overlapping double space into one, so four
            // spaces become two; any read or parse exception yields null.
            json = json.replace("\n", "").replace("  ", " ");
            error = gson.fromJson(json, ServerErrorResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return error;
    }
}
