/*
 * Base presenter that holds its view and one shared subscription container.
 */
package io.utk.ui.features.base

import rx.subscriptions.CompositeSubscription

open class BasePresenter<out V : BaseContract.View>(val view: V) {

  protected val compositeDisposable = CompositeSubscription()
}
