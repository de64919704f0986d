/*
 * Builds each kind of request, either fresh from call arguments or rebuilt from a stored
 * ActionDescriptor. It also turns a request back into such a descriptor so the request can be
 * persisted. Every collaborator is injected, and most arrive wrapped in dagger Lazy, so the
 * underlying objects are created only when a request is first built. createDescriptor and
 * createRequest work as a pair: a request's class picks the descriptor Type, and that Type later
 * picks which constructor receives the saved serialized data.
 */
package ru.pelraro.libnotify.requests;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dagger.Lazy;

import javax.inject.Inject;

import ru.pelraro.libnotify.api.ApiStateStore;
import ru.pelraro.libnotify.api.ApplicationResourceParams;
import ru.pelraro.libnotify.api.NotificationPlugin;
import ru.pelraro.libnotify.storage.DiskCache;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.ActionDescriptor;
import ru.pelraro.notify.core.requests.ActionFactory;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.LocationProvider;

public final class ApiRequestFactoryImpl implements ApiRequestFactory, ActionFactory {
    /**
     * Most collaborators are held as dagger Lazy wrappers. get() creates the instance on its first
     * call and returns that same one afterwards, so building the factory creates none of them.
     */
    @NonNull
    private final Lazy<NotificationPlugin> apiProvider;
    @NonNull
    private final Lazy<DiskCache> storageProvider;
    @NonNull
    private final ApplicationModule.ApplicationStartConfig config;
    @NonNull
    private final ApplicationResourceParams apiConfig;
    @NonNull
    private final Lazy<LocationProvider> locationProvider;
    @NonNull
    private final Lazy<SimCardReader> simCardReader;
    @NonNull
    private final Lazy<GcmRegistrar> gcmRegistrar;
    @NonNull
    private final Lazy<NetworkManager> networkManager;
    @NonNull
    private final Lazy<InstanceData> instanceDataProvider;
    @NonNull
    private final Lazy<ApiStateStore> notifyApi;

    /**
     * Dagger calls this constructor. It only stores the dependencies and resolves none of the Lazy
     * wrappers.
     */
    @Inject
    ApiRequestFactoryImpl(@NonNull ApplicationResourceParams apiConfig,
                          @NonNull Lazy<InstanceData> instanceDataProvider,
                          @NonNull Lazy<LocationProvider> locationProvider,
                          @NonNull Lazy<GcmRegistrar> gcmRegistrar,
                          @NonNull Lazy<ApiStateStore> notifyApi,
                          @NonNull Lazy<NotificationPlugin> apiProvider,
                          @NonNull Lazy<DiskCache> storageProvider,
                          @NonNull Lazy<SimCardReader> simCardReader,
                          @NonNull Lazy<NetworkManager> networkManager,
                          @NonNull ApplicationModule.ApplicationStartConfig config) {
        this.apiConfig = apiConfig;
        this.instanceDataProvider = instanceDataProvider;
        this.locationProvider = locationProvider;
        this.gcmRegistrar = gcmRegistrar;
        this.notifyApi = notifyApi;
        this.apiProvider = apiProvider;
        this.storageProvider = storageProvider;
        this.simCardReader = simCardReader;
        this.networkManager = networkManager;
        this.config = config;
    }

    @NonNull
    @Override
    public final SimpleRequest createCallbackRequest(@NonNull String url) {
        return new SimpleRequest(instanceDataProvider.get().getContext(), networkManager.get(), config, url);
    }

    @NonNull
    @Override
    public final ContentRequest createContentRequest(@NonNull final String id,
                                                     @NonNull final String url) {
        // The storage wrapper is passed unresolved, so the disk cache is created only if the
        // content request itself calls get().
        return new ContentRequest(instanceDataProvider.get().getContext(), networkManager.get(), config, storageProvider, id, url);
    }

