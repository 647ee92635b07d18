package com.elderix.libbase.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.trello.rxlifecycle3.LifecycleProvider;

/**
 * Lifecycle provider of an Activity or Fragment, handed on to RxLifecycle's Android lifecycle
 * module.
 */
public final class AndroidLifecycle {

    public static LifecycleProvider<Lifecycle.Event> createLifecycleProvider(LifecycleOwner owner) {
        return com.trello.lifecycle2.android.lifecycle.AndroidLifecycle.createLifecycleProvider(owner);
    }
}
