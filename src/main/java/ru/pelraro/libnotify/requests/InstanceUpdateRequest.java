/*
 * Builds the PUT request that reports this installation's device, app and user details to the
 * "instance/<id>" path, and parses the reply as an InstanceApiResponse. The request data is either
 * created from the current user state and registration id, or restored from a serialized JSON
 * copy. getPostData combines that data with InstanceData properties, the last location, SIM data
 * and granted permissions into a UTF-8 JSON body, which it builds once and caches. In debug mode
 * with debug settings present, a setting of the same key can replace almost every field; otherwise
 * the collected values are sent. The SIM data, wifi and system_id are added only when the user
 * state holds the "notify_device_id_tracking" key.
 */
package ru.pelraro.libnotify.requests;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import dagger.Lazy;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.libnotify.api.ApiStateStore;
import ru.pelraro.libnotify.api.ApplicationResourceParams;
import ru.pelraro.libnotify.requests.response.InstanceApiResponse;
import ru.pelraro.notify.core.accounts.SimCardData;
import ru.pelraro.notify.core.accounts.SimCardReader;
import ru.pelraro.notify.core.api.ApplicationModule;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.gcm.GcmRegistrar;
import ru.pelraro.notify.core.requests.RequestSerializedData;
import ru.pelraro.notify.core.requests.response.ResponseBase;
import ru.pelraro.notify.core.storage.InstanceConfig;
import ru.pelraro.notify.core.storage.InstanceData;
import ru.pelraro.notify.core.storage.KeyValueStorage;
import ru.pelraro.notify.core.storage.LocationProvider;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.HttpConnection;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.json.JsonParser;

/**
 * Supplies the HTTP method, path, body and response parsing for NotifyApiRequest. The fields
 * instanceData, appConfig, network, context and persistentId that it reads unqualified are
 * inherited from that class.
 */
public final class InstanceUpdateRequest extends NotifyApiRequest {

    /**
     * Resolved with get() only on paths that have passed the "notify_device_id_tracking" check. A
     * user state without that key therefore never makes this reader produce SIM data, in either
     * branch of getPostData.
     */
    private final Lazy<SimCardReader> simCardReader;

    /**
     * get() is called during a body build unless the debug settings supply all three location
     * values. A null last location from the provider simply leaves latitude, longitude and
     * accuracy out of the body.
     */
    @NonNull
    private final Lazy<LocationProvider> locationProvider;

    /**
     * Provides the user id/login-time pair, the active-time sum, the last config timestamp and the
     * tracking-key check. The first constructor also copies its max and min pairs into the
     * persistent request data.
     */
    @NonNull
    private final ApiStateStore userState;

    /**
     * Its getName() is the required "application" field. If the name is null and no debug override
     * replaces it, the body build throws IllegalArgumentException.
     */
    @NonNull
    private final ApplicationResourceParams applicationInfo;

    /**
     * Stays null until getPostData finishes successfully once; every later call then returns these
     * same bytes. State that changes after the first build is therefore not reflected in this
     * request's body. A build that throws leaves the field null, so the next call rebuilds from
     * scratch.
     */
    @Nullable
    private byte[] cachedPostData;

    /**
     * Creates a fresh request. The request data stored as persistentId captures the user state's
     * max and min pairs and the registrar's registration id at this moment. Later changes to
     * either are not seen through getPushToken or getInstallInfo.
     */
    InstanceUpdateRequest(@NonNull final NetworkManager networkManager,
                          @NonNull final ApplicationResourceParams applicationInfo,
                          @NonNull final InstanceData instanceData,
                          @NonNull final Lazy<LocationProvider> locationProvider,
                          @NonNull final Lazy<SimCardReader> simCardReader,
                          @NonNull final GcmRegistrar instanceRegistrar,
                          @NonNull final ApiStateStore userState,
                          @NonNull final ApplicationModule.ApplicationStartConfig appConfig) {
        super(instanceData, networkManager, appConfig,
                new InstanceRequestData(userState.getMaxPair(), userState.getMinPair(), instanceRegistrar.getRegistrationId()));
        this.applicationInfo = applicationInfo;
        this.locationProvider = locationProvider;
        this.simCardReader = simCardReader;
        this.userState = userState;
    }

    /**
     * Restores a request from its serialized JSON by parsing it into InstanceRequestData, instead
     * of reading the current user state and registrar. That is why this overload takes no
     * GcmRegistrar.
     */
    InstanceUpdateRequest(@NonNull final NetworkManager networkManager,
                          @NonNull final ApplicationResourceParams applicationInfo,
                          @NonNull final InstanceData instanceData,
                          @NonNull final Lazy<LocationProvider> locationProvider,
                          @NonNull final Lazy<SimCardReader> simCardReader,
                          @NonNull final ApiStateStore userState,
                          @NonNull final ApplicationModule.ApplicationStartConfig appConfig,
                          @NonNull final RequestSerializedData serializedData) {
        super(instanceData, networkManager, appConfig,
                JsonParser.fromJson(serializedData.json, InstanceRequestData.class));
        this.applicationInfo = applicationInfo;
        this.simCardReader = simCardReader;
        this.locationProvider = locationProvider;
        this.userState = userState;
    }

    /**
     * Reads the token from the request data. The cast holds because both constructors hand an
     * InstanceRequestData to the base class as persistentId.
     */
    public final String getPushToken() {
        return ((InstanceRequestData)persistentId).pushToken;
    }

    /**
     * Returns null only when both the referrer and the install timestamp are absent. If either one
     * is set, a pair is returned whose other half may be null: a referrer "abc" with no timestamp
     * gives ("abc", null).
     */
    @Nullable
    public final Pair<String, Long> getInstallInfo() {
        final InstanceRequestData instanceRequestData = (InstanceRequestData)persistentId;
        if ((instanceRequestData.installTimestamp == null) && (instanceRequestData.referrer == null)) {
            return null;
        }
        return new Pair<String, Long>(instanceRequestData.referrer, instanceRequestData.installTimestamp);
    }

    /**
     * The instance record is updated in place with PUT rather than created with POST.
     */
    @Override
    protected final HttpConnection.Method getHttpMethod() {
        return HttpConnection.Method.PUT;
    }