    @NonNull
    @Override
    public final InstanceUpdateRequest createInstanceRequest() {
        // Location and SIM card readers are passed as Lazy wrappers while the other dependencies
        // are resolved here, so reading location or SIM data is left to the request.
        return new InstanceUpdateRequest(networkManager.get(),
                apiConfig,
                instanceDataProvider.get(),
                locationProvider,
                simCardReader,
                gcmRegistrar.get(),
                notifyApi.get(),
                config);
    }

    @NonNull
    @Override
    public final NotifyPushStatusRequest createPushStatusRequest(@NonNull final String metadata,
                                                                 @NonNull final String status,
                                                                 final long timestamp) {

        // The metadata string is stored as the id of the push status data, next to the status and
        // timestamp.
        return new NotifyPushStatusRequest(instanceDataProvider.get(),
                networkManager.get(),
                config,
                metadata,
                status,
                timestamp);
    }

    @NonNull
    @Override
    public final EventsApiRequest createEventsRequest() {
        return new EventsApiRequest(instanceDataProvider.get(),
                networkManager.get(),
                apiConfig,
                config,
                notifyApi.get(),
                apiProvider.get());
    }

    @Nullable
    @Override
    public final ActionDescriptor createDescriptor(@NonNull RequestBase request) {
        // The instanceof checks run in this order and the first match wins. A request that is an
        // instance of several listed classes therefore gets the earliest Type. Each descriptor
        // stores the request's own serialized data, which createRequest later uses.
        if (request instanceof InstanceUpdateRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.INSTANCE,
                    request.getSerializedData());
        }
        if (request instanceof EventsApiRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.EVENTS,
                    request.getSerializedData());
        }
        if (request instanceof ContentRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CONTENT,
                    request.getSerializedData());
        }
        if (request instanceof SimpleRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.CALLBACK,
                    request.getSerializedData());
        }
        if (request instanceof NotifyPushStatusRequest) {
            return new ActionDescriptor(ActionDescriptor.Type.NOTIFY_PUSH_STATUS,
                    request.getSerializedData());
        }
        // Any other RequestBase subclass throws here rather than returning null, so no path in
        // this method returns null.
        throw new IllegalArgumentException(request.getClass().getName() + " type is not supported");
    }

    @Nullable
    @Override
    public final RequestBase createRequest(@NonNull final ActionDescriptor actionData) {
        // A descriptor with no type is rejected first, because switching on a null enum would
        // throw a NullPointerException instead of this clearer error.
        if (actionData.type == null) {
            throw new IllegalArgumentException("Null type is not supported");
        }
        switch (actionData.type) {
            case INSTANCE:
                // Restores an instance update from the saved data. Unlike createInstanceRequest,
                // this constructor receives no GCM registrar.
                return new InstanceUpdateRequest(networkManager.get(),
                        apiConfig,
                        instanceDataProvider.get(),
                        locationProvider,
                        simCardReader,
                        notifyApi.get(),
                        config,
                        actionData.getData());
            case EVENTS:
                // The events request is rebuilt exactly as createEventsRequest builds it and reads
                // nothing from actionData, so the saved data has no effect here.
                return new EventsApiRequest(instanceDataProvider.get(),
                        networkManager.get(),
                        apiConfig,
                        config,
                        notifyApi.get(),
                        apiProvider.get());
            case CONTENT:
                // CONTENT and CALLBACK use the constructors that take data, so the saved
                // serialized form replaces the arguments given when the request was first created.
                return new ContentRequest(instanceDataProvider.get().getContext(),
                        networkManager.get(),
                        config,
                        storageProvider,
                        actionData.getData());
            case CALLBACK:
                return new SimpleRequest(instanceDataProvider.get().getContext(),
                        networkManager.get(),
                        config,
                        actionData.getData());
            case NOTIFY_PUSH_STATUS:
                // The saved JSON is parsed back into the push status data, restoring the metadata,
                // status and timestamp of the original request.
                return new NotifyPushStatusRequest(instanceDataProvider.get(),
                        networkManager.get(),
                        config,
                        actionData.getData());
            default:
                // Reached only for an enum constant that has no case above.
                throw new IllegalArgumentException(actionData.type + " type is not supported");
        }
    }
}
