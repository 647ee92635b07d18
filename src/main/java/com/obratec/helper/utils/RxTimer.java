/*
 * Runs a callback on the Android main thread, either once after a delay or repeatedly at a fixed
 * period, using RxJava timers. Each start stores its subscription in one shared field, so cancel
 * and isRunning act only on the most recent start. Call cancel before starting again to stop the
 * earlier timer.
 */
package com.obratec.helper.utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class RxTimer {

    /**
     * Set in onSubscribe, which RxJava calls before subscribe returns, so it is available as soon
     * as timer or interval returns.
     */
    private Disposable mDisposable;

    /**
     * milliseconds 毫秒后执行next操作
     *
     * @param milliseconds
     * @param rxAction
     */
    public void timer(long milliseconds, final RxAction rxAction) {
        // Emits one value, 0, after the delay and then completes; onComplete disposes the handle,
        // so isRunning turns false afterwards.
        Observable.timer(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (rxAction != null) {
                            rxAction.action(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error also disposes the handle, leaving isRunning false.
                        cancel();
                    }

                    @Override
                    public void onComplete() {
                        cancel();
                    }
                });
    }

    /**
     * 每隔milliseconds毫秒后执行next操作
     *
     * @param milliseconds
     * @param action
     */
    public void interval(long milliseconds, final RxAction action) {
        // Emits 0, 1, 2 and so on once per period; the first value arrives after one full period.
        // It never completes by itself, so only cancel stops it.
        Observable.interval(milliseconds, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        if (action != null) {
                            action.action(aLong);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Whether a timer or interval started here still runs.
     */
    public boolean isRunning() {
        // False before any start, and false after cancel or after a one-shot timer has finished.
        return mDisposable != null && !mDisposable.isDisposed();
    }

    /**
     * 取消执行
     */
    public void cancel() {
        // Calls before any start, and repeated calls, do nothing.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    public interface RxAction {
        void action(long number);
    }
}