    /**
     * The path is "instance/" followed by the instance id from InstanceData, so id 42 gives
     * "instance/42". The id is read each time the path is requested, not cached with the body.
     */
    @Override
    protected final String getMethodName() {
        return String.format(Locale.US, "%s/%s", "instance", instanceData.getId());
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected final byte[] getPostData() throws ClientException {
        // The whole body is assembled on the first call only. The debug flag, the settings and
        // every collected value are read at that moment and frozen into cachedPostData.
        if (cachedPostData == null) {
            final InstanceRequestData instanceRequestData = (InstanceRequestData)persistentId;
            final JSONObject jsonObject = new JSONObject();
            try {
                // Overrides apply only when debug mode is on and debug settings exist. In debug
                // mode with null settings, the body still carries debug_mode, but the collected
                // values are sent and settings is not touched.
                final KeyValueStorage settings = appConfig.getDebugSettings();
                final boolean isImitateValues = appConfig.isDebugMode() && (settings != null);
                // debug_mode is set to 1 whenever debug mode is on, whether or not settings are
                // available; outside debug mode the key is absent.
                if (appConfig.isDebugMode()) {
                    jsonObject.put("debug_mode", 1);
                }
                // Each block below first reads the field's collected value, then looks up a
                // setting under the same key. The getter matches the field's type: getValue for
                // strings, getLongValue for Long and getIntegerValue for Integer. A non-null
                // setting is written and the labelled block is left; otherwise the collected value
                // is written, or the block throws if the field is required.
                if (isImitateValues) {
                    // values from the debug settings take precedence over the collected ones
                    final InstanceData instance = instanceData;
                    final ApiStateStore userState = this.userState;
                    final ApplicationResourceParams applicationInfo = this.applicationInfo;
                    // The pair's first half becomes last_user_id and its second half
                    // last_user_login_time. When the pair itself is null, only last_user_id is
                    // sent, and a last_user_login_time setting has no effect.
                    final Pair<String, Long> names = userState.getMinPair();
                    LastUserBlock: {
                        if (names != null) {
                            final String last_user_id = names.first;
                            // Leaving UserIdBlock after an override skips only the collected id.
                            // Processing continues with the login time below, which has its own
                            // override check.
                            UserIdBlock: {
                                Object value;
                                if (String.class == String.class) {
                                    value = settings.getValue("last_user_id");
                                    if (value != null) {
                                        if (value == null) {
                                            break UserIdBlock;
                                        }
                                        jsonObject.put("last_user_id", value);
                                        break UserIdBlock;
                                    }
                                } else if ((Object) String.class == Long.class) {
                                    value = settings.getLongValue("last_user_id", null);
                                    if (value != null) {
                                        if (value == null) {
                                            break UserIdBlock;
                                        }
                                        jsonObject.put("last_user_id", value);
                                        break UserIdBlock;
                                    }
                                } else if ((Object) String.class == Integer.class) {
                                    value = settings.getIntegerValue("last_user_id", null);
                                    if (value != null) {
                                        if (value == null) {
                                            break UserIdBlock;
                                        }
                                        jsonObject.put("last_user_id", value);
                                        break UserIdBlock;
                                    }
                                }
                                // A pair whose id is null, with no override, leaves last_user_id
                                // out entirely. This differs from the null-pair case further down,
                                // which sends an empty string.
                                if (last_user_id != null) {
                                    jsonObject.put("last_user_id", last_user_id);
                                }
                            }
                            // Breaking out of LastUserBlock here ends the whole user section.
                            // Nothing is skipped, because the login time is the last field in that
                            // section.
                            final Long last_user_login_time = names.second;
                            Object value;
                            if ((Object) Long.class == String.class) {
                                value = settings.getValue("last_user_login_time");
                                if (value != null) {
                                    if (value == null) {
                                        break LastUserBlock;
                                    }
                                    jsonObject.put("last_user_login_time", value);
                                    break LastUserBlock;
                                }
                            } else if (Long.class == Long.class) {
                                value = settings.getLongValue("last_user_login_time", null);
                                if (value != null) {
                                    if (value == null) {
                                        break LastUserBlock;
                                    }
                                    jsonObject.put("last_user_login_time", value);
                                    break LastUserBlock;
                                }
                            } else if ((Object) Long.class == Integer.class) {
                                value = settings.getIntegerValue("last_user_login_time", null);
                                if (value != null) {
                                    if (value == null) {
                                        break LastUserBlock;
                                    }
                                    jsonObject.put("last_user_login_time", value);
                                    break LastUserBlock;
                                }
                            }
                            if (last_user_login_time != null) {
                                jsonObject.put("last_user_login_time", last_user_login_time);
                            }
                        } else {
                            // With no pair, a last_user_id setting replaces the empty string: a
                            // setting "u1" sends "u1", and no setting sends "".
                            Object value;
                            if (String.class == String.class) {
                                value = settings.getValue("last_user_id");
                                if (value == null) {
                                    jsonObject.put("last_user_id", "");
                                } else if (value != null) {
                                    jsonObject.put("last_user_id", value);
                                }
                            } else if ((Object) String.class == Long.class) {
                                value = settings.getLongValue("last_user_id", null);
                                if (value == null) {
                                    jsonObject.put("last_user_id", "");
                                } else if (value != null) {
                                    jsonObject.put("last_user_id", value);
                                }
                            } else if ((Object) String.class == Integer.class) {
                                value = settings.getIntegerValue("last_user_id", null);
                                if (value == null) {
                                    jsonObject.put("last_user_id", "");
                                } else if (value != null) {
                                    jsonObject.put("last_user_id", value);
                                }
                            } else {
                                jsonObject.put("last_user_id", "");
                            }
                        }
                    }

                    SystemIdBlock: {
                        // Both the property and its override are considered only when the tracking
                        // key is present; without the key, system_id is not sent even if a setting
                        // exists. With the key, a null SYSTEM_ID and no setting throws
                        // IllegalArgumentException. That exception is not a JSONException, so it
                        // escapes the ClientException wrapping at the end of this method.
                        if (userState.hasKey("notify_device_id_tracking")) {
                            final String system_id = instance.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID);
                            Object value;
                            if (String.class == String.class) {
                                value = settings.getValue("system_id");
                                if (value != null) {
                                    if (value == null) {
                                        throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "system_id"));
                                    }
                                    jsonObject.put("system_id", value);
                                    break SystemIdBlock;
                                }
                            } else if ((Object) String.class == Long.class) {
                                value = settings.getLongValue("system_id", null);
                                if (value != null) {
                                    if (value == null) {
                                        throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "system_id"));
                                    }
                                    jsonObject.put("system_id", value);
                                    break SystemIdBlock;
                                }
                            } else if ((Object) String.class == Integer.class) {
                                value = settings.getIntegerValue("system_id", null);
                                if (value != null) {
                                    if (value == null) {
                                        throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "system_id"));
                                    }
                                    jsonObject.put("system_id", value);
                                    break SystemIdBlock;
                                }
                            }
                            if (system_id == null) {
                                throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "system_id"));
                            }
                            jsonObject.put("system_id", system_id);
                        }
                    }

                    ApplicationBlock: {
                        // application is required. The setting wins if present; otherwise a null
                        // application name throws IllegalArgumentException before anything is
                        // cached.
                        final String application = applicationInfo.getName();
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("application");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application"));
                                }
                                jsonObject.put("application", value);
                                break ApplicationBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("application", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application"));
                                }
                                jsonObject.put("application", value);
                                break ApplicationBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("application", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application"));
                                }
                                jsonObject.put("application", value);
                                break ApplicationBlock;
                            }
                        }
                        if (application == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application"));
                        }
                        jsonObject.put("application", application);
                    }

                    OsVersionBlock: {
                        // OS_VERSION is read from InstanceData. It is a required field: with no
                        // setting and a null property, the build throws instead of sending the
                        // body without it.
                        final String os_version = instance.getStringProperty(InstanceConfig.PropertyType.OS_VERSION);
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("os_version");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "os_version"));
                                }
                                jsonObject.put("os_version", value);
                                break OsVersionBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("os_version", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "os_version"));
                                }
                                jsonObject.put("os_version", value);
                                break OsVersionBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("os_version", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "os_version"));
                                }
                                jsonObject.put("os_version", value);
                                break OsVersionBlock;
                            }
                        }
                        if (os_version == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "os_version"));
                        }
                        jsonObject.put("os_version", os_version);
                    }

                    AppVersionBlock: {
                        // application_version comes from the APP_VERSION property and is required
                        // in the same way. The override lets a debug build report a different
                        // version string.
                        final String application_version = instance.getStringProperty(InstanceConfig.PropertyType.APP_VERSION);
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("application_version");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application_version"));
                                }
                                jsonObject.put("application_version", value);
                                break AppVersionBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("application_version", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application_version"));
                                }
                                jsonObject.put("application_version", value);
                                break AppVersionBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("application_version", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application_version"));
                                }
                                jsonObject.put("application_version", value);
                                break AppVersionBlock;
                            }
                        }
                        if (application_version == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application_version"));
                        }
                        jsonObject.put("application_version", application_version);
                    }

                    LanguageBlock: {
                        // language is the language code of InstanceData's current locale, and a
                        // setting can replace it. The locale is read again in LocaleBlock for the
                        // combined locale id, so both fields come from the same getCurrentLocale
                        // source.
                        final String language = instance.getCurrentLocale().getLanguage();
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("language");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "language"));
                                }
                                jsonObject.put("language", value);
                                break LanguageBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("language", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "language"));
                                }
                                jsonObject.put("language", value);
                                break LanguageBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("language", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "language"));
                                }
                                jsonObject.put("language", value);
                                break LanguageBlock;
                            }
                        }
                        if (language == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "language"));
                        }
                        jsonObject.put("language", language);
                    }

                    {
                        // platform has no collected value. A setting replaces it; otherwise the
                        // literal "android" is written, so this key is present in every debug body
                        // that gets this far.
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("platform");
                            if (value == null) {
                                jsonObject.put("platform", "android");
                            } else {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "platform"));
                                }
                                jsonObject.put("platform", value);
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("platform", null);
                            if (value == null) {
                                jsonObject.put("platform", "android");
                            } else {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "platform"));
                                }
                                jsonObject.put("platform", value);
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("platform", null);
                            if (value == null) {
                                jsonObject.put("platform", "android");
                            } else {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "platform"));
                                }
                                jsonObject.put("platform", value);
                            }
                        } else {
                            jsonObject.put("platform", "android");
                        }
                    }

                    InstallReferrerBlock: {
                        // The referrer comes from the persistent request data captured at
                        // construction, not from live state. It is optional: with no setting and
                        // no stored referrer, the key is omitted.
                        final String install_referrer = instanceRequestData.referrer;
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("install_referrer");
                            if (value != null) {
                                if (value == null) {
                                    break InstallReferrerBlock;
                                }
                                jsonObject.put("install_referrer", value);
                                break InstallReferrerBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("install_referrer", null);
                            if (value != null) {
                                if (value == null) {
                                    break InstallReferrerBlock;
                                }
                                jsonObject.put("install_referrer", value);
                                break InstallReferrerBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("install_referrer", null);
                            if (value != null) {
                                if (value == null) {
                                    break InstallReferrerBlock;
                                }
                                jsonObject.put("install_referrer", value);
                                break InstallReferrerBlock;
                            }
                        }
                        if (install_referrer != null) {
                            jsonObject.put("install_referrer", install_referrer);
                        }
                    }

                    InstallTimeBlock: {
                        // install_time is a Long, so its override is read with getLongValue. An
                        // absent setting and a null stored timestamp leave the key out of the
                        // body.
                        final Long install_time = instanceRequestData.installTimestamp;
                        Object value;
                        if ((Object) Long.class == String.class) {
                            value = settings.getValue("install_time");
                            if (value != null) {
                                if (value == null) {
                                    break InstallTimeBlock;
                                }
                                jsonObject.put("install_time", value);
                                break InstallTimeBlock;
                            }
                        } else if (Long.class == Long.class) {
                            value = settings.getLongValue("install_time", null);
                            if (value != null) {
                                if (value == null) {
                                    break InstallTimeBlock;
                                }
                                jsonObject.put("install_time", value);
                                break InstallTimeBlock;
                            }
                        } else if ((Object) Long.class == Integer.class) {
                            value = settings.getIntegerValue("install_time", null);
                            if (value != null) {
                                if (value == null) {
                                    break InstallTimeBlock;
                                }
                                jsonObject.put("install_time", value);
                                break InstallTimeBlock;
                            }
                        }
                        if (install_time != null) {
                            jsonObject.put("install_time", install_time);
                        }
                    }

                    PushTokenBlock: {
                        // The push token stored in the request data is optional. A setting lets a
                        // debug build send a different token without touching the stored one,
                        // which getPushToken still returns.
                        final String push_token = instanceRequestData.pushToken;
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("push_token");
                            if (value != null) {
                                if (value == null) {
                                    break PushTokenBlock;
                                }
                                jsonObject.put("push_token", value);
                                break PushTokenBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("push_token", null);
                            if (value != null) {
                                if (value == null) {
                                    break PushTokenBlock;
                                }
                                jsonObject.put("push_token", value);
                                break PushTokenBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("push_token", null);
                            if (value != null) {
                                if (value == null) {
                                    break PushTokenBlock;
                                }
                                jsonObject.put("push_token", value);
                                break PushTokenBlock;
                            }
                        }
                        if (push_token != null) {
                            jsonObject.put("push_token", push_token);
                        }
                    }

                    UserActiveTimeBlock: {
                        // The active time comes from the user state's getSumValue and is optional.
                        // An override is read as a Long and sent as a number.
                        final Long last_user_active_time = userState.getSumValue();
                        Object value;
                        if ((Object) Long.class == String.class) {
                            value = settings.getValue("last_user_active_time");
                            if (value != null) {
                                if (value == null) {
                                    break UserActiveTimeBlock;
                                }
                                jsonObject.put("last_user_active_time", value);
                                break UserActiveTimeBlock;
                            }
                        } else if (Long.class == Long.class) {
                            value = settings.getLongValue("last_user_active_time", null);
                            if (value != null) {
                                if (value == null) {
                                    break UserActiveTimeBlock;
                                }
                                jsonObject.put("last_user_active_time", value);
                                break UserActiveTimeBlock;
                            }
                        } else if ((Object) Long.class == Integer.class) {
                            value = settings.getIntegerValue("last_user_active_time", null);
                            if (value != null) {
                                if (value == null) {
                                    break UserActiveTimeBlock;
                                }
                                jsonObject.put("last_user_active_time", value);
                                break UserActiveTimeBlock;
                            }
                        }
                        if (last_user_active_time != null) {
                            jsonObject.put("last_user_active_time", last_user_active_time);
                        }
                    }

                    ConfigTimeBlock: {
                        // config_time is the user state's last timestamp, read at build time
                        // rather than at construction. Because the body is cached, later timestamp
                        // changes do not reach an already-built body.
                        final Long config_time = userState.getLastTimestamp();
                        Object value;
                        if ((Object) Long.class == String.class) {
                            value = settings.getValue("config_time");
                            if (value != null) {
                                if (value == null) {
                                    break ConfigTimeBlock;
                                }
                                jsonObject.put("config_time", value);
                                break ConfigTimeBlock;
                            }
                        } else if (Long.class == Long.class) {
                            value = settings.getLongValue("config_time", null);
                            if (value != null) {
                                if (value == null) {
                                    break ConfigTimeBlock;
                                }
                                jsonObject.put("config_time", value);
                                break ConfigTimeBlock;
                            }
                        } else if ((Object) Long.class == Integer.class) {
                            value = settings.getIntegerValue("config_time", null);
                            if (value != null) {
                                if (value == null) {
                                    break ConfigTimeBlock;
                                }
                                jsonObject.put("config_time", value);
                                break ConfigTimeBlock;
                            }
                        }
                        if (config_time != null) {
                            jsonObject.put("config_time", config_time);
                        }
                    }

                    AdvIdBlock: {
                        // The advertising id is an InstanceData property and is optional. With a
                        // null property and no setting, adv_id is simply not sent.
                        final String adv_id = this.instanceData.getStringProperty(InstanceConfig.PropertyType.ADVERTISING_ID);
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("adv_id");
                            if (value != null) {
                                if (value == null) {
                                    break AdvIdBlock;
                                }
                                jsonObject.put("adv_id", value);
                                break AdvIdBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("adv_id", null);
                            if (value != null) {
                                if (value == null) {
                                    break AdvIdBlock;
                                }
                                jsonObject.put("adv_id", value);
                                break AdvIdBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("adv_id", null);
                            if (value != null) {
                                if (value == null) {
                                    break AdvIdBlock;
                                }
                                jsonObject.put("adv_id", value);
                                break AdvIdBlock;
                            }
                        }
                        if (adv_id != null) {
                            jsonObject.put("adv_id", adv_id);
                        }
                    }

                    CoreCountBlock: {
                        // The core count and the following RAM and screen values are Integer
                        // properties, so their overrides use getIntegerValue. Each is optional and
                        // omitted when both the setting and the property are null.
                        final Integer device_core_count = this.instanceData.getIntProperty(InstanceConfig.PropertyType.CORE_COUNT);
                        Object value;
                        if ((Object) Integer.class == String.class) {
                            value = settings.getValue("device_core_count");
                            if (value != null) {
                                if (value == null) {
                                    break CoreCountBlock;
                                }
                                jsonObject.put("device_core_count", value);
                                break CoreCountBlock;
                            }
                        } else if ((Object) Integer.class == Long.class) {
                            value = settings.getLongValue("device_core_count", null);
                            if (value != null) {
                                if (value == null) {
                                    break CoreCountBlock;
                                }
                                jsonObject.put("device_core_count", value);
                                break CoreCountBlock;
                            }
                        } else if (Integer.class == Integer.class) {
                            value = settings.getIntegerValue("device_core_count", null);
                            if (value != null) {
                                if (value == null) {
                                    break CoreCountBlock;
                                }
                                jsonObject.put("device_core_count", value);
                                break CoreCountBlock;
                            }
                        }
                        if (device_core_count != null) {
                            jsonObject.put("device_core_count", device_core_count);
                        }
                    }

                    RamSizeBlock: {
                        // The RAM size is handled exactly like the core count. Its override and
                        // its collected value are independent of the other device metrics.
                        final Integer device_ram_size = this.instanceData.getIntProperty(InstanceConfig.PropertyType.RAM_SIZE);
                        Object value;
                        if ((Object) Integer.class == String.class) {
                            value = settings.getValue("device_ram_size");
                            if (value != null) {
                                if (value == null) {
                                    break RamSizeBlock;
                                }
                                jsonObject.put("device_ram_size", value);
                                break RamSizeBlock;
                            }
                        } else if ((Object) Integer.class == Long.class) {
                            value = settings.getLongValue("device_ram_size", null);
                            if (value != null) {
                                if (value == null) {
                                    break RamSizeBlock;
                                }
                                jsonObject.put("device_ram_size", value);
                                break RamSizeBlock;
                            }
                        } else if (Integer.class == Integer.class) {
                            value = settings.getIntegerValue("device_ram_size", null);
                            if (value != null) {
                                if (value == null) {
                                    break RamSizeBlock;
                                }
                                jsonObject.put("device_ram_size", value);
                                break RamSizeBlock;
                            }
                        }
                        if (device_ram_size != null) {
                            jsonObject.put("device_ram_size", device_ram_size);
                        }
                    }

                    ScreenWidthBlock: {
                        // Width and height are separate blocks, so one can be sent or overridden
                        // without the other: a setting for width alone replaces only
                        // device_screen_width.
                        final Integer device_screen_width = this.instanceData.getIntProperty(InstanceConfig.PropertyType.SCREEN_WIDTH);
                        Object value;
                        if ((Object) Integer.class == String.class) {
                            value = settings.getValue("device_screen_width");
                            if (value != null) {
                                if (value == null) {
                                    break ScreenWidthBlock;
                                }
                                jsonObject.put("device_screen_width", value);
                                break ScreenWidthBlock;
                            }
                        } else if ((Object) Integer.class == Long.class) {
                            value = settings.getLongValue("device_screen_width", null);
                            if (value != null) {
                                if (value == null) {
                                    break ScreenWidthBlock;
                                }
                                jsonObject.put("device_screen_width", value);
                                break ScreenWidthBlock;
                            }
                        } else if (Integer.class == Integer.class) {
                            value = settings.getIntegerValue("device_screen_width", null);
                            if (value != null) {
                                if (value == null) {
                                    break ScreenWidthBlock;
                                }
                                jsonObject.put("device_screen_width", value);
                                break ScreenWidthBlock;
                            }
                        }
                        if (device_screen_width != null) {
                            jsonObject.put("device_screen_width", device_screen_width);
                        }
                    }

                    ScreenHeightBlock: {
                        // The height is taken from SCREEN_HEIGHT, with its own optional override.
                        // A null property with no setting leaves the key out.
                        final Integer device_screen_height = this.instanceData.getIntProperty(InstanceConfig.PropertyType.SCREEN_HEIGHT);
                        Object value;
                        if ((Object) Integer.class == String.class) {
                            value = settings.getValue("device_screen_height");
                            if (value != null) {
                                if (value == null) {
                                    break ScreenHeightBlock;
                                }
                                jsonObject.put("device_screen_height", value);
                                break ScreenHeightBlock;
                            }
                        } else if ((Object) Integer.class == Long.class) {
                            value = settings.getLongValue("device_screen_height", null);
                            if (value != null) {
                                if (value == null) {
                                    break ScreenHeightBlock;
                                }
                                jsonObject.put("device_screen_height", value);
                                break ScreenHeightBlock;
                            }
                        } else if (Integer.class == Integer.class) {
                            value = settings.getIntegerValue("device_screen_height", null);
                            if (value != null) {
                                if (value == null) {
                                    break ScreenHeightBlock;
                                }
                                jsonObject.put("device_screen_height", value);
                                break ScreenHeightBlock;
                            }
                        }
                        if (device_screen_height != null) {
                            jsonObject.put("device_screen_height", device_screen_height);
                        }
                    }

                    WifiBlock: {
                        // Like system_id, wifi is looked at only when the tracking key is present.
                        // Without the key, neither the network name nor a wifi setting is sent;
                        // with it, a null network name and no setting omit the key.
                        if (this.userState.hasKey("notify_device_id_tracking")) {
                            final String wifi = network.getNetworkName();
                            Object value;
                            if (String.class == String.class) {
                                value = settings.getValue("wifi");
                                if (value != null) {
                                    if (value == null) {
                                        break WifiBlock;
                                    }
                                    jsonObject.put("wifi", value);
                                    break WifiBlock;
                                }
                            } else if ((Object) String.class == Long.class) {
                                value = settings.getLongValue("wifi", null);
                                if (value != null) {
                                    if (value == null) {
                                        break WifiBlock;
                                    }
                                    jsonObject.put("wifi", value);
                                    break WifiBlock;
                                }
                            } else if ((Object) String.class == Integer.class) {
                                value = settings.getIntegerValue("wifi", null);
                                if (value != null) {
                                    if (value == null) {
                                        break WifiBlock;
                                    }
                                    jsonObject.put("wifi", value);
                                    break WifiBlock;
                                }
                            }
                            if (wifi != null) {
                                jsonObject.put("wifi", wifi);
                            }
                        }
                    }

                    DeviceTypeBlock: {
                        // device_type is required. A null DEVICE_TYPE property with no setting
                        // throws IllegalArgumentException and leaves cachedPostData null.
                        final String device_type = this.instanceData.getStringProperty(InstanceConfig.PropertyType.DEVICE_TYPE);
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("device_type");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_type"));
                                }
                                jsonObject.put("device_type", value);
                                break DeviceTypeBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("device_type", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_type"));
                                }
                                jsonObject.put("device_type", value);
                                break DeviceTypeBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("device_type", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_type"));
                                }
                                jsonObject.put("device_type", value);
                                break DeviceTypeBlock;
                            }
                        }
                        if (device_type == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_type"));
                        }
                        jsonObject.put("device_type", device_type);
                    }

                    {
                        // notify_sdk_version has no collected value. A setting replaces it;
                        // otherwise the fixed version string built into this class is sent.
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("notify_sdk_version");
                            if (value == null) {
                                jsonObject.put("notify_sdk_version", "0.1.177-firebase-support-notify-support-v110-sdk-26");
                            } else {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "notify_sdk_version"));
                                }
                                jsonObject.put("notify_sdk_version", value);
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("notify_sdk_version", null);
                            if (value == null) {
                                jsonObject.put("notify_sdk_version", "0.1.177-firebase-support-notify-support-v110-sdk-26");
                            } else {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "notify_sdk_version"));
                                }
                                jsonObject.put("notify_sdk_version", value);
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("notify_sdk_version", null);
                            if (value == null) {
                                jsonObject.put("notify_sdk_version", "0.1.177-firebase-support-notify-support-v110-sdk-26");
                            } else {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "notify_sdk_version"));
                                }
                                jsonObject.put("notify_sdk_version", value);
                            }
                        } else {
                            jsonObject.put("notify_sdk_version", "0.1.177-firebase-support-notify-support-v110-sdk-26");
                        }
                    }

                    // device_model is filled from the DEVICE_NAME property, read before the block
                    // starts. It is required, so a null name without a setting throws.
                    final String device_model = this.instanceData.getStringProperty(InstanceConfig.PropertyType.DEVICE_NAME);
                    DeviceModelBlock: {
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("device_model");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_model"));
                                }
                                jsonObject.put("device_model", value);
                                break DeviceModelBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("device_model", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_model"));
                                }
                                jsonObject.put("device_model", value);
                                break DeviceModelBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("device_model", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_model"));
                                }
                                jsonObject.put("device_model", value);
                                break DeviceModelBlock;
                            }
                        }
                        if (device_model == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_model"));
                        }
                        jsonObject.put("device_model", device_model);
                    }

                    // device_vendor comes from the DEVICE_VENDOR property and is required in the
                    // same way as the model.
                    final String device_vendor = this.instanceData.getStringProperty(InstanceConfig.PropertyType.DEVICE_VENDOR);
                    DeviceVendorBlock: {
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("device_vendor");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_vendor"));
                                }
                                jsonObject.put("device_vendor", value);
                                break DeviceVendorBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("device_vendor", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_vendor"));
                                }
                                jsonObject.put("device_vendor", value);
                                break DeviceVendorBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("device_vendor", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_vendor"));
                                }
                                jsonObject.put("device_vendor", value);
                                break DeviceVendorBlock;
                            }
                        }
                        if (device_vendor == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "device_vendor"));
                        }
                        jsonObject.put("device_vendor", device_vendor);
                    }

                    TimeZoneBlock: {
                        // timezone is the TIME_ZONE property string, and it is required. A setting
                        // can report a different zone in debug builds.
                        final String timezone = this.instanceData.getStringProperty(InstanceConfig.PropertyType.TIME_ZONE);
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("timezone");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "timezone"));
                                }
                                jsonObject.put("timezone", value);
                                break TimeZoneBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("timezone", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "timezone"));
                                }
                                jsonObject.put("timezone", value);
                                break TimeZoneBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("timezone", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "timezone"));
                                }
                                jsonObject.put("timezone", value);
                                break TimeZoneBlock;
                            }
                        }
                        if (timezone == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "timezone"));
                        }
                        jsonObject.put("timezone", timezone);
                    }

                    LocaleBlock: {
                        // locale is produced by Utils.getLocaleUnixId from the same current locale
                        // used for language. The result is required, so a null result with no
                        // setting throws.
                        final String locale = Utils.getLocaleUnixId(this.instanceData.getCurrentLocale());
                        Object value;
                        if (String.class == String.class) {
                            value = settings.getValue("locale");
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "locale"));
                                }
                                jsonObject.put("locale", value);
                                break LocaleBlock;
                            }
                        } else if ((Object) String.class == Long.class) {
                            value = settings.getLongValue("locale", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "locale"));
                                }
                                jsonObject.put("locale", value);
                                break LocaleBlock;
                            }
                        } else if ((Object) String.class == Integer.class) {
                            value = settings.getIntegerValue("locale", null);
                            if (value != null) {
                                if (value == null) {
                                    throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "locale"));
                                }
                                jsonObject.put("locale", value);
                                break LocaleBlock;
                            }
                        }
                        if (locale == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "locale"));
                        }
                        jsonObject.put("locale", locale);
                    }

                    {
                        // All three location settings must be non-empty for the override to apply.
                        // If any one is empty or missing, the device's last location is used for
                        // all three. A partial override, such as latitude and longitude without
                        // accuracy, is therefore ignored completely.
                        final String lat = settings.getValue("latitude");
                        final String longitude = settings.getValue("longitude");
                        final String accuracy = settings.getValue("accuracy");
                        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(accuracy)) {
                            // Here the values come from the Location as a Double and a Float. In
                            // the override branch they are the setting strings, so the JSON type
                            // of these three keys depends on which source was used.
                            final Location location = this.locationProvider.get().getLastLocation();
                            if (location != null) {
                                final Double latitude = location.getLatitude();
                                if (latitude != null) {
                                    jsonObject.put("latitude", latitude);
                                }
                                final Double lon = location.getLongitude();
                                if (lon != null) {
                                    jsonObject.put("longitude", lon);
                                }
                                final Float accuracy_from_api = location.getAccuracy();
                                if (accuracy_from_api != null) {
                                    jsonObject.put("accuracy", accuracy_from_api);
                                }
                            }
                        } else {
                            if (lat != null) {
                                jsonObject.put("latitude", lat);
                            }
                            if (longitude != null) {
                                jsonObject.put("longitude", longitude);
                            }
                            if (accuracy != null) {
                                jsonObject.put("accuracy", accuracy);
                            }
                        }
                    }

                    final ApiStateStore trackingState = this.userState;
                    // The SIM override follows the same rule as the location: all three settings
                    // must be non-empty. The override branch itself does not check the tracking
                    // key, so a complete set of SIM settings is sent even when the key is absent.
                    final String sim = settings.getValue("sim_operator_name");
                    final String cellular = settings.getValue("cellular_network_operator");
                    final String country = settings.getValue("sim_country_code");
                    if (TextUtils.isEmpty(sim) || TextUtils.isEmpty(country) || TextUtils.isEmpty(cellular)) {
                        // The real SIM data is read only with the tracking key present. Null or
                        // empty SIM data adds nothing, and each of the three values is written
                        // only when it is non-null.
                        if (trackingState.hasKey("notify_device_id_tracking")) {
                            final SimCardData simCardData = this.simCardReader.get().getSimCardData();
                            if ((simCardData != null) && !simCardData.isEmpty()) {
                                final String sim_operator = simCardData.getData(SimCardData.SimDataType.SIM_OPERATOR_NAMES);
                                if (sim_operator != null) {
                                    jsonObject.put("sim_operator_name", sim_operator);
                                }
                                final String sim_iso = simCardData.getData(SimCardData.SimDataType.SIM_ISO_COUNTRY_CODES);
                                if (sim_iso != null) {
                                    jsonObject.put("sim_country_code", sim_iso);
                                }
                                final String network_operator = simCardData.getData(SimCardData.SimDataType.NETWORK_OPERATOR_NAMES);
                                if (network_operator != null) {
                                    jsonObject.put("cellular_network_operator", network_operator);
                                }
                            }
                        }
                    } else {
                        if (cellular != null) {
                            jsonObject.put("cellular_network_operator", cellular);
                        }
                        if (sim != null) {
                            jsonObject.put("sim_operator_name", sim);
                        }
                        if (country != null) {
                            jsonObject.put("sim_country_code", country);
                        }
                    }

                    // Permissions are added last. A non-empty has_permissions setting replaces the
                    // check of granted permissions.
                    putStoredPermissions(jsonObject, settings);
                } else {
                    // Without overrides, the same keys are filled in the same order directly from
                    // the collected values, the user state and the request data.
                    final InstanceData instance = this.instanceData;
                    final ApiStateStore userState = this.userState;
                    final ApplicationResourceParams applicationInfo = this.applicationInfo;
                    final Pair<String, Long> names = userState.getMinPair();
                    // As in the debug branch, a null pair sends an empty last_user_id and no login
                    // time, while a pair with a null id omits last_user_id.
                    if (names != null) {
                        final String last_user_id = names.first;
                        if (last_user_id != null) {
                            jsonObject.put("last_user_id", last_user_id);
                        }
                        final Long last_user_login_time = names.second;
                        if (last_user_login_time != null) {
                            jsonObject.put("last_user_login_time", last_user_login_time);
                        }
                    } else {
                        jsonObject.put("last_user_id", "");
                    }

                    // system_id is sent only with the tracking key present. With the key, a null
                    // SYSTEM_ID throws IllegalArgumentException and aborts the whole build.
                    if (userState.hasKey("notify_device_id_tracking")) {
                        final String system_id = instance.getStringProperty(InstanceConfig.PropertyType.SYSTEM_ID);
                        if (system_id == null) {
                            throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "system_id"));
                        }
                        jsonObject.put("system_id", system_id);
                    }

                    // A null application name throws here, before os_version is even read, so the
                    // first missing required field is the one reported.
                    final String application = applicationInfo.getName();
                    if (application == null) {
                        throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "application"));
                    }
                    jsonObject.put("application", application);
                    final String os_version = instance.getStringProperty(InstanceConfig.PropertyType.OS_VERSION);
                    if (os_version == null) {
                        throw new IllegalArgumentException(String.format(Locale.US, "Argument %s can't be null", "os_version"));
                    }
                    jsonObject.put("os_version", os_version);
                    putOrThrow(jsonObject, "application_version", instance.getStringProperty(InstanceConfig.PropertyType.APP_VERSION));
                    putOrThrow(jsonObject, "language", instance.getCurrentLocale().getLanguage());
                    // platform and notify_sdk_version are fixed literals on this path, since no
                    // settings are consulted.
                    putOrThrow(jsonObject, "platform", "android");
                    // The referrer and install time come from the request data captured at
                    // construction. Each one is written only when it is non-null.
                    final String install_referrer = instanceRequestData.referrer;
                    if (install_referrer != null) {
                        jsonObject.put("install_referrer", install_referrer);
                    }
                    final Long install_time = instanceRequestData.installTimestamp;
                    if (install_time != null) {
                        jsonObject.put("install_time", install_time);
                    }
                    putIfNotNull(jsonObject, "push_token", instanceRequestData.pushToken);
                    putIfNotNull(jsonObject, "last_user_active_time", this.userState.getSumValue());
                    putIfNotNull(jsonObject, "config_time", this.userState.getLastTimestamp());
                    putIfNotNull(jsonObject, "adv_id", this.instanceData.getStringProperty(InstanceConfig.PropertyType.ADVERTISING_ID));
                    putIfNotNull(jsonObject, "device_core_count", this.instanceData.getIntProperty(InstanceConfig.PropertyType.CORE_COUNT));
                    putIfNotNull(jsonObject, "device_ram_size", this.instanceData.getIntProperty(InstanceConfig.PropertyType.RAM_SIZE));
                    putIfNotNull(jsonObject, "device_screen_width", this.instanceData.getIntProperty(InstanceConfig.PropertyType.SCREEN_WIDTH));
                    putIfNotNull(jsonObject, "device_screen_height", this.instanceData.getIntProperty(InstanceConfig.PropertyType.SCREEN_HEIGHT));
                    // wifi is gated on the tracking key here too, so the network name is not read
                    // into the body without it.
                    if (this.userState.hasKey("notify_device_id_tracking")) {
                        putIfNotNull(jsonObject, "wifi", network.getNetworkName());
                    }
                    putOrThrow(jsonObject, "device_type", this.instanceData.getStringProperty(InstanceConfig.PropertyType.DEVICE_TYPE));
                    putOrThrow(jsonObject, "notify_sdk_version", "0.1.177-firebase-support-notify-support-v110-sdk-26");
                    putOrThrow(jsonObject, "device_model", this.instanceData.getStringProperty(InstanceConfig.PropertyType.DEVICE_NAME));
                    putOrThrow(jsonObject, "device_vendor", this.instanceData.getStringProperty(InstanceConfig.PropertyType.DEVICE_VENDOR));
                    putOrThrow(jsonObject, "timezone", this.instanceData.getStringProperty(InstanceConfig.PropertyType.TIME_ZONE));
                    putOrThrow(jsonObject, "locale", Utils.getLocaleUnixId(this.instanceData.getCurrentLocale()));
                    // putLastLocation and putSimCardData apply the same null, empty and
                    // tracking-key rules as the debug branch's fallback paths, so the two branches
                    // agree when no overrides are set.
                    putLastLocation(jsonObject);
                    putSimCardData(jsonObject, this.userState);

                    // Unlike putStoredPermissions, putPermissions always checks the permissions
                    // actually granted to the context.
                    putPermissions(jsonObject);
                }
                // The body is encoded and cached only after every field has been written without
                // error. A failure anywhere above leaves cachedPostData null for the next attempt.
                String jsonString = jsonObject.toString();
                cachedPostData = jsonString.getBytes("UTF-8");
            } catch (final JSONException jsonException) {
                throw new ClientException(jsonException);
            } catch (final UnsupportedEncodingException encodingException) {
                // getBytes with a charset name declares this checked exception. It is mapped to a
                // ClientException with the DEFAULT reason, carrying only the exception's text.
                throw new ClientException(encodingException.toString(), ClientException.ClientReason.DEFAULT);
            }
        }
        return cachedPostData;
    }

    /**
     * Maps granted Android permissions to group names, adding each group at most once and in fixed
     * order. A group counts as granted when any one of its listed permissions is held. Holding
     * CAMERA and ACCESS_FINE_LOCATION gives ["camera","location"]. When nothing is granted,
     * has_permissions is left out rather than sent as an empty array.
     */
    private void putPermissions(@NonNull final JSONObject jsonObject) throws JSONException {
        final JSONArray permissions = new JSONArray();
        if (Utils.hasSelfPermission(context, "android.permission.READ_CALENDAR") || Utils.hasSelfPermission(context, "android.permission.WRITE_CALENDAR")) {
            permissions.put("calendar");
        }
        if (Utils.hasSelfPermission(context, "android.permission.CAMERA")) {
            permissions.put("camera");
        }
        if (Utils.hasSelfPermission(context, "android.permission.READ_CONTACTS") || Utils.hasSelfPermission(context, "android.permission.WRITE_CONTACTS")) {
            permissions.put("contacts");
        }
        if (Utils.hasSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") || Utils.hasSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            permissions.put("location");
        }
        if (Utils.hasSelfPermission(context, "android.permission.RECORD_AUDIO")) {
            permissions.put("microphone");
        }
        // The phone group counts only CALL_PHONE or READ_PHONE_STATE, and the sms group only
        // READ_SMS or RECEIVE_SMS. Other permissions in those areas do not add a group.
        if (Utils.hasSelfPermission(context, "android.permission.CALL_PHONE") || Utils.hasSelfPermission(context, "android.permission.READ_PHONE_STATE")) {
            permissions.put("phone");
        }
        if (Utils.hasSelfPermission(context, "android.permission.READ_SMS") || Utils.hasSelfPermission(context, "android.permission.RECEIVE_SMS")) {
            permissions.put("sms");
        }
        if (Utils.hasSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") || Utils.hasSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissions.put("storage");
        }
        if (permissions.length() != 0) {
            jsonObject.put("has_permissions", permissions);
        }
    }

    /**
     * Adds the SIM operator name, SIM country code and cellular network operator, but only when
     * the tracking key is present and the reader returns non-empty data. Each value is written
     * only when it is non-null, so a SIM with no country code still sends the operator names.
     */
    private void putSimCardData(@NonNull final JSONObject jsonObject, @NonNull final ApiStateStore userState) throws JSONException {
        if (userState.hasKey("notify_device_id_tracking")) {
            final SimCardData simCardData = this.simCardReader.get().getSimCardData();
            if ((simCardData != null) && !simCardData.isEmpty()) {
                final String sim_operator = simCardData.getData(SimCardData.SimDataType.SIM_OPERATOR_NAMES);
                if (sim_operator != null) {
                    jsonObject.put("sim_operator_name", sim_operator);
                }
                final String sim_iso = simCardData.getData(SimCardData.SimDataType.SIM_ISO_COUNTRY_CODES);
                if (sim_iso != null) {
                    jsonObject.put("sim_country_code", sim_iso);
                }
                final String network_operator = simCardData.getData(SimCardData.SimDataType.NETWORK_OPERATOR_NAMES);
                if (network_operator != null) {
                    jsonObject.put("cellular_network_operator", network_operator);
                }
            }
        }
    }

    // a comma-separated list in the debug settings replaces the checked permissions
    private void putStoredPermissions(@NonNull final JSONObject jsonObject, @NonNull final KeyValueStorage settings) throws JSONException {
        // An empty or missing setting falls back to the same granted-permission check as
        // putPermissions, including leaving the key out when nothing is granted.
        final String has_permissions = settings.getValue("has_permissions");
        if (TextUtils.isEmpty(has_permissions)) {
            final JSONArray permissions = new JSONArray();
            if (Utils.hasSelfPermission(context, "android.permission.READ_CALENDAR") || Utils.hasSelfPermission(context, "android.permission.WRITE_CALENDAR")) {
                permissions.put("calendar");
            }
            if (Utils.hasSelfPermission(context, "android.permission.CAMERA")) {
                permissions.put("camera");
            }
            if (Utils.hasSelfPermission(context, "android.permission.READ_CONTACTS") || Utils.hasSelfPermission(context, "android.permission.WRITE_CONTACTS")) {
                permissions.put("contacts");
            }
            if (Utils.hasSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") || Utils.hasSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                permissions.put("location");
            }
            if (Utils.hasSelfPermission(context, "android.permission.RECORD_AUDIO")) {
                permissions.put("microphone");
            }
            if (Utils.hasSelfPermission(context, "android.permission.CALL_PHONE") || Utils.hasSelfPermission(context, "android.permission.READ_PHONE_STATE")) {
                permissions.put("phone");
            }
            if (Utils.hasSelfPermission(context, "android.permission.READ_SMS") || Utils.hasSelfPermission(context, "android.permission.RECEIVE_SMS")) {
                permissions.put("sms");
            }
            if (Utils.hasSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") || Utils.hasSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                permissions.put("storage");
            }
            if (permissions.length() != 0) {
                jsonObject.put("has_permissions", permissions);
            }
        } else {
            // The list is split on commas without trimming, so "camera, sms" yields ["camera","
            // sms"] and "a,,b" keeps an empty middle element. A value made only of commas, such as
            // ",", splits into no elements and throws IllegalArgumentException. Like the
            // required-field errors, that exception is not converted to ClientException.
            final String[] array = has_permissions.split(",");
            if (array.length == 0) {
                throw new IllegalArgumentException();
            }
            final JSONArray json_array = new JSONArray();
            for (final String element : array) {
                json_array.put(element);
            }
            // The setting's entries are sent as given, even when they are not among the group
            // names putPermissions would produce.
            jsonObject.put("has_permissions", json_array);
        }
    }

    /**
     * Asks the provider for its last location on each call. No location means no coordinate keys,
     * and when a location exists the values are sent as JSON numbers.
     */
    private void putLastLocation(@NonNull final JSONObject jsonObject) throws JSONException {
        final Location location = this.locationProvider.get().getLastLocation();
        if (location != null) {
            final Double latitude = location.getLatitude();
            if (latitude != null) {
                jsonObject.put("latitude", latitude);
            }
            final Double longitude = location.getLongitude();
            if (longitude != null) {
                jsonObject.put("longitude", longitude);
            }
            final Float accuracy = location.getAccuracy();
            if (accuracy != null) {
                jsonObject.put("accuracy", accuracy);
            }
        }
    }

    /**
     * Parses the server's reply text into an InstanceApiResponse using JsonParser, the same parser
     * the second constructor uses to restore serialized request data.
     */
    @Override
    protected final ResponseBase parseJsonAnswer(final String answer) {
        return JsonParser.fromJson(answer, InstanceApiResponse.class);
    }

}
