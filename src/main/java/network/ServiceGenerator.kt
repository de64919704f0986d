package network

import com.google.gson.GsonBuilder
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.norrevel.shopper.impl.App
import ru.norrevel.shopper.impl.Const
import ru.norrevel.shopper.utils.ConnectivityInterceptor
import rx.schedulers.Schedulers

/**
 * Builds a Retrofit service on baseUrl: Gson with the API's date format (null fields are left out,
 * so a partly filled body only changes what it holds), RxJava 1 return types whose requests run on
 * the io scheduler (callers deliver on the main thread with observeOn), and no request made while
 * the device is offline (NoConnectivityException).
 *
 * The system property shopper.server (e.g. http://127.0.0.1:8089), when set, replaces the scheme,
 * host and port of baseUrl; its path stays.
 */
class ServiceGenerator(private val baseUrl: String) {

    fun <S> createService(serviceClass: Class<S>): S {
        val gson = GsonBuilder()
                .setDateFormat(Const.GSON_DATE_FORMAT)
                .create()
        val client = OkHttpClient.Builder()
                .addInterceptor(ConnectivityInterceptor(App.instance))
                .build()
        return Retrofit.Builder()
                .baseUrl(serverUrl(baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(serviceClass)
    }

    private fun serverUrl(url: String): String {
        val server = System.getProperty("shopper.server")?.let { HttpUrl.parse(it) } ?: return url
        val parsed = HttpUrl.parse(url) ?: return url
        return parsed.newBuilder()
                .scheme(server.scheme())
                .host(server.host())
                .port(server.port())
                .build()
                .toString()
    }
}
