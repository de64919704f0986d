/*
 * Keeps presenters alive across view recreation by storing them in a shared LRU cache of 8 entries
 * keyed by UUID, and holds the current view only weakly. Subclasses get their instance through
 * getInstance with a factory, attach views through setView, and leave the cache through
 * removeSelfFromCache.
 */
package ru.norrevel.shopper.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;

import java.lang.ref.WeakReference;
import java.util.UUID;

import ru.norrevel.shopper.contracts.Presenter;

public abstract class BasePresenter<TView> implements Presenter<TView> {

    private static final int CACHE_SIZE = 8;
    @NonNull
    private static final LruCache<UUID, BasePresenter> REPOSITORY = new LruCache<>(CACHE_SIZE);

    @Nullable
    private UUID uuid;
    @Nullable
    private WeakReference<TView> viewWeakReference = new WeakReference<>(null);

    public static void clearCache() {
        for (final BasePresenter value : REPOSITORY.snapshot()
                                                   .values()) {
            // Clearing each uuid first turns any later removeSelfFromCache call on these
            // presenters into a no-op.
            value.removeSelfFromCache();
        }

        REPOSITORY.evictAll();
    }

    @NonNull
    static BasePresenter getInstance(@NonNull UUID uuid, @NonNull PresenterFactory<?> factory) {

        BasePresenter result = REPOSITORY.get(uuid);
        // The factory runs only on a miss; on a hit the existing presenter is returned with all
        // its state.
        if (result == null) {
            //noinspection unchecked
            result = factory.execute();
            result.uuid = uuid;
            REPOSITORY.put(uuid, result);
        }
        return result;
    }

    BasePresenter() {
    }

    @Nullable
    @Override
    public final TView getView() {
        return viewWeakReference != null ? viewWeakReference.get() : null;
    }

    @Override
    public void setView(@Nullable TView view) {
        // Null drops the reference altogether, and getView then returns null through its null
        // check.
        this.viewWeakReference = view != null ? new WeakReference<>(view) : null;
    }

    final void removeSelfFromCache() {
        if (uuid != null) {
            REPOSITORY.remove(uuid);
            uuid = null;
        }
    }

    interface PresenterFactory<TPresenter extends BasePresenter> {
        TPresenter execute();
    }
}
