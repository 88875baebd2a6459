/*
 * Dispatches events to listeners keyed by the event's class, and each listener runs on its own
 * Executor. Until a() is called, published events are held in a queue. a() detaches that queue,
 * which switches later publishes to immediate dispatch, and then replays the held events. The
 * listener map and the queue are guarded by this object's lock, while listener calls go to
 * executors outside it. Registering without an executor uses the constructor's executor.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.s;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class o implements com.google.firebase.b.c, com.google.firebase.b.d {
    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.b.b<Object>, Executor>> a =
            new HashMap<>();
    private Queue<com.google.firebase.b.a<?>> b = new ArrayDeque<>();
    private final Executor c;

    o(Executor executor) {
        this.c = executor;
    }

    public void a(com.google.firebase.b.a<?> event) {
        s.a(event);
        synchronized (this) {
            if (this.b != null) {
                this.b.add(event);
                return;
            }
        }

        // Dispatch happens outside the lock. The set is a live view of a ConcurrentHashMap, so
        // listeners added meanwhile do not break the iteration.
        for (Map.Entry<com.google.firebase.b.b<Object>, Executor> subscriber : b(event)) {
            subscriber.getValue().execute(() -> ((com.google.firebase.b.b) subscriber.getKey()).a(event));
        }
    }

    private synchronized Set<Map.Entry<com.google.firebase.b.b<Object>, Executor>> b(
            com.google.firebase.b.a<?> event) {
        // Lookup is by exact class, so listeners registered for a supertype are not reached.
        Map<com.google.firebase.b.b<Object>, Executor> eventSubscribers = this.a.get(event.a());
        return eventSubscribers == null ? Collections.emptySet() : eventSubscribers.entrySet();
    }

    public synchronized <T> void a(Class<T> eventType, Executor executor,
                                   com.google.firebase.b.b<? super T> eventListener) {
        s.a(eventType);
        s.a(eventListener);
        s.a(executor);
        // The per-class map is created on the first registration; registering the same listener
        // again later replaces its executor.
        if (!this.a.containsKey(eventType)) {
            this.a.put(eventType, new ConcurrentHashMap<>());
        }

        ((Map) this.a.get(eventType)).put(eventListener, executor);
    }

    @Override
    public <T> void a(Class<T> event, com.google.firebase.b.b<? super T> eventListener) {
        this.a(event, this.c, eventListener);
    }

    final void a() {
        Queue<com.google.firebase.b.a<?>> pendingEvents;
        synchronized (this) {
            if (this.b != null) {
                pendingEvents = this.b;
                this.b = null;
            } else {
                pendingEvents = null;
            }
        }

        if (pendingEvents != null) {
            for (com.google.firebase.b.a<?> event : pendingEvents) {
                this.a(event);
            }
        }
    }
}
